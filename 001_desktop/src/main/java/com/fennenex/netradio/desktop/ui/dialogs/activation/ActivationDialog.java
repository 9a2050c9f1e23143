/*
 * Shows the license activation dialog around an ActivationDialogPane built from an
 * ActivationDialogModel, which holds the Activation service and owner window. Hiding the dialog
 * disposes the pane, and the pane's trial button closes the dialog without activating.
 */
package com.fennenex.netradio.desktop.ui.dialogs.activation;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;

import java.util.Objects;

import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActivationDialog extends AbstractDialog<Void> implements Disposeable {

    private final ActivationDialogModel model;
    private final ActivationDialogPane activationDialogPane;

    public ActivationDialog(Activation activation, Window owner) {
        // An already activated status calls hide() at once, but construction still goes on and the
        // pane is built and wired as usual.
        if (activation.getStatus().equals(Activation.State.ACTIVATED)) {
            hide();
        }

        model = new ActivationDialogModel(activation, owner);
        activationDialogPane = new ActivationDialogPane(model);

        if (Objects.nonNull(owner)) {
            initOwner(owner);
        }
        setDialogPane(activationDialogPane);
        setTitle("ネットラジオ録音 X2");
        adjustButtonPositionToCenter(activationDialogPane);

        // Runs on every hide, including the trial button and a successful activation, so the
        // pane's listener and property binding are released.
        setOnHidden(e -> {
            activationDialogPane.dispose();
        });

        final ButtonFlat trial = activationDialogPane.getTrialButton();
        // The pane only places this button when there is no owner window, so this path applies
        // only to a dialog opened without an owner.
        trial.setOnMouseClicked(e -> {
            hide();
        });
    }

    @Override
    public void dispose() {
        activationDialogPane.dispose();
    }
}
