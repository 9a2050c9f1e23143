/*
 * Shows a recording dialog with two tabs, basic info and tags with file name, built from a
 * RecordDialogModel that combines the dialog type, recordable item, activation and settings. OK is
 * intercepted by an event filter that tries model.toRecord; if that throws
 * IllegalArgumentException, the filter shows an error alert and consumes the event so the dialog
 * stays open. Once OK gets through, the result converter builds the Record again, and Cancel
 * yields null. Hiding the dialog disposes the tabs and removes the filter.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record;

import com.fennenex.netradio.desktop.model.ConvertibleToRecordableItem;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo.BasicInfo;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TabPane;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordDialog extends AbstractDialog<Record> implements Disposeable {
  private final RecordDialogModel model;
  private final RecordDialogPane dialogPane;

  /**
   * Set by the deferred lookup in RecordDialogPane and null until that runs, so dispose checks it
   * before removing the filter.
   */
  private Node okButton = null;

  public RecordDialog(
      @NonNull RecordDialogType type,
      @NonNull ConvertibleToRecordableItem item,
      @NonNull Activation activation,
      @NonNull Setting setting) {
    this.model = new RecordDialogModel(type, item, activation, setting);
    this.dialogPane = new RecordDialogPane(model);

    this.init();
  }

  protected void init() {
    this.setDialogPane(dialogPane);
    this.setTitle("録音");
    this.adjustButtonPositionToCenter(dialogPane);

    this.setOnHidden(e -> dialogPane.dispose());
    this.setResultConverter(
        (ButtonType buttonType) -> {
          // The OK filter has just run toRecord without an IllegalArgumentException, so this
          // second conversion produces the dialog's result.
          if (buttonType == ButtonType.OK) {
            return model.toRecord();
          }
          return null;
        });
  }

  @Override
  public void dispose() {
    this.dialogPane.dispose();
  }

  /**
   * An inner class, so it can reach the enclosing dialog's model and okButton; it also serves as
   * the ActionEvent filter on the OK button.
   */
  public class RecordDialogPane extends AbstractDialogPane
      implements Disposeable, EventHandler<ActionEvent> {
    private static final double WIDTH = 550.0;

    private final TabPane content = new TabPane();

    private final BasicInfo basicInfo;
    private final TagAndFileName tagAndFileName;

    public RecordDialogPane(RecordDialogModel model) {
      this.basicInfo = new BasicInfo(model);
      this.tagAndFileName = new TagAndFileName(model);

      // Width is fixed at 550, and the height is left to the content.
      this.setPrefSize(WIDTH, USE_COMPUTED_SIZE);
      this.getStylesheets()
          .add(AbstractDialogPane.class.getResource("DialogPaneFlat.css").toExternalForm());

      content
          .getStylesheets()
          .add(AbstractDialogPane.class.getResource("DialogTabPaneFlat.css").toExternalForm());
      content.getTabs().add(basicInfo);
      content.getTabs().add(tagAndFileName);

      this.setContent(content);
      this.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

      // The OK button only exists once the pane has been laid out
      Platform.runLater(
          () -> {
            okButton = this.lookupButton(ButtonType.OK);
            // A filter rather than a handler, so this check runs before the dialog's own OK
            // handling, and consuming the event keeps the dialog from closing.
            okButton.addEventFilter(ActionEvent.ACTION, this);
          });
    }

    @Override
    public void handle(ActionEvent event) {
      try {
        // This call only validates the model: the returned Record is discarded, and an exception's
        // message becomes the alert text.
        model.toRecord();
      } catch (IllegalArgumentException e) {
        log.error(e.getMessage(), e);
        SimpleAlertDialog.of(Alert.AlertType.ERROR, e.getMessage()).showAndWait();
        event.consume();
      }
    }

    @Override
    public void dispose() {
      basicInfo.dispose();
      tagAndFileName.dispose();
      content.getTabs().clear();

      // okButton is still null if dispose runs before the runLater task.
      if (okButton != null) {
        okButton.removeEventFilter(ActionEvent.ACTION, this);
      }

      this.getButtonTypes().clear();
    }
  }
}
