/*
 * Builds the activation dialog's content: a trial section, a button that opens the product page in
 * the system browser, and a license key pane. The license pane's key property is bound two ways to
 * the model. The "register" button starts disabled and turns on only while the key is non-empty.
 * An event filter on that button runs the activation before the dialog closes and keeps the dialog
 * open on failure. dispose() undoes the binding, the listener and the filter.
 */
package com.fennenex.netradio.desktop.ui.dialogs.activation;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.common.licensepane.LicensePane;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActivationDialogPane extends AbstractDialogPane implements Disposeable,
                                                                        EventHandler<ActionEvent> {

    private static final String CHECK_PRODUCT_URL = "https://vendor.example/rd/store";
    private final ActivationDialogModel model;

    private final Label trialInfo = new Label();
    private final Label trialNote = new Label();
    @Getter
    private final ButtonFlat trialButton = new ButtonFlat();
    private final BorderPane trial = new BorderPane();

    private final Separator separator = new Separator();
    private final ButtonFlat checkProductVersion = new ButtonFlat("無料版機能を確認する");
    private final BorderPane product = new BorderPane();
    private final LicensePane licensePane = new LicensePane();

    private final VBox content = new VBox(trial, separator, product, licensePane);

    private final ButtonType activate = new ButtonType("ライセンスを登録", ButtonBar.ButtonData.OK_DONE);

    private ChangeListener<String> listener;

    public ActivationDialogPane(@NonNull ActivationDialogModel model) {
        this.model = model;

        setMinWidth(400);
        setMaxWidth(400);
        setMinHeight(150);

        // Only the TRIAL status gets the full-feature trial text. Every other status, including
        // ACTIVATED, shows the free-version wording.
        if (model.getActivation().getStatus().equals(Activation.State.TRIAL)) {
            trialInfo.setText("3日間、全ての機能が利用できます。");
            trialButton.setText("起動する");
            trialNote.setText("その後、制限付き無料版としてご利用いただけます");
        } else {
            trialInfo.setText("無料版として利用できます。 ");
            trialButton.setText("起動する ");
            trialNote.setText("無料版は一部の機能が制限されます。");
        }

        trialInfo.getStyleClass().add("title");
        BorderPane.setAlignment(trialInfo, Pos.CENTER_LEFT);
        trialNote.setStyle("-fx-font-size: 12px; -fx-padding: 10px 0 0 0;");
        trial.setCenter(trialInfo);
        trial.setBottom(trialNote);
        // The trial button is placed only for a dialog without an owner, so a dialog opened over
        // another window offers no trial or launch button.
        if (!model.hasOwner()) {
            trial.setRight(trialButton);
        }

        checkProductVersion.setOnAction(e -> {
            try {
                Desktop.getDesktop().browse(new URI(CHECK_PRODUCT_URL));
            } catch (IOException | URISyntaxException ex) {
                log.error(ex.getMessage(), ex);
            }
        });

        product.setRight(checkProductVersion);
        // Bidirectional binding means text typed in the license pane lands in the model that
        // exec() reads, and the model's initial key shows up in the pane.
        licensePane.getModel().productKeyProperty().bindBidirectional(model.productKeyProperty());

        content.setSpacing(18);
        content.setPadding(new Insets(20, 30, 20, 30));
        setContent(content);

        getButtonTypes().addAll(activate, ButtonType.CLOSE);
        // Deferred to a later pulse on the FX thread, so the button lookup, the listener field and
        // the filter are all set up after the constructor returns.
        Platform.runLater(() -> {
            final Button activateButton = (Button) lookupButton(activate);
            activateButton.setDisable(true);
            listener = (obs, oldValue, newValue) -> {
                // Empty or null text disables the button and any other text enables it, so
                // clearing the field turns activation off again.
                if (oldValue != newValue) {
                    if (!Util.isNullOrEmpty(newValue)) {
                        activateButton.setDisable(false);
                    } else {
                        activateButton.setDisable(true);
                    }
                }
            };
            licensePane.getModel().productKeyProperty().addListener(listener);
            // Registered as a filter so handle() runs before the dialog's own close handling for
            // this OK_DONE button, which lets a consumed event keep the dialog open.
            activateButton.addEventFilter(ActionEvent.ACTION, this);
        });
    }

    @Override
    public void handle(ActionEvent e) {
        // A failed activation consumes the event so the dialog stays open, then shows a modal
        // warning. On success the event passes through and the dialog closes.
        if (!model.exec()) {
            e.consume();
            final SimpleAlertDialog alert = SimpleAlertDialog.of(
                    Alert.AlertType.WARNING,
                    "ライセンス認証が失敗しました。\n" +
                            "ライセンスキーに誤りがないかご確認ください。",
                    "ライセンス認証");

            final Scene scene = getScene();
            // The alert is owned by the dialog's window only when the pane sits in a scene that
            // has a window.
            if (Objects.nonNull(scene) && Objects.nonNull(scene.getWindow())) {
                alert.initOwner(scene.getWindow());
            }
            alert.showAndWait();
        }
    }

    @Override
    public void dispose() {
        // Undoes the wiring made in the constructor and in the deferred setup: listener, license
        // pane, binding, then the buttons.
        licensePane.getModel().productKeyProperty().removeListener(listener);
        licensePane.dispose();
        licensePane.getModel().productKeyProperty().unbindBidirectional(model.productKeyProperty());
        getButtonTypes().clear();

        // The null check covers a lookup that finds no button for this type.
        final Button activateButton = (Button) lookupButton(activate);
        if (activateButton != null) {
            activateButton.removeEventFilter(ActionEvent.ACTION, this);
        }
    }
}
