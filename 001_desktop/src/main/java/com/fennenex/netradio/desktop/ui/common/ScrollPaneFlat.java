/*
 * A scroll pane that adds ScrollPaneFlat.css in either constructor. The lookup goes through
 * SplitPaneFlat, which shares this package, so it finds the same folder.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public class ScrollPaneFlat extends ScrollPane {

	public ScrollPaneFlat() {
		super();
		loadCss();
	}
	public ScrollPaneFlat(Node content) {
		super(content);
		loadCss();
	}
	protected void loadCss() {
		this.getStylesheets().add(SplitPaneFlat.class.getResource("ScrollPaneFlat.css").toExternalForm());
	}
}
