package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo.schedule;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.DatePickerFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Start and end date pickers for a weekly schedule, two-way bound to the model, with invalid dates
 * greyed out and rejected when typed.
 */
@Slf4j
public class Term extends HBox implements Disposeable {
	
	/** データモデル */
	private final RecordDialogModel model;

	/** ラベル */
	private final Label label = new Label("期間");
	
	/** 開始日 */
	@Getter
	private final DatePickerFlat from = new DatePickerFlat();
	
	/** 区切り文字 */
	private final Label separator = new Label("〜");
	
	/** 終了日 */
	@Getter
	private final DatePickerFlat to = new DatePickerFlat();
	
	/** 親ノード状態変化時のリスナー */
	private final ChangeListener<Boolean> listener;

	
	/**
	 * コンストラクタ
	 * @param model データモデル
	 */
	public Term(RecordDialogModel model) {

		this.model = model;
		
		// 各ノードの初期化
		separator.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		
		// 自身を初期化
		setSpacing(10.0);
		setAlignment(Pos.CENTER_LEFT);
		HBox fields = new HBox(from, separator, to);
		fields.setSpacing(10.0);
		fields.setAlignment(Pos.CENTER_LEFT);
		
		// 自身に各ノードを登録
		getChildren().addAll(label, fields);

		/* 日付の既定値を設定 */
		Optional<LocalDate> onAirDate = model.getRecordableItem().getDate();
		if(onAirDate.isPresent()) {
			from.setValue(onAirDate.get());
			// Default range is one year, e.g. a broadcast on 2024/04/01 gives 2024/04/01 to
			// 2025/04/01; with no date both stay empty.
			to.setValue(onAirDate.get().plusYears(1));
		}
		
		from.setPrefWidth(140);
		// 親ノードの状態が disable であることを既定値とする
		from.setDisable(true);
		to.setPrefWidth(140);
		to.setDisable(true);
		
		// Mirrors this node's disabled state onto both pickers so they follow enable and disable
		// from Schedule.
		listener = (observableValue, oldValue, newValue) -> {
			from.setDisable(newValue);
			to.setDisable(newValue);			
		};
		
		// 開始日に対するコンバータ
		from.setConverter(new StringConverter<LocalDate>() {
			// コンバーターに渡す変換式
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
			
			@Override
			public String toString(LocalDate date) {
				// A null date formats the picker's current value instead, keeping the previous
				// text shown; with no value the field stays empty.
				if (Objects.nonNull(date)) {
					// 引数の日付が nullではない場合は日付データを文字列にして返す
					return dateFormatter.format(date);
				} else {
					// null(未入力)の場合は前回の入力値を設定
					return Objects.nonNull(from.getValue()) ? dateFormatter.format(from.getValue()) : "";
				}
			}
			@Override
			public LocalDate fromString(String string) {
				try {	
					// Unparseable text or an invalid date keeps the current value instead of
					// clearing the field.
					LocalDate date = LocalDate.parse(string, dateFormatter);
					if(!isInvalidFrom(date)) {
						return date;
					} else {
						return from.getValue();
					}
				} catch (DateTimeParseException e) {
					log.error(e.getMessage(), e);
					return from.getValue();
				}
			}
		});
		
		from.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						// The super call must come first so the cell's date and empty state are
						// set before the disable check reads them.
						super.updateItem(item, empty);
						if (!empty) {
							// 開始日として無効な日付は選択不可にする
							setDisable(isInvalidFrom(item));
						}
					}
				};
			}
		});
		
		// 終了日に対するコンバータ
		to.setConverter(new StringConverter<LocalDate>() {
			// コンバーターに渡す変換式
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

			@Override
			public String toString(LocalDate date) {
				if (Objects.nonNull(date)) {
					// 引数の日付が nullではない場合は日付データを文字列にして返す
					return dateFormatter.format(date);
				} else {
					// null(未入力)の場合は前回の入力値を設定
					return Objects.nonNull(to.getValue()) ? dateFormatter.format(to.getValue()) : "";
				}
			}
			@Override
			public LocalDate fromString(String string) {
				try {					
					LocalDate date = LocalDate.parse(string, dateFormatter);
					if(!isInvalidTo(date)) {
						return date;
					} else {
						return to.getValue();
					}
				} catch (DateTimeParseException e) {
					log.error(e.getMessage(), e);
					return to.getValue();
				}
			}
		});
		
		to.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty) {
							// 終了日として無効な日付は選択不可にする
							setDisable(isInvalidTo(item));
						}
					}
				};
			}
		});	
		
		// 親ノードの状態変化時のイベントリスナを登録
		disabledProperty().addListener(listener);
				

		/* データモデルへのバインドを設定 */
		from.valueProperty().bindBidirectional(model.fromProperty());
		// Bound last, after converters and cell factories exist, so model values pass through
		// them; the model also receives the defaults set above.
		to.valueProperty().bindBidirectional(model.toProperty());
	}
	
	
	/**
	 * 開始日が当日よりも前、または終了日の 6日前以降の場合は true を返す
	 * @param date 対象日付
	 * @return 無効である場合は true
	 */
	protected Boolean isInvalidFrom(LocalDate date) {
		// Start must be today or later and at least seven days before the end; with end
		// 2024/04/20, 04/14 is rejected and 04/13 accepted. With no end only the first rule applies.
		return LocalDate.now().isAfter(date) || (Objects.nonNull(to.getValue()) && to.getValue().minusDays(6).compareTo(date) <= 0);
	}

	/**
	 * 終了日が開始日の 6日後以前の場合は true を返す
	 * @param date 対象日付
	 * @return 無効である場合は true
	 */
	protected Boolean isInvalidTo(LocalDate date) {
		// End must be at least seven days after the start; with start 2024/04/01, 04/07 is
		// rejected and 04/08 accepted. With no start any end is accepted.
		return Objects.nonNull(from.getValue()) && from.getValue().plusDays(6).compareTo(date) >= 0;
	}


	/**
	 * Uses the same listener instance and the same model properties as the constructor so both
	 * links are actually removed.
	 */
	@Override
	public void dispose() {
		// リスナの登録を削除
		disabledProperty().removeListener(listener);
		// バインディング解除
		from.valueProperty().unbindBidirectional(model.fromProperty());
		to.valueProperty().unbindBidirectional(model.toProperty());
		// 自身の登録要素を破棄
		getChildren().clear();
	}
	
	

}
