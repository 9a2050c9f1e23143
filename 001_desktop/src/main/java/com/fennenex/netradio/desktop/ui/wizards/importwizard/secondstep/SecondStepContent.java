/*
 * Shows a progress bar while the target folder's files load, then replaces it with the filled
 * ImportTable. It also watches the store's checked list, which the table's checkbox cells fill,
 * and turns isValid on when that list is non-empty; SecondStep uses isValid for its import button.
 * dispose removes the listeners added here and must be called when the step is discarded.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportTableModel;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

/**
 * インポートウィザード - ステップ2のコンテンツ
 * 
 *
 */
@Slf4j
public class SecondStepContent extends StackPane implements Disposeable {
    private final ImportTable table;
    private final ProgressBar progressBar;
    private final ImportTableModel importProperties;
    private final ImportStore importStore;
    /**
     * Starts false, so import stays disabled until a checked list with at least one entry arrives.
     */
    private final BooleanProperty isValid;
    /**
     * Null unless loading was still running when this content was built.
     */
    private ChangeListener<Boolean> loadingListener;
    private ChangeListener<ObservableList<ImportModel>> checkedItemsListener;

    public BooleanProperty isValidProperty() {
        return isValid;
    }

    public SecondStepContent() {
        table = new ImportTable();
        progressBar = new ProgressBar();
        importStore = ImportStore.INSTANCE;
        isValid = new SimpleBooleanProperty(false);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        getChildren().add(progressBar);
        // Built from the target folder held in the store, which decides which files are listed.
        importProperties = new ImportTableModel(importStore.getTargetFolder());
        // If loading already finished, the table is filled at once; otherwise filling waits for
        // loading to flip to false. The swap of children is posted with runLater; the loading
        // change itself arrives on the JavaFX thread.
        if (!importProperties.loadingProperty()
            .get()) {
            table.update(importProperties);
            Platform.runLater(() -> {
                getChildren().clear();
                getChildren().add(table);
            });
        } else {
            loadingListener = (observable, oldValue, newValue) -> {
                // Acts only on the change from loading to finished; the table is filled once, then
                // the progress bar is swapped out.
                if (Objects.nonNull(newValue) && oldValue != newValue && !newValue) {
                    table.update(importProperties);
                    Platform.runLater(() -> {
                        getChildren().clear();
                        getChildren().add(table);
                    });
                }
            };
            importProperties.loadingProperty()
                .addListener(loadingListener);
        }
        checkedItemsListener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                // For example, one checked file makes isValid true, and unchecking it again posts
                // an empty list and sets isValid back to false.
                if (newValue.size() > 0) {
                    isValidProperty().set(true);
                } else {
                    isValidProperty().set(false);
                }

            }
        };
        importStore.checkedItemsProperty()
            .addListener(checkedItemsListener);
    }

    @Override
    public void dispose() {
        // the loading listener is only registered when loading was still running at construction
        if (Objects.nonNull(loadingListener)) {
            importProperties.loadingProperty()
                .removeListener(loadingListener);
        }
        importStore.checkedItemsProperty()
            .removeListener(checkedItemsListener);
        // Clearing the children detaches the table or progress bar from this pane.
        getChildren().clear();
    }

}
