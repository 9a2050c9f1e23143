/*
 * Controls the library view. The center alternates between a loading indicator and a freshly
 * loaded main pane, driven by the model's loading flag. Toolbar buttons and the main pane fire
 * `CustomEvent`s that reach `handle` through `libraryPane`. `handle` dispatches edit, export and
 * remove actions, and turns selection events into `libraryList` plus button enablement. Renaming
 * or deleting the library file that is currently playing is deferred: `PlayerPlayingListener`
 * waits for the player to stop and then runs the task on the JavaFX thread.
 */
package com.fennenex.netradio.desktop.ui.library;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.PlayableItemType;
import com.fennenex.netradio.desktop.service.player.Player;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.library.LibraryModel;
import com.fennenex.netradio.desktop.ui.common.LoadingCircle;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.edittag.EditTagDialog;
import com.fennenex.netradio.desktop.ui.dialogs.exportitunes.ExportITunesDialog;
import com.fennenex.netradio.desktop.ui.library.mainpane.MainPaneController;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryRowEvent;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryTableEvent;
import com.fennenex.netradio.desktop.ui.toolbar.LeftToolbarController;
import com.fennenex.netradio.desktop.ui.wizards.export.ExportWizard;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.ImportWizard;
import com.sun.jna.platform.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LibraryPaneController implements EventHandler<CustomEvent> {

    @FXML
    private BorderPane libraryPane;
    @FXML
    private BorderPane topPane;
    @FXML
    private HBox leftToolbar;
    @FXML
    private LeftToolbarController leftToolbarController;
    @FXML
    private StackPane centerToolbar;
    @FXML
    private Button remove;
    @FXML
    private Button importFromFile;
    @FXML
    private Button exportToFile;
    @FXML
    private Button exportToITunes;

    /**
     * The shared store's model supplies the loading flag, settings, player, activation state and
     * selection model used throughout.
     */
    private final LibraryModel model = Store.INSTANCE.getLibraryModel();
    /**
     * Holds the most recent selection from a `SELECTED` event. Toolbar actions send it, and the
     * edit dialog requires it to hold exactly one item.
     */
    private final ListProperty<Library> libraryList = new SimpleListProperty<>();

    /**
     * Only one of `loadingCircle` and `mainPane` is present at a time; the one not shown is null.
     */
    private ProgressIndicator loadingCircle = null;
    private SplitPane mainPane = null;
    private MainPaneController mainPaneController = null;

    private ChangeListener<Boolean> listener;

    @FXML
    protected void initialize() {
        // The current state is drawn once up front, because the listener below reacts only to
        // later changes.
        showHideLoadingCircle(model.isVisibleLoading());

        listener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                // Rebuilding is posted to the JavaFX application thread, where scene graph changes
                // must happen.
                Platform.runLater(() -> showHideLoadingCircle(newValue));
            }
        };

        model.visibleLoadingProperty().addListener(listener);

        // Each button fires its event on itself so it bubbles up to `libraryPane`, whose handler
        // is registered at the end of `initialize`.
        remove.setOnAction(e -> remove.fireEvent(new LibraryTableEvent(libraryList, LibraryTableEvent.REMOVE)));
        importFromFile.setOnAction(e -> showImportFromFileDialog());
        exportToFile.setOnAction(e -> exportToFile.fireEvent(new LibraryTableEvent(libraryList, LibraryTableEvent.EXPORT_TO_FILE)));
        exportToITunes.setOnAction(e -> exportToITunes.fireEvent(new LibraryTableEvent(libraryList, LibraryTableEvent.EXPORT_TO_ITUNES)));

        libraryPane.addEventHandler(CustomEvent.ANY, this);
    }

    /**
     * Each switch tears down the previous center and, when loading ends, loads a brand new main
     * pane and disposes the old controller. State in the main pane is therefore rebuilt, not
     * reused. `topPane` is re-enabled only after a successful load, so the toolbar stays disabled
     * while loading or if the FXML fails.
     */
    protected void showHideLoadingCircle(boolean visible) {
        if (Objects.nonNull(mainPane)) {
            libraryPane.getChildren().remove(mainPane);
            mainPaneController.dispose();

            mainPane = null;
            mainPaneController = null;
        }

        if (Objects.nonNull(loadingCircle)) {
            libraryPane.getChildren().remove(loadingCircle);
            loadingCircle = null;
        }

        topPane.setDisable(true);

        if (visible) {
            loadingCircle = new LoadingCircle();
            libraryPane.setCenter(loadingCircle);
        } else {
            try {
                FXMLLoader loader = new FXMLLoader(MainPaneController.class.getResource("MainPane.fxml"));
                mainPane = loader.load();
                // The controller is available only after `load()` has run.
                mainPaneController = loader.getController();

                libraryPane.setCenter(mainPane);

                topPane.setDisable(false);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void handle(CustomEvent event) {
        EventType<? extends CustomEvent> eventType = event.getEventType();

        // Dispatch compares the direct supertype, so only event types declared immediately under
        // each `ANY` are handled.
        if (eventType.getSuperType() == LibraryRowEvent.ANY) {
            LibraryRowEvent rowEvent = (LibraryRowEvent) event;

            if (eventType == LibraryRowEvent.EDIT) {
                showEditDialog(rowEvent.getLibrary());
            }
        } else if (eventType.getSuperType() == LibraryTableEvent.ANY) {
            LibraryTableEvent tableEvent = (LibraryTableEvent) event;

            if (eventType == LibraryTableEvent.SELECTED) {
                // Copies the event's list, so later changes to the source list do not alter the
                // stored selection.
                libraryList.setValue(FXCollections.observableArrayList(tableEvent.getLibraryList()));
                int size = libraryList.size();
                boolean isSelected = size > 0;
                // Unboxed in the `||` expressions below, so a null here would throw. For example,
                // with one row selected and an expired trial, remove is enabled while both exports
                // are disabled.
                Boolean isTrialExpired = model.getActivation().isExpiredTrial();

                remove.setDisable(!isSelected);
                exportToITunes.setDisable(!isSelected || isTrialExpired);
                exportToFile.setDisable(!isSelected || isTrialExpired);
            } else if (eventType == LibraryTableEvent.EXPORT_TO_FILE) {
                showExportToFileDialog(tableEvent.getLibraryList());
            } else if (eventType == LibraryTableEvent.EXPORT_TO_ITUNES) {
                showExportToITunesDialog(tableEvent.getLibraryList());
            } else if (eventType == LibraryTableEvent.REMOVE) {
                removeFiles(tableEvent.getLibraryList());
            }
        }
    }

    protected void showEditDialog(Library library) {
        // With zero or several rows selected the edit request is ignored. Before any `SELECTED`
        // event the property's value is null and `size()` reports 0.
        if (Objects.nonNull(libraryList) && libraryList.size() == 1) {
            String fileName = library.getFileName();

            EditTagDialog tagEditDialog = new EditTagDialog(model.getSetting(), fileName);
            tagEditDialog.initOwner(libraryPane.getScene().getWindow());

            tagEditDialog.showAndWait().ifPresent(result -> {
                if (result.equals(ButtonType.OK)) {
                    String newFileName = tagEditDialog.getFileName().get();
                    String path = model.getSetting().getSaveFolderPath();
                    // Metadata is written to the file under its old name first; a rename, if any,
                    // follows.
                    Path target = Paths.get(path, fileName);

                    // A failed write stops here, so no rename is attempted.
                    if (!tagEditDialog.getMetaData().write(target)) {
                        SimpleAlertDialog.of(Alert.AlertType.WARNING, "metadata の変更が失敗しました。\nこのファイルは破損している可能性があります。").showAndWait();
                        return;
                    }

                    // The comparison ignores case. Changing only letter case, for example
                    // "Show.mp3" to "show.MP3", leaves the file unmoved.
                    if (!fileName.equalsIgnoreCase(newFileName)) {
                        UpdateFileName updateFileName = new UpdateFileName(target, Paths.get(path, newFileName));
                        Player player = model.getPlayer();

                        if (player.isPlaying()) {
                            PlayableItem playingItem = player.getPlayableItem();
                            if (playingItem.getPlayableItemType().equals(PlayableItemType.LIBRARY)) {
                                String playingFileName = ((Library) playingItem).getFileName();

                                if (fileName.equalsIgnoreCase(playingFileName)) {
                                    // The listener is attached before `stop()` so the switch of
                                    // playing to false is observed; the rename then runs once
                                    // playback has ended.
                                    player.playingProperty().addListener(new PlayerPlayingListener(updateFileName));
                                    player.stop();
                                    return;
                                }
                            }
                        }
                        updateFileName.run();
                    }
                }
            });
            // Disposed after the dialog closes, whichever button was pressed.
            tagEditDialog.dispose();
        }
    }

    protected void showExportToFileDialog(List<Library> libraryList) {
        String from = model.getSetting().getSaveFolderPath();
        // Each item is resolved against the save folder. Unlike the iTunes export, the wizard
        // opens even for an empty list.
        List<Path> list = libraryList.stream().map(p -> Paths.get(from, p.getFileName())).collect(Collectors.toList());
        ExportWizard exportWizard = new ExportWizard(libraryPane.getScene().getWindow(), list);
        exportWizard.showAndWait();
    }

    protected void showExportToITunesDialog(List<Library> libraryList) {
        // An empty selection opens nothing.
        if (!libraryList.isEmpty()) {
            String from = model.getSetting().getSaveFolderPath();
            List<Path> list = libraryList.stream().map(p -> Paths.get(from, p.getFileName())).collect(Collectors.toList());
            ExportITunesDialog exportITunesDialog = new ExportITunesDialog(list);
            exportITunesDialog.initOwner(libraryPane.getScene().getWindow());
            exportITunesDialog.showAndWait();
            exportITunesDialog.dispose();
        }
    }

    public void showImportFromFileDialog() {
        ImportWizard importWizard = new ImportWizard(model.getSetting(), libraryPane.getScene().getWindow());
        importWizard.showAndWait();
    }

    /**
     * Only files that still exist are collected; missing ones are skipped silently. Confirmation
     * is still asked even if none remain.
     */
    public void removeFiles(List<Library> libraryList) {
        List<File> files = new ArrayList<>();
        libraryList.forEach(f -> {
            File file = Paths.get(model.getSetting().getSaveFolderPath(), f.getFileName()).toFile();
            if (file.exists()) {
                files.add(file);
            }
        });
        SimpleAlertDialog confirm = SimpleAlertDialog.of(Alert.AlertType.CONFIRMATION, "選択したファイルを削除します。", "削除");
        confirm.initOwner(libraryPane.getScene().getWindow());

        confirm.showAndWait().ifPresent(result -> {
            if (result.equals(ButtonType.OK)) {
                DeleteFile deleteFile = new DeleteFile(files);
                Player player = model.getPlayer();

                if (player.isPlaying()) {
                    PlayableItem target = player.getPlayableItem();
                    if (target.getPlayableItemType().equals(PlayableItemType.LIBRARY)) {
                        String name = ((Library) target).getFileName();
                        // The playing item is matched by file name alone, ignoring case, against
                        // the files to delete.
                        Optional<File> found = files.stream().filter(file -> file.getName().equalsIgnoreCase(name)).findFirst();
                        if (found.isPresent()) {
                            player.playingProperty().addListener(new PlayerPlayingListener(deleteFile));
                            player.stop();
                            return;
                        }
                    }
                }
                deleteFile.run();
                // On this immediate path the selection is cleared right after deletion.
                model.getSelectionModel().clearSelection();
            }
        });
    }

    @AllArgsConstructor
    class DeleteFile implements Runnable {
        private final List<File> files;

        @Override
        public void run() {
            FileUtils fileUtils = FileUtils.getInstance();
            if (fileUtils.hasTrash()) {
                try {
                    File[] fileArray = files.toArray(new File[files.size()]);
                    fileUtils.moveToTrash(fileArray);
                } catch (IOException err) {
                    log.error(err.getMessage(), err);
                }
            } else {
                files.forEach(file -> file.delete());
            }
        }
    }

    @AllArgsConstructor
    class PlayerPlayingListener implements ChangeListener<Boolean> {
        private final Runnable task;

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                if (!newValue) {
                    model.getPlayer().playingProperty().removeListener(this);
                    Platform.runLater(() -> task.run());
                }
            }
        }
    }

    @AllArgsConstructor
    class UpdateFileName implements Runnable {
        private final Path before;
        private final Path after;

        @Override
        public void run() {
            try {
                Files.move(before, after, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                SimpleAlertDialog.of(Alert.AlertType.WARNING, "ファイル名の変更が失敗しました。").showAndWait();
            }
        }
    }

}
