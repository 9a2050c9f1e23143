/*
 * Shows the text of a name-and-URI Pair in a wrapping Text node. When the URI is present, the cell
 * marks the text with the has-href id and opens the URI in the system browser on click.
 */
package com.fennenex.netradio.desktop.ui.dialogs.about;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.text.Text;
import javafx.util.Pair;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class DependencyCell extends TableCell<DependencyModel, Pair<String, URI>> {

  private final Text wrapText = new Text();

  public DependencyCell() {
    super();
    this.setGraphic(wrapText);

    this.setPrefHeight(Control.USE_COMPUTED_SIZE);
  }

  @Override
  protected void updateItem(Pair<String, URI> item, boolean empty) {
    super.updateItem(item, empty);

    // Cells are reused for different rows, so the id and click handler are reset on every update.
    // Without the reset, a reused cell would keep the previous row's link.
    wrapText.setId("");
    this.setOnMouseClicked(event -> {
    });
    if (empty) {
      wrapText.setText(null);
    } else {
      wrapText.setText(item.getKey());
      if (Objects.nonNull(item.getValue())) {
        wrapText.setId("has-href");
        this.setOnMouseClicked(event -> {
          try {
            Desktop.getDesktop().browse(item.getValue());
          } catch (IOException e) {
            log.error(e.getMessage(), e);
          }
        });
      }
    }
  }

}
