/*
 * A progress indicator capped to a square maximum size: 48 by 48 by default, or the given edge
 * length.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.ProgressIndicator;

/**
 * 読み込み中を表す円アイコン
 * 
 *
 */
public class LoadingCircle extends ProgressIndicator {

	private static final double DEFAULT_SIZE = 48.0;

	public LoadingCircle() {
		super();
		this.setMaxSize(DEFAULT_SIZE, DEFAULT_SIZE);
	}


	public LoadingCircle(final double size) {
		super();
		this.setMaxSize(size, size);
	}

}
