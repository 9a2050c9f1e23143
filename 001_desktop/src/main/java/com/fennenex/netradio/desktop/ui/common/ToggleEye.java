/*
 * Builds a toggle button whose graphic is an SVG eye, marked with the style classes "eye" and
 * "toggle-eye" and a stylesheet loaded from beside this class.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.control.ToggleButton;
import javafx.scene.shape.SVGPath;

/**
 * Eye toggle of PasswordFieldFlat: selected shows the password as plain text.
 */
public class ToggleEye extends ToggleButton {

    public ToggleEye() {
        super();
        final SVGPath eye = new SVGPath();
        eye.setContent("M8 2C4 2 1 6 0 7c1 1 4 5 8 5s7-4 8-5c-1-1-4-5-8-5Zm0 8a3 3 0 1 1 0-6 3 3 0 0 1 0 6Zm0-4.5a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3Z");
        // The class sits on the shape rather than the button, so a stylesheet can style the icon
        // apart from the button.
        eye.getStyleClass().add("eye");
        setGraphic(eye);
        // Kept out of focus traversal, so moving focus with Tab skips this button.
        setFocusTraversable(false);
        getStyleClass().add("toggle-eye");
        getStylesheets().add(ToggleEye.class.getResource("ToggleEye.css").toExternalForm());
    }
}
