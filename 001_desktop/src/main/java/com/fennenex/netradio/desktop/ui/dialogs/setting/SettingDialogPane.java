/*
 * Assembles the settings form from a save-path chooser, the radiko premium panel, auto-export, an
 * export checkbox, recording adjustment and, on some platforms, a forced wake-up section, all
 * sharing one SettingDialogModel. The simple fields are bound both ways to model properties here,
 * while each sub-panel manages its own bindings. The pane registers itself as an event filter on
 * its OK button: pressing OK calls model.save, and a validation failure keeps the dialog open.
 * dispose releases the sub-panels, the bindings and that filter.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.CheckBoxFlat;
import com.fennenex.netradio.desktop.ui.common.FolderChooserField;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.xml.bind.ValidationException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SettingDialogPane extends AbstractDialogPane implements Disposeable, EventHandler<ActionEvent> {

    private final SettingDialogModel model;

    private final Label savePathLabel = new Label("録音したファイルの保存先");
    private final FolderChooserField savePathChooser = new FolderChooserField();
    private final VBox savePath = new VBox(savePathLabel, savePathChooser);

    private final RadikoPremium radikoPremium;
    private final AutoExport autoExport;
    private final AdjustRecording adjustRecording;

    private final CheckBoxFlat enableAutoExportITunes = new CheckBoxFlat(
        "録音したファイルを自動的に " + Util.iTunesAppName() + " へエクスポートする");

    private final ForceWakeUp forceWakeUp;

    private final VBox content;

    public SettingDialogPane(@NonNull SettingDialogModel model) {
        this.model = model;

        this.savePath.setSpacing(5);

        // Passes this pane so RadikoPremium can disable the whole form during its connection test.
        this.radikoPremium = new RadikoPremium(model, this);
        this.autoExport = new AutoExport(model);
        this.adjustRecording = new AdjustRecording(model);
        // Always constructed, but shown only on Mac or on Windows 10 and later; dispose still
        // disposes it either way.
        this.forceWakeUp = new ForceWakeUp(model);

        this.content = new VBox(
            savePath, radikoPremium, autoExport, enableAutoExportITunes, adjustRecording
        );
        this.content.setPadding(new Insets(20, 30, 20, 30));

        if (Platform.isMac() || Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
            this.content.getChildren().add(this.forceWakeUp);
        }

        // Minimum and maximum sizes are equal, so the pane stays at 564 by 670.
        this.setMinWidth(564);
        this.setMaxWidth(564);

        this.setMinHeight(670);
        this.setMaxHeight(670);

        this.savePathChooser.getField().textProperty().bindBidirectional(model.savePathProperty());
        this.enableAutoExportITunes.selectedProperty().bindBidirectional(model.enableAutoExportITunesProperty());

        this.content.setSpacing(18);
        this.setContent(this.content);
        this.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Deferred to a later FX pulse, and added as a filter so handle sees the OK click before
        // the button's own handling.
        javafx.application.Platform.runLater(() -> {
            final var ok = (Button) this.lookupButton(ButtonType.OK);
            ok.addEventFilter(ActionEvent.ACTION, this);
        });
    }

    // Saves when OK is pressed; on a validation error the event is consumed so the dialog stays open.
    @Override
    public void handle(ActionEvent event) {
        try {
            this.model.save();
        } catch (final ValidationException ex) {
            // Logged with its stack trace and also shown to the user in an error alert owned by
            // the dialog window.
            log.error(ex.getMessage(), ex);

            final var alert = SimpleAlertDialog.of(AlertType.ERROR, ex.getMessage());
            alert.initOwner(this.getScene().getWindow());
            alert.showAndWait();

            event.consume();
        }
    }

    @Override
    public void dispose() {
        // Each sub-panel releases its own model bindings before this pane drops its direct ones.
        this.adjustRecording.dispose();
        this.forceWakeUp.dispose();
        this.autoExport.dispose();
        this.radikoPremium.dispose();
        this.savePathChooser.getField().textProperty().unbindBidirectional(model.savePathProperty());
        this.enableAutoExportITunes.selectedProperty().unbindBidirectional(this.model.enableAutoExportITunesProperty());

        this.content.getChildren().clear();

        // dispose may run twice, once on hide and again from SettingDialog.dispose; after the
        // first run has cleared the button types, the lookup returns null, which the check skips.
        final var ok = (Button) this.lookupButton(ButtonType.OK);
        if (Objects.nonNull(ok)) ok.removeEventFilter(ActionEvent.ACTION, this);
        this.getButtonTypes().clear();
    }
}
