/*
 * Adds the TextAreaFlat.css resource, found next to this class, to the area's own stylesheets when
 * it is built.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.TextArea;

/**
 * A TextArea with the flat stylesheet.
 */
public class TextAreaFlat extends TextArea {

    public TextAreaFlat() {
        super();
        getStylesheets().add(TextAreaFlat.class.getResource("TextAreaFlat.css").toExternalForm());
    }
}
