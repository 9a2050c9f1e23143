/*
 * Gives a TextField a stylesheet resource kept beside this class.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.TextField;

/**
 * Both constructors attach the flat stylesheet.
 */
public class TextFieldFlat extends TextField {

    public TextFieldFlat() {
        super();
        init();
    }

    public TextFieldFlat(String text) {
        super(text);
        init();
    }

    /**
     * Protected, so a subclass may override it; an override that does not call this one leaves the
     * field without the flat stylesheet.
     */
    protected void init() {
        getStylesheets().add(TextFieldFlat.class.getResource("TextFieldFlat.css").toExternalForm());
    }
}
