/*
 * Shows a dialog announcing that a newer version exists and, when the user confirms, opens a
 * download page in the system browser. The pane built from the same model supplies the text and
 * buttons. The result converter inspects only the pressed button's data, and `dispose` passes
 * straight through to the pane.
 */
package com.fennenex.netradio.desktop.ui.dialogs.updateinfo;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Updater;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javafx.scene.control.ButtonBar;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateInfoDialog extends AbstractDialog<Void> implements Disposeable {

    /**
     * Fallback page, used only when the model carries no URI.
     */
    private static final String DEFAULT_UPDATE_URL = "https://downloads.example/";
    private final UpdateInfoDialogPane updateInfoDialogPane;

    public UpdateInfoDialog(@NonNull Updater.Model model) {
        updateInfoDialogPane = new UpdateInfoDialogPane(model);
        setDialogPane(updateInfoDialogPane);
        setTitle("アップデート");
        adjustButtonPositionToCenter(updateInfoDialogPane);

        // The dialog's result type is `Void`, so every button ends in null. The only side effect
        // is opening the browser when the button's data is `OK_DONE`, which is how the pane tags
        // its download button. Cancel or closing the window opens nothing.
        setResultConverter(dialogButton -> {
            URI uri = model.getUri();

            // OK 以外は なにもしない。
            if (dialogButton.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                try {
                    if (Objects.nonNull(uri)) {
                        Desktop.getDesktop().browse(uri);
                    } else {
                        Desktop.getDesktop().browse(new URI(DEFAULT_UPDATE_URL));
                    }
                } catch (IOException | URISyntaxException e) {
                    // Failures to open the browser or to parse the fallback address are only
                    // logged, and the dialog still closes normally.
                    log.error(e.getMessage(), e);
                }
            }
            return null;
        });
    }

    @Override
    public void dispose() {
        updateInfoDialogPane.dispose();
    }
}
