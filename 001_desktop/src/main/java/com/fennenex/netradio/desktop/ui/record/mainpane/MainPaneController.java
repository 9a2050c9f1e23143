/*
 * Drives the record table and its detail pane. The table shows a SortedList over the store's
 * filtered record list, sorted by the table's own column comparator, while the store and the table
 * share one selection model through a two-way binding. Each selection change enables or disables
 * the context menu items, swaps the right pane between a RecordInfo for a single row and the
 * fallback label, and fires a SELECTED RecordTableEvent; the menu actions fire REMOVES or EDIT for
 * the current selection. dispose undoes the listeners and bindings made in initialize, so it must
 * run only after initialize.
 */
package com.fennenex.netradio.desktop.ui.record.mainpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.record.RecordModel;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;
import com.fennenex.netradio.desktop.ui.record.RecordTableEvent;
import com.fennenex.netradio.desktop.ui.record.info.RecordInfo;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

public class MainPaneController implements Disposeable {

    @FXML
    private SplitPane mainPane;

    @FXML
    private TableView<RecordRowModel> table;

    @FXML
    private TableColumn<RecordRowModel, BufferedImage> artwork;

    @FXML
    private TableColumn<RecordRowModel, String> status;

    @FXML
    private TableColumn<RecordRowModel, String> schedule;

    @FXML
    private TableColumn<RecordRowModel, String> channelName;

    @FXML
    private TableColumn<RecordRowModel, String> name;

    @FXML
    private BorderPane rightPane;

    @FXML
    private Label label;

    /**
     * Shared store model: its filtered list feeds the table, and its selection and tab properties
     * are bound or observed here.
     */
    private final RecordModel model = Store.INSTANCE.getRecordModel();

    private SortedList<RecordRowModel> sortedList;

    /**
     * Detail panel for the single selected row, or null when zero or several rows are selected.
     */
    private RecordInfo info = null;

    /**
     * Kept in a field so dispose can remove the exact listener instance added in initialize.
     */
    private ListChangeListener<RecordRowModel> listener;

    private ChangeListener<Tab> tabListener;

    private final MenuItem remove = new MenuItem("削除");

    private final MenuItem edit = new MenuItem("予約を変更");

    /**
     * One menu instance is handed to the row factory and so shared by every row; the selection
     * listener toggles its items.
     */
    private final ContextMenu contextMenu = new ContextMenu(remove, edit);

