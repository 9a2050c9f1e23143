/*
 * Lays out the update dialog's content: an icon on the left and, beside it, a title and a message
 * naming the new version. It registers a download button and Cancel. The download button's
 * `OK_DONE` data is the signal `UpdateInfoDialog` checks before opening the browser.
 */
package com.fennenex.netradio.desktop.ui.dialogs.updateinfo;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Updater;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.NonNull;

public class UpdateInfoDialogPane extends AbstractDialogPane implements Disposeable {

    private final ImageView icon;
    private final Label title = new Label("新しいバージョンのネットラジオ録音 Xが存在します");
    private final Label info = new Label();
    private final VBox message = new VBox(title, info);
    private final BorderPane content = new BorderPane();
    /**
     * Typed `OK_DONE` rather than a stock button so its label can be custom while the dialog still
     * recognises it as the confirming action.
     */
    private final ButtonType download = new ButtonType("ダウンロードページを開く", ButtonBar.ButtonData.OK_DONE);

    public UpdateInfoDialogPane(@NonNull Updater.Model model) {
        setMinWidth(480);
        setMinHeight(170);

        // The icon is resolved relative to this class's package. If it is absent, `getResource`
        // returns null and construction fails on `toExternalForm`.
        icon = new ImageView(new Image(UpdateInfoDialogPane.class.getResource("icon.png").toExternalForm()));

        // Requires the model's version to be non-null, since `toString` is called on it directly.
        info.setText("ネットラジオ録音 X " + model.getVersion().toString() + " が公開されています。\n今すぐダウンロードしますか？");
        info.getStyleClass().add("info");

        message.setSpacing(18);
        // The 18-pixel left margin separates the message column from the icon, matching the
        // 18-pixel gap between title and info.
        BorderPane.setMargin(message, new Insets(0, 0, 0, 18));

        content.setLeft(icon);
        content.setCenter(message);
        content.setPadding(new Insets(20, 30, 20, 30));

        setContent(content);

        getButtonTypes().addAll(download, ButtonType.CANCEL);


    }

    @Override
    public void dispose() {
        // Clearing the button types removes the pane's buttons when the dialog is disposed.
        getButtonTypes().clear();
    }

}
