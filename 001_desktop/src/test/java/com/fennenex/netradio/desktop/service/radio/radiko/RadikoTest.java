/*
 * Tests the radiko client with the shared activation and setting, with StartedRecordings as its
 * record service so recording requests are captured instead of run. The fields are per test
 * instance, so each test gets a new client, initialised in init, and an empty capture.
 * turnPremiumOff resets the shared setting after each test. The tests cover areas and stations,
 * one broadcast day, area-limited playback with the area-free login, and the time-free playlist of
 * a past programme.
 */
package com.fennenex.netradio.desktop.service.radio.radiko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.RadikoPremium;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.RecordService;
import com.fennenex.netradio.desktop.util.Util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The radiko client against the network stand-in, whose caller area is JP13 (関東).
 */
class RadikoTest {

    private final Setting setting = Service.INSTANCE.getPreference().getSetting();
    private final StartedRecordings started = new StartedRecordings();
    private final Radiko radiko = new Radiko(Service.INSTANCE.getActivation(), setting, started);

    @BeforeEach
    void init() throws Exception {
        radiko.init();
    }

    @AfterEach
    void turnPremiumOff() {
        // The setting is shared with other tests, so premium is switched off with empty
        // credentials, whatever a test left there.
        setting.setRadikoPremium(new RadikoPremium(false, "", ""));
    }

    @Test
    void initGivesTheRegionsAndTheirStations() {
        assertFalse(radiko.isInitializing());
        // The default area is the caller's area.
        var kanto = radiko.getDefaultArea().orElseThrow();
        assertEquals("関東", kanto.getName());
        var stations = radiko.getChannelListByAreaId(kanto.getId());
        assertTrue(stations.stream().anyMatch(c -> c.getCode().equals("TBS") && c.getName().equals("TBSラジオ")));
        assertTrue(radiko.getAreaList().size() > 1);
        assertEquals(stations.get(0), radiko.getChannelById(stations.get(0).getId()).orElseThrow());
    }

    @Test
    void oneDayOfOneStationCoversTheBroadcastDay() throws Exception {
        var date = LocalDate.now();
        var programs = radiko.getProgramListOfOneDay(channel("TBS"), date);

        // The list starts at 05:00 on the date and ends at 05:00 the next day, and the loop
        // requires each programme to start when the previous one ends, so no gaps or overlaps.
        assertEquals(date.atTime(5, 0), programs.get(0).getStart());
        assertEquals(date.plusDays(1).atTime(5, 0), programs.get(programs.size() - 1).getFinish());
        for (int i = 1; i < programs.size(); i++) {
            assertEquals(programs.get(i - 1).getFinish(), programs.get(i).getStart());
        }
        assertEquals(channel("TBS").getId(), programs.get(0).getChannelId());
    }

    @Test
    void aStationOutsideTheCallersAreaIsPlayableOnlyAfterAnAreaFreeLogin() {
        var outside = channel("ABC");
        assertTrue(radiko.isPlayable(channel("TBS")));
        // A station of another area is not playable before the login.
        assertFalse(radiko.isPlayable(outside));

        assertFalse(radiko.login("premium@example.com", "wrong-password"));
        assertFalse(radiko.isLoggedIn());

        // Premium is switched on in the setting, with the password stored encrypted, before
        // logging in with the right password.
        setting.setRadikoPremium(new RadikoPremium(true, "premium@example.com", Util.encrypt("premium-pass")));
        assertTrue(radiko.login("premium@example.com", "premium-pass"));
        assertTrue(radiko.isPlayable(outside));

        // Logging out takes the area-free access away again.
        radiko.logout();
        assertFalse(radiko.isPlayable(outside));
    }

    @Test
    void aPastProgrammeIsRecordedFromItsTimeFreePlaylistWithTheToken() throws Exception {
        var station = channel("TBS");
        // The second programme of yesterday's list, already broadcast and within the period
        // isRecordable accepts.
        Program program = radiko.getProgramListOfOneDay(station, LocalDate.now().minusDays(1)).get(1);
        assertTrue(radiko.isRecordable(program));
        var item = program.toRecordableItem();
        var record = Record.builder.radikoTimeFree(null, program.getName(), null, null, null, null, null, null,
            item.getFinish(), item.getStart(), item.getOnAirDate(), item.getChannelCode(), item.getChannelName(),
            item.getAreaCode(), item.getBroadcasterCode(), program.getName(), RunWhenCompleteRecording.NOTHING);

        radiko.record(record);

        var query = started.uri.getQuery();
        assertTrue(query.contains("station_id=TBS"));
        // ft is the programme start as yyyyMMddHHmmss, so a start at 05:30:00 gives a value ending
        // in 053000.
        assertTrue(query.contains("ft=" + program.getStart().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        // The captured URI is fetched with the captured auth token. A 200 containing
        // #EXT-X-ENDLIST, the HLS tag that closes a playlist with no further segments, shows the
        // whole programme can be read from it.
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(started.uri)
            .header("X-Radiko-AuthToken", started.headers.get("X-Radiko-AuthToken")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("#EXT-X-ENDLIST"));

        // A programme that aired eight days ago falls outside the period time-free recording
        // accepts.
        var old = new Program("old", station.getId(), station.getName(), "", null, "", "", "", "",
            LocalDateTime.now().minusDays(8), LocalDateTime.now().minusDays(8).plusHours(1), null);
        assertFalse(radiko.isRecordable(old));
    }

    /**
     * Searches the stations of every area, so a station outside the caller's area is found too;
     * throws if no station has the code.
     */
    private Channel channel(String code) {
        return radiko.getAreaList().stream().map(Area::getId).flatMap(id -> radiko.getChannelListByAreaId(id).stream())
            .filter(c -> c.getCode().equals(code)).findFirst().orElseThrow();
    }

    /**
     * Keeps what the broadcaster hands on to recording instead of starting ffmpeg.
     */
    private static class StartedRecordings extends RecordService {
        /**
         * The last URI and headers passed to start, null until record has been called.
         */
        URI uri;
        Map<String, String> headers;

        StartedRecordings() {
            super(Service.INSTANCE.getPreference().getSetting(), Service.INSTANCE.getActivation(), Service.INSTANCE.getRecords());
        }

        @Override
        public void start(Record target, URI uri, Map<String, String> headers, Program program) {
            this.uri = uri;
            this.headers = headers;
        }
    }
}
