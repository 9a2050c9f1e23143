/*
 * Shows a "checking" label above a spinning LoadingCircle with a Close button that stays disabled,
 * so the user cannot close it. The owning dialog hides it when the check ends. dispose() drops the
 * buttons and content.
 */
package com.fennenex.netradio.desktop.ui.dialogs.checkforupdates;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.LoadingCircle;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class CheckForUpdatesPane extends AbstractDialogPane implements Disposeable {

    private final Label label = new Label("アップデートの確認中...");
    private final LoadingCircle loadingCircle = new LoadingCircle();
    private final VBox content = new VBox(label, loadingCircle);

    public CheckForUpdatesPane() {
        setMinWidth(400);
        setMinHeight(150);
        content.setSpacing(18);
		content.setAlignment(Pos.CENTER);

		getButtonTypes().add(ButtonType.CLOSE);
		// Deferred to a later FX pulse, after the button type has been added, and then disabled
		// for the life of the pane.
		Platform.runLater(() -> {
            lookupButton(ButtonType.CLOSE).setDisable(true);
        });
		setContent(content);
    }

    @Override
    public void dispose() {
        // Clears both the buttons and the content.
        getButtonTypes().clear();
        setContent(null);
    }
}
