/*
 * Builds the non-closable "基本情報" tab of the record dialog from a shared RecordDialogModel. One
 * VBox stacks a record-name picker, a disabled channel field beside a start–finish time row, a
 * Schedule section and a FinishRecording section. The record name is two-way bound to the model,
 * and a listener on the model's isOneDay property refreshes the picker's converted text. An
 * expired trial adds a warning under the channel/time row, and a wake-from-sleep note is appended
 * to the schedule section on newer Windows or on macOS. dispose undoes the binding and the
 * listener and disposes each child section.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.tagconverter.BasicTagConverter;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;
import com.fennenex.netradio.desktop.ui.common.TextInputWithLabel;
import com.fennenex.netradio.desktop.ui.common.textpicker.TextPickerFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;
import com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo.schedule.Schedule;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicInfo extends Tab implements Disposeable {
	// W10 のスリープ解除に関するサポート
private static final String WIN10_SLEEP_FAQ_URL =
	"https://support.example/rd/support/win10-sleep-release";
private final RecordDialogModel model;
	private final BasicTagConverter converter;
	// 番組名
	private final TextPickerFlat recordName;
	// チャンネル
	private final TextInputWithLabel channel;
	// 放送時間帯 ex. 05:00-8:00
	private final TimeOfDay timeOfDay;
	/**
	 * Shown only when the model reports an expired trial, placed directly under the channel/time
	 * row.
	 */
	private final Label trialExpired =
		new Label("体験版の試用期限が終了しています。録音は最長15分間に制限されます。");
	/**
	 * Holds the channel and time-of-day side by side; it is placed in the layout first, filled
	 * later in the constructor and emptied in dispose.
	 */
	private final HBox secondRow = new HBox(30);
	private final Schedule schedule;
	private final FinishRecording finishRecording;
	private final VBox content;
	/**
	 * Kept in a field so dispose can remove this same instance from isOneDayProperty.
	 */
	private final ChangeListener<Boolean> listener;

	public BasicInfo(RecordDialogModel model) {
		this.model = model;
		converter = new BasicTagConverter(model.getRecordableItem());
		recordName = new TextPickerFlat(converter);
		channel = new TextInputWithLabel("チャンネル名", new TextFieldFlat(model.getChannelName()));
		timeOfDay = new TimeOfDay(model);
		schedule = new Schedule(model);
		finishRecording = new FinishRecording(model);
		// The two layouts differ only in the second block: with an expired trial, the second row
		// and the warning share a VBox with 5px spacing.
		if (model.getActivation().isExpiredTrial()) {
			trialExpired.setStyle("-fx-font-size: 14px;");
			content = new VBox(new VBox(5, new Label("録音名"), recordName), new VBox(5, secondRow, trialExpired),
				schedule, finishRecording
			);
		} else {
			content = new VBox(new VBox(5, new Label("録音名"), recordName), secondRow, schedule, finishRecording
			);
		}
		// Either note is appended to the schedule section's children, so clearing those children
		// in dispose also removes it.
		boolean isWindows10Later = Util.greaterThanOrEqualToWindowsVersion(10, 0, 0);
		if (isWindows10Later) {
			Label left = new Label("※録音時にスリープを自動的に解除するには");
			left.setMinWidth(Region.USE_PREF_SIZE);
			left.setFont(Font.font(12));
			Hyperlink center = new Hyperlink("スリープ解除タイマーを有効に設定");
			center.setMinWidth(Region.USE_PREF_SIZE);
			center.setFont(Font.font(12));
			Label right = new Label("してください");
			right.setMinWidth(Region.USE_PREF_SIZE);
			right.setFont(Font.font(12));
			right.setWrapText(true);
			FlowPane note = new FlowPane(left, center, right);
			// Opens the page in the default browser through AWT Desktop; a failure to build the
			// URI or to launch the browser is only logged.
			center.setOnAction(event -> {
				try {
					Desktop.getDesktop().browse(new URL(WIN10_SLEEP_FAQ_URL).toURI());
				} catch (IOException | URISyntaxException e) {
					log.error(e.getMessage(), e);
				}
			});
			schedule.getChildren().add(note);
		} else if (Platform.isMac()) {
			Label note = new Label("※録音時にスリープを自動的に解除するには設定ダイアログをご参照ください");
			note.setFont(Font.font(12));
			note.setTextFill(Color.rgb(191, 191, 191));
			note.setWrapText(true);
			schedule.getChildren().add(note);
		}
		setText("基本情報");
		setClosable(false);
		// The placeholder must be set before the bidirectional binding, because bindBidirectional
		// copies the picker's text into the model's record name, so the model starts with this
		// placeholder.
		recordName.setText("[番組名]");
	model.recordNameProperty().bindBidirectional(recordName.textProperty());
		// Display-only: its value is taken once from model.getChannelName() at construction.
		channel.setDisable(true);
		channel.setMaxWidth(Double.MAX_VALUE);
		timeOfDay.setMaxWidth(Double.MAX_VALUE);
		secondRow.getChildren().addAll(channel, timeOfDay);
		content.setStyle("-fx-padding: 0;");
		content.setSpacing(20);
		setContent(content);
		// When isOneDay really flips, the picker recomputes its converted text through the
		// converter built from the model's recordable item.
		listener = (observable, oldValue, newValue) -> {
			if (oldValue != newValue) {
				// convertedText の更新をします
				recordName.updateConvertedText();
			}
		};
		model.isOneDayProperty().addListener(listener);
	}

	@Override
	public void dispose() {
		finishRecording.dispose();
		recordName.dispose();
		timeOfDay.dispose();
		schedule.dispose();
		channel.dispose();
		model.isOneDayProperty().removeListener(listener);
		// Unbinding stops later picker edits from reaching the model once the tab is disposed.
		model.recordNameProperty().unbindBidirectional(recordName.textProperty());
		schedule.getChildren().clear();
		secondRow.getChildren().clear();
	}
}
