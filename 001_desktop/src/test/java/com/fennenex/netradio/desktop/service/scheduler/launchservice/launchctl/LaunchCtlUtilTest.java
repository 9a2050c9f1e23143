/*
 * Tests three launchd paths: how LaunchCtlUtil turns a weekly reservation into calendar entries,
 * what it saves when one of several reservations is removed, and how LaunchCtl.load reports a
 * launchctl process that exits with an error. The first two tests build LaunchCtlUtil directly.
 * One passes no LaunchCtl, since only createCalender runs; the other passes an anonymous LaunchCtl
 * that reads no plist, records each save and answers without running anything. The third swaps the
 * process factory and writes a real empty plist, deleted afterwards. All three share one Setting
 * read from a fresh Preference.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.Calender;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.LaunchPlist;
import com.fennenex.netradio.desktop.util.ProcessExecutorFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * The macOS launchd agent that starts reservations, without launchd: its calendar entries, the
 * schedule saved when a reservation is removed, and a launchctl that fails. The saved start
 * adjustment (a few seconds, which other tests may change) applies.
 */
class LaunchCtlUtilTest {

    /**
     * The assertions recompute the trigger from this same setting, so the expected entry follows
     * whatever adjustment the preference holds when the class loads.
     */
    private static final Setting setting = new Preference().getSetting();

    @Test
    void aWeeklyTriggerBeforeMidnightFallsOnThePreviousWeekday() {
        var util = new LaunchCtlUtil(null, Path.of("/app/launcher"), setting);
        // Monday 00:02, moved by the saved adjustment of a few seconds, fires five minutes before
        // that: on Sunday (0), at 23:56 or 23:57.
        var record = monday(LocalTime.of(0, 2));
        // Derives the expected trigger as the code under test must: adjusted start minus five
        // minutes. For example, 00:02 Monday shifted by a few seconds lands a little after 23:57
        // Sunday.
        var trigger = new AdjustedRecord(setting.getAdjustRecording(), record).getAdjustedStartDateTime().minusMinutes(5);
        // Only the hour is compared, so the test holds whether the minute comes out as 56 or 57.
        assertEquals(LocalTime.of(23, 0), trigger.toLocalTime().withMinute(0).withSecond(0));
        // The result must be exactly one entry: two nulls, weekday 0, hour 23 and the trigger's
        // own minute.
        assertEquals(List.of(new Calender(null, null, 0, 23, trigger.getMinute())), util.createCalender(record));
    }

    @Test
    void removingAReservationWithoutAReadablePlistKeepsTheOthers() {
        // Keeps every plist passed to save, in order, so the first one can be inspected.
        var saved = new ArrayList<LaunchPlist>();
        var launchCtl = new LaunchCtl(null) {
            @Override
            public Optional<LaunchPlist> read(Type type, String name) {
                // With no existing plist, removeTask has to build the schedule from the records it
                // is given.
                return Optional.empty();
            }

            @Override
            public Boolean save(Type type, LaunchPlist launchPlist) {
                // Returns the list's add result, which is true, so each save counts as successful.
                return saved.add(launchPlist);
            }

            @Override
            public Boolean isLoadedService(String label) {
                return false;
            }

            @Override
            public Boolean load(Type type, String name) {
                return true;
            }
        };
        var util = new LaunchCtlUtil(launchCtl, Path.of("/app/launcher"), setting);
        var kept = monday(LocalTime.of(6, 0));
        var removed = monday(LocalTime.of(9, 0));

        // The list passed includes the removed record itself; only the kept one may end up in the
        // saved schedule.
        util.removeTask(removed, List.of(kept, removed));
        // The saved StartCalendarInterval must equal the 06:00 reservation's own calendar, so no
        // entry for the 09:00 one remains.
        assertEquals(util.createCalender(kept), saved.get(0).getStartCalendarInterval().getList());
    }

    @Test
    void aLaunchctlThatExitsWithAnErrorFailsTheLoad() throws Exception {
        // Stands in for launchctl: whatever it is asked, it exits with 1.
        var launchCtl = new LaunchCtl(new ProcessExecutorFactory() {
            @Override
            public ProcessExecutor newInstance() {
                return new ProcessExecutor() {
                    @Override
                    public ProcessExecutor command(String... command) {
                        // Whatever arguments are requested, the command run is "false", which
                        // exits with status 1.
                        return super.command("false");
                    }
                };
            }
        });
        // The path LaunchCtl itself computes for the user agent, so the file written below is the
        // one load is given.
        var plist = launchCtl.getFilePath(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX");
        Files.createDirectories(plist.getParent());
        Files.writeString(plist, "");
        try {
            assertFalse(launchCtl.load(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX"));
        } finally {
            // Deleted in finally, so a failing assertion still leaves no plist in the agents
            // folder.
            Files.delete(plist);
        }
    }

    /**
     * Builds a weekly reservation one hour long, valid from today for thirty days, with its flags
     * passed positionally as the builder takes them.
     */
    private static Record monday(LocalTime start) {
        return Record.builder.reserveEveryWeek(null, "月曜", null, null, null, null, null, null,
            start.plusHours(1), start, "月曜", false, true, false, false, false, false, false,
            LocalDate.now(), LocalDate.now().plusDays(30), "TBS", "TBSラジオ", "kanto", "radiko",
            RunWhenCompleteRecording.NOTHING);
    }
}
