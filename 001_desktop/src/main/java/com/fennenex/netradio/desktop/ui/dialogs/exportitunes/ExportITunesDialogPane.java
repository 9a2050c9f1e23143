/*
 * Shows the progress of an ExportITunesTask that starts in the constructor on its own thread. The
 * label and progress bar follow the task's message and progress, and both buttons are disabled
 * while the task runs. When the task stops running, changed enables a button that matches the
 * final state, and on failure it shows an error and closes the window. dispose drops those
 * bindings and the listener.
 */
package com.fennenex.netradio.desktop.ui.dialogs.exportitunes;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.util.ExportITunesTask;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExportITunesDialogPane extends AbstractDialogPane
        implements Disposeable, ChangeListener<Boolean> {

    private final Label label = new Label();
    private final ProgressBar progressBar = new ProgressBar();
    private final VBox content = new VBox(label, progressBar);
    private final ExportITunesTask task;

    public ExportITunesDialogPane(@NonNull List<Path> targetFiles) {
        getStylesheets().add(ExportITunesDialogPane.class.getResource("ExportITunesDialog.css").toExternalForm());

        setMinWidth(400d);
        setMinHeight(150d);

        content.setAlignment(Pos.CENTER);
        content.setSpacing(18d);
        setContent(content);

        getButtonTypes().addAll(ButtonType.CLOSE, ButtonType.CANCEL);

        // Both buttons are disabled on a later FX pulse after construction, so until the task ends
        // the dialog offers no button to close it.
        Platform.runLater(() -> {
            lookupButton(ButtonType.CLOSE).setDisable(true);
            lookupButton(ButtonType.CANCEL).setDisable(true);
        });

        task = new ExportITunesTask(targetFiles);

        label.textProperty().bind(task.messageProperty());
        progressBar.progressProperty().bind(task.progressProperty());

        // shutdown accepts no new work but lets the already queued task finish, so the worker
        // thread ends by itself after the export.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(task);
        executorService.shutdown();

        task.runningProperty().addListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (Objects.nonNull(newValue)) {
            if (oldValue != newValue && !newValue) {
                // SUCCEEDED enables Close, CANCELLED enables only Cancel, and FAILED or any other
                // state enables Close and reports the error.
                switch (task.getState()) {
                    case SUCCEEDED: {
                        lookupButton(ButtonType.CLOSE).setDisable(false);
                        lookupButton(ButtonType.CANCEL).setDisable(true);
                    }
                        break;

                    case CANCELLED: {
                        lookupButton(ButtonType.CLOSE).setDisable(true);
                        lookupButton(ButtonType.CANCEL).setDisable(false);
                    }
                        break;

                    default:
                    case FAILED: {
                        lookupButton(ButtonType.CLOSE).setDisable(false);
                        lookupButton(ButtonType.CANCEL).setDisable(true);

                        var message = Util.iTunesAppName() + "へのエクスポートが失敗しました。処理を中止します。";

                        // The extra hint about allowing automation access is appended only when
                        // Util reports macOS 10.14 or newer.
                        if (Util.greaterThanOrEqualToMacOSVersion(10, 14, 0)) {
                            message += "\n\n" +
                                    "macOS 10.14 以上をお使いの場合は" +
                                    "システム環境設定の "
                                    + "\"セキュリティとプライバシー\" "
                                    + "のオートメーションで、"
                                    + "本ソフトウェアによるアクセスを許可してください。";
                        }

                        var alert = SimpleAlertDialog.of(AlertType.ERROR, message,
                                Util.iTunesAppName() + "へのエクスポート");
                        // The alert is owned by this dialog's window and shown modally, and the
                        // window is closed directly once the alert is dismissed.
                        alert.initOwner(getScene().getWindow());
                        alert.showAndWait();

                        ((Stage) getScene().getWindow()).close();
                    }
                        break;
                }
            }
        }
    }

    @Override
    public void dispose() {
        // Unbinding leaves the label and bar at their last values, so later task updates no longer
        // reach nodes that are being torn down.
        label.textProperty().unbind();
        progressBar.progressProperty().unbind();

        task.runningProperty().removeListener(this);

        setContent(null);
        getButtonTypes().clear();
    }

}
