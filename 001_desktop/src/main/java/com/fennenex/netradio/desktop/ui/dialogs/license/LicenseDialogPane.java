/*
 * Lays out a pane fixed at 400 pixels wide whose content is a padded VBox holding a LicensePane
 * built from the activation's product key, plus one Close button. dispose undoes this setup: it
 * disposes the LicensePane, empties the wrapper, drops the content and removes the buttons.
 */
package com.fennenex.netradio.desktop.ui.dialogs.license;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.licensepane.LicensePane;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseDialogPane extends AbstractDialogPane implements Disposeable {
  private final LicenseDialogModel model;
  private final LicensePane licensePane;

  private final VBox wrapper;

  public LicenseDialogPane(@NonNull LicenseDialogModel model) {
    this.model = model;
    this.licensePane = new LicensePane(model.getActivation().getProductKey(), false);

    this.setMinWidth(400);
    this.setMaxWidth(400);
    this.setMinHeight(150);

    wrapper = new VBox(licensePane);
    // The padding is 20 on top and bottom and 30 on each side, leaving at most 340 of the 400
    // pixels for the license pane.
    wrapper.setPadding(new Insets(20, 30, 20, 30));

    this.setContent(wrapper);
    this.getButtonTypes().addAll(ButtonType.CLOSE);
  }

  @Override
  public void dispose() {
    this.licensePane.dispose();
    this.wrapper.getChildren().clear();
    this.setContent(null);
    this.getButtonTypes().clear();
  }
}
