/*
 * FXML controller that gives an injected info pane a hover popup. The first call to setMessage
 * creates the popup with an InfoGlyphPopupPane and starts listening to the pane's hover state;
 * later calls only update the label. The hover handler positions the popup and shows or hides it,
 * and dispose detaches the listener and clears the popup. setMessage and dispose both use info, so
 * they must run after FXML injection.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

import lombok.Getter;
import lombok.Setter;

public class InfoGlyphController implements ChangeListener<Boolean>, Disposeable {

    private Popup                popup   = null;
    private InfoGlyphPopupPane   content = null;

    @Getter
    @Setter
    private double               adjustY = 0;

    @FXML
    private Pane                 info;

    public void setMessage(String message) {

        if (Objects.nonNull(popup)) {
            // ポップアップ変更
            content.getLabel().setText(message);

        } else {
            // 初期化

            // ポップアップ作成
            popup = new Popup();
            content = new InfoGlyphPopupPane(message);
            popup.getContent().add(content);
            popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
            info.hoverProperty().addListener(this);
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
                double x = info.getScene().getWindow().getX() + info.getScene().getX();
                double y = info.getScene().getWindow().getY() + info.getScene().getY();

                // Sums the layout offsets of info and each ancestor for its position in the scene;
                // the window and scene origins above convert that to screen coordinates.
                Node parent = info;
                while (Objects.nonNull(parent)) {
                    x += parent.getLayoutX();
                    y += parent.getLayoutY();
                    parent = parent.getParent();
                }
                // The popup starts one pixel right of the pane's right edge.
                x += this.info.getWidth() + 1.0;

                // 出力調整
                if (content.getHeight() == 0) {
                    y -= adjustY;
                } else {
                    // Example: pane top at y 200 and content 30 high give 169, so the popup bottom
                    // sits one pixel above the pane.
                    y -= content.getHeight() + 1.0;
                }

                popup.show(info.getScene().getWindow(), x, y);
            } else {
                // ポップアップ非表示
                popup.hide();
            }
        }
    }

    @Override
    public void dispose() {

        // 各コントロールのクリーンアップ
        info.hoverProperty().removeListener(this);

        if (popup != null) {

            // ポップアップのクローズ
            if (popup.isShowing()) {
                popup.hide();
            }

            // ポップアップの中のパーツのクリーンアップ
            final InfoGlyphPopupPane content = (InfoGlyphPopupPane) popup.getContent().get(0);

            // 各パーツのクリーンアップ
            content.dispose();

            // ポップアップのクリーンアップ
            popup.getContent().clear();
            popup = null;
        }
    }
}
