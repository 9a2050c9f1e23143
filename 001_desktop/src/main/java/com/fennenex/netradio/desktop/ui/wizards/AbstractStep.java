/*
 * Builds the shared frame of a wizard step as a BorderPane, with a description row (icon and text)
 * at the top, the step's content in the center and a footer of buttons at the bottom. The
 * constructor only loads the shared stylesheet, draws the icon and makes the cancel button close
 * the window that holds the step, so the step must sit in a scene whose window is a Stage when
 * cancel is clicked. A subclass then calls init with its text, content and two buttons, and the
 * regions stay empty until it does.
 */
package com.fennenex.netradio.desktop.ui.wizards;

import com.fennenex.netradio.desktop.ui.common.ButtonFlat;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

/**
 * 各ウィザードのステップのパネルの共通部分のクラス。
 */
public abstract class AbstractStep extends BorderPane {

	/** 説明文のアイコンのグリフ */
	private final SVGPath infoIcon = new SVGPath();
	/** 説明文のテキスト */
	private final Label infoText = new Label();
	/** 説明文のアイコンとテキストを囲むHBox */
	private final HBox info = new HBox(infoIcon, infoText);

	/** キャンセルボタン */
	protected final ButtonFlat cancel = new ButtonFlat("キャンセル");
	/** ウィザードのフッターのボタン類を囲むHBox */
	private final HBox menu = new HBox();

	/**
	 * コンストラクタ。
	 */
	public AbstractStep() {
		// スタイルシートの適用。
		this.getStylesheets().add(AbstractStep.class.getResource("AbstractWizard.css")
				.toExternalForm());

		// 説明文を表すテキストのアイコンを設定。
		this.infoIcon.setContent("M12.0001222,0 C5.37246316,0 0,5.37235375 0,11.9998778 C0,18.6274019 5.37246316,24 12.0001222,24 C18.6277812,24 24,18.6274019 24,11.9998778 C24,5.37235375 18.6277812,0 12.0001222,0 Z M14.0938261,19.0961356 C14.0938261,20.1719261 13.1636712,21.0436536 12.0164964,21.0436536 C10.8693217,21.0436536 9.93916683,20.1719261 9.93916683,19.0961356 L9.93916683,10.1608676 C9.93916683,9.08532152 10.8693217,8.21334963 12.0164964,8.21334963 C13.1636712,8.21334963 14.0938261,9.08532152 14.0938261,10.1608676 L14.0938261,19.0961356 Z M12.0001222,7.41029479 C10.7664328,7.41029479 9.76613749,6.41026424 9.76613749,5.1761112 C9.76613749,3.94220254 10.7661884,2.94217199 12.0001222,2.94217199 C13.2343004,2.94217199 14.2343513,3.94220254 14.2343513,5.1761112 C14.2341069,6.41026424 13.234056,7.41029479 12.0001222,7.41029479 Z");
		this.infoIcon.setFill(Paint.valueOf("#BFBFBF"));

		// キャンセルボタンのアクション。
		this.cancel.setOnAction(e -> ((Stage) this.getScene().getWindow()).close());

	}

	/**
	 * 共通部分を初期化する。
	 *
	 * @param infoText 説明文
	 * @param content ステップのコンテンツ
	 * @param left ロールバックボタン相当のもの
	 * @param right ウィザードを進めるボタン
	 */
	public void init(String infoText, Node content, Button left, Button right) {
		// 説明文の設定。
		this.infoText.setText(infoText);

		// インフォのHBoxの設定。
		info.getStyleClass().add("info");
		// The 10 px gap separates the icon from the text, and CENTER_LEFT keeps the icon
		// vertically centered against the text.
		info.setSpacing(10);
		info.setAlignment(Pos.CENTER_LEFT);

		// ウィザードのメニューエリアのHBoxの設定。
		menu.getStyleClass().add("menu");
		menu.setSpacing(10);
		menu.setAlignment(Pos.CENTER_RIGHT);
		// The two buttons come before cancel, so with CENTER_RIGHT alignment the row reads left,
		// right, then cancel at the far right edge.
		menu.getChildren().addAll(left, right, cancel);

		// BorderPaneに設定。
		setTop(info);
		// The center region takes the space the top and bottom rows leave, so the content must fit
		// whatever height remains.
		setCenter(content);
		setBottom(menu);
	}
}
