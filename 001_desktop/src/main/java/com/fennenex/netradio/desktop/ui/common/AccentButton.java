/*
 * Button styled by AccentButton.css from this package; each of the three constructors calls
 * loadCss after the superclass constructor, and subclasses may override it.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.control.Button;

public class AccentButton extends Button {

    public AccentButton() {
        super();
        loadCss();
    }

    public AccentButton(String text) {
        super(text);
        loadCss();
    }

    public AccentButton(String text, Node graphic) {
        super(text, graphic);
        loadCss();
    }

    protected void loadCss() {
        getStylesheets().add(AccentButton.class.getResource("AccentButton.css").toExternalForm());
    }
}
