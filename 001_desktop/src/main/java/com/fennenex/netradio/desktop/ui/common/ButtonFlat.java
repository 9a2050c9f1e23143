/*
 * Flat button variant: all three constructors run init, which adds ButtonFlat.css from this
 * package; init is protected so subclasses can extend the styling.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.control.Button;

public class ButtonFlat extends Button {

    public ButtonFlat(String text, Node graphic) {
        super(text, graphic);
        init();
    }

    public ButtonFlat(String text) {
        super(text);
        init();
    }

    public ButtonFlat() {
        super();
        init();
    }

    protected void init() {
        getStylesheets().add(ButtonFlat.class.getResource("ButtonFlat.css").toExternalForm());
    }
}
