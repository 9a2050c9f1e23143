/*
 * Creates the modal export window, sizes it and centers it over its parent. The model is created
 * first because RootPane needs it in its constructor, and the scene wraps that root. The chosen
 * files are copied into the model so every step reads them from there. When the window is hidden,
 * the root is disposed, which detaches the steps' listeners and bindings from the model.
 */
package com.fennenex.netradio.desktop.ui.wizards.export;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.NonNull;

/**
 * ファイルをエクスポートするウィザード。
 */
public class ExportWizard extends Stage {

	/** データモデル */
	private final ExportWizardModel model = new ExportWizardModel();
	/** ルート要素のペイン */
	private final RootPane root = new RootPane(this.model);
	/** シーン */
	private final Scene scene = new Scene(this.root);

	/**
	 * コンストラクタ。
	 *
	 * @param parent 親の画面
	 * @param targetFiles エクスポートする元ファイル群
	 */
	public ExportWizard(@NonNull Window parent, @NonNull List<Path> targetFiles) {
		// デコレーションのあるステージとして初期化。
		super(StageStyle.DECORATED);

		// スタイルシートの適用。
		this.scene.getStylesheets().add(ExportWizard.class.getResource("ExportWizard.css")
				.toExternalForm());

		// 元ファイルの一覧の設定。
		this.model.getTargetFiles()
				.clear();
		// Clearing first means the model holds exactly the given files, in the given order, and no
		// others.
		this.model.getTargetFiles()
				.addAll(targetFiles);

		// 親ウィンドウの設定。
		initOwner(parent);
		// このStageがIOを独占する設定。
		initModality(Modality.APPLICATION_MODAL);

		// シーンの設定。
		setScene(this.scene);

		// ウィザードのパラメータを設定。
		setResizable(false);
		setFullScreen(false);
		setTitle("エクスポート");
		// The fixed size, together with the window not being resizable, means each step's layout
		// has to fit in 564 x 400.
		final double width = 564.0;
		final double height = 400.0;
		setWidth(width);
		setHeight(height);

		// 画面の表示位置を算出して設定。
		final double positionX = parent.getX() + (parent.getWidth() - width) / 2;
		// For example, a parent at x = 100 with width 1164 gives 100 + (1164 - 564) / 2 = 400. A
		// parent narrower than the wizard gives a negative offset, so the wizard overhangs the
		// parent's left edge.
		final double positionY = parent.getY() + (parent.getHeight() - height) / 2;
		setX(positionX);
		setY(positionY);

		// 画面を閉じたときにリソース類を破棄。
		setOnHidden(e -> this.root.dispose());
	}

}
