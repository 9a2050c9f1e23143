/*
 * Builds the file table for the second import step: update swaps in new columns and rows from an
 * ImportTableModel, and each redraw of a checkbox cell recomputes the checked rows and stores them
 * in ImportStore. The rows come from ImportTableRowFactory, whose context menu toggles the same
 * checked flags, so the checkbox column and the menu both feed the store's checked list. update
 * may be called more than once, because it clears the old columns before adding new ones.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep;

import com.fennenex.netradio.desktop.ui.common.TableViewFlat;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportTableModel;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import lombok.NonNull;

/**
 * インポートウィザードのテーブル
 * 
 *
 */
public class ImportTable extends TableViewFlat<ImportModel> {
    /**
     * Shared store that receives the current list of checked rows.
     */
    private final ImportStore importStore;
    private final DateTimeFormatter formatter;

    public ImportTable() {
        importStore = ImportStore.INSTANCE;
        // Used only by the creation-time column, which shows year, month and day followed by hours
        // and minutes such as 14:05.
        formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm");
        // Editing must be on for the checkbox cells to write their clicks back into the row's
        // checked property.
        setEditable(true);
        setPlaceholder(new Label("ファイルが見つかりません"));
        // Multiple selection lets the context menu's check and uncheck entries act on several rows
        // at once.
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setRowFactory(new ImportTableRowFactory());
    }

    /**
     * テーブルを更新する.
     * 
     * @param importProperties
     *            テーブルモデル
     */
    public void update(@NonNull ImportTableModel importProperties) {
        getColumns().clear();
        setItems(importProperties);
        TableColumn<ImportModel, Boolean> checked = new TableColumn<>("");
        checked.setCellFactory(column -> {
            CheckBoxTableCell<ImportModel, Boolean> cell = new CheckBoxTableCell<ImportModel, Boolean>() {
                @Override
                public void updateItem(Boolean item, boolean empty) {
                    // Rather than tracking single changes, each cell update rescans every row and
                    // publishes a new list of the checked ones; SecondStepContent watches this
                    // list to enable the import button.
                    super.updateItem(item, empty);
                    List<ImportModel> checkedItems = importProperties.stream()
                        .filter(i -> i.getChecked())
                        .collect(Collectors.toList());
                    importStore.setCheckedItems(FXCollections.observableArrayList(checkedItems));
                }
            };
            return cell;
        });
        checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
        TableColumn<ImportModel, String> fileName = new TableColumn<>("ファイル名");
        fileName.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        TableColumn<ImportModel, String> title = new TableColumn<>("タイトル");
        title.setCellValueFactory(new PropertyValueFactory<>("title"));
        TableColumn<ImportModel, String> artist = new TableColumn<>("アーティスト");
        artist.setCellValueFactory(new PropertyValueFactory<>("artist"));
        TableColumn<ImportModel, String> album = new TableColumn<>("アルバム");
        album.setCellValueFactory(new PropertyValueFactory<>("album"));
        TableColumn<ImportModel, String> genre = new TableColumn<>("ジャンル");
        genre.setCellValueFactory(new PropertyValueFactory<>("genre"));
        TableColumn<ImportModel, LocalDateTime> createdAt = new TableColumn<>("作成日時");
        createdAt.setCellValueFactory(new PropertyValueFactory<>("createdAt"));
        createdAt.setCellFactory(column -> {
            TableCell<ImportModel, LocalDateTime> cell = new TableCell<ImportModel, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty rows and rows without a time show blank text, which also clears text
                    // left over from a reused cell.
                    if (empty || Objects.isNull(item)) {
                        setText(null);
                    } else {
                        setText(item.format(formatter));
                    }
                }
            };
            return cell;
        });
        getColumns().addAll(checked, fileName, title, artist, album, genre, createdAt);
    }
}
