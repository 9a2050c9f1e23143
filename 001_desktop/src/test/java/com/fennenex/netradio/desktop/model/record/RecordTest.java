package com.fennenex.netradio.desktop.model.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.ForceWakeup;
import com.sun.jna.Platform;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecordTest {

    private static final LocalDate FRIDAY = LocalDate.of(2024, 1, 5);

    @Test
    void aFinishNotAfterTheStartIsOnTheNextDay() {
        var record = Record.builder.reserveOnce(null, "深夜", null, null, null, null, null, null,
            LocalTime.of(1, 0), LocalTime.of(23, 0), FRIDAY, "TBS", "TBSラジオ", "kanto", "radiko", "深夜",
            RunWhenCompleteRecording.NOTHING);

        assertEquals(FRIDAY.atTime(23, 0), record.getStartDateTime());
        assertEquals(FRIDAY.plusDays(1).atTime(1, 0), record.getFinishDateTime());
        assertEquals(Duration.ofHours(2), record.getDuration());
        assertTrue(record.getType().isReserved());
        assertEquals("深夜.m4a", record.getFileName());
    }

    @Test
    void recordsWithoutTimesOrDateStillHaveStartAndFinish() {
        var onDemand = Record.builder.radiru2OnDemand(null, "聴き逃し", null, null, null, null, null, null,
            FRIDAY, "r1", "NHKラジオ第1", "10", "radiru2", "http://localhost/vod/1.m3u8", "聴き逃し",
            RunWhenCompleteRecording.NOTHING);
        assertEquals(FRIDAY.atStartOfDay(), onDemand.getStartDateTime());
        assertEquals(FRIDAY.atStartOfDay(), onDemand.getFinishDateTime());
        assertFalse(onDemand.hasDuration());
        assertFalse(onDemand.getType().isReserved());

        var weekly = weekly();
        assertEquals(LocalDate.now().atTime(6, 0), weekly.getStartDateTime());
        assertEquals(LocalDate.now().atTime(7, 0), weekly.getFinishDateTime());
    }

    @Test
    void aWeeklyReservationFollowsItsWeekdaysWithinItsPeriod() {
        var weekly = weekly();

        assertTrue(weekly.isEnableDayOfWeek(DayOfWeek.MONDAY));
        assertFalse(weekly.isEnableDayOfWeek(DayOfWeek.SUNDAY));
        // From Saturday the next start is Monday; before the period it is the first Monday in it.
        assertEquals(LocalDate.of(2024, 1, 8).atTime(6, 0), weekly.getNearStart(FRIDAY.plusDays(1).atTime(12, 0)));
        assertEquals(LocalDate.of(2024, 1, 8).atTime(6, 0), weekly.getNearStart(FRIDAY.minusDays(30).atTime(12, 0)));
        assertEquals(LocalDate.of(2024, 1, 10).atTime(6, 0), weekly.getNearStart(LocalDate.of(2024, 1, 8).atTime(6, 1)));
        // The period ends on a Sunday; the last airing is the Wednesday before it.
        assertEquals(LocalDate.of(2024, 1, 31).atTime(6, 0), weekly.getLastOnAirTime());
        assertEquals(LocalDate.of(2024, 2, 4).atTime(7, 0), weekly.getToDateTime());

        var channel = new Channel("TBS", "TBSラジオ", new Area("kanto", "関東", BroadcasterType.radiko).getId());
        assertTrue(weekly.isMatchProgram(program(channel, LocalDate.of(2024, 1, 10).atTime(6, 0))));
        assertFalse(weekly.isMatchProgram(program(channel, LocalDate.of(2024, 1, 11).atTime(6, 0))));
        assertFalse(weekly.isMatchProgram(program(channel, LocalDate.of(2024, 2, 7).atTime(6, 0))));
        assertTrue(weekly.getSchedule().startsWith("毎週月水 06:00〜07:00\n"));
    }

    @Test
    void startAndEndAdjustmentsApplyToReservationsButNotToTimeFreeOrOnDemand() {
        var adjust = new AdjustRecording(-3L, 45L, -3L, 45L);
        var crossingMidnight = new AdjustedRecord(adjust, Record.builder.reserveOnce(null, "深夜", null, null, null,
            null, null, null, LocalTime.of(1, 0), LocalTime.of(23, 0), FRIDAY, "TBS", "TBSラジオ", "kanto", "radiko",
            "深夜", RunWhenCompleteRecording.NOTHING));
        assertEquals(FRIDAY.atTime(22, 59, 57), crossingMidnight.getAdjustedStartDateTime());
        assertEquals(FRIDAY.plusDays(1).atTime(1, 0, 42), crossingMidnight.getAdjustedFinishDateTime());
        assertEquals(Duration.ofHours(2).plusSeconds(45), crossingMidnight.getAdjustedDuration());
        assertTrue(crossingMidnight.isActiveReserveAfterAdjusted(FRIDAY.plusDays(1).atTime(1, 0, 41)));
        assertFalse(crossingMidnight.isActiveReserveAfterAdjusted(FRIDAY.plusDays(1).atTime(1, 0, 42)));

        var timeFree = new AdjustedRecord(adjust, Record.builder.radikoTimeFree(null, "昨日", null, null, null, null,
            null, null, LocalTime.of(7, 0), LocalTime.of(6, 0), FRIDAY, "TBS", "TBSラジオ", "kanto", "radiko", "昨日",
            RunWhenCompleteRecording.NOTHING));
        assertEquals(FRIDAY.atTime(6, 0), timeFree.getAdjustedStartDateTime());
        assertEquals(FRIDAY.atTime(7, 0), timeFree.getAdjustedFinishDateTime());
        assertEquals(Duration.ofHours(1), timeFree.getAdjustedDuration());

        var onDemand = new AdjustedRecord(adjust, Record.builder.radiru2OnDemand(null, "聴き逃し", null, null, null,
            null, null, null, FRIDAY, "r1", "NHKラジオ第1", "10", "radiru2", "http://localhost/vod/1.m3u8", "聴き逃し",
            RunWhenCompleteRecording.NOTHING));
        assertEquals(FRIDAY.atStartOfDay(), onDemand.getAdjustedStartDateTime());
        assertEquals(Duration.ZERO, onDemand.getAdjustedDuration());

        // The next weekly start, adjusted, skips to the next enabled weekday once it has passed.
        var weekly = new AdjustedRecord(adjust, weekly());
        var monday = LocalDate.of(2024, 1, 8);
        assertEquals(monday.atTime(5, 59, 57), weekly.getAdjustedNearStart(FRIDAY.plusDays(1).atTime(12, 0)));
        assertEquals(monday.plusDays(2).atTime(5, 59, 57), weekly.getAdjustedNearStart(monday.atTime(5, 59, 58)));
    }

    @Test
    void aWeeklyReservationOnItsLastDayWaitsForThatDaysBroadcast() {
        assumeTrue(LocalTime.now().isBefore(LocalTime.of(22, 0)));
        var adjust = new AdjustRecording(-3L, 45L, -3L, 45L);
        var start = LocalTime.now().plusHours(1).withNano(0);
        for (var lastDay : List.of(LocalDate.now(), LocalDate.now().minusDays(1))) {
            var weekly = Record.builder.reserveEveryWeek(null, "最終日", null, null, null, null, null, null,
                start.plusHours(1), start, "最終日", true, true, true, true, true, true, true, lastDay.minusDays(14),
                lastDay, "TBS", "TBSラジオ", "kanto", "radiko", RunWhenCompleteRecording.NOTHING);
            // Today's broadcast is still to come; yesterday's was the last one.
            assertEquals(lastDay.equals(LocalDate.now()) ? RecordState.WAITING : RecordState.FINISHED,
                new AdjustedRecord(adjust, weekly).calculateRecordState(RecordState.FINISHED));
        }
    }

    @Test
    void afterRecordingActionsNeverPowerOffThisMachine() throws Exception {
        assumeTrue(Platform.isLinux());
        RunWhenCompleteRecording.NOTHING.execute();
        assertThrows(IOException.class, RunWhenCompleteRecording.SLEEP::execute);
        assertThrows(IOException.class, () -> RunWhenCompleteRecording.SHUTDOWN.execute(new ForceWakeup(true, "")));
    }

    private static Record weekly() {
        return Record.builder.reserveEveryWeek(null, "朝", null, null, null, null, null, null,
            LocalTime.of(7, 0), LocalTime.of(6, 0), "朝", false, true, false, true, false, false, false,
            FRIDAY, LocalDate.of(2024, 2, 4), "TBS", "TBSラジオ", "kanto", "radiko", RunWhenCompleteRecording.NOTHING);
    }

    private static Program program(Channel channel, LocalDateTime start) {
        return new Program("p", channel.getId(), channel.getName(), "朝", null, "", "", "", "", start, start.plusHours(1), null);
    }
}
