/*
 * FXML controller that binds a text field to a LocalTime property and shows a TimePickerPopupPane
 * of hour and minute spinners under the picker while the field has focus. Setup in init needs a
 * non-null time: initialize runs it at once if the property already holds one, otherwise this
 * controller listens for the first non-null value. dispose undoes the popup content, text binding
 * and focus listener that init created, so it assumes init has run.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.time.LocalTime;
import java.time.format.FormatStyle;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.converter.LocalTimeStringConverter;

import lombok.Getter;

public class TimePickerController implements ChangeListener<LocalTime>, Disposeable {

	/**
	 * One shared time: the text field, both popup spinners and callers read and write this
	 * property.
	 */
	@Getter
	private final SimpleObjectProperty<LocalTime> localTimeProperty = new SimpleObjectProperty<LocalTime>(null);

	@FXML
	private HBox timePicker;
	@FXML
	private TextField field;

	private final Popup popup = new Popup();
	private TimePickerPopupPane popupPane;
	private LocalTimeStringConverter converter;
	private ChangeListener<Boolean> listener;

	@FXML
	protected void initialize() {
		if (Objects.nonNull(localTimeProperty.get())) {
			init(localTimeProperty.get());
		} else {
			localTimeProperty.addListener(this);
		}
	}

	@Override
	public void changed(ObservableValue<? extends LocalTime> observable, LocalTime oldValue, LocalTime newValue) {
		if (Objects.nonNull(newValue)) {
			// The listener is removed before init, so later changes can't run init again and add a
			// second binding and focus listener.
			localTimeProperty.removeListener(this);
			init(newValue);
		}
	}

	public void init(LocalTime time) {
		// A value already present is kept; the property is only filled when init is called
		// directly while it is empty.
		if (Objects.isNull(localTimeProperty.get()))
			localTimeProperty.set(time);

		popupPane = new TimePickerPopupPane(localTimeProperty);

		converter = new LocalTimeStringConverter(FormatStyle.SHORT);
		field.textProperty().bindBidirectional(localTimeProperty, converter);

		popup.getContent().addAll(popupPane);
		popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);

		listener = (observable, oldVal, newVal) -> {
			// Gaining focus opens the popup; any other focus change hides it.
			if (oldVal != newVal && newVal) {

				// Screen position of the picker, so the popup opens right below it
				double x = timePicker.getScene().getWindow().getX() + timePicker.getScene().getX();
				double y = timePicker.getScene().getWindow().getY() + timePicker.getScene().getY();

				Node parent = timePicker;
				// Sums layout offsets from the picker up to the root and adds the window and scene
				// origins to get screen coordinates; adding the picker height then puts the
				// popup's top-left corner at the picker's bottom edge.
				while (Objects.nonNull(parent)) {
					x += parent.getLayoutX();
					y += parent.getLayoutY();
					parent = parent.getParent();
				}

				y += timePicker.getHeight();

				popup.show(timePicker.getParent().getScene().getWindow(), x, y);

				if (popupPane.getIsFirstPopup()) {
					popupPane.init();
				}

			} else {
				popup.hide();
				// runLater defers the commit until the focus change has been handled, so the typed
				// text is parsed into localTimeProperty afterwards.
				Platform.runLater(() -> field.commitValue());
			}
		};

		field.focusedProperty().addListener(listener);
	}

	@Override
	public void dispose() {
		popupPane.dispose();
		popup.getContent().clear();
		field.textProperty().unbindBidirectional(localTimeProperty);
		field.focusedProperty().removeListener(listener);
	}
}
