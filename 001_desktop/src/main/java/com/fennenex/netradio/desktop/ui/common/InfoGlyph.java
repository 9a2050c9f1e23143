/*
 * Small 18 by 18 pane drawn as an information-mark shape that shows a message popup while the
 * pointer hovers over it. The first call to setPopupMessage builds the popup and its
 * InfoGlyphPopupPane and registers the glyph as its own hover listener; later calls only change
 * the label text. On hover, the popup is placed just right of the glyph with its bottom above the
 * glyph's top, and it is hidden when hover ends. dispose removes the listener and tears the popup
 * down.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

public class InfoGlyph extends Pane implements ChangeListener<Boolean>, Disposeable {

    private final SVGPath        svgPath = new SVGPath();
    /**
     * Upward shift applied only while the popup content still reports a height of 0, before it has
     * been sized.
     */
    private final double         adjustY;
    private Popup                popup   = null;
    private InfoGlyphPopupPane   content = null;

    public InfoGlyph(double adjustY) {
        super();

        svgPath.setContent("M245.000092,0 C240.029347,0 236,4.02926531 236,8.99990835 C236,13.9705514 240.029347,18 245.000092,18 C249.970836,18 254,13.9705514 254,8.99990835 C254,4.02926531 249.970836,0 245.000092,0 Z M246.57037,14.3221017 C246.57037,15.1289446 245.872753,15.7827402 245.012372,15.7827402 C244.151991,15.7827402 243.454375,15.1289446 243.454375,14.3221017 L243.454375,7.62065068 C243.454375,6.81399114 244.151991,6.16001222 245.012372,6.16001222 C245.872753,6.16001222 246.57037,6.81399114 246.57037,7.62065068 L246.57037,14.3221017 Z M245.000092,5.55772109 C244.074825,5.55772109 243.324603,4.80769818 243.324603,3.8820834 C243.324603,2.9566519 244.074641,2.20662899 245.000092,2.20662899 C245.925725,2.20662899 246.675763,2.9566519 246.675763,3.8820834 C246.67558,4.80769818 245.925542,5.55772109 245.000092,5.55772109 Z");

        this.adjustY = adjustY;

        getStyleClass().add("info-glyph");
        getStylesheets().add(InfoGlyph.class.getResource("InfoGlyph.css").toExternalForm());
        setShape(svgPath);

        // 幅,高さ設定
        setMinSize(18, 18);
        setMaxSize(18, 18);
    }

    /**
     * ポップアップ設定
     * @param message メッセージ
     */
    public void setPopupMessage(String message) {

        // popup doubles as the initialised flag; until the first call no hover listener exists, so
        // hovering shows nothing.
        if (Objects.nonNull(popup)) {
            // ポップアップ変更
            content.getLabel().setText(message);

        } else {
            // 初期化

            // ポップアップ作成
            popup = new Popup();
            content = new InfoGlyphPopupPane(message);
            content.layout();
            popup.getContent().add(content);
            popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
            hoverProperty().addListener(this);
        }
    }

    @Override
    public void changed(
            ObservableValue<? extends Boolean> observable,
            Boolean oldValue,
            Boolean newValue) {

        // Only real transitions of the hover flag act; repeated or null values are ignored.
        if (Objects.nonNull(newValue) && (oldValue != newValue)) {
            if (newValue) {
                // ポップアップ表示
                double x = getScene().getWindow().getX() + getScene().getX();
                double y = getScene().getWindow().getY() + getScene().getY();

                // Adding layoutX and layoutY of this node and each ancestor up to the root gives
                // the glyph's position in the scene; translate and scale values are not added.
                Node parent = this;
                while (Objects.nonNull(parent)) {
                    x += parent.getLayoutX();
                    y += parent.getLayoutY();
                    parent = parent.getParent();
                }
                // Example: window x 100, scene offset 8, summed layout x 50 and width 18 give 100
                // + 8 + 50 + 18 + 1 = 177, one pixel right of the glyph.
                x += this.getWidth() + 1.0;

                // 出力調整
                if (content.getHeight() == 0) {
                    // Example: with the glyph top at y 300 and adjustY 10, the popup top is placed
                    // at 290.
                    y -= adjustY;
                } else {
                    // Example: glyph top at y 300 and content 40 high give 300 - 41 = 259, so the
                    // popup bottom sits one pixel above the glyph.
                    y -= content.getHeight() + 1.0;
                }

                popup.show(getScene().getWindow(), x, y);
            } else {
                // ポップアップ非表示
                popup.hide();
            }
        }
    }

    @Override
    public void dispose() {

        // 各コントロールのクリーンアップ
        hoverProperty().removeListener(this);

        // popup is null when setPopupMessage was never called, so only the listener removal
        // applies.
        if (popup != null) {

            // ポップアップのクローズ
            if (popup.isShowing()) {
                popup.hide();
            }

            // ポップアップの中のパーツのクリーンアップ
            final InfoGlyphPopupPane content = (InfoGlyphPopupPane) popup.getContent().get(0);
            // Index 0 holds the pane added in setPopupMessage, since nothing else is added to the
            // popup.
            if (content != null) {
                // 各パーツのクリーンアップ
                content.dispose();
            }

            // ポップアップのクリーンアップ
            popup.getContent().clear();
            // With popup cleared, a later setPopupMessage builds a fresh popup and registers the
            // hover listener again.
            popup = null;
        }
    }
}
