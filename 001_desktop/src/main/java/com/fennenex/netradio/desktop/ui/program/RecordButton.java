/*
 * A record button: an AccentButton labelled 録音 whose graphic is an icon drawn from the SVG path
 * held in the class.
 */
package com.fennenex.netradio.desktop.ui.program;

import com.fennenex.netradio.desktop.ui.common.AccentButton;

import javafx.scene.shape.SVGPath;

public class RecordButton extends AccentButton {

    /**
     * SVG path data is split across several string literals, and some breaks fall inside a number,
     * so the pieces only form a valid path once joined.
     */
    private String iconPath =
            "M21.5,15.5789474 C22.5639286,15.5789474 23.4221429,14.7294737 23.4221429,13.6842105 L23" +
            ".4285714,9.89473684 C23.4285714,8.84631579 22.5671429,8 21.5,8 C20.4360714,8 19.5714286,8" +
            ".84631579 19.5714286,9.89473684 L19.5714286,13.6842105 C19.5714286,14.7294737 20" +
            ".4360714,15.5789474 21.5,15.5789474 Z M20.7285714,9.83157895 C20.7285714,9" +
            ".41473684 21.0757143,9.07368421 21.5,9.07368421 C21.9242857,9.07368421 22.2714286,9" +
            ".41473684 22.2714286,9.83157895 L22.265,13.7473684 C22.265,14.1642105 21.9210714,14" +
            ".5052632 21.5,14.5052632 C21.0757143,14.5052632 20.7285714,14.1642105 20.7285714,13" +
            ".7473684 L20.7285714,9.83157895 Z M24.9071429,13.6842105 C24.9071429,15" +
            ".5789474 23.2775,16.9052632 21.5,16.9052632 C19.7257143,16.9052632 18.0928571,15" +
            ".5789474 18.0928571,13.6842105 L17,13.6842105 C17,15.8410526 18.7485714,17.6221053 20" +
            ".8571429,17.9284211 L20.8571429,20 L22.1428571,20 L22.1428571,17.9284211 C24.2514286,17" +
            ".6221053 26,15.8410526 26,13.6842105 L24.9071429,13.6842105 Z";

    private SVGPath icon = new SVGPath();

    /**
     * The label goes to the superclass constructor, then the path is loaded into the SVGPath and
     * set as the button's graphic.
     */
    public RecordButton() {
        super("録音");

        // add icon
        icon.setContent(iconPath);
        setGraphic(icon);
    }
}
