package com.fennenex.netradio.desktop.ui.common.timepicker;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.time.LocalTime;

import javafx.scene.control.SpinnerValueFactory;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the hour and minute value factories: a LocalTime value without an initial value (it is
 * bound by the caller) and a step amount of 1.
 */
public abstract class LocalTimeSpinnerValueFactory extends SpinnerValueFactory<LocalTime>
        implements Disposeable {

    @Getter
    @Setter
    private long amountToStepBy = 1;

    protected LocalTimeSpinnerValueFactory() {
        super();
    }

    @Override
    public void dispose() {
        setConverter(null);
    }
}