    @FXML
    protected void initialize() {
        // Multiple selection lets the listener see zero, one or several rows, and lets REMOVES
        // carry more than one record.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        Label placeholder = new Label("該当する録音・予約中の番組はありません");
        placeholder.setTextFill(Color.WHITE);
        table.setPlaceholder(placeholder);

        table.setRowFactory(new RecordRowFactory(contextMenu));

        // The table shows this sorted wrapper rather than the filtered list, so column sorting
        // reorders the view without touching the store's list.
        sortedList = new SortedList<>(model.filteredRecordListProperty());
        table.setItems(sortedList);
        // Binding to the table's comparator makes header clicks sort sortedList; without it the
        // view would stay in filtered-list order.
        sortedList.comparatorProperty().bind(table.comparatorProperty());
        // bindBidirectional first copies the table's selection model into the store's property and
        // then keeps both in step, so code holding the store model sees this table's selection.
        model.selectionModelProperty().bindBidirectional(table.selectionModelProperty());

        artwork.setCellValueFactory(new PropertyValueFactory<>("artwork"));
        artwork.setCellFactory(column -> {
            TableCell<RecordRowModel, BufferedImage> cell = new TableCell<>() {
                // ArtworkCell
                @Override
                protected void updateItem(BufferedImage item, boolean empty) {
                    // The base update must run first so the cell's empty and item state are
                    // current before the graphic is set.
                    super.updateItem(item, empty);

                    // Cells are reused while scrolling, so an empty cell or a row without artwork
                    // must clear its graphic or it would keep another row's image.
                    if (empty || Objects.isNull(item)) {
                        setGraphic(null);
                    } else {
                        // The AWT image is streamed into a JavaFX Image, trimmed to a square by
                        // Util, then scaled to 32 by 32 without keeping its ratio.
                        Image image = new Image(Util.bufferedImageToInputStream(item));
                        Image trimmed = Util.trimImageToSquare(image);
                        ImageView imageView = new ImageView(trimmed);
                        imageView.setPreserveRatio(false);
                        imageView.setFitHeight(32.0);
                        imageView.setFitWidth(32.0);
                        setAlignment(Pos.CENTER);
                        setGraphic(imageView);
                    }
                }
            };
            return cell;
        });

        // PropertyValueFactory looks up the named property on RecordRowModel by reflection, so
        // each string must match a property name there.
        status.setCellValueFactory(new PropertyValueFactory<>("status"));
        status.setStyle("-fx-alignment: center-left;");

        schedule.setCellValueFactory(new PropertyValueFactory<>("schedule"));
        schedule.setStyle("-fx-alignment: center-left;");

        channelName.setCellValueFactory(new PropertyValueFactory<>("channelName"));
        channelName.setStyle("-fx-alignment: center-left;");

        // The name column reads the recordName property, not a property called name.
        name.setCellValueFactory(new PropertyValueFactory<>("recordName"));
        name.setStyle("-fx-alignment: center-left;");

        listener = (ListChangeListener.Change<? extends RecordRowModel> c) -> {
            // Common
            int size = c.getList().size();
            // Removing needs at least one selected row.
            remove.setDisable(size == 0);
            // Editing needs exactly one row whose record is still WAITING; the size test comes
            // first, so get(0) is never reached on an empty selection.
            edit.setDisable(size != 1 || !c.getList().get(0).getRecord().getLastStatus().equals(RecordState.WAITING));

            // Info
            removeInfoWhenNotNull();
            // With exactly one row selected the pane shows its detail; with none or several it
            // falls back to the FXML label.
            if (size == 1) {
                // A fresh RecordInfo is built for each single-row selection; removeInfoWhenNotNull
                // has already dropped the previous one.
                info = new RecordInfo(c.getList().get(0));
                rightPane.setCenter(info);
            } else {
                rightPane.setCenter(this.label);
            }

            // The selection is copied into a new ArrayList so the event keeps the rows selected at
            // this moment even if the selection changes later.
            table.fireEvent(new RecordTableEvent(new ArrayList<>(c.getList()), RecordTableEvent.SELECTED));
        };
        table.getSelectionModel().getSelectedItems()
                .addListener(listener);

        // Tabs are compared by reference, the title test picks out the record tab, and the live
        // selected-items list is sent as is.
        tabListener = (observable, oldValue, newValue) -> {
            // Re-announce the current selection when the record tab becomes active
            if (Objects.nonNull(newValue) && oldValue != newValue && newValue.getText().equals("録音・予約中")) {
                List<RecordRowModel> items = table.getSelectionModel().getSelectedItems();
                table.fireEvent(new RecordTableEvent(items, RecordTableEvent.SELECTED));
            }
        };
        model.selectedTabProperty()
                .addListener(tabListener);

        // Both items start disabled because the selection listener first runs on the first
        // selection change.
        remove.setDisable(true);
        // Removal and editing act on whatever is selected at click time, passing the live
        // selected-items list.
        remove.setOnAction(e -> table.fireEvent(new RecordTableEvent(table.getSelectionModel().getSelectedItems(), RecordTableEvent.REMOVES)));

        edit.setDisable(true);
        edit.setOnAction(e -> {
            table.fireEvent(new RecordTableEvent(table.getSelectionModel().getSelectedItems(), RecordTableEvent.EDIT));
        });
    }

    /**
     * Detaches the current detail panel from rightPane and clears the field, so the next single
     * selection starts from null.
     */
    protected void removeInfoWhenNotNull() {
        if (Objects.nonNull(info)) {
            rightPane.getChildren().remove(info);
            info = null;
        }
    }

    @Override
    public void dispose() {
        // The panel held in info at this moment is the one disposed.
        if (Objects.nonNull(info)) {
            info.dispose();
        }
        // dispose relies on sortedList and the stored listener instances created by initialize to
        // undo exactly what it set up.
        table.getSelectionModel().getSelectedItems().removeListener(listener);
        model.selectedTabProperty().removeListener(tabListener);
        sortedList.comparatorProperty().unbind();
        model.selectionModelProperty().unbindBidirectional(table.selectionModelProperty());
    }
}
