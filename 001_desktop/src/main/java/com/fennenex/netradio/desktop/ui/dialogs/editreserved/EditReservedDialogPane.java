/*
 * Loads the tab pane from EditReservedTabPane.fxml, found next to the controller class, passes the
 * model to its controller and shows the tabs as this pane's content; dispose releases the
 * controller first and then detaches the content.
 */
package com.fennenex.netradio.desktop.ui.dialogs.editreserved;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TabPane;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class EditReservedDialogPane extends AbstractDialogPane implements Disposeable {

	private TabPane tabPane;
	private EditReservedTabPaneController controller;

	public EditReservedDialogPane(@NonNull EditReservedModel model) throws IOException {

		FXMLLoader loader =
				new FXMLLoader(EditReservedTabPaneController.class.getResource("EditReservedTabPane.fxml"));
		tabPane = loader.load();
		controller = loader.getController();
		// getController is filled in only by load, so init must come after it.
		controller.init(model);

		setContent(tabPane);

	}

	@Override
	public void dispose() {

		controller.dispose();

		// remove the reference to the content
		setContent(null);
	}

}
