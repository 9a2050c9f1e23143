/*
 * Base dialog pane that loads AbstractDialogPane.css from this package and builds a button bar
 * whose buttons keep the order in which they were added.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;

public abstract class AbstractDialogPane extends DialogPane {

    public AbstractDialogPane() {

        // スタイルシート適用
        getStylesheets().add(AbstractDialogPane.class.getResource("AbstractDialogPane.css").toExternalForm());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Node createButtonBar() {
        ButtonBar buttonBar = (ButtonBar) super.createButtonBar();

        // ボタンの順番をクリアすると、指定した順にボタンが配置される。
        buttonBar.setButtonOrder("");
        return buttonBar;
    }

}
