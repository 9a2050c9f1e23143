/*
 * Table row that offers the given context menu only while it holds an item; rows that are empty or
 * carry a null item have no menu.
 */
package com.fennenex.netradio.desktop.ui.common;

import java.util.Objects;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;

public abstract class AbstractTableRowWithContextMenu<T> extends TableRow<T> {

    /**
     * 右クリックメニュー
     */
    private final ContextMenu contextMenu;

    public AbstractTableRowWithContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // Rows are reused as the table scrolls, so every update sets or clears the menu rather
        // than setting it once in the constructor.
        if (!Objects.isNull(item) && !empty) {
            setContextMenu(contextMenu);
        } else {
            setContextMenu(null);
        }
    }
}
