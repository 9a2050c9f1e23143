/*
 * Hosts the import wizard's steps by replacing its children so only the current step is shown. The
 * first step is created once and reused; goToSecondStep ignores an empty path, shows a warning and
 * stays put when the folder holds no importable files, and otherwise records the folder in
 * ImportStore and shows a new SecondStep. backToFirstStep and goToThirdStep both dispose and drop
 * the second step, the latter only when at least one item is checked. dispose cleans up the first
 * step and, if it was reached, the third step.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.AbstractRoot;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.firststep.FirstStep;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportTableModel;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep.SecondStep;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.thirdstep.ThirdStep;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.scene.control.Alert;

import lombok.NonNull;

/**
 * ルートにあたるノード
 *
 */
public class RootPane extends AbstractRoot implements Disposeable {

	private final Setting setting;
	private final ImportStore importStore = ImportStore.INSTANCE;
	private final FirstStep firstStep = new FirstStep();
	private SecondStep secondStep;
	private ThirdStep thirdStep;

	public RootPane(@NonNull Setting setting) {
		this.setting = setting;
		getChildren().add(firstStep);
	}

	/**
	 * Called with the folder path chosen in the first step.
	 */
	public void goToSecondStep(String path) {

		if (Util.isNullOrEmpty(path)) {
			return;
		}

		Path target = Paths.get(path);

		// フォルダ内からインポート候補となるファイルを見つけられなかったらダイアログを出してあらためてフォルダーの選択を促す
		if (!ImportTableModel.isExist(target)) {
			SimpleAlertDialog dialog = SimpleAlertDialog.of(
				Alert.AlertType.WARNING,
				"指定されたフォルダーにインポート可能なファイルが見つかりません。\n\n再度フォルダーを指定してください。"
			);
			dialog.initOwner(getScene().getWindow());
			dialog.showAndWait();
			return;
		}

		// 対象フォルダーの設定
		importStore.setTargetFolder(target);

		// 2 ステップ目へ
		getChildren().clear();
		// A new second step is created on each visit, so state from an earlier visit is not
		// reused.
		secondStep = new SecondStep();
		getChildren().add(secondStep);

	}

	public void backToFirstStep() {
		getChildren().clear();
		// Assumes goToSecondStep created the second step; if it is null this throws a
		// NullPointerException.
		secondStep.dispose();
		secondStep = null;
		getChildren().add(firstStep);
	}

	public void goToThirdStep() {
		// インポートされるファイルの個数が 0 個のときは動作させない
		if (ImportStore.INSTANCE.getCheckedItems().size() == 0) {
			return;
		}
		getChildren().clear();
		secondStep.dispose();
		secondStep = null;
		thirdStep = new ThirdStep(setting);
		getChildren().add(thirdStep);
	}

	@Override
	public void dispose() {
		firstStep.dispose();
		// thirdStep is null when the wizard was closed before reaching it.
		if (Objects.nonNull(thirdStep)) {
			thirdStep.dispose();
		}
		getChildren().clear();
	}

}
