/*
 * Spinner value factory that steps a LocalTime by whole hours. It shows only the hour, through an
 * HourStringConverter that reads back from this factory's own value property.
 */
package com.fennenex.netradio.desktop.ui.common.timepicker;

import java.time.LocalTime;
import java.util.Objects;

public class HourSpinnerValueFactory extends LocalTimeSpinnerValueFactory {

	public HourSpinnerValueFactory() {
		setConverter(new HourStringConverter(valueProperty()));
	}

	@Override
	public void decrement(int steps) {
		final LocalTime value = getValue();
		if (Objects.isNull(value))
			return;
		final int decrement = (int) (getAmountToStepBy() * steps);
		// LocalTime.minusHours wraps around midnight, so a step below hour 0 is ignored: at 01:30
		// a step of 2 gives 1 - 2 = -1, and the value stays 01:30.
		if (value.getHour() - decrement < 0)
			return;

		valueProperty().set(value.minusHours(decrement));
	}

	@Override
	public void increment(int steps) {
		final LocalTime value = getValue();
		if (Objects.isNull(value))
			return;

		final int increment = (int) (getAmountToStepBy() * steps);
		// Same guard upward: at 23:00 a step of 1 gives 24, which is over 23, so nothing changes.
		if (value.getHour() + increment > 23)
			return;

		valueProperty().set(value.plusHours(increment));
	}

}
