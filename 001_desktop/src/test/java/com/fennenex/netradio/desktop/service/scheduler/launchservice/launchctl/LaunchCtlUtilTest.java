package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
 * schedule saved when a reservation is removed, and a launchctl that fails. The default start
 * adjustment (-3 s) applies.
 */
class LaunchCtlUtilTest {

    private static final Setting setting = new Preference().getSetting();

    @Test
    void aWeeklyTriggerBeforeMidnightFallsOnThePreviousWeekday() {
        var util = new LaunchCtlUtil(null, Path.of("/app/launcher"), setting);
        // Monday 00:03 starts at 00:02:57 and fires five minutes earlier: Sunday (0) 23:57.
        assertEquals(List.of(new Calender(null, null, 0, 23, 57)), util.createCalender(monday(LocalTime.of(0, 3))));
    }

    @Test
    void removingAReservationWithoutAReadablePlistKeepsTheOthers() {
        var saved = new ArrayList<LaunchPlist>();
        var launchCtl = new LaunchCtl(null) {
            @Override
            public Optional<LaunchPlist> read(Type type, String name) {
                return Optional.empty();
            }

            @Override
            public Boolean save(Type type, LaunchPlist launchPlist) {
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

        util.removeTask(removed, List.of(kept, removed));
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
                        return super.command("false");
                    }
                };
            }
        });
        var plist = launchCtl.getFilePath(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX");
        Files.createDirectories(plist.getParent());
        Files.writeString(plist, "");
        try {
            assertFalse(launchCtl.load(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX"));
        } finally {
            Files.delete(plist);
        }
    }

    private static Record monday(LocalTime start) {
        return Record.builder.reserveEveryWeek(null, "月曜", null, null, null, null, null, null,
            start.plusHours(1), start, "月曜", false, true, false, false, false, false, false,
            LocalDate.now(), LocalDate.now().plusDays(30), "TBS", "TBSラジオ", "kanto", "radiko",
            RunWhenCompleteRecording.NOTHING);
    }
}
