/*
 * Checks what a finished recording leaves, using the shared services with a temporary save folder
 * and zero recording adjustments set before they start. Two tests run live recordings through the
 * shared records with auto export on: one follows through to the converted copy, and one has no
 * finish time and runs until its record is removed. The other two call FFmpegRecorder.finishing
 * and a yt-dlp run directly. Auto export is switched on per test and off after all of them,
 * because the setting is shared.
 */
package com.fennenex.netradio.desktop.service.radio.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordSchema;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.AutoExport;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a finished recording leaves: the converted copy of auto export, and the file names given
 * when a name is taken. With auto export on, a live recording without a finish time records too; a
 * yt-dlp run that cannot start reports its failure.
 */
class RecorderTest {

    @TempDir
    static Path saveFolder;
    /**
     * Also holds the finishing test's scratch file, so the save folder receives only the finished
     * names.
     */
    @TempDir
    static Path exportFolder;

    private static final Setting setting = Service.INSTANCE.getPreference().getSetting();

    @BeforeAll
    static void start() throws Exception {
        setting.setSaveFolderPath(saveFolder.toString());
        setting.setAdjustRecording(new AdjustRecording(0L, 0L, 0L, 0L));
        Fx.startServices();
    }

    @AfterAll
    static void end() {
        setting.setEnableAutoExport(false);
    }

    @Test
    void autoExportPutsAConvertedCopyInTheExportFolder() throws Exception {
        setting.setEnableAutoExport(true);
        // Auto export converts to MP3 at CBR128 into the export folder.
        setting.setAutoExport(new AutoExport(exportFolder.toString(), ConvertMethod.MP3, Bitrate.CBR128));
        var item = ProgramModelTest.onAir(ProgramModelTest.channel(BroadcasterType.radiko, "TBS")).toRecordableItem();
        var record = Record.builder.nowOnAir(null, "自動", "自動書き出し", null, null, null, null, null,
            item.getChannelCode(), item.getChannelName(), item.getAreaCode(), item.getBroadcasterCode(),
            LocalTime.now().plusSeconds(5), "自動", RunWhenCompleteRecording.NOTHING);
        Fx.run(() -> Service.INSTANCE.getRecords().add(record));

        // The exported copy keeps the record's file name with the mp3 extension.
        var exported = exportFolder.resolve("自動.mp3");
        Fx.waitFor(Duration.ofSeconds(60), () -> Files.exists(exported));
        assertEquals("自動書き出し", MetaData.of(exported).orElseThrow().getTitle());
        // Both the export and the m4a in the save folder carry the title given to the builder.
        assertEquals("自動書き出し", MetaData.of(saveFolder.resolve("自動.m4a")).orElseThrow().getTitle());
        Fx.waitFor(Duration.ofSeconds(10), () -> Service.INSTANCE.getRecords().getById(record.getId())
            .map(r -> r.getLastStatus() == RecordState.FINISHED).orElse(false));
    }

    @Test
    void aLiveRecordingWithoutAFinishTimeRecordsWithAutoExportOn() throws Exception {
        setting.setEnableAutoExport(true);
        setting.setAutoExport(new AutoExport(exportFolder.toString(), ConvertMethod.MP3, Bitrate.CBR128));
        var item = ProgramModelTest.onAir(ProgramModelTest.channel(BroadcasterType.radiko, "TBS")).toRecordableItem();
        // Built directly from a RecordSchema with the finish time left null; nanoTime makes the id
        // unique.
        var record = new Record(new RecordSchema("無期限-" + System.nanoTime(), RecordType.RECORD_NOW, "無期限", null, null,
            null, null, null, null, RecordState.WAITING, null, null, Date.valueOf(LocalDate.now()), "無期限.m4a", null,
            null, null, null, null, null, null, null, null, item.getChannelCode(), item.getChannelName(),
            item.getAreaCode(), item.getBroadcasterCode(), null, Timestamp.valueOf(LocalDateTime.now()),
            RunWhenCompleteRecording.NOTHING));
        var records = Service.INSTANCE.getRecords();
        Fx.run(() -> records.add(record));

        // Adding on the JavaFX thread has already started a recorder for the record when Fx.run
        // returns; otherwise orElseThrow fails the test.
        var recorder = Service.INSTANCE.getRadio().getRecordService().getRecorderByRecordId(record.getId()).orElseThrow();
        assertTrue(recorder.isRecording());
        // Removing the record stops the recording.
        Fx.run(() -> records.removes(List.of(records.getById(record.getId()).orElseThrow())));
        Fx.waitFor(Duration.ofSeconds(10), () -> !recorder.isRecording());
    }

    @Test
    void finishingNumbersATakenNameAndKeepsItWithin200Bytes() throws Exception {
        // A recorder built outside the radio, so finishing can be called on it directly.
        var recorder = new FFmpegRecorder(setting, Service.INSTANCE.getActivation(), Service.INSTANCE.getRecords());
        recorder.metaData.setTitle("t");
        var onAir = LocalDateTime.of(2024, 1, 5, 9, 0);
        var names = new ArrayList<String>();
        // The same name three times, then one of 100 three-byte characters, 300 bytes before the
        // extension.
        for (var name : List.of("同名.m4a", "同名.m4a", "同名.m4a", "あ".repeat(100) + ".m4a")) {
            var temp = exportFolder.resolve("temp.m4a");
            // A fresh one-second file is made for each pass.
            Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", temp.toString());
            var path = recorder.finishing(temp.toUri(), onAir, saveFolder.resolve(name));
            // The file's modified time becomes the on-air time read at UTC+9, so 09:00 there is
            // 00:00 UTC.
            assertEquals(onAir.toInstant(ZoneOffset.ofHours(9)).toEpochMilli(), path.toFile().lastModified());
            names.add(path.getFileName().toString());
        }
        // Taken names gain " 2" and " 3" before the extension. The long name is cut to 65
        // characters: 195 bytes plus the 4 of .m4a makes 199, whereas 66 characters would make
        // 202, over 200.
        assertEquals(List.of("同名.m4a", "同名 2.m4a", "同名 3.m4a", "あ".repeat(65) + ".m4a"), names);
    }

    @Test
    void aYtDlpRunThatCannotStartReportsFailure() throws Exception {
        var results = new ArrayList<Boolean>();
        // The command is a path in the save folder where no yt-dlp exists, so the process cannot
        // start.
        var callable = new YTDlpRecorder.YTDlp.YTDlpCallable(List.of(saveFolder.resolve("no-yt-dlp").toString()));
        new YTDlpRecorder.YTDlp(callable, results::add).run();
        // run reports exactly one result, false.
        assertEquals(List.of(false), results);
    }
}
