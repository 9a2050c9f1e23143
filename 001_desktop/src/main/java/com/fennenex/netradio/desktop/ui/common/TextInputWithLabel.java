/*
 * Stacks a caption Label above a given text input and keeps the input reachable through a getter.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * A label over a text input. Callers unbind the input's text before dispose.
 */
public class TextInputWithLabel extends VBox implements Disposeable {

    @Getter
    private final TextInputControl textInput;

    public TextInputWithLabel(String label, TextInputControl textInput) {
        // 5 is the vertical spacing between the label and the input.
        super(5);
        this.textInput = textInput;
        getChildren().addAll(new Label(label), textInput);
    }

    @Override
    public void dispose() {
        // Only detaches both children from the box; the input is not disposed, and the getter
        // still returns it.
        getChildren().clear();
    }
}
