/*
 * Displays the shared library model's filtered list in a JavaFX table and turns selection changes
 * and context-menu choices into LibraryRowEvent and LibraryTableEvent events fired on the table.
 * The table's selection model is bound into the model, and its rows are a sorted view whose order
 * follows the table's sort columns. On each selection change, onChanged also writes enable/disable
 * flags back to the model. Every listener it adds is kept in a field, so dispose, which needs
 * initialize to have run first, can remove those exact instances.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.library.LibraryModel;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LibraryTableController implements ListChangeListener<TablePosition>, Disposeable {
    /**
     * Renders the fileCreatedAt column as year, month, day, hour and minute.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm");
    private final LibraryModel model = Store.INSTANCE.getLibraryModel();
    /**
     * Raw-typed view over the model's filtered list; it stays null until initialize runs.
     */
    private SortedList sortedList;

    /**
     * The label switches between the play and stop texts each time the menu opens with exactly one
     * row selected.
     */
    private MenuItem playOrStop = new MenuItem("再生");
    private MenuItem edit = new MenuItem("編集");
    private MenuItem exportToFile = new MenuItem("ファイルへエクスポート");
    private MenuItem exportToITunes = new MenuItem(Util.iTunesAppName() + "へエクスポート");
    private MenuItem remove = new MenuItem("削除");
    /**
     * One menu instance is handed to the row factory and so is shared by every row.
     */
    private ContextMenu contextMenu = new ContextMenu(playOrStop, edit, exportToFile, exportToITunes, remove);

    /**
     * These listeners are held in fields because dispose must pass the same instances back to
     * removeListener.
     */
    private ListChangeListener<Library> libraryListener;
    private ListChangeListener<Library> filteredLibraryListener;
    private ChangeListener<Tab> tabListener;
    private ChangeListener<Boolean> contextMenuListener;

    @FXML
    private TableView<Library> table;
    @FXML
    private TableColumn<Library, BufferedImage> thumbnail;
    @FXML
    private TableColumn<Library, LocalDateTime> fileCreatedAt;
    @FXML
    private TableColumn<Library, String> title;
    @FXML
    private TableColumn<Library, String> artist;
    @FXML
    private TableColumn<Library, String> album;
    @FXML
    private TableColumn<Library, String> genre;
    @FXML
    private TableColumn<Library, String> fileName;

    @FXML
    protected void initialize() {
        Label label = new Label("ライブラリは空です");
        label.setTextFill(Color.WHITE);
        table.setPlaceholder(label);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // On binding, the model property takes the table's selection model, the one just set to
        // MULTIPLE, so both sides share one instance.
        model.selectionModelProperty().bindBidirectional(table.selectionModelProperty());

        sortedList = new SortedList(model.filteredLibraryListProperty());
        table.setItems(sortedList);
        // The sort order is taken from the table's comparator, so clicking a column header
        // re-sorts only this view and leaves the model's lists in their own order.
        sortedList.comparatorProperty().bind(table.comparatorProperty());

        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setRowFactory(new LibraryRowFactory(contextMenu));

        thumbnail.setCellValueFactory(new PropertyValueFactory<>("thumbnail"));
        // Empty rows get no graphic. A null image uses the bundled artwork, and the image is then
        // stretched to 32x32 without keeping its ratio.
        thumbnail.setCellFactory(column -> {
            TableCell<Library, BufferedImage> cell = new TableCell<Library, BufferedImage>() {
                @Override
                protected void updateItem(BufferedImage item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        Image image;
                        if (Objects.isNull(item)) {
                            // The resource is looked up relative to this class's package.
                            image = new Image(LibraryTableController.class.getResourceAsStream("artwork_32x32.png"));
                        } else {
                            image = new Image(Util.bufferedImageToInputStream(item));
                        }
                        ImageView imageView = new ImageView(image);
                        imageView.setPreserveRatio(false);
                        imageView.setFitHeight(32);
                        imageView.setFitWidth(32);
                        setAlignment(Pos.CENTER);
                        setGraphic(imageView);
                    }
                }
            };
            return cell;
        });

        fileCreatedAt.setCellValueFactory(new PropertyValueFactory<>("fileCreatedAt"));
        fileCreatedAt.setCellFactory(column -> {
            TableCell<Library, LocalDateTime> cell = new TableCell<Library, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime item, boolean empty) {
                    super.updateItem(item, empty);
                    // A row with no creation date shows blank text rather than failing in format.
                    if (empty || Objects.isNull(item)) {
                        setText(null);
                    } else {
                        setText(item.format(formatter));
                    }
                }
            };
            return cell;
        });
        // PropertyValueFactory finds each value reflectively by this name on Library.
        title.setCellValueFactory(new PropertyValueFactory<>("title"));
        artist.setCellValueFactory(new PropertyValueFactory<>("artist"));
        album.setCellValueFactory(new PropertyValueFactory<>("album"));
        genre.setCellValueFactory(new PropertyValueFactory<>("genre"));
        fileName.setCellValueFactory(new PropertyValueFactory<>("fileName"));

        // This relies on a single selection; the menu enables it only when exactly one row is
        // selected. It sends STOP if the item is already playing, otherwise PLAY.
        playOrStop.setOnAction(e -> {
            Library library = table.getSelectionModel().getSelectedItem();
            if (library.isPlaying()) {
                table.fireEvent(new LibraryRowEvent(library, LibraryRowEvent.STOP));
            } else {
                table.fireEvent(new LibraryRowEvent(library, LibraryRowEvent.PLAY));
            }
        });
        edit.setOnAction(e -> table.fireEvent(new LibraryRowEvent(table.getSelectionModel().getSelectedItem(), LibraryRowEvent.EDIT)));
        // Both export actions pass the table's live selection list.
        exportToFile.setOnAction(e -> table.fireEvent(new LibraryTableEvent(table.getSelectionModel().getSelectedItems(), LibraryTableEvent.EXPORT_TO_FILE)));
        exportToITunes.setOnAction(e -> table.fireEvent(new LibraryTableEvent(table.getSelectionModel().getSelectedItems(), LibraryTableEvent.EXPORT_TO_ITUNES)));
        // The removal list is collected into a new list. Otherwise a change to the filtered list
        // would clear the selection through the listener below and empty the list the handler
        // sees.
        remove.setOnAction(e -> table.fireEvent(new LibraryTableEvent(table.getSelectionModel().getSelectedItems().stream().collect(Collectors.toList()), LibraryTableEvent.REMOVE)));

        // Any change to the full library list forces a table relayout.
        libraryListener = c -> table.layout();
        model.libraryListProperty().addListener(libraryListener);

        // The controller itself handles selected-cell changes in onChanged.
        table.getSelectionModel().getSelectedCells().addListener(this);
        // Re-announce the current selection when the library tab becomes active
        tabListener = (observable, oldValue, newValue) -> {
            // The library tab is recognised by its label text. Switching to it re-fires SELECTED
            // with the current selection.
            if (Objects.nonNull(newValue) && oldValue != newValue && newValue.getText().equals("ライブラリ")) {
                ObservableList<Library> selectedItems = table.getSelectionModel().getSelectedItems();
                table.fireEvent(new LibraryTableEvent(selectedItems, LibraryTableEvent.SELECTED));
            }
        };
        model.selectedTabProperty().addListener(tabListener);

        // Any change to the filtered list drops the selection. If rows were selected, onChanged
        // then fires SELECTED with an empty list.
        filteredLibraryListener = c -> table.getSelectionModel().clearSelection();
        model.filteredLibraryListProperty().addListener(filteredLibraryListener);

        contextMenuListener = (observable, oldValue, newValue) -> {
            // This runs only when the menu starts showing. Example: with three rows selected and
            // no expired trial, play and edit are disabled while both exports and remove are
            // enabled. With an expired trial, edit and both exports are disabled too.
            if (Objects.nonNull(newValue) && oldValue != newValue && newValue) {
                ObservableList<Library> selectedItems = table.getSelectionModel().getSelectedItems();
                boolean isSelectedOne = selectedItems.size() == 1;
                boolean isSelected = selectedItems.size() > 0;
                Boolean isExpireTrial = model.getActivation().isExpiredTrial();
                playOrStop.setDisable(!isSelectedOne);
                edit.setDisable(!isSelectedOne || isExpireTrial);
                exportToFile.setDisable(!isSelected || isExpireTrial);
                exportToITunes.setDisable(!isSelected || isExpireTrial);
                remove.setDisable(!isSelected);
                if (isSelectedOne) {
                    Library item = selectedItems.get(0);
                    playOrStop.setText(item.isPlaying() ? "停止" : "再生");
                }
            }
        };
        contextMenu.showingProperty().addListener(contextMenuListener);
    }

    /**
     * Updates the model's action flags from the selection size. Play/stop needs exactly one row.
     * The other four actions need at least one row and are also disabled when the trial has
     * expired, including remove.
     */
    @Override
    public void onChanged(Change<? extends TablePosition> c) {
        if (Objects.nonNull(c)) {
            ObservableList<? extends TablePosition> list = c.getList();
            int size = list.size();

            Activation.State status = model.getActivation().getStatus();
            model.setDisabledPlayOrStop(size != 1);
            boolean isDisabled = size == 0 || status.equals(Activation.State.EXPIRED_TRIAL);
            model.setDisabledEdit(isDisabled);
            model.setDisabledExportToFile(isDisabled);
            model.setDisabledExportToITunes(isDisabled);
            model.setDisabledRemove(isDisabled);

            // Row indexes refer to the sorted view, so items are looked up through
            // table.getItems() and not through the model's list.
            List<Library> libraries = list.stream()
                    .map(l -> table.getItems().get(l.getRow()))
                    .collect(Collectors.toList());
            table.fireEvent(new LibraryTableEvent(libraries, LibraryTableEvent.SELECTED));
        }
    }

    /**
     * Undoes initialize step by step.
     */
    @Override
    public void dispose() {
        model.libraryListProperty().removeListener(libraryListener);
        table.getSelectionModel().getSelectedCells().removeListener(this);
        table.getColumns().clear();
        // The items are the unmodifiable sorted view, so the table is detached from it rather
        // than cleared.
        table.setItems(null);
        table.setPlaceholder(null);
        model.selectedTabProperty().removeListener(tabListener);
        model.filteredLibraryListProperty().removeListener(filteredLibraryListener);
        contextMenu.showingProperty().removeListener(contextMenuListener);
        // The same property pair must be used here as in bindBidirectional for the binding to be
        // removed.
        model.selectionModelProperty().unbindBidirectional(table.selectionModelProperty());
        sortedList.comparatorProperty().unbind();
    }
}
