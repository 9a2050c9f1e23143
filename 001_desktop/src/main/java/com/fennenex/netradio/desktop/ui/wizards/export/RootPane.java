/*
 * Shows the export steps one at a time, and both steps share the same model, so the second step
 * sees what the first step entered. It starts on FirstStep. goToSecondStep swaps that step out for
 * a new SecondStep, and dispose releases whichever steps exist.
 */
package com.fennenex.netradio.desktop.ui.wizards.export;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractRoot;
import com.fennenex.netradio.desktop.ui.wizards.export.firststep.FirstStep;
import com.fennenex.netradio.desktop.ui.wizards.export.secondstep.SecondStep;

import java.util.Objects;

import lombok.NonNull;

/**
 * エクスポートウィンドウのルート要素のペイン。
 */
public class RootPane extends AbstractRoot implements Disposeable {

	/** データモデル */
	private final ExportWizardModel model;

	/** 1ステップ目 */
	private final FirstStep firstStep;
	/** 2ステップ目 */
	private SecondStep secondStep;

	/**
	 * コンストラクタ。
	 *
	 * @param model データモデル
	 */
	public RootPane(@NonNull ExportWizardModel model) {
		// モデルの設定。
		this.model = model;

		// 1ステップ目の初期化。
		this.firstStep = new FirstStep(this.model);
		getChildren().add(this.firstStep);
	}

	/**
	 * 2ステップ目に遷移させる。
	 */
	public void goToSecondStep() {
		// 画面の子要素を消す。
		getChildren().clear();
		// 1ページ目で確保したリソースを解放。
		this.firstStep.dispose();

		// 2ステップ目の初期化。
		this.secondStep = new SecondStep(this.model);
		// SecondStep is built only when this method runs, so the field stays null while the user
		// is still on the first step.
		getChildren().add(this.secondStep);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		this.firstStep.dispose();
		// The check covers a window that is closed while still on the first step, when no
		// SecondStep has been made yet.
		if (Objects.nonNull(this.secondStep)) {
			this.secondStep.dispose();
		}
		getChildren().clear();
	}
}
