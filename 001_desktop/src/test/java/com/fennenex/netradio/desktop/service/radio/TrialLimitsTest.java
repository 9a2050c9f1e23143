/*
 * Builds a separate Radio from its parts: an Activation on a fresh preferences node whose stored
 * trial start lies three days back, its own Records on the shared H2 database, and the shared
 * setting and internet. One test drives three recorders on it. A live radiko recording gets a
 * 15-minute ffmpeg limit, a time-free record is left waiting, and a radiru2 on-demand record is
 * refused by both the broadcaster and the yt-dlp record service. Cleanup disposes the radio before
 * removing the records and the node.
 */
package com.fennenex.netradio.desktop.service.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.Util;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * After the trial (a stored trial start in the past) the recorders keep the free version's limits. The
 * radio is built as Service builds it, on its own activation and records so the other tests keep theirs.
 */
class TrialLimitsTest {

    /**
     * The random node name keeps this activation data apart from every other node, across runs
     * too.
     */
    private static final Preferences node = Preferences.userRoot().node("test-activation-" + UUID.randomUUID());
    private static Records records;
    private static Radio radio;

    @BeforeAll
    static void start() throws Exception {
        // The stored value is the encrypted date three days ago followed by a comma.
        node.put("data", Util.encrypt(LocalDate.now().minusDays(3) + ","));
        var expired = new Activation(node) { };
        records = new Records(Service.INSTANCE.getH2db());
        radio = new Radio(Service.INSTANCE.getPreference().getSetting(), expired, records, Service.INSTANCE.getInternet());
        radio.init();
    }

    @AfterAll
    static void stop() throws Exception {
        // The radio is disposed before its records are removed; List.copyOf hands removes a
        // snapshot rather than the live list it changes.
        radio.dispose();
        records.removes(List.copyOf(records.getList()));
        node.removeNode();
    }

    @Test
    void liveRecordingIsCutTo15MinutesAndPastProgrammesAreRefused() throws Exception {
        var radiko = radio.getService(BroadcasterType.radiko);
        var tbs = radiko.getChannelList().stream().filter(c -> c.getCode().equals("TBS")).findFirst().orElseThrow();
        var live = onAir(tbs).toRecordableItem();
        // The finish is 20 minutes ahead, past the 15 minutes allowed, so the cut shows up in
        // ffmpeg's arguments.
        var now = Record.builder.nowOnAir(null, "今すぐ", null, null, null, null, null, null, live.getChannelCode(),
            live.getChannelName(), live.getAreaCode(), live.getBroadcasterCode(), LocalTime.now().plusMinutes(20), "今すぐ",
            RunWhenCompleteRecording.NOTHING);
        records.add(now);
        // record is called directly on the test thread; the wait below scans this process's
        // descendant processes for the -t argument.
        radiko.record(now);
        // ffmpeg records for at most 15 minutes (its -t).
        Fx.waitFor(Duration.ofSeconds(20), () -> ProcessHandle.current().descendants().anyMatch(p -> p.info().arguments()
            .map(args -> String.join(" ", args).contains("-t 00:15:00")).orElse(false)));

        var past = radiko.getProgramListOfOneDay(tbs, LocalDate.now().minusDays(1)).get(0).toRecordableItem();
        var timeFree = Record.builder.radikoTimeFree(null, "タイムフリー", null, null, null, null, null, null, past.getFinish(),
            past.getStart(), past.getOnAirDate(), past.getChannelCode(), past.getChannelName(), past.getAreaCode(),
            past.getBroadcasterCode(), "タイムフリー", RunWhenCompleteRecording.NOTHING);
        records.add(timeFree);
        radiko.record(timeFree);
        // Straight after record returns, the time-free record is still WAITING, so no recording
        // was started for it.
        assertEquals(RecordState.WAITING, state(timeFree));

        // The cast gives access to the on-demand list and detail of radiru2.
        var radiru2 = (Radiru2) radio.getService(BroadcasterType.radiru2);
        var series = radiru2.getOnDemandList().get(0);
        var episode = radiru2.getOnDemandDetail(series).orElseThrow().getEpisodes().get(0).toRecordableItem();
        var onDemand = Record.builder.radiru2OnDemand(null, "聴き逃し", null, null, null, null, null, null, episode.getOnAirDate(),
            episode.getChannelCode(), episode.getChannelName(), episode.getAreaCode(), episode.getBroadcasterCode(),
            episode.getM3u8().orElseThrow(), "聴き逃し", RunWhenCompleteRecording.NOTHING);
        records.add(onDemand);
        assertThrows(IllegalArgumentException.class, () -> radiru2.record(onDemand));
        assertFalse(radiru2.isRecordableOnDemand());
        // yt-dlp's recorder refuses it too.
        radio.getRecordService().start(onDemand, new URI(onDemand.getM3u8()), null, null);
        // The record service has marked the record FAILED by the time start returns.
        assertEquals(RecordState.FAILED, state(onDemand));
    }

    private static RecordState state(Record record) {
        return records.getById(record.getId()).orElseThrow().getLastStatus();
    }

    /**
     * The broadcast day is the date five hours ago, since a day's list runs from 05:00 to 05:00
     * the next morning. At 02:00 this picks yesterday's list, which still covers 02:00 today.
     */
    private static Program onAir(Channel channel) throws Exception {
        var day = LocalDateTime.now().minusHours(5).toLocalDate();
        return radio.getService(BroadcasterType.radiko).getProgramListOfOneDay(channel, day)
            .stream().filter(Program::isOnAir).findFirst().orElseThrow();
    }
}
