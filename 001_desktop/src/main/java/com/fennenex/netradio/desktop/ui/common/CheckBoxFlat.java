/*
 * Check box that applies CheckBoxFlat.css from this package; it is built only with label text.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.CheckBox;

public class CheckBoxFlat extends CheckBox {

    public CheckBoxFlat(String text) {
        super(text);
        getStylesheets().add(CheckBoxFlat.class.getResource("CheckBoxFlat.css").toExternalForm());
    }
}
