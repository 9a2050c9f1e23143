/*
 * Binds the search box so the cancel button shows only while text is present and the loupe only
 * while it is empty. Clearing text through cancel flips both back.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.shape.SVGPath;

import lombok.Getter;

public class SearchBoxController {
	
	@FXML
	@Getter
	private TextField text;
	
	@FXML
	private Button cancel;
	@FXML
	private SVGPath loupe;
	
	
	@FXML
	protected void initialize() {
		
		cancel.visibleProperty().bind(text.textProperty().isNotEmpty());
		loupe.visibleProperty().bind(text.textProperty().isEmpty());
		cancel.setOnAction(e -> {
			text.setText("");
		});

	}
}
