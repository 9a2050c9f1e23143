/*
 * Shows the activation's product key in a dialog titled ライセンス with a centered Close button. The
 * pane, built from a model wrapping the Activation, is torn down when the dialog hides or when
 * dispose is called.
 */
package com.fennenex.netradio.desktop.ui.dialogs.license;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import javafx.scene.control.ButtonType;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseDialog extends AbstractDialog<ButtonType> implements Disposeable {
  private final LicenseDialogModel model;
  private final LicenseDialogPane pane;

  public LicenseDialog(@NonNull Activation activation) {
    if (!activation.getStatus().equals(Activation.State.ACTIVATED)) {
      this.hide();
    }

    model = new LicenseDialogModel(activation);
    pane = new LicenseDialogPane(model);

    this.setDialogPane(pane);
    this.setTitle("ライセンス");
    this.adjustButtonPositionToCenter(pane);

    // Both this handler and dispose call pane.dispose, so the same pane can be disposed twice.
    this.setOnHidden(e -> pane.dispose());
  }

  @Override
  public void dispose() {
    this.pane.dispose();
  }
}
