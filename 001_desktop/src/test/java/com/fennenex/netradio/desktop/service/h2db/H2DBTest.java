package com.fennenex.netradio.desktop.service.h2db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The schema the migration makes, read and written through the program's own tables.
 */
class H2DBTest {

    private final H2DB db = new H2DB();

    @Test
    void recordsRoundTripThroughTheRecordTable() {
        var record = Record.builder.reserveEveryWeek(null, "朝", "題", null, null, null, null, new byte[] {1, 2},
            LocalTime.of(7, 0), LocalTime.of(6, 0), null, false, true, false, true, false, false, false,
            LocalDate.of(2024, 1, 5), LocalDate.of(2024, 2, 4), "TBS", "TBSラジオ", "kanto", "radiko",
            RunWhenCompleteRecording.SLEEP);
        var table = db.getRecordTable();

        var stored = new Record(table.insert(record).orElseThrow());
        assertEquals(RecordType.RESERVE_EVERY_WEEK, stored.getType());
        assertEquals(RecordState.WAITING, stored.getLastStatus());
        assertEquals(RunWhenCompleteRecording.SLEEP, stored.getRunWhenCompleteRecording());
        assertEquals(LocalTime.of(6, 0), stored.getStartLocalTime());
        assertEquals(record.getSchedule(), stored.getSchedule());
        assertArrayEquals(new byte[] {1, 2}, stored.getArtwork());
        assertNull(stored.getRecordingDate());
        assertNull(stored.getFileName());

        assertEquals(RecordState.FINISHED, table.updateState(record.getId(), RecordState.FINISHED).orElseThrow().getLastStatus());
        assertTrue(table.getAll().orElseThrow().stream().anyMatch(r -> r.getId().equals(record.getId())));
        assertTrue(table.remove(record.getId()));
        assertEquals(Optional.empty(), table.getByPrimaryKey(record.getId()));
    }

    @Test
    void favouritesReadBackAsChannelsThatKnowTheirBroadcaster() {
        var channel = new Channel("r1", "NHKラジオ第1", new Area("sapporo", "札幌", BroadcasterType.radiru2).getId());
        var table = db.getFavoriteTable();
        table.remove(channel.getPrimaryKey());

        table.insert(channel);
        var stored = table.getByPrimaryKey(channel.getId()).orElseThrow();

        assertEquals(channel, stored);
        assertEquals("r1", stored.getCode());
        assertEquals(Optional.of(BroadcasterType.radiru2), stored.getBroadcasterType());
        assertTrue(table.remove(channel.getPrimaryKey()));
    }
}
