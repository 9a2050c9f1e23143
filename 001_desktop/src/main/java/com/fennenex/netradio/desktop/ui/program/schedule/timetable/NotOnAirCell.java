/*
 * Timetable cell marking a pause in broadcasting on one channel between start and finish. It
 * passes the fixed text 放送休止中 to Cell.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.record.Record;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

/**
 * 放送休止中．
 */
public class NotOnAirCell extends Cell {

    @Getter
    private final String name = "放送休止中";

    @Getter
    private final String channelId;

    @Getter
    private final String channelName;

    @Getter
    private final LocalDateTime start;

    @Getter
    private final LocalDateTime finish;


    public NotOnAirCell(@NonNull String channelId,
                        @NonNull String channelName,
                        @NonNull LocalDateTime start,
                        @NonNull LocalDateTime finish) {
        super(start, finish, "放送休止中");

        this.channelId = channelId;
        this.channelName = channelName;
        this.start = start;
        this.finish = finish;
    }


    /**
     * Only this check returns true. Every other state check in this class returns false, so the
     * cell is never playable, recordable or reserved.
     */
    @Override
    public Boolean isNotOnAir() {
        return true;
    }

    /**
     * A pause in broadcasting is never the program on air.
     */
    @Override
    public Boolean isOnAir() {
        return false;
    }

    @Override
    public Boolean isUnAired() {
        return false;
    }

    @Override
    public Boolean isAfterOnAir() {
        return false;
    }

    @Override
    public Boolean isPlayable() {
        return false;
    }

    @Override
    public Boolean isRecordable() {
        return false;
    }

    @Override
    public Boolean isReserved() {
        return false;
    }

    /**
     * Empty, so no record list can mark this cell reserved.
     */
    @Override
    public void checkReserved(List<Record> list) {

    }
}
