/*
 * Supplies the table's rows: each call builds a new RecordTableRow, and every row built shares the
 * single ContextMenu passed to the constructor.
 */
package com.fennenex.netradio.desktop.ui.record.mainpane;

import com.fennenex.netradio.desktop.store.record.RecordRowModel;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import lombok.NonNull;

public class RecordRowFactory implements Callback<TableView<RecordRowModel>, TableRow<RecordRowModel>> {

    private final ContextMenu contextMenu;

    public RecordRowFactory(@NonNull ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    @Override
    public TableRow<RecordRowModel> call(TableView<RecordRowModel> param) {
        return new RecordTableRow(contextMenu);
    }
}
