/*
 * Runs an update check while showing a waiting pane, and closes itself when the check finishes.
 * The constructor subscribes to the updater's checked property, then clears the old result and
 * starts the check. When checked becomes true, the listener removes itself and hides the dialog.
 */
package com.fennenex.netradio.desktop.ui.dialogs.checkforupdates;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Updater;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckForUpdatesDialog extends AbstractDialog<Void> implements ChangeListener<Boolean>,
                                                                            Disposeable {

    private final Updater updater;
    private final CheckForUpdatesPane checkForUpdatesPane = new CheckForUpdatesPane();

    public CheckForUpdatesDialog(@NonNull Updater updater) {
        this.updater = updater;
        setDialogPane(checkForUpdatesPane);
        setTitle("アップデート");
        adjustButtonPositionToCenter(checkForUpdatesPane);

        // Subscribing before check() starts means a check that finishes right away still fires
        // this listener.
        updater.checkedProperty().addListener(this);
        updater.clearInfo();
        updater.check();
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        // Only a change to true acts. A reset to false, for example from clearInfo, is ignored.
        if (newValue != oldValue) {
            if (newValue) {
                updater.checkedProperty().removeListener(this);
                // Hiding goes through runLater so it runs on the FX thread, whichever thread set
                // the property.
                Platform.runLater(this::hide);
            }
        }
    }

    @Override
    public void dispose() {
        // Also covers a dialog disposed before the check finished; removing a listener that is
        // already gone does nothing in JavaFX.
        updater.checkedProperty().removeListener(this);
        checkForUpdatesPane.dispose();
    }
}
