/*
 * A separator that adds SeparatorFlat.css in either constructor. Because getClass is used, a
 * subclass in another package looks the file up in its own package.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;

public class SeparatorFlat extends Separator {

	
	public SeparatorFlat() {
		super();
		loadCss();
	}
	
	public SeparatorFlat(Orientation orientation) {
		super(orientation);
		loadCss();
	}

	protected void loadCss() {
		this.getStylesheets().add(this.getClass().getResource("SeparatorFlat.css").toExternalForm());
	}
}
