package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.TableView;

/**
 * A TableView with the flat stylesheet. Subclasses decide themselves whether they are Disposeable.
 */
public class TableViewFlat<S> extends TableView<S> {

    public TableViewFlat() {
        super();
        // Fails with a NullPointerException when TableViewFlat.css is not beside this class.
        getStylesheets().add(TableViewFlat.class.getResource("TableViewFlat.css").toExternalForm());
    }
}
