/*
 * Base class for the application's dialogs. Each dialog opens in a decorated window and blocks
 * input to all other application windows. Subclasses can call adjustButtonPositionToCenter to add
 * a growing spacer to the button bar.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.NonNull;

public class AbstractDialog<R> extends Dialog<R> {

    public AbstractDialog() {

        // 装飾付きのウィンドウ
        initStyle(StageStyle.DECORATED);

        // モーダル
        initModality(Modality.APPLICATION_MODAL);
    }

    /**
     * ボタンを中央に配置
     */
    protected void adjustButtonPositionToCenter(@NonNull DialogPane dialogPane) {

        Region spacer = new Region();
        ButtonBar.setButtonData(spacer, ButtonBar.ButtonData.BIG_GAP);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Applying CSS first makes the pane's skin and its .container node available to lookup;
        // the BIG_GAP spacer, which may grow without limit, is then appended to that box.
        dialogPane.applyCss();
        HBox hBox = (HBox) dialogPane.lookup(".container");
        hBox.getChildren().add(spacer);
    }
}
