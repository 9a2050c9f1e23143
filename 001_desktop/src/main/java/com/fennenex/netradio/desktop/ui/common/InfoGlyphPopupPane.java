/*
 * Lays out a fixed vector glyph and a message label side by side on a dark, padded, left-aligned
 * bar. The label is exposed through its getter so callers can change the text or style after
 * construction. dispose empties the bar.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import lombok.Getter;

/**
 * 情報アイコン
 *
 */
public class InfoGlyphPopupPane extends HBox implements Disposeable {



	@Getter
	private final Label label = new Label();
	private final SVGPath svgPath = new SVGPath();

	public InfoGlyphPopupPane(final String message) {

		// Solid grey stroke with square corners at the default border width, drawn around the
		// whole bar.
		this.setBorder(new Border(new BorderStroke(Color.web("#7F7F7F"), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));

		this.setStyle("-fx-background-color: #1F1F1F;");

		this.setAlignment(Pos.CENTER_LEFT);
		this.setSpacing(10);
		this.setPadding(new Insets(10));

		svgPath.setContent("M23.0001222,23 C16.3724632,23 11,28.3723537 11,34.9998778 C11,41.6274019 16.3724632,47 23.0001222,47 C29.6277812,47 35,41.6274019 35,34.9998778 C35,28.3723537 29.6277812,23 23.0001222,23 Z M25.0938261,42.0961356 C25.0938261,43.1719261 24.1636712,44.0436536 23.0164964,44.0436536 C21.8693217,44.0436536 20.9391668,43.1719261 20.9391668,42.0961356 L20.9391668,33.1608676 C20.9391668,32.0853215 21.8693217,31.2133496 23.0164964,31.2133496 C24.1636712,31.2133496 25.0938261,32.0853215 25.0938261,33.1608676 L25.0938261,42.0961356 Z M23.0001222,30.4102948 C21.7664328,30.4102948 20.7661375,29.4102642 20.7661375,28.1761112 C20.7661375,26.9422025 21.7661884,25.942172 23.0001222,25.942172 C24.2343004,25.942172 25.2343513,26.9422025 25.2343513,28.1761112 C25.2341069,29.4102642 24.234056,30.4102948 23.0001222,30.4102948 Z");
		// The glyph fill and the label text use the same grey, so both read as one unit against
		// the dark background.
		svgPath.setFill(Color.web("#BFBFBF"));


		label.setText(message);
		// Wrapping lets a long message break onto more lines instead of being cut short on one
		// line.
		label.setWrapText(true);
		label.setTextFill(Paint.valueOf("#BFBFBF"));
		label.setStyle("-fx-font-size: 14px;");

		// Insertion order sets the layout: the glyph goes first, so it sits left of the text, with
		// 10 pixels between them.
		this.getChildren().addAll(svgPath, label);


	}

	@Override
	public void dispose() {
		// The constructor is the only place the two children are added, so an emptied bar stays
		// empty.
		this.getChildren().clear();
	}
}
