/*
 * An alert built only through of, which rejects a message that Util.isNullOrEmpty reports as
 * missing by throwing IllegalArgumentException. Header and graphic are cleared so only the message
 * shows. The title is replaced only when one is given, otherwise Alert's default is kept.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.util.Util;

import javafx.scene.control.Alert;

public class SimpleAlertDialog extends Alert {

	private SimpleAlertDialog(AlertType type, String message, String title) {
		super(type, message);

		this.setHeaderText(null);
		this.setGraphic(null);
		this.setContentText(message);
		if(!Util.isNullOrEmpty(title)) {
			this.setTitle(title);
		}
	}

	public static SimpleAlertDialog of(AlertType type, String message) {
		return of(type, message, null);
	}

	public static SimpleAlertDialog of(AlertType type, String message, String title) {
		if(Util.isNullOrEmpty(message)) {
			throw new IllegalArgumentException("message は省略できません");
		} else {
			return new SimpleAlertDialog(type, message, title);
		}
	}

}
