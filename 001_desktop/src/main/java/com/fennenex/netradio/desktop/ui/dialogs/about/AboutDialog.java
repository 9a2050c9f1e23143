/*
 * Shows an AboutDialogPane as the content of a dialog that returns no value, and passes disposal
 * on to that pane.
 */
package com.fennenex.netradio.desktop.ui.dialogs.about;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AboutDialog extends AbstractDialog<Void>
  implements Disposeable {

  private final AboutDialogPane aboutDialogPane = new AboutDialogPane();

  public AboutDialog() {
    super();
    this.setDialogPane(aboutDialogPane);
    this.setTitle("バージョン情報");
    // Runs after the pane is installed, and the pane's constructor has already added its OK
    // button.
    this.adjustButtonPositionToCenter(aboutDialogPane);
  }

  @Override
  public void dispose() {
    aboutDialogPane.dispose();
  }
}
