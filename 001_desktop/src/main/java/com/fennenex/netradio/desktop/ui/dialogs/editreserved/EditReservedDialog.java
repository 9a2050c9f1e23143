/*
 * Shows a reserved recording for editing in a JavaFX dialog: the Record is copied into an
 * EditReservedModel, which the EditReservedDialogPane displays with OK and Cancel buttons.
 * Pressing OK yields a new Record built from the edited model, and any other way of closing yields
 * null. The pane is disposed when the dialog is hidden.
 */
package com.fennenex.netradio.desktop.ui.dialogs.editreserved;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import java.io.IOException;

import javafx.scene.control.ButtonType;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditReservedDialog extends AbstractDialog<Record> implements Disposeable {

	private final EditReservedModel model;
	private final EditReservedDialogPane dialogPane;

	public EditReservedDialog(@NonNull Record record, @NonNull Activation activation,
			@NonNull Setting setting) throws IOException {

		// The model must exist before the pane, because the pane's constructor hands it to the tab
		// controller; a record that is not a reservation throws here.
		this.model = new EditReservedModel(record, activation, setting);

		// settings of the dialog pane
		this.dialogPane = new EditReservedDialogPane(model);
		setDialogPane(dialogPane);
		setTitle("録音");
		dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		// adjustability
		adjustButtonPositionToCenter(dialogPane);

		// execute when this dialog closed.
		setOnHidden(e -> dialogPane.dispose());

		// execute when 'OK' button pressed
		setResultConverter(buttonType -> {
			if (buttonType == ButtonType.OK) {
				return model.toRecord();
			} else {
				return null;
			}
		});

	}

	@Override
	public void dispose() {
		dialogPane.dispose();
		dialogPane.getButtonTypes().clear();
	}

}
