/*
 * Runs each kind of recording end to end through the shared Radio and records. A test builds a
 * Record with Record.builder and adds it on the JavaFX thread. waitForState then polls until the
 * record's last status settles and the radio no longer records it. After that, the file in the
 * temporary save folder is checked for size and title tag. The save folder and zero recording
 * adjustments are set before the services start, and finish times lie a few seconds ahead, so each
 * recording is short.
 */
package com.fennenex.netradio.desktop.service.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogModel;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each kind of recording, added to the records as the record dialog does, ends in a tagged m4a in
 * the save folder and a finished record (network stand-in and ffmpeg; the on-demand recording with
 * yt-dlp is in OnDemandTest).
 */
class RecordingTest {

    @TempDir
    static Path saveFolder;

    /**
     * waitForState asks this Radio whether a record is still being recorded.
     */
    private static final Radio radio = Service.INSTANCE.getRadio();

    @BeforeAll
    static void start() throws Exception {
        var setting = Service.INSTANCE.getPreference().getSetting();
        setting.setSaveFolderPath(saveFolder.toString());
        setting.setAdjustRecording(new AdjustRecording(0L, 0L, 0L, 0L));
        Fx.startServices();
    }

    @Test
    void recordNow() throws Exception {
        var program = ProgramModelTest.onAir(channel(BroadcasterType.radiko, "TBS"));
        var item = program.toRecordableItem();
        // The finish six seconds ahead sets the length of the live recording; the file name
        // argument gains .m4a, as the expected name below shows.
        var record = Record.builder.nowOnAir(null, "今すぐ", "[番組名]", "TBS", null, null, null, null,
            item.getChannelCode(), item.getChannelName(), item.getAreaCode(), item.getBroadcasterCode(),
            LocalTime.now().plusSeconds(6), "今すぐ", RunWhenCompleteRecording.NOTHING);

        var file = recorded(record, "今すぐ.m4a");
        // Here the title tag is the literal title given to the builder, unlike the weekly
        // reservation below.
        assertEquals("[番組名]", MetaData.of(file).orElseThrow().getTitle());
    }

    @Test
    void theDialogRecordsNowAProgrammeOnAirThatEndsAfterMidnight() throws Exception {
        var program = ProgramModelTest.onAir(channel(BroadcasterType.radiko, "TBS"));
        var model = new RecordDialogModel(RecordDialogType.PROGRAM_LIST, program, Service.INSTANCE.getActivation(),
            Service.INSTANCE.getPreference().getSetting());
        // Started an hour ago, ends tomorrow at a time of day before its start.
        var start = LocalDateTime.now().minusHours(1);
        model.setRecordName("日付をまたぐ");
        model.setFileName("日付をまたぐ.m4a");
        model.setDate(start.toLocalDate());
        model.setStartTime(start.toLocalTime());
        // The finish time of day lies a minute before the start, so it is read as the next day: a
        // start at 14:30 gives a finish at 14:29 tomorrow. As the start is already past, the
        // dialog makes a record-now.
        model.setFinishTime(start.toLocalTime().minusMinutes(1));

        assertEquals(RecordType.RECORD_NOW, model.toRecord().getType());
    }

    @Test
    void reserveOnceAndEveryWeekFireAtTheirTime() throws Exception {
        var program = ProgramModelTest.onAir(channel(BroadcasterType.radiru2, "r1"));
        var item = program.toRecordableItem();
        // Both reservations start five seconds from now and finish four seconds after that.
        var start = LocalTime.now().plusSeconds(5);
        var once = Record.builder.reserveOnce(null, "予約", null, null, null, null, null, null,
            start.plusSeconds(4), start, LocalDate.now(), item.getChannelCode(), item.getChannelName(),
            item.getAreaCode(), item.getBroadcasterCode(), "予約", RunWhenCompleteRecording.NOTHING);
        var today = LocalDate.now().getDayOfWeek();
        // The day flags run Sunday first, then Monday to Saturday, while getValue counts Monday as
        // 1 and Sunday as 7. So only today's flag is true; on a Wednesday (3) it is the fourth
        // flag. The period is today to a week later.
        var weekly = Record.builder.reserveEveryWeek(null, "毎週", "[番組名]", "", "", "", "", null,
            start.plusSeconds(4), start, "毎週.m4a", today.getValue() == 7, today.getValue() == 1, today.getValue() == 2,
            today.getValue() == 3, today.getValue() == 4, today.getValue() == 5, today.getValue() == 6,
            LocalDate.now(), LocalDate.now().plusDays(7), item.getChannelCode(), item.getChannelName(),
            item.getAreaCode(), item.getBroadcasterCode(), RunWhenCompleteRecording.NOTHING);

        // recorded blocks until the one-time record finishes, so the weekly record has to be added
        // first to be in place for the shared start time.
        Fx.run(() -> Service.INSTANCE.getRecords().add(weekly));
        recorded(once, "予約.m4a");
        // A weekly reservation waits for next week once recorded, and takes its tags from the
        // programme on air in this week's slot.
        var file = saveFolder.resolve("毎週.m4a");
        Fx.waitFor(Duration.ofSeconds(30), () -> Files.exists(file));
        waitForState(weekly.getId(), RecordState.WAITING);
        assertEquals(program.getName(), MetaData.of(file).orElseThrow().getTitle());
    }

    @Test
    void recordAPastRadikoProgrammeFromTimeFree() throws Exception {
        var station = channel(BroadcasterType.radiko, "QRR");
        // The first programme of yesterday's list, already broadcast, so it is recorded as
        // time-free.
        var program = radio.getService(BroadcasterType.radiko).getProgramListOfOneDay(station, LocalDate.now().minusDays(1)).get(0);
        var item = program.toRecordableItem();
        var record = Record.builder.radikoTimeFree(null, "タイムフリー", null, null, null, null, null, null,
            item.getFinish(), item.getStart(), item.getOnAirDate(), item.getChannelCode(), item.getChannelName(),
            item.getAreaCode(), item.getBroadcasterCode(), "タイムフリー", RunWhenCompleteRecording.NOTHING);

        recorded(record, "タイムフリー.m4a");
    }

    /**
     * Adds the record on the JavaFX thread and waits for FINISHED. It then requires a non-empty
     * file of the given name in the save folder and returns its path for tag checks.
     */
    private static Path recorded(Record record, String fileName) throws Exception {
        Fx.run(() -> Service.INSTANCE.getRecords().add(record));
        waitForState(record.getId(), RecordState.FINISHED);
        var file = saveFolder.resolve(fileName);
        assertTrue(Files.size(file) > 0);
        return file;
    }

    private static void waitForState(String id, RecordState state) throws Exception {
        // FAILED also ends the wait, so the assertion below reports a failed recording at once
        // instead of after the 90-second timeout. The second lookup runs only when the first found
        // the record, because && stops on false.
        Fx.waitFor(Duration.ofSeconds(90), () -> Service.INSTANCE.getRecords().getById(id)
            .map(r -> r.getLastStatus() == state || r.getLastStatus() == RecordState.FAILED).orElse(false)
            && !radio.isRecording(Service.INSTANCE.getRecords().getById(id).orElseThrow()));
        assertEquals(state, Service.INSTANCE.getRecords().getById(id).orElseThrow().getLastStatus());
    }

    /**
     * The first channel in the broadcaster's list with this code; an unknown code throws from
     * orElseThrow.
     */
    private static Channel channel(BroadcasterType type, String code) {
        return radio.getService(type).getChannelList().stream().filter(c -> c.getCode().equals(code)).findFirst().orElseThrow();
    }
}
