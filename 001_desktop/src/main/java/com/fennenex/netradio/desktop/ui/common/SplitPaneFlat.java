/*
 * A split pane that adds SplitPaneFlat.css, from its own package, to its stylesheets in either
 * constructor.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;

public class SplitPaneFlat extends SplitPane {

	public SplitPaneFlat() {
		super((Node[]) null);
		loadCss();
	}
	public SplitPaneFlat(Node... items) {
		super(items);
		loadCss();
	}


	protected void loadCss() {
		this.getStylesheets().add(SplitPaneFlat.class.getResource("SplitPaneFlat.css").toExternalForm());
	}
}
