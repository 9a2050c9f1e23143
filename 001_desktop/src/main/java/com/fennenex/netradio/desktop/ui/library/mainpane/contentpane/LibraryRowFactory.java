/*
 * Table row factory in which each call builds a new LibraryTableRow. Every row receives the same
 * context menu instance, so all rows share one menu.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.Library;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import lombok.NonNull;

public class LibraryRowFactory implements Callback<TableView<Library>, TableRow<Library>> {

    private final ContextMenu contextMenu;

    public LibraryRowFactory(@NonNull ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    public TableRow<Library> call(TableView<Library> param) {
        return new LibraryTableRow(this.contextMenu);
    }
}
