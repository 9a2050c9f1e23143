/*
 * Spinner value factory that steps a LocalTime in minutes, carrying into the hour. It shows only
 * the minutes, through a MinuteStringConverter bound to its own value property.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import java.time.LocalTime;
import java.util.Objects;

public class MinuteSpinnerValueFactory extends LocalTimeSpinnerValueFactory {

	public MinuteSpinnerValueFactory() {
		setConverter(new MinuteStringConverter(valueProperty()));
	}

	@Override
	public void decrement(int steps) {
		final LocalTime value = getValue();
		if (Objects.isNull(value))
			return;

		final int decrement = (int) (getAmountToStepBy() * steps);
		// Minutes may borrow from the hour, so a step is refused only in hour 0: 00:05 minus 10
		// stays, while 01:05 minus 10 becomes 00:55.
		if (value.getHour() == 0 && value.getMinute() - decrement < 0)
			return;

		valueProperty().setValue(value.minusMinutes(decrement));
	}

	@Override
	public void increment(int steps) {
		final LocalTime value = getValue();
		if (Objects.isNull(value))
			return;

		final int increment = (int) (getAmountToStepBy() * steps);
		// Upward steps are refused only in hour 23: 23:55 plus 10 gives 65, which is over 59, so
		// the value stays.
		if (value.getHour() == 23 && value.getMinute() + increment > 59)
			return;

		setValue(value.plusMinutes(increment));
	}

}
