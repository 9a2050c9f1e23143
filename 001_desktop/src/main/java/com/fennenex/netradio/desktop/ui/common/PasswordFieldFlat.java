/*
 * Stacks a masked password field and a plain text field in the same anchored slot, with an eye
 * toggle laid over the right edge. The two fields share their text through a bidirectional
 * binding. The pane listens to the toggle's selected state, so exactly one field is visible at a
 * time. Text access goes through the password field. dispose removes the listener and the binding.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.util.Optional;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import lombok.Getter;

public class PasswordFieldFlat extends AnchorPane 
implements ChangeListener<Boolean>, Disposeable {

	@Getter
	private final PasswordField field = new PasswordField();
	private final TextField textField = new TextField();
	private final ToggleEye eye = new ToggleEye();

	public PasswordFieldFlat() {
		super();

		// Binding before anything is typed means both fields always hold identical text, whichever
		// one is visible.
		textField.textProperty().bindBidirectional(field.textProperty());
		// Initial visibility follows the toggle's starting state: selected shows the plain field.
		textField.setVisible(eye.isSelected());
		field.setVisible(!eye.isSelected());

		AnchorPane.setLeftAnchor(field, 0.0);
		AnchorPane.setLeftAnchor(textField, 0.0);
		AnchorPane.setRightAnchor(field, 0.0);
		AnchorPane.setRightAnchor(textField, 0.0);
		AnchorPane.setRightAnchor(eye, 5.0);
		// The toggle sits 5 pixels lower than the fields (7 versus 2) and 5 pixels in from the
		// right, so it overlaps the end of whichever field is shown.
		AnchorPane.setTopAnchor(field, 2.0);
		AnchorPane.setTopAnchor(textField, 2.0);
		AnchorPane.setTopAnchor(eye, 7.0);
		this.getChildren().addAll(field, textField, eye);
		// Requires PasswordFieldFlat.css in this class's package on the classpath.
		this.getStylesheets().add(PasswordFieldFlat.class.getResource("PasswordFieldFlat.css").toExternalForm());

		// The pane registers itself as the listener, which is why dispose must remove this same
		// instance.
		eye.selectedProperty().addListener(this);
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable,
			Boolean oldValue, Boolean newValue) {

		if(oldValue != newValue) {
			/* 表示を切り替えた側のフィールドでキャレットを末尾に置く */
			String text = Optional.ofNullable(getText()).orElse("");
			// Selected means reveal the text. The newly visible field takes focus and its caret
			// moves to the end, for example position 3 for "abc", before the other field is
			// hidden.
			if(newValue) {
				textField.setVisible(true);
				textField.requestFocus();
				textField.positionCaret(text.length());
				field.setVisible(false);
			} else {
				field.setVisible(true);
				field.requestFocus();
				field.positionCaret(text.length());
				textField.setVisible(false);
			}
		}
	}

	public void setText(String text) {
		field.setText(text);
	}
	public StringProperty textProperty() {
		return field.textProperty();
	}
	public String getText() {
		return field.getText();
	}

	@Override
	public void dispose() {
		// Unhooking the listener and binding before clearing ensures a disposed pane no longer
		// reacts to the toggle or mirrors text.
		eye.selectedProperty().removeListener(this);
		textField.textProperty().unbindBidirectional(field.textProperty());
		this.getChildren().clear();
	}

}
