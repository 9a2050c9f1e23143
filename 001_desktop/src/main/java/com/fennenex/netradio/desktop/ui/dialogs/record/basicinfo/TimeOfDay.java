/*
 * Edits the broadcast start and finish times with two time pickers whose values flow one way into
 * the model through bindings. Two listeners keep the pair ordered: a start at or after the finish
 * is pushed back to one minute before it, and a finish at or before the start is pushed to one
 * minute after it. With an expired trial, the span is also clamped to the model's recording limit.
 * Corrections go through JavaFX Platform.runLater, so they apply after the current change
 * notification and re-enter the listeners as fresh changes. dispose removes the listeners and
 * unbinds the model.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.ui.common.timepicker.TimePickerFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;

import java.time.LocalTime;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * 放送時間帯 HH:mm-HH:mm
 */
public class TimeOfDay extends VBox implements Disposeable {
	private final RecordDialogModel model;
	private final Label label = new Label("時刻");
	@Getter
	private final TimePickerFlat start;
	private final Label separator = new Label("〜");
	@Getter
	private final TimePickerFlat finish;
	private final HBox fields = new HBox();
	/**
	 * Kept as fields so dispose can remove exactly these instances.
	 */
	private final ChangeListener<LocalTime> startListener, finishListener;
	// 体験版の期限が切れているか否か
	private final boolean isTrialExpired;

	public TimeOfDay(RecordDialogModel model) {
		this.model = model;
		// Read once at construction, so a later change to the activation state does not affect the
		// clamping below.
		isTrialExpired = model.getActivation().getStatus().equals(Activation.State.EXPIRED_TRIAL);
		setSpacing(5);
		separator.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		fields.setAlignment(Pos.CENTER_LEFT);
		fields.setSpacing(10);
		fields.getStyleClass().add("fields");
		LocalTime startTime = model.getStartTime();
		// A missing model time gives an empty, disabled picker; the listeners skip null values, so
		// no correction is made against it.
		if (Objects.nonNull(startTime)) {
			start = new TimePickerFlat(startTime);
		} else {
			start = new TimePickerFlat();
			start.setDisable(true);
		}
		start.setPrefWidth(120);
		// The model property follows the picker's value and, while bound, cannot be set directly;
		// dispose unbinds it.
		model.startTimeProperty().bind(start.getLocalTimeProperty());
		LocalTime finishTime = model.getFinishTime();
		if (Objects.nonNull(finishTime)) {
			finish = new TimePickerFlat(finishTime);
		} else {
			finish = new TimePickerFlat();
			finish.setDisable(true);
		}
		finish.setPrefWidth(120);
		model.finishTimeProperty().bind(finish.getLocalTimeProperty());
		fields.getChildren().addAll(start, separator, finish);
		// Any dialog type other than these two throws IllegalArgumentException and aborts
		// construction.
		switch (model.getRecordDialogType()) {
		case RADIRU2_ON_DEMAND:
			setDisable(true);
			break;
		case PROGRAM_LIST:
			setDisable(false);
			break;
		default:
			throw new IllegalArgumentException("不正な RecordDialogType です");
		}
		getChildren().addAll(label, fields);
		startListener = (observable, oldVal, newVal) -> {
			if (Objects.nonNull(newVal) && oldVal != newVal) {
				LocalTime time = finish.getLocalTimeProperty().get();
				if (Objects.nonNull(time)) {
					// Example: with finish 08:00, choosing 08:00 or 08:30 as the start resets the
					// start to 07:59.
					if (newVal.equals(time) || newVal.isAfter(time)) {
						// [開始時刻]が[放送終了時刻]と同じ、または遅い
						Platform.runLater(() -> start.getLocalTimeProperty().set(time.minusMinutes(1)));
					} else {
						// Floor of 00:00 when the finish is earlier than the limit counted from
						// midnight, because minusMinutes would wrap to late evening. That would
						// make nearly every start look too early and push it past the finish.
						if (isTrialExpired) {
							// [開始時刻]を変えようとしたが体験版の期限が切れている
							LocalTime minStartTime = time.toSecondOfDay() < RecordDialogModel.MAX_RECORDING_SECONDS_WHEN_EXPIRED
								// [放送終了時刻]が制限時間より前なら最短の時刻は 00:00
								? LocalTime.of(0, 0)
								// それ以外は[放送終了時刻]から制限時間分だけ前が最短
								: time.minusMinutes(RecordDialogModel.MAX_RECORDING_MINUTES_WHEN_EXPIRED);
							// Only an earlier start is corrected; a later start that is still
							// before the finish is accepted as chosen.
							if (newVal.isBefore(minStartTime)) {
								Platform.runLater(() -> start.getLocalTimeProperty().set(minStartTime));
							}
						}
					}
				}
			}
		};
		start.getLocalTimeProperty().addListener(startListener);
		finishListener = (observable, oldVal, newVal) -> {
			if (Objects.nonNull(newVal) && oldVal != newVal) {
				LocalTime time = start.getLocalTimeProperty().get();
				if (Objects.nonNull(time)) {
					// Example: with start 07:00, choosing 06:30 or 07:00 as the finish resets the
					// finish to 07:01.
					if (newVal.equals(time) || newVal.isBefore(time)) {
						// [放送終了時刻]が[開始時刻]と同じ、または前
						Platform.runLater(() -> finish.getLocalTimeProperty().set(time.plusMinutes(1)));
					} else {
						// Cap of 23:59:59 when the start plus the limit passes the last second of
						// the day, because plusMinutes would wrap to early morning and make every
						// finish look too late. Example: a start of 23:55 with a limit reaching
						// past midnight caps at 23:59:59.
						if (isTrialExpired) {
							// [終了時刻]を変えようとしたが体験版の期限が切れている
							LocalTime maxFinishTime = time.toSecondOfDay() + RecordDialogModel.MAX_RECORDING_SECONDS_WHEN_EXPIRED > LocalTime.MAX.toSecondOfDay()
								// 制限時間を足すと日付を越える場合、最大の時刻は 23:59:59
								? LocalTime.of(23, 59, 59)
								// それ以外は[開始時刻]から制限時間分だけ後が最大
								: time.plusMinutes(RecordDialogModel.MAX_RECORDING_MINUTES_WHEN_EXPIRED);
							if (newVal.isAfter(maxFinishTime)) {
								Platform.runLater(() -> finish.getLocalTimeProperty().set(maxFinishTime));
							}
						}
					}
				}
			}
		};
		finish.getLocalTimeProperty().addListener(finishListener);
	}

	@Override
	public void dispose() {
		start.dispose();
		finish.dispose();
		fields.getChildren().clear();
		getChildren().clear();
		// After the listeners are removed and the bindings undone, the model no longer follows the
		// disposed pickers.
		start.getLocalTimeProperty().removeListener(startListener);
		finish.getLocalTimeProperty().removeListener(finishListener);
		model.startTimeProperty().unbind();
		model.finishTimeProperty().unbind();
	}

}
