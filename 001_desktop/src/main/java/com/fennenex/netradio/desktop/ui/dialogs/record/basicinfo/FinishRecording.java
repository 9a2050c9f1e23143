/*
 * Offers three mutually exclusive radio buttons for what happens when a recording completes
 * (nothing, sleep or shutdown) and keeps the model's finished action in step with them. The
 * initial selection is read from the model before the listener is attached, so setting it writes
 * nothing back; after that, each selection change calls model.setFinishedAction. Sleep and
 * shutdown each carry an info glyph whose popup explains when the choice is ignored. dispose
 * detaches the listener and the glyphs.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.ui.common.InfoGlyph;
import com.fennenex.netradio.desktop.ui.common.RadioButtonFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class FinishRecording extends VBox implements Disposeable {
	private final RecordDialogModel model;
	private final Label label = new Label("録音完了時の動作");
	private final RadioButtonFlat nothing = new RadioButtonFlat("何もしない");
	private final RadioButtonFlat sleep = new RadioButtonFlat("パソコンをスリープする");
	private final RadioButtonFlat shutdown = new RadioButtonFlat("パソコンをシャットダウンする");
	/**
	 * One group makes the three buttons exclusive, and its selectedToggleProperty is what drives
	 * the model.
	 */
	private final ToggleGroup radios = new ToggleGroup();
	private final InfoGlyph sleepInfo = new InfoGlyph(48);
	private final HBox sleepRow = new HBox(5, sleep, sleepInfo);
	private final InfoGlyph shutdownInfo = new InfoGlyph(48);
	private final HBox shutdownRow = new HBox(5, shutdown, shutdownInfo);
	private final ChangeListener<Toggle> listener;

	public FinishRecording(RecordDialogModel model) {
		super(10);
		this.model = model;
		nothing.setToggleGroup(radios);
		sleep.setToggleGroup(radios);
		shutdown.setToggleGroup(radios);
		getChildren().addAll(label, nothing, sleepRow, shutdownRow);
		// The switch has no default, so any value other than these three cases leaves no button
		// selected.
		switch (model.getRunWhenCompleteRecording()) {
		case NOTHING:
			nothing.setSelected(true);
			break;
		case SLEEP:
			sleep.setSelected(true);
			break;
		case SHUTDOWN:
			shutdown.setSelected(true);
			break;
		}
		// Maps the selected toggle back to the enum by comparing it with the three button fields;
		// only toggles whose class is exactly RadioButtonFlat are considered.
		listener = (observable, oldValue, newValue) -> {
			if (oldValue != newValue) {
				Class<? extends Toggle> cls = newValue.getClass();
				if (cls == RadioButtonFlat.class) {
					if (newValue.equals(nothing)) {
						model.setFinishedAction(RunWhenCompleteRecording.NOTHING);
					} else if (newValue.equals(sleep)) {
						model.setFinishedAction(RunWhenCompleteRecording.SLEEP);
					} else if (newValue.equals(shutdown)) {
						model.setFinishedAction(RunWhenCompleteRecording.SHUTDOWN);
					}
				}
			}
		};
		radios.selectedToggleProperty().addListener(listener);
		// The sleep popup is assembled from three parts; on Windows 10 or later a middle clause
		// about sleep being blocked by settings is inserted before the closing "この設定は無視されます。".
		String message = "録音終了から6分以内に始まる次の予定がある場合";
		if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
			message += "や設定でスリープがブロックされている場合";
		}
		message += "、この設定は無視されます。";
		sleepInfo.setPopupMessage(message);
		shutdownInfo.setPopupMessage("他に録音待ちの予約が存在する場合、この設定は無視されます。");
		// On macOS the shutdown row is usable only when the force-wakeup setting is enabled; the
		// setting is read once here, so a later change to it is not reflected.
		if (Platform.isMac()) {
			shutdownRow.setDisable(!model.getSetting().getForceWakeup().getEnable());
			Label note = new Label("※自動的にシャットダウンを行うには設定ダイアログをご参照ください");
			note.setFont(Font.font(12));
			note.setTextFill(Color.rgb(191, 191, 191));
			note.setWrapText(true);
			getChildren().add(note);
		}
	}

	@Override
	public void dispose() {
		sleepInfo.dispose();
		shutdownInfo.dispose();
		radios.selectedToggleProperty().removeListener(listener);
		// Removes the label, the rows and any macOS note from this box.
		getChildren().clear();
	}

}
