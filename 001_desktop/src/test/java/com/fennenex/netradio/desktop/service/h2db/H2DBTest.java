package com.fennenex.netradio.desktop.service.h2db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.records.Records;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * The schema the migration makes, read and written through the program's own records and tables.
 */
class H2DBTest {

    private final H2DB db = new H2DB();

    @Test
    void aRecordIsAddedUpdatedChangedAndRemovedThroughRecords() {
        var records = new Records(db);
        var record = Record.builder.reserveEveryWeek(null, "朝", "題", null, null, null, null, new byte[] {1, 2},
            LocalTime.of(7, 0), LocalTime.of(6, 0), null, false, true, false, true, false, false, false,
            LocalDate.of(2024, 1, 5), LocalDate.of(2024, 2, 4), "TBS", "TBSラジオ", "kanto", "radiko",
            RunWhenCompleteRecording.SLEEP);
        var table = db.getRecordTable();

        records.add(record);
        var stored = new Record(table.getByPrimaryKey(record.getId()).orElseThrow());
        assertEquals(RecordType.RESERVE_EVERY_WEEK, stored.getType());
        assertEquals(RecordState.WAITING, stored.getLastStatus());
        assertEquals(RunWhenCompleteRecording.SLEEP, stored.getRunWhenCompleteRecording());
        assertEquals(record.getSchedule(), stored.getSchedule());
        assertArrayEquals(new byte[] {1, 2}, stored.getArtwork());
        assertNull(stored.getRecordingDate());

        records.update(Record.builder.reserveOnce(record.getId(), "夜", null, null, null, null, null, null,
            LocalTime.of(1, 0), LocalTime.of(23, 0), LocalDate.of(2024, 1, 5), "TBS", "TBSラジオ", "kanto", "radiko",
            "夜", RunWhenCompleteRecording.NOTHING));
        stored = new Record(table.getByPrimaryKey(record.getId()).orElseThrow());
        assertEquals(RecordType.RESERVE_ONCE, stored.getType());
        assertEquals("夜.m4a", stored.getFileName());
        assertEquals(LocalDate.of(2024, 1, 6).atTime(1, 0), stored.getFinishDateTime());

        records.updateState(stored, RecordState.FINISHED);
        assertEquals(RecordState.FINISHED, records.getById(record.getId()).orElseThrow().getLastStatus());
        assertEquals(RecordState.FINISHED, table.getByPrimaryKey(record.getId()).orElseThrow().getLastStatus());

        records.removes(List.of(records.getById(record.getId()).orElseThrow()));
        assertEquals(Optional.empty(), records.getById(record.getId()));
        assertEquals(Optional.empty(), table.getByPrimaryKey(record.getId()));
    }

    @Test
    void theLoadedListReplacesTheOldOneOnTheFxThread() throws Exception {
        Fx.startToolkit();
        var records = new Records(db);
        var onFxThread = new CopyOnWriteArrayList<Boolean>();
        records.listProperty().addListener((observable, oldValue, newValue) -> onFxThread.add(Platform.isFxApplicationThread()));
        records.init();
        Fx.waitFor(Duration.ofSeconds(30), () -> !records.isUpdating());
        assertEquals(List.of(true), onFxThread);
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
