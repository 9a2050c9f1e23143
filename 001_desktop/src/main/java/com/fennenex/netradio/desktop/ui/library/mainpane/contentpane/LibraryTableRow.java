/*
 * A table row that carries a "running" style class while its Library item is playing. Each item
 * update sets the class from the current state, then attaches a weakly held listener that follows
 * later changes to the item's playing property.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.ui.common.AbstractTableRowWithContextMenu;

import java.util.Collections;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ContextMenu;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LibraryTableRow extends AbstractTableRowWithContextMenu<Library> {
    /**
     * The strong reference keeps the newest lambda alive while only its weak wrapper is
     * registered. Replacing it lets an older lambda be collected.
     */
    private ChangeListener<Boolean> listener;

    public LibraryTableRow(ContextMenu contextMenu) {
        super(contextMenu);
    }

    @Override
    protected void updateItem(Library library, boolean empty) {
        super.updateItem(library, empty);
        // Empty or recycled rows with no item lose the running class.
        if (Objects.isNull(library) || empty) {
            setRunning(false);
        } else {
            if (Objects.nonNull(library)) {
                setRunning(library.isPlaying());
                listener = (observable, oldValue, newValue) -> {
                    if (oldValue == newValue) {
                        return;
                    }
                    // Playing that starts marks the row only if it is selected. Playing that stops
                    // always clears the mark.
                    if (newValue) {
                        if (isSelected()) {
                            setRunning(true);
                        }
                    } else {
                        setRunning(false);
                    }
                };
                library.playingProperty().addListener(new WeakChangeListener<>(listener));
            }
        }
    }

    /**
     * Adds the class at most once. Removal repeats until no copy of the class is left.
     */
    protected void setRunning(Boolean isRunning) {
        if (isRunning) {
            if (!getStyleClass().contains("running")) {
                getStyleClass().add("running");
            }
        } else {
            while (getStyleClass().contains("running")) {
                getStyleClass().removeAll(Collections.singleton("running"));
            }
        }
    }
}
