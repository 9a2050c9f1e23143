/*
 * Final page of the import wizard: it shows a ThirdStepContent that runs the import, and it
 * switches which footer buttons are usable as the content's running flag changes. Back stays
 * disabled throughout. While the import runs only cancel is enabled, and once it stops only close
 * is enabled. Closing the window or pressing cancel during a run suspends the task, asks for
 * confirmation and resumes it, and the import is cancelled only on OK. dispose detaches the button
 * listener and releases the content's bindings.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.thirdstep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.AbstractStep;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.stage.Stage;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ThirdStep extends AbstractStep implements Disposeable {
    protected final ThirdStepContent content;

    private final ButtonFlat back = new ButtonFlat("戻る");
    private final ButtonFlat close = new ButtonFlat("閉じる");

    private final ChangeListener<Boolean> listener;

    public ThirdStep(@NonNull Setting setting) {
        super();

        content = new ThirdStepContent(setting);

        back.setDisable(true);
        close.setDisable(true);
        cancel.setDisable(false);

        // Deferred because the scene and window are not attached yet while the constructor runs.
        // When nothing is running, the request passes through and the window closes. Otherwise the
        // request is consumed once the dialog returns a button, so the window stays open even
        // after OK, which only cancels the task.
        Platform.runLater(() -> getScene().getWindow().setOnCloseRequest(e -> {
            if (content.getRunning()) {

                try {
                    content.importTask.suspend();

                    var dialog = SimpleAlertDialog.of(Alert.AlertType.CONFIRMATION, "インポート中です。処理を中断しますか？");

                    dialog.initOwner(getScene().getWindow());
                    dialog.showAndWait().ifPresent(result -> {
                        content.importTask.resume();
                        if (result.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                            content.cancel();
                        }
                        e.consume();
                    });
                } catch (InterruptedException err) {
                    log.error(err.getMessage(), err);
                }
            }
        }));

        // Same confirmation flow as the window close request. content.importTask is non-null here
        // because running can only be true once the task has been created and bound.
        cancel.setOnAction(e -> {
            if (content.getRunning()) {
                try {
                    content.importTask.suspend();

                    var dialog = SimpleAlertDialog.of(Alert.AlertType.CONFIRMATION, "インポート中です。処理を中断しますか？");
                    dialog.initOwner(getScene().getWindow());
                    dialog.showAndWait().ifPresent(result -> {
                        content.importTask.resume();
                        if (result.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                            content.cancel();
                        }
                        e.consume();
                    });
                } catch (InterruptedException err) {
                    log.error(err.getMessage(), err);
                }
            }
        });

        close.setOnAction(e -> {
            // Sets the store's imported flag whenever close is pressed. Close is enabled only
            // after the task stops, whatever its outcome.
            ImportStore.INSTANCE.setIsImported(true);
            getScene().getWindow().setOnCloseRequest(null);
            closeWizard();
        });

        listener = (observable, oldValue, newValue) -> {
            // Ignores null and unchanged values. In a normal run, false→true and then true→false
            // each happen once, switching the buttons to the running layout and then to the
            // finished layout.
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                if (newValue) {
                    close.setDisable(true);
                    cancel.setDisable(false);
                } else {
                    close.setDisable(false);
                    cancel.setDisable(true);
                }
            }
        };
        content.runningProperty().addListener(listener);

        super.init("インポートが完了するまでお待ちください", content, back, close);
    }

    protected void closeWizard() {
        ((Stage) getScene().getWindow()).close();
    }

    @Override
    public void dispose() {
        content.runningProperty().removeListener(listener);
        content.dispose();
    }
}
