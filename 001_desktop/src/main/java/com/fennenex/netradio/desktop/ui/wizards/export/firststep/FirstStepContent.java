/*
 * Form of the first step, with a destination folder field and combo boxes for output format and
 * bitrate. Each of them is bound both ways to the matching model property, so edits go straight
 * into the shared model. A listener on the model's format enables the bitrate box only for formats
 * that allow a bitrate. It also puts VBR in the model when such a format is picked and no bitrate
 * is set yet. valid is true only when the folder text is not empty and a format is chosen. dispose
 * undoes every binding and the listener.
 */
package com.fennenex.netradio.desktop.ui.wizards.export.firststep;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ComboBoxFlat;
import com.fennenex.netradio.desktop.ui.common.FolderChooserField;
import com.fennenex.netradio.desktop.ui.common.InfoGlyph;
import com.fennenex.netradio.desktop.ui.wizards.export.ExportWizardModel;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.NonNull;

/**
 * エクスポートの1ステップ目にあたるウィザードのコンテンツ部分。
 */
public class FirstStepContent extends VBox implements Disposeable {

	/** モデル */
	private final ExportWizardModel model;

	/** エクスポート先ラベル */
	private final Label exportToLabel = new Label("エクスポート先");
	/** エクスポート先入力フィールド */
	private final FolderChooserField folderChooserField = new FolderChooserField();
	/** エクスポート先のコンポーネント群VBox */
	private final VBox exportTo = new VBox(this.exportToLabel, this.folderChooserField);

	/** 出力形式ラベル */
	private final Label convertMethodLabel = new Label("出力形式");
	/** 出力形式コンボボックス */
	private final ComboBoxFlat<ConvertMethod> convertMethodField = new ComboBoxFlat<>();
	/** 出力形式のコンポーネント群VBox */
	private final VBox convertMethod = new VBox(5, this.convertMethodLabel, this.convertMethodField);

	/** ビットレートラベル */
	private final Label bitrateLabel = new Label("ビットレート");
	/** ビットレートコンボボックス */
	private final ComboBoxFlat<Bitrate> bitrateField = new ComboBoxFlat<>();
	/** ビットレートのコンポーネント群VBox */
	private final VBox bitrate = new VBox(5, this.bitrateLabel, this.bitrateField);

	/** 補足説明のアイコン */
	private final InfoGlyph infoGlyph = new InfoGlyph(48.0);

	/** 各コンポーネント群を囲むHBox */
	private final HBox hbox = new HBox(10, this.convertMethod, this.bitrate, this.infoGlyph);

	/** エクスポート先と出力形式が入力されていればtrue */
	private final BooleanProperty valid;

	/** {@link #convertMethodField}の変更を監視して処理する {@link ChangeListener} */
	private final ChangeListener<ConvertMethod> convertMethodListener;

	/**
	 * @return the valid
	 */
	public BooleanProperty validProperty() {
		// FirstStep listens to this property. Because it is bound, calling set on it throws a
		// RuntimeException.
		return this.valid;
	}

	/**
	 * @return 項目が入力されていればtrue
	 */
	public Boolean isValid() {
		// The value comes from the binding, so it reflects the fields as they are at the time of
		// the call.
		return this.valid.get();
	}

	/**
	 * コンストラクタ
	 *
	 * @param model データモデル
	 */
	public FirstStepContent(@NonNull ExportWizardModel model) {
		// The model is kept so that dispose can unbind from the same properties.
		this.model = model;

		// 基本的なレイアウトなどの設定。
		setSpacing(10);
		getStyleClass().add("content");

		// エクスポート先のラベルと入力フィールドの通常設定。
		this.exportTo.setSpacing(5);
		// At bind time the field takes the model's value, so it opens showing the model's starting
		// document folder path.
		this.folderChooserField.getField().textProperty().bindBidirectional(model.exportToProperty());

		// 出力形式コンボボックスの基本設定。
		final ObservableList<ConvertMethod> convertMethods = FXCollections.observableArrayList(ConvertMethod.values());
		// The list holds every ConvertMethod constant in declaration order.
		this.convertMethodField.getItems().addAll(convertMethods);
		// The combo box opens showing the model's DO_NOT_CONVERT default, and each user choice is
		// written back to the model.
		this.convertMethodField.valueProperty().bindBidirectional(model.convertMethodProperty());

		// 出力形式コンボボックスの独自設定。
		this.bitrate.setDisable(!model.getConvertMethod().isEnableBitrate());
		// For example, changing from DO_NOT_CONVERT to a format whose isEnableBitrate is true
		// enables the bitrate box and sets VBR, since the bitrate starts null. Switching back
		// disables the box but keeps the chosen bitrate in the model. A null new value changes
		// nothing.
		this.convertMethodListener = (observable, oldValue, newValue) -> {
			// 初期値nullですらないなければ確実に値が来るので値の変化を監視する。
			if (Objects.nonNull(newValue) && oldValue != newValue) {
				// ビットレートコンボボックスの無効化制御。
				this.bitrate.setDisable(!newValue.isEnableBitrate());

				// ビットレートが有効かつ選択されていなければ、とりあえずVBRを選択状態として明示。
				if (newValue.isEnableBitrate() && Objects.isNull(model.getBitrate())) {
					// Only the model is written here; the two-way binding set up below carries VBR
					// into the bitrate combo box.
					model.setBitrate(Bitrate.VBR);
				}
			}
		};
		// The listener watches the model rather than the combo box, so it also reacts when code
		// sets the format on the model directly.
		model.convertMethodProperty()
				.addListener(this.convertMethodListener);

		// ビットレートコンボボックスの基本設定。
		final ObservableList<Bitrate> bitrates = FXCollections.observableArrayList(Bitrate.values());
		// The list holds every Bitrate constant in declaration order.
		this.bitrateField.getItems().addAll(bitrates);
		// The model's bitrate starts null, so this box opens empty until a format that allows a
		// bitrate is chosen.
		this.bitrateField.valueProperty().bindBidirectional(model.bitrateProperty());

		// 補足説明アイコンの設定。
		this.infoGlyph.setPopupMessage("ビットレートは MP3 出力時のみ指定できます。");

		// 各コンポーネント群を囲むHBoxの設定。
		this.hbox.setAlignment(Pos.BOTTOM_LEFT);

		// 各フィールドに未入力があればfalseとなるフラグを設定。
		this.valid = new SimpleBooleanProperty(!this.folderChooserField.getField().getText().isEmpty()
				&& Objects.nonNull(this.convertMethodField.getValue()));
		// The binding replaces the starting value set above and recomputes on each change. An
		// empty folder text or a null format gives false, which disables FirstStep's export
		// button. When both are filled, it gives true.
		validProperty().bind(Bindings.when(this.folderChooserField.getField().textProperty()
				.isEmpty()
				.or(this.convertMethodField.valueProperty().isNull()))
				.then(false)
				.otherwise(true));

		// コンテンツ部分の設定。
		getChildren().addAll(this.exportTo, this.hbox);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {

		// データモデルとのバインディングをすべて切断。
		this.model.convertMethodProperty()
				.removeListener(this.convertMethodListener);
		// This takes the field out of sync with the model, so later edits in the form no longer
		// reach it.
		this.folderChooserField.getField().textProperty().unbindBidirectional(this.model.exportToProperty());
		this.convertMethodField.valueProperty().unbindBidirectional(this.model.convertMethodProperty());
		this.bitrateField.valueProperty().unbindBidirectional(this.model.bitrateProperty());
		// After unbinding, valid keeps the last value it computed and no longer follows the
		// fields.
		validProperty().unbind();
	}

}
