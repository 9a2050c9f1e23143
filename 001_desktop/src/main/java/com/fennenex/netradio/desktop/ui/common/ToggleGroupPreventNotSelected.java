package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;

/**
 * A ToggleGroup whose selected toggle cannot be clicked off by the user. selectToggle(null) from
 * code still clears the selection.
 */
public class ToggleGroupPreventNotSelected extends ToggleGroup implements Disposeable {

    /**
     * Swallows the mouse release that would fire (and so deselect) a toggle that is already
     * selected, and disarms the button the press armed.
     */
    private final EventHandler<MouseEvent> filter = e -> {
        // A filter on the node itself, so the source is the toggle. ButtonBase fires on release
        // while armed, and consuming the release stops that fire.
        if (e.getSource() instanceof Toggle toggle && toggle.isSelected()) {
            e.consume();
            if (toggle instanceof ButtonBase button) {
                // Without this the press leaves the button armed and it keeps its pressed look.
                button.disarm();
            }
        }
    };

    /**
     * Within each change, removed toggles lose the filter before added ones gain it, so a replaced
     * toggle ends up with it.
     */
    private final ListChangeListener<Toggle> listener = change -> {
        while (change.next()) {
            change.getRemoved().forEach(this::removeFilter);
            change.getAddedSubList().forEach(this::addFilter);
        }
    };

    public ToggleGroupPreventNotSelected() {
        super();
        getToggles().addListener(listener);
    }

    private void addFilter(Toggle toggle) {
        // Only toggles that are Nodes can receive mouse events, so other Toggle implementations
        // get no filter.
        if (toggle instanceof Node node) {
            node.addEventFilter(MouseEvent.MOUSE_RELEASED, filter);
        }
    }

    private void removeFilter(Toggle toggle) {
        if (toggle instanceof Node node) {
            node.removeEventFilter(MouseEvent.MOUSE_RELEASED, filter);
        }
    }

    @Override
    public void dispose() {
        // The toggles stay in the group and only lose the filter.
        getToggles().removeListener(listener);
        getToggles().forEach(this::removeFilter);
    }
}
