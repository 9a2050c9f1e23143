/*
 * Builds the settings row that lets the user turn on a radiko premium account, enter an email and
 * password, and test the login. The checkbox is bound both ways to the model's enable property,
 * and a listener on that property enables or disables the credential controls. Each edit to the
 * email or password is written straight into the model and clears the model's valid-account flag,
 * so only a later successful test sets it again. The connection test disables the whole dialog
 * pane, logs in on a background thread, and re-enables the pane on the FX thread after a result
 * alert closes. dispose should be called to detach the listener and bindings from the shared
 * model.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.service.radio.radiko.model.RadikoPremiumLoginException;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.CheckBoxFlat;
import com.fennenex.netradio.desktop.ui.common.PasswordFieldFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RadikoPremium extends GridPane implements Disposeable {

    /**
     * Shared with the rest of the settings dialog; this panel reads and writes the radiko fields
     * on it.
     */
    private final SettingDialogModel model;

    /**
     * The enclosing pane, disabled during a connection test so none of its controls can be used
     * while the login is pending.
     */
    private final DialogPane dialogPane;

    private final CheckBoxFlat enableRadikoPremium = new CheckBoxFlat("radiko エリアフリープランを利用する");

    private final Label radikoEmailLabel = new Label("メールアドレス");
    private final TextFieldFlat radikoEmailField = new TextFieldFlat();

    private final Label radikoPasswordLabel = new Label("パスワード");
    private final PasswordFieldFlat radikoPasswordField = new PasswordFieldFlat();

    private final ButtonFlat connectionTest = new ButtonFlat("接続テスト");

    /**
     * Kept in a field so dispose can remove this same instance from the model property.
     */
    private ChangeListener<Boolean> listener;

    public RadikoPremium(@NonNull SettingDialogModel model, DialogPane dialogPane) {
        this.model = model;
        this.dialogPane = dialogPane;

        this.setVgap(5);
        this.setHgap(5);

        this.enableRadikoPremium.setSelected(model.getEnableRadikoPremium());
        this.enableRadikoPremium.selectedProperty().bindBidirectional(model.enableRadikoPremiumProperty());

        // The listener below only fires on later changes, so the initial enabled state is applied
        // here by hand.
        this.setRadikoDisable(!model.getEnableRadikoPremium());

        // Reacts only to a non-null value that differs from the old one; for example, unchecking
        // the box (true to false) disables all five credential controls.
        this.listener = (observble, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                this.setRadikoDisable(!newValue);
            }
        };

        model.enableRadikoPremiumProperty().addListener(listener);

        this.radikoEmailField.setText(model.getRadikoEmail());
        // Clears the valid flag before storing the text, so the account counts as unverified until
        // the test passes again.
        this.radikoEmailField.textProperty().addListener((observble, oldValue, newValue) -> {
            if (Objects.isNull(newValue) || oldValue == newValue) return;
            model.setValidRadikoPremiumAccount(false);
            model.setRadikoEmail(newValue);
        });

        this.radikoPasswordField.setText(model.getRadikoPassword());
        this.radikoPasswordField.textProperty().addListener((observble, oldValue, newValue) -> {
            if (Objects.isNull(newValue) || oldValue == newValue) return;
            model.setValidRadikoPremiumAccount(false);
            model.setRadikoPassword(newValue);
        });

        this.connectionTest.setOnAction(e -> {
            // Ignores a click while a previous test is still running, because the pane stays
            // disabled until its result alert is closed.
            if (dialogPane.isDisabled()) return;
            dialogPane.setDisable(true);

            // The model's radio object supplies the radiko service, which is cast to Radiko; the
            // credentials are read from the model when the background task runs.
            final var radiko = (Radiko) model.getRadio().getService(BroadcasterType.radiko);

            CompletableFuture
                .supplyAsync(() -> {
                    // On failure the task shows the alert and resets the state itself, then
                    // rethrows, so the future completes exceptionally and thenAccept is skipped. A
                    // RadikoPremiumLoginException message is shown as it is; any other exception
                    // gets a generic failure line in front of its message.
                    try {
                        return radiko.login(model.getRadikoEmail(), model.getRadikoPassword());
                    } catch (final Exception ef) {
                        final var message = ef instanceof RadikoPremiumLoginException
                            ? ef.getMessage()
                            : "radikoプレミアムの接続が失敗しました\n\n" + ef.getMessage();

                        // The supplier runs on the common pool, so the alert and model updates are
                        // posted to the FX thread.
                        Platform.runLater(() -> {
                            final var alert = SimpleAlertDialog.of(AlertType.ERROR, message);
                            alert.initOwner(this.getScene().getWindow());
                            alert.showAndWait();

                            model.setValidRadikoPremiumAccount(false);
                            dialogPane.setDisable(false);
                        });
                        throw ef;
                    }
                })
                .thenAccept(ret -> {
                    Platform.runLater(() -> {
                        if (ret) {
                            final var alert = SimpleAlertDialog.of(AlertType.INFORMATION, "radikoプレミアムの接続が成功しました");
                            alert.initOwner(this.getScene().getWindow());
                            alert.showAndWait();
                            model.setValidRadikoPremiumAccount(true);
                        } else {
                            final var alert = SimpleAlertDialog.of(
                                AlertType.ERROR, "radikoプレミアムの接続が失敗しました\n\nメールアドレスやパスワードに誤りがないか確認してください");
                            alert.initOwner(this.getScene().getWindow());
                            alert.showAndWait();
                            model.setValidRadikoPremiumAccount(false);
                        }

                        // showAndWait blocks until the alert closes, so the pane is re-enabled
                        // only after the user has acknowledged the result.
                        dialogPane.setDisable(false);
                    });
                });
        });

        // Column 0 is a 20-pixel indent, and the checkbox spans the first three columns in row 0.
        GridPane.setColumnIndex(this.enableRadikoPremium, 0);
        GridPane.setColumnSpan(this.enableRadikoPremium, 3);

        // setConstraints takes column, then row: labels go in row 1 and fields in row 2 under
        // columns 1 and 2, with the test button in column 3 of row 2.
        GridPane.setConstraints(this.radikoEmailLabel, 1, 1);
        GridPane.setConstraints(this.radikoEmailField, 1, 2);
        GridPane.setConstraints(this.radikoPasswordLabel, 2, 1);
        GridPane.setConstraints(this.radikoPasswordField, 2, 2);
        GridPane.setConstraints(this.connectionTest, 3, 2);

        final var columnCenterMiddle = new ColumnConstraints(20);
        final var columnCenterLeft = new ColumnConstraints(192);
        final var columnCenterRight = new ColumnConstraints(192);
        final var columnRight = new ColumnConstraints(90);

        this.getColumnConstraints().addAll(
            columnCenterMiddle, columnCenterLeft, columnCenterRight, columnRight
        );

        this.getChildren().addAll(
            this.enableRadikoPremium,
            this.radikoEmailLabel,
            this.radikoEmailField,
            this.radikoPasswordLabel,
            this.radikoPasswordField,
            this.connectionTest
        );
    }

    /**
     * The checkbox itself is left enabled so the user can always switch the feature back on.
     */
    protected void setRadikoDisable(@NonNull Boolean value) {
        this.radikoEmailLabel.setDisable(value);
        this.radikoEmailField.setDisable(value);
        this.radikoPasswordLabel.setDisable(value);
        this.radikoPasswordField.setDisable(value);
        this.connectionTest.setDisable(value);
    }

    @Override
    public void dispose() {
        // Removing the listener and the bindings stops the shared model from updating this panel
        // after the dialog closes.
        this.model.enableRadikoPremiumProperty().removeListener(listener);

        this.enableRadikoPremium.selectedProperty().unbindBidirectional(model.enableRadikoPremiumProperty());
        this.radikoEmailField.textProperty().unbindBidirectional(model.radikoEmailProperty());
        this.radikoPasswordField.textProperty().unbindBidirectional(model.radikoPasswordProperty());
        this.radikoPasswordField.dispose();

        this.getColumnConstraints().clear();
        this.getChildren().clear();
    }
}
