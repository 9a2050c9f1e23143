/*
 * A Runnable fired by PeriodicTask's timer that records one reservation. It first tells
 * PeriodicTask the timer has fired, then finds the broadcaster service from the record's code and
 * asks it to record. Any failure is logged, not thrown.
 */
package com.fennenex.netradio.desktop.service.scheduler;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.radio.Radio;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Recording implements Runnable {
    private final Radio radio;
    private final PeriodicTask periodicTask;
    private final Record record;

    /**
     * Creates Recording instances for PeriodicTask, which holds the builder instead of calling the
     * protected constructor.
     */
    public static class Builder {
        public Runnable build(Radio radio, PeriodicTask periodicTask, Record record) {
            return new Recording(radio, periodicTask, record);
        }
    }

    protected Recording(Radio radio, PeriodicTask periodicTask, Record record) {
        this.radio = radio;
        this.periodicTask = periodicTask;
        this.record = record;
    }

    @Override
    public void run() {
        log.trace("start Recording#run");
        // Removing the timer entry first means a later addTask for this record can schedule a new
        // timer.
        periodicTask.startTask(record);

        try {
            // BroadcasterType.valueOf throws IllegalArgumentException for an unknown code; the
            // catch below logs it like any other recording failure.
            radio.getService(BroadcasterType.valueOf(record.getBroadcasterCode())).record(record);
        } catch (Exception e) {
            log.error(e.getMessage(), record.toString(), e);
        }

        log.trace("finish Recording#run");
    }
}
