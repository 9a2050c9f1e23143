/*
 * Builds the schedule part of the record dialog as a two-column grid. A radio choice picks between
 * recording on one date and recording weekly, with a date picker for the first case and a weekday
 * row plus a date range for the second. The radio choice and the picked date reach the model
 * through bindings, while a listener on the toggle group enables only the controls of the chosen
 * mode. The whole section is enabled or disabled by dialog type, and dispose undoes the listener
 * and the bindings.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo.schedule;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.DatePickerFlat;
import com.fennenex.netradio.desktop.ui.common.RadioButtonFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;

import java.time.LocalDate;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Schedule extends VBox implements Disposeable {

	/** データモデル */
	private final RecordDialogModel model;
	
	/** ラベル */
	private final Label label = new Label("スケジュール");
	
	/** ラジオボタングループ */
	private final ToggleGroup radios = new ToggleGroup();
	
	/** 日付指定 */
	@Getter
	private final RadioButtonFlat oneDay = new RadioButtonFlat("日付");
	
	/** 日付選択 */
	@Getter
	private final DatePickerFlat dayField = new DatePickerFlat();
	
	/** 週間指定 */
	@Getter
	private final RadioButtonFlat weekly = new RadioButtonFlat("毎週");

	/** 曜日選択 */
	@Getter
	private final DayOfWeek dayOfWeek;

	/** 期間選択 */
	@Getter
	private final Term term;
	
	/** ノード群のコンテナ */
	private final GridPane fields = new GridPane();
	
	/** ラジオボタンの状態変化時のリスナ */
	private final ChangeListener<Toggle> listener;

	/**
	 * コンストラクタ
	 * @param model データモデル
	 */
	public Schedule(RecordDialogModel model) {

		this.model = model;
		// The weekday row and the range are built with the same model, so their own bindings point
		// at the same data this section writes.
		dayOfWeek = new DayOfWeek(model);
		term = new Term(model);
		
		// 自身を初期化
		setSpacing(5.0);
		
		// ラジオボタンのグルーピング
		oneDay.setSelected(true);
		// Selecting oneDay before grouping makes it the group's initial choice, so the single-date
		// mode is active from the start and matches the disabled weekday and range rows set below.
		oneDay.setToggleGroup(radios);
		weekly.setToggleGroup(radios);
		// ラジオボタンの状態を双方向バインド
		model.isOneDayProperty().bindBidirectional(oneDay.selectedProperty());
		// The model is the bound side in both calls, so its flags first take the radios' values,
		// giving isOneDay true and isWeekly false.
		model.isWeeklyProperty().bindBidirectional(weekly.selectedProperty());
		// 日付フィールドの初期値を setter で設定
		Optional<LocalDate> onAirDate = model.getRecordableItem().getDate();
		if(onAirDate.isPresent()) {
			dayField.setValue(onAirDate.get());
		} else {
			// 放送日が取れなかったら選択不可能として進める
			dayField.setDisable(true);
		}
		dayField.setPrefWidth(150.);
		
		// 日付フィールドの値を対応するデータモデルのプロパティと同期させる
		model.dateProperty().bind(dayField.valueProperty());

		// 曜日選択フィールドの初期化を実施
		dayOfWeek.setSpacing(18.0);
		// 日付指定が選択されているので無効化
		dayOfWeek.setDisable(true);
		// 日付指定が選択されているので無効化
		term.setDisable(true);		

		// 項目フィールドの間隔を設定
		fields.setHgap(20.0);
		fields.setVgap(18.0);
		// グルーピング
		fields.add(oneDay, 0, 0);
		fields.add(dayField, 1, 0);
		// Radios sit in column 0 and their fields in column 1. The range goes in row 2 of column
		// 1, below the weekday row, with no radio beside it.
		fields.add(weekly, 0, 1);
		fields.add(dayOfWeek, 1, 1);
		fields.add(term, 1, 2);
		
		// ダイアログ種別に応じて有効/無効を切り替え
		switch (model.getRecordDialogType()) {
		// Any dialog type other than these two makes the constructor throw, after the bindings
		// above have already been made.
		case PROGRAM_LIST:	
			setDisable(false);
			break;
		case RADIRU2_ON_DEMAND:			
			setDisable(true);
			break;
		default:
			throw new IllegalArgumentException("不正な RecordDialogType です");
		}
		
		// 自身に各ノードを登録
		getChildren().addAll(label, fields);
		
		// ラジオボタンの状態変化時のリスナを生成
		listener = (observableValue, oldValue, newValue) -> {
			// ラジオボタンのイベントでだけ反応させる
			if(oldValue != newValue && newValue.getClass() == RadioButtonFlat.class) {
				// oneDay enables only the date picker (left disabled with no broadcast date);
				// weekly enables the weekday and term rows and disables the date picker instead.
				if(newValue.equals(oneDay)) {
					dayField.setDisable(!onAirDate.isPresent());
					dayOfWeek.setDisable(true);
					term.setDisable(true);
				} else {
					dayField.setDisable(true);
					dayOfWeek.setDisable(false);
					term.setDisable(false);
				}
			}
		};
		
		// リスナを登録
		radios.selectedToggleProperty().addListener(listener);
		
	}


	@Override
	public void dispose() {
		// ラジオボタンの状態変化時のリスナを破棄
		radios.selectedToggleProperty().removeListener(listener);		 
		// 各要素を破棄
		dayOfWeek.dispose();
		// 自身の登録要素を破棄
		fields.getChildren().clear();
		getChildren().clear();
		// バインディング解除
		model.isOneDayProperty().unbindBidirectional(oneDay.selectedProperty());
		model.isWeeklyProperty().unbindBidirectional(weekly.selectedProperty());
		// 日付フィールドの値を対応するデータモデルのプロパティと同期を解除
		model.dateProperty().unbind();

	}
	
	
}
