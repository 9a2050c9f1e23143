/*
 * Progress view for the import: it builds an ImportTask from the ImportStore selection and the
 * configured save folder, runs it on its own thread, and mirrors the task's progress and running
 * state. running is bound to the task, so ThirdStep can observe and read it. When the task stops,
 * the label text is set from the task's final state. dispose unbinds progress and running.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.thirdstep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.ImportTask;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import lombok.NonNull;

public class ThirdStepContent extends VBox implements Disposeable {
    private final ImportStore importStore = ImportStore.INSTANCE;

    private final Label label = new Label("インポート中...");
    private final ProgressBar progressBar = new ProgressBar();
    private final BooleanProperty running = new SimpleBooleanProperty(false);

    /**
     * Null until the deferred setup in the constructor has run. Callers reach it only while
     * running is true, or through cancel's null check.
     */
    protected ImportTask importTask;

    /**
     * Held in a field because the task keeps it only through a WeakChangeListener. Without this
     * strong reference it could be garbage-collected, and the label would never update.
     */
    private ChangeListener<Boolean> listener;

    protected ReadOnlyBooleanProperty runningProperty() {
        return running;
    }

    protected Boolean getRunning() {
        return running.get();
    }

    public ThirdStepContent(@NonNull Setting setting) {
        super();

        setAlignment(Pos.CENTER);

        progressBar.setProgress(0);
        getChildren().addAll(label, progressBar);

        // Deferred so that getScene().getWindow() can be used; the node is not in a scene while
        // its constructor runs.
        Platform.runLater(() -> {

            importTask = new ImportTask(importStore.getTargetFolder(), Paths.get(setting.getSaveFolderPath()), importStore.getCheckedItems(), getScene().getWindow());

            progressBar.progressProperty().bind(importTask.progressProperty());
            running.bind(importTask.runningProperty());

            var executorService = Executors.newSingleThreadExecutor();
            executorService.execute(importTask);
            // shutdown only refuses new submissions. The already queued import still runs, and the
            // thread ends after it.
            executorService.shutdown();

            listener = (observable, oldValue, newValue) -> {

                if (Objects.nonNull(newValue) && oldValue != newValue) {
                    if (!newValue) {
                        switch (importTask.getState()) {
                            case SUCCEEDED -> label.setText("インポート完了");
                            case CANCELLED -> label.setText("インポートがキャンセルされました");
                            default -> label.setText("インポートが失敗しました");
                        }
                    }
                }
            };

            importTask.runningProperty().addListener(new WeakChangeListener<>(listener));
        });
    }

    public void cancel() {
        if (Objects.nonNull(importTask)) {
            importTask.cancel(true);
        }
    }

    @Override
    public void dispose() {
        progressBar.progressProperty().unbind();
        running.unbind();
    }
}
