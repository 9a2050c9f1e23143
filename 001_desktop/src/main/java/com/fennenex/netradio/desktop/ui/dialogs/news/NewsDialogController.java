/*
 * Fills the news dialog's injected labels and lazy image from a NewsModel. When the model has a
 * link, a click anywhere on the pane opens that link in the system browser.
 */
package com.fennenex.netradio.desktop.ui.dialogs.news;

import com.fennenex.netradio.desktop.store.news.NewsModel;
import com.fennenex.netradio.desktop.ui.common.LazyImagePaneController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NewsDialogController {
  private NewsModel model;

  @FXML DialogPane pane;
  @FXML Label title;
  @FXML Label description;
  /**
   * FXMLLoader injects the controller of the nested include whose fx:id is image, following its
   * fx:id plus Controller naming rule.
   */
  @FXML LazyImagePaneController imageController;

  public void initWithModel(@NonNull NewsModel model) {
    this.model = model;

    this.title.setText(model.getTitle());

    this.description.setText(model.getMessage());
    this.imageController.setImageFromUrl(model.getImage());

    URI link = model.getLink();
    if (Objects.nonNull(link)) {
      pane.setOnMouseClicked(
          e -> {
            try {
              // The link is read from the model again at click time. An IOException from browse is
              // logged, and the click then has no other effect.
              Desktop.getDesktop().browse(model.getLink());
            } catch (IOException err) {
              log.error(err.getMessage(), err);
            }
          });
    }
  }
}
