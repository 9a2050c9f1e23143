/*
 * A radio button that adds RadioButtonFlat.css, from its own package, to its stylesheets in either
 * constructor.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.RadioButton;

public class RadioButtonFlat extends RadioButton {

	public RadioButtonFlat() {
		super();
		loadCss();
	}
	public RadioButtonFlat(String text) {
		super(text);
		loadCss();
	}
	protected void loadCss() {
		this.getStylesheets().add(RadioButtonFlat.class.getResource("RadioButtonFlat.css").toExternalForm());
	}
}
