/*
 * Builds a news dialog titled お知らせ from NewsDialog.fxml in the same package. Loading the FXML
 * creates both the dialog pane and its controller, which is filled from the NewsModel before a
 * centered Close button is added. The constructor throws IOException if the FXML cannot be loaded.
 */
package com.fennenex.netradio.desktop.ui.dialogs.news;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.store.news.NewsModel;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import lombok.NonNull;

public class NewsDialog extends AbstractDialog<ButtonType> implements Disposeable {
  private final NewsModel model;
  private final DialogPane dialogPane;
  private final NewsDialogController controller;

  public NewsDialog(@NonNull NewsModel model) throws IOException {
    this.model = model;

    FXMLLoader loader = new FXMLLoader(NewsDialog.class.getResource("NewsDialog.fxml"));
    dialogPane = loader.load();
    controller = loader.getController();
    // This call must follow load, because the controller's @FXML fields are injected only during
    // loading.
    controller.initWithModel(model);

    dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);

    this.setDialogPane(dialogPane);
    this.setTitle("お知らせ");
    this.adjustButtonPositionToCenter(dialogPane);
  }

  @Override
  public void dispose() {
    // Only the button types are removed here; the controller and the loaded content stay attached.
    this.dialogPane.getButtonTypes().clear();
  }
}
