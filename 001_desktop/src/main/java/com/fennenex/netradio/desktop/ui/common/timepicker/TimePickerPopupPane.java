/*
 * Popup content with hour and minute spinners separated by a colon. Both spinners are bound
 * bidirectionally to one LocalTime property, so a step in either changes the shared time and both
 * redisplay through their converters. The spinners are not editable, so values change only through
 * the arrow buttons. init swaps the arrow graphics once, and dispose unbinds the factories and
 * clears the arrows and children.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.time.LocalTime;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;

import lombok.Getter;

public class TimePickerPopupPane extends HBox implements Disposeable {

	private final Spinner<LocalTime> hour = new Spinner<>();
	private final Label separator = new Label(":");
	private final Spinner<LocalTime> minute = new Spinner<>();

	private final ObjectProperty<LocalTime> localTime;

	private final HourSpinnerValueFactory hourValueFactory = new HourSpinnerValueFactory();
	private final MinuteSpinnerValueFactory minuteValueFactory = new MinuteSpinnerValueFactory();

	/**
	 * Starts true and turns false in init; the owning pickers read it so that init runs only on
	 * the first show.
	 */
	@Getter
	private Boolean isFirstPopup = true;

	public TimePickerPopupPane(ObjectProperty<LocalTime> localTime) {
		this.localTime = localTime;

		getStylesheets().add(TimePickerPopupPane.class.getResource("PopupPane.css").toExternalForm());
		getStyleClass().add("popup-pane");
		getChildren().addAll(hour, separator, minute);

		hour.setEditable(false);
		hour.getStyleClass().add("split-arrows-vertical");
		// Both factories bind to the same property, so a minute step that carries into the hour
		// also updates the hour spinner.
		hourValueFactory.valueProperty().bindBidirectional(this.localTime);
		hour.setValueFactory(hourValueFactory);

		minute.setEditable(false);
		minute.getStyleClass().add("split-arrows-vertical");
		minuteValueFactory.valueProperty().bindBidirectional(this.localTime);
		minute.setValueFactory(minuteValueFactory);

	}

	/**
	 * The lookups in updateArrow find the arrow buttons only once the spinner skins exist, so the
	 * owners call this after popup.show.
	 */
	public void init() {
		if (!isFirstPopup) {
			return;
		}
		isFirstPopup = false;

		updateArrow(hour);
		updateArrow(minute);
	}

	void updateArrow(Spinner target) {
		// The casts expect the skin's arrow buttons to be StackPanes; a lookup that finds nothing
		// returns null, and the clear below would then throw.
		StackPane increment = (StackPane) target.lookup(".increment-arrow-button");
		StackPane decrement = (StackPane) target.lookup(".decrement-arrow-button");

		SVGPath upArrow = new SVGPath();
		upArrow.setContent(
				"M12.033934 6.515625 6.29438866 1.06640625 0.554843271 6.515625 0 5.98828125 6.29438866 0 12.5887773 5.98828125Z");

		SVGPath downArrow = new SVGPath();
		downArrow.setContent(
				"M0.554843271 0 6.29438866 5.44921875 12.033934 0 12.5887773 0.52734375 6.29438866 6.515625 0 0.52734375Z");

		upArrow.getStyleClass().add("up-arrow");
		downArrow.getStyleClass().add("down-arrow");

		// Clearing first removes the skin's own arrow node so that only the SVG shows; the
		// up-arrow and down-arrow classes are there for PopupPane.css.
		increment.getChildren().clear();
		increment.getChildren().add(upArrow);

		decrement.getChildren().clear();
		decrement.getChildren().add(downArrow);
	}

	@Override
	public void dispose() {
		hourValueFactory.dispose();
		hourValueFactory.valueProperty().unbindBidirectional(localTime);

		// The null checks cover a pane whose arrow buttons were never found, for example when the
		// popup was never shown.
		final StackPane increment = (StackPane) hour.lookup(".increment-arrow-button");
		if (increment != null) {
			increment.getChildren().clear();
		}

		minuteValueFactory.valueProperty().unbindBidirectional(localTime);

		final StackPane decrement = (StackPane) minute.lookup(".decrement-arrow-button");
		if (decrement != null) {
			decrement.getChildren().clear();
		}

		getChildren().clear();
	}
}
