/*
 * Self-contained time picker control: a flat text field and a clock icon in an HBox, with the same
 * popup of hour and minute spinners that TimePickerController uses, but built entirely in the
 * constructor. The field text, the popup spinners and callers share one LocalTime property, which
 * is either passed in or created here. Gaining focus opens the popup below the control, and losing
 * focus hides it and commits the typed text. dispose removes the popup content, focus listener,
 * text binding and children.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;

import java.time.LocalTime;
import java.time.format.FormatStyle;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.HBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.converter.LocalTimeStringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TimePickerFlat extends HBox implements Disposeable {

	@Getter
	private final SimpleObjectProperty<LocalTime> localTimeProperty;
	private final TextFieldFlat field = new TextFieldFlat();
	private final SVGPath icon = new SVGPath();

	private final Popup popup = new Popup();
	private final TimePickerPopupPane popupPane;
	private final ChangeListener<Boolean> listener;

	public TimePickerFlat() {
		this(new SimpleObjectProperty<LocalTime>());
	}

	public TimePickerFlat(LocalTime localTime) {
		this(new SimpleObjectProperty<LocalTime>(localTime));
	}

	/**
	 * The given property object is kept as the control's value rather than copied, so a caller can
	 * share one time between this control and its own bindings.
	 */
	public TimePickerFlat(SimpleObjectProperty<LocalTime> localTime) {
		this.localTimeProperty = localTime;

		icon.setContent("M7.99999778,0 C3.59372145,0 0,3.59372145 0,8.00000222 C0,12.4062786 3.59372145,16 7.99999778,16 C12.4062786,16 16,12.4062786 16,8.00000222 C16,3.59372145 12.4062786,0 7.99999778,0 Z M7.99999778,1.77778074 C11.4443905,1.77778074 14.2222237,4.55561398 14.2222237,8.00000222 C14.2222237,11.4443905 11.4443905,14.2222237 7.99999778,14.2222237 C4.55560954,14.2222237 1.7777763,11.4443905 1.7777763,8.00000222 C1.7777763,4.55561398 4.55560954,1.77778074 7.99999778,1.77778074 Z M7.86719902,2.00011035 C7.38071309,2.00786529 6.99249945,2.41718886 7.00011001,2.91434165 L7.00011001,9.0889192 C6.99623426,9.41832152 7.16872717,9.72358589 7.44984238,9.88481015 C7.73095319,10.0460389 8.07578925,10.0374828 8.34891513,9.86249953 L11.5557681,7.85119067 C11.8350291,7.6882921 12.0052539,7.3828432 11.9998762,7.05428704 C11.9944986,6.72573087 11.8143732,6.42626808 11.5299415,6.27300578 C11.2455055,6.11973899 10.9019555,6.13702218 10.6336258,6.31809511 L8.76181466,7.48549815 L8.76181466,2.91434165 C8.76554507,2.67072517 8.67248743,2.43596183 8.5039011,2.26367902 C8.33531477,2.09139621 8.10558849,1.99629815 7.86719902,2.00011035 Z");

		popupPane = new TimePickerPopupPane(localTimeProperty);

		// An empty ContextMenu replaces the field's default menu with one that has no items.
		field.setContextMenu(new ContextMenu());

		field.textProperty().bindBidirectional(localTimeProperty, new LocalTimeStringConverter(FormatStyle.SHORT));

		// getResource returns null if TimePickerFlat.css is not next to this class, and
		// toExternalForm then throws.
		getStylesheets().add(TimePickerFlat.class.getResource("TimePickerFlat.css").toExternalForm());
		getStyleClass().add("time-picker-flat");
		setAlignment(Pos.CENTER_LEFT);
		setPadding(new Insets(0, 5, 0, 0));
		getChildren().addAll(field, icon);

		popup.getContent().addAll(popupPane);
		popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);

		// Clicking the icon focuses the field, which fires the focus listener below and opens the
		// popup.
		icon.setOnMouseClicked(e -> field.requestFocus());

		listener = (observable, oldVal, newVal) -> {
			// Only a change to focused opens the popup; losing focus hides it.
			if (oldVal != newVal && newVal) {

				// Screen position of the picker, so the popup opens right below it
				double x = getScene().getWindow().getX() + getScene().getX();
				double y = getScene().getWindow().getY() + getScene().getY();

				// Walks from this control up through every ancestor, summing layoutX and layoutY.
				// With the window and scene origins this gives screen coordinates, and adding the
				// height places the popup just below the control.
				Node parent = this;
				while (Objects.nonNull(parent)) {
					x += parent.getLayoutX();
					y += parent.getLayoutY();
					parent = parent.getParent();
				}

				y += this.getHeight();

				popup.show(this.getParent().getScene().getWindow(), x, y);

				// The arrow graphics are replaced only on the first show, because the spinner
				// arrow buttons are found by lookup on the shown popup.
				if (popupPane.getIsFirstPopup()) {
					popupPane.init();
				}
			} else {

				popup.hide();
				// The commit is deferred past the focus change, so the field's text is parsed into
				// localTimeProperty after the popup has closed.
				Platform.runLater(() -> field.commitValue());
			}
		};

		field.focusedProperty().addListener(listener);
	}

	@Override
	public void dispose() {
		// After dispose, the shared property no longer drives this field or the popup spinners, so
		// it can outlive the control.
		popupPane.dispose();
		popup.getContent().clear();
		field.focusedProperty().removeListener(listener);
		field.textProperty().unbindBidirectional(localTimeProperty);
		getChildren().clear();
	}
}
