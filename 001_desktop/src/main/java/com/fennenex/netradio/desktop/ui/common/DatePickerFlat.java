/*
 * Date picker styled by DatePickerFlat.css whose text editor gets an empty context menu in place
 * of the text field's default one.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatePickerFlat extends DatePicker {

    public DatePickerFlat() {

        // 右クリックメニュー設定
        getEditor().setContextMenu(new ContextMenu());

        // スタイル設定
        getStylesheets().add(DatePickerFlat.class.getResource("DatePickerFlat.css").toExternalForm());
    }
}
