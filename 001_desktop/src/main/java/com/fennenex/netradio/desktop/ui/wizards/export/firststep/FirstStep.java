/*
 * First page of the export wizard: it wraps a FirstStepContent form and adds a back button, which
 * is always disabled, and an export button. A listener on the form's valid property turns the
 * export button on and off. Clicking export checks that the folder stored in the model exists on
 * disk, and either shows a warning or asks the parent to move on. That step casts the parent, so
 * this step must be a direct child of RootPane. dispose removes the listener before it disposes
 * the form.
 */
package com.fennenex.netradio.desktop.ui.wizards.export.firststep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.AbstractStep;
import com.fennenex.netradio.desktop.ui.wizards.export.ExportWizardModel;
import com.fennenex.netradio.desktop.ui.wizards.export.RootPane;

import java.nio.file.Paths;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

import lombok.NonNull;

/**
 * エクスポートウィザードの1ステップ目。
 */
public class FirstStep extends AbstractStep implements Disposeable {

	/** データモデル */
	private final ExportWizardModel model;

	/** コンテンツ部分 */
	private final FirstStepContent content;

	/** ロールバックボタン相当のもの */
	private final ButtonFlat back = new ButtonFlat("戻る");
	/** 次のステップに進むボタン */
	private final ButtonFlat export = new ButtonFlat("エクスポート");

	/** フィールドの入力状態を監視するChangeListener。 */
	private final ChangeListener<Boolean> listener;

	/**
	 * コンストラクタ。
	 *
	 * @param model データモデル
	 */
	public FirstStep(@NonNull ExportWizardModel model) {
		// モデルの設定。
		this.model = model;

		// コンテンツ部分の初期化。
		this.content = new FirstStepContent(model);

		// 1ステップ目であることを示すクラスを付与。
		getStyleClass().add("first-step");

		// ボタン類の活性状態の設定。
		this.back.setDisable(true);
		// The starting state is set directly because the listener reacts only to later changes;
		// without this line the button would start enabled even while a field is empty.
		this.export.setDisable(!this.content.isValid());

		// 次のステップに進むボタンのアクション。
		this.export.setOnAction(e -> {
			// 指定したフォルダが存在しなければダイアログを表示させる。
			if (!Paths.get(model.getExportTo())
					.toFile()
					.exists()) {
				// 警告ダイアログを表示して操作を促す。
				final SimpleAlertDialog dialog = SimpleAlertDialog
						.of(Alert.AlertType.WARNING, "指定されたフォルダーが見つかりません。正しいフォルダーを再度指定してください。");
				// Making the dialog's owner this window keeps it tied to the modal wizard instead
				// of the main screen.
				dialog.initOwner(getScene().getWindow());
				// showAndWait blocks until the user dismisses the dialog, and the user then stays
				// on this step to correct the folder.
				dialog.showAndWait();
			} else {
				// 次のステップに進む。
				((RootPane) getParent()).goToSecondStep();
			}
		});

		// 入力状態の変化を監視するChangeListenerの設定。
		this.listener = (observable, oldValue, newValue) -> {
			// 初期値nullですらないなければ確実に値が来るので値の変化を監視する。
			if (Objects.nonNull(newValue) && oldValue != newValue) {
				// エクスポートボタンの活性状態の変化。
				this.export.setDisable(!newValue);
			}
		};
		// 各フィールドの入力状況を監視してエクスポートボタンの活性状態を切り替える。
		this.content.validProperty()
				.addListener(this.listener);

		// ウィザードの共通部品の初期化。
		super.init("エクスポート先とファイル形式を選択してください", this.content, this.back, this.export);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		this.content.validProperty()
				.removeListener(this.listener);
		// コンテンツに保持したリソースを破棄。
		this.content.dispose();
	}
}
