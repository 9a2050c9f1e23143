/*
 * Holds the non-null Activation that the license pane reads its product key from; Lombok generates
 * getActivation.
 */
package com.fennenex.netradio.desktop.ui.dialogs.license;

import com.fennenex.netradio.desktop.service.Activation;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class LicenseDialogModel {
  private final Activation activation;

  public LicenseDialogModel(@NonNull Activation activation) {
    this.activation = activation;
  }
}
