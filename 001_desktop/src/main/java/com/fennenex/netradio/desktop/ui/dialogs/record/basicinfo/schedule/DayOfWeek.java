/*
 * Shows a row of seven flat check boxes, Sunday first, and keeps each one in step with the
 * matching weekday flag of the record dialog model through two-way bindings. The constructor sets
 * up all seven bindings, and dispose must later be called to remove them and empty the row, since
 * until then the boxes stay tied to the model.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record.basicinfo.schedule;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.CheckBoxFlat;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;

import javafx.scene.layout.HBox;

import lombok.Getter;

public class DayOfWeek extends HBox implements Disposeable {

	/** データモデル */
	private final RecordDialogModel model;
	
	@Getter
	private final CheckBoxFlat sunday = new CheckBoxFlat("日");
	
	@Getter
	private final CheckBoxFlat monday = new CheckBoxFlat("月");
	
	@Getter
	private final CheckBoxFlat tuesday = new CheckBoxFlat("火");
	
	@Getter
	private final CheckBoxFlat wednesday = new CheckBoxFlat("水");
	
	@Getter
	private final CheckBoxFlat thursday = new CheckBoxFlat("木");
	
	@Getter
	private final CheckBoxFlat friday = new CheckBoxFlat("金");
	
	@Getter
	private final CheckBoxFlat saturday = new CheckBoxFlat("土");
	
	
	/**
	 * コンストラクタ
	 * @param model データモデル
	 */
	public DayOfWeek(RecordDialogModel model) {

		this.model = model;

		// Boxes are added in calendar order, so they appear left to right from Sunday to Saturday.
		getChildren().addAll(sunday, monday, tuesday, wednesday, thursday, friday, saturday);
		
		// The box is the side being bound, so each box first takes the model's current flag: a
		// model that already marks Monday shows Monday ticked. After that, a change on either side
		// is copied to the other.
		sunday.selectedProperty().bindBidirectional(model.isSundayProperty());
		monday.selectedProperty().bindBidirectional(model.isMondayProperty());
		tuesday.selectedProperty().bindBidirectional(model.isTuesdayProperty());
		wednesday.selectedProperty().bindBidirectional(model.isWednesdayProperty());
		thursday.selectedProperty().bindBidirectional(model.isThursdayProperty());
		friday.selectedProperty().bindBidirectional(model.isFridayProperty());
		saturday.selectedProperty().bindBidirectional(model.isSaturdayProperty());
	}

	
	@Override
	public void dispose() {
		// バインディング解除
		sunday.selectedProperty().unbindBidirectional(model.isSundayProperty());
		monday.selectedProperty().unbindBidirectional(model.isMondayProperty());
		tuesday.selectedProperty().unbindBidirectional(model.isTuesdayProperty());
		wednesday.selectedProperty().unbindBidirectional(model.isWednesdayProperty());
		thursday.selectedProperty().unbindBidirectional(model.isThursdayProperty());
		friday.selectedProperty().unbindBidirectional(model.isFridayProperty());
		saturday.selectedProperty().unbindBidirectional(model.isSaturdayProperty());
		// ビュー本体の解放処理
		getChildren().clear();
	}

}
