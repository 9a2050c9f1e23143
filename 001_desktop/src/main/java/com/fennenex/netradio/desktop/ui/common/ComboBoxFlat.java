/*
 * Generic combo box styled by ComboBoxFlat.css; both constructors add the stylesheet, and the
 * second one starts with the given item list.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class ComboBoxFlat<T> extends ComboBox<T> {

    public ComboBoxFlat() {
        super();
        getStylesheets().add(ComboBoxFlat.class.getResource("ComboBoxFlat.css").toExternalForm());
    }

    public ComboBoxFlat(ObservableList<T> items) {
        super(items);
        getStylesheets().add(ComboBoxFlat.class.getResource("ComboBoxFlat.css").toExternalForm());
    }
}
