/*
 * Creates each table row with its own context menu that checks or unchecks the selected rows or
 * all rows of the table. A listener on the menu's showing state enables only the entry that would
 * change the clicked row. A binding gives the menu only to rows that hold an item.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep;

import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * インポートテーブルにおける行のファクトリ
 * <p>
 * 右クリックで項目のチェックを付け外しできるコンテキストメニューを表示する
 * </p>
 * 
 *
 */
public class ImportTableRowFactory implements Callback<TableView<ImportModel>, TableRow<ImportModel>> {

    @Override
    public TableRow<ImportModel> call(final TableView<ImportModel> param) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem check = new MenuItem("チェックを付ける");
        MenuItem uncheck = new MenuItem("チェックを外す");
        MenuItem checkAll = new MenuItem("すべての項目にチェックを付ける");
        MenuItem uncheckAll = new MenuItem("すべての項目からチェックを外す");
        // The listener and handlers below capture this row, so each menu reads the item of the row
        // it belongs to.
        ImportTableRow row = new ImportTableRow();
        contextMenu.getItems().addAll(check, uncheck, checkAll, uncheckAll);
        ChangeListener<Boolean> contextMenuListener = (observable, oldValue, newValue) -> {
            // Runs only when the menu opens; if the clicked row is checked, only uncheck is
            // offered, and if it is unchecked or its flag is null, only check is offered.
            if (Objects.nonNull(newValue) && oldValue != newValue && newValue) {
                Boolean checked = row.getItem().getChecked();
                if (Objects.nonNull(checked) && checked) {
                    check.setDisable(true);
                    uncheck.setDisable(false);
                } else {
                    check.setDisable(false);
                    uncheck.setDisable(true);
                }
            }
        };
        // The menu and listener are created per row, so the menu holding the listener keeps it
        // exactly as long as the row's menu.
        contextMenu.showingProperty().addListener(contextMenuListener);
        check.setOnAction(e -> {
            // Acts on every selected row, not only the clicked one, and skips null entries and
            // rows without a checked property.
            param.getSelectionModel().getSelectedItems().stream().forEach(item -> {
                if (Objects.nonNull(item) && Objects.nonNull(item.checkedProperty())) {
                    item.setChecked(true);
                }
            });
        });
        uncheck.setOnAction(e -> {
            param.getSelectionModel().getSelectedItems().stream().forEach(item -> {
                if (Objects.nonNull(item) && Objects.nonNull(item.checkedProperty())) {
                    item.setChecked(false);
                }
            });
        });
        checkAll.setOnAction(e -> {
            // Sets the flag on every item of the table through its property, which the checkbox
            // cells observe, so their redraw rebuilds the store's checked list.
            param.getItems().stream().forEach(item -> {
                BooleanProperty checkedProperty = item.checkedProperty();
                if (Objects.nonNull(checkedProperty)) {
                    checkedProperty.set(true);
                }
            });
        });
        uncheckAll.setOnAction(e -> {
            param.getItems().stream().forEach(item -> {
                BooleanProperty checkedProperty = item.checkedProperty();
                if (Objects.nonNull(checkedProperty)) {
                    checkedProperty.set(false);
                }
            });
        });
        // Empty filler rows get no menu, which also keeps row.getItem() non-null when the showing
        // listener reads it.
        row.contextMenuProperty()
            .bind(Bindings.when(Bindings.isNotNull(row.itemProperty()))
                .then(contextMenu)
                .otherwise((ContextMenu) null));
        return row;
    }
}
