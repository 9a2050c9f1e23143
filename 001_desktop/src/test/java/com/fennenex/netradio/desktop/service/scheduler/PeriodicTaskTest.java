/*
 * The first test puts reservations and finished records into the shared records and runs a
 * PeriodicTask over them twice. It checks which records fail, stay waiting or are removed, first
 * with auto-removal of completed recordings off and then on. The second test subclasses
 * LibTaskUtil so the two create calls record a Task instead. It then checks that
 * isSameTaskAndRecord matches each registered task with its record. Record ids carry
 * System.nanoTime so they do not clash with records already in the shared store.
 */
package com.fennenex.netradio.desktop.service.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordSchema;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.scheduler.libtaskservice.LibTaskService;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The periodic check: which reservations it fails and which finished records it auto-removes; and the
 * task-scheduler entries of reservations, which a later start finds unchanged.
 */
class PeriodicTaskTest {

    @Test
    void expiredOrInterruptedReservationsFailAndWeekOldFinishedRecordsGoWhenSwitchedOn() throws Exception {
        Fx.startServices();
        var records = Service.INSTANCE.getRecords();
        var preference = Service.INSTANCE.getPreference();
        // Auto-removal starts off, so the first run must keep the week-old finished record.
        preference.setAutoRemoveCompletedRecording(false);

        var yesterday = LocalDate.now().minusDays(1);
        var expired = once("期限切れ", yesterday);
        // Tomorrow's reservation, set to RUNNING below although no recorder runs it.
        var interrupted = once("中断", LocalDate.now().plusDays(1));
        // Every day but today, so today's slot has passed without being on air.
        var d = LocalDate.now().getDayOfWeek().getValue();
        // The flags run Sunday first, so only today's is false. With a 00:00–00:01 slot and a
        // period from eight days ago to 29 days ahead, the reservation still has later days to
        // wait for.
        var stillWeekly = Record.builder.reserveEveryWeek("毎週" + System.nanoTime(), "毎週", null, null, null, null,
            null, null, LocalTime.of(0, 1), LocalTime.of(0, 0), "毎週", d != 7, d != 1, d != 2, d != 3, d != 4, d != 5,
            d != 6, yesterday.minusDays(7), yesterday.plusDays(30), "TBS", "TBSラジオ", "JP13", "radiko",
            RunWhenCompleteRecording.NOTHING);
        var old = once("古い完了", yesterday);
        // updatedAt is declared on RecordSchema, so it is reached by reflection there and set to
        // eight days ago, more than a week before the run.
        var updatedAt = RecordSchema.class.getDeclaredField("updatedAt");
        updatedAt.setAccessible(true);
        updatedAt.set(old, Timestamp.valueOf(LocalDateTime.now().minusDays(8)));
        var recent = once("新しい完了", yesterday);
        // Adds and state changes happen on the JavaFX thread in one call, before the task is
        // built.
        Fx.run(() -> {
            List.of(expired, interrupted, stillWeekly, old, recent).forEach(records::add);
            records.updateState(interrupted, RecordState.RUNNING);
            records.updateState(old, RecordState.FINISHED);
            records.updateState(recent, RecordState.FINISHED);
        });
        var task = new PeriodicTask(preference, Service.INSTANCE.getRadio(), records, new Recording.Builder(),
            new ExecutorServiceFactory());

        // Each run is made on the JavaFX thread and has finished before the states are read.
        Fx.run(task::run);
        assertEquals(RecordState.FAILED, state(expired));
        // Running without a recorder: the program ended while recording.
        assertEquals(RecordState.FAILED, state(interrupted));
        assertEquals(RecordState.WAITING, state(stillWeekly));
        assertTrue(records.getById(old.getId()).isPresent());

        preference.setAutoRemoveCompletedRecording(true);
        Fx.run(task::run);
        // With auto-removal on, the week-old finished record goes while the one updated just now
        // stays FINISHED.
        assertTrue(records.getById(old.getId()).isEmpty());
        assertEquals(RecordState.FINISHED, state(recent));
    }

    @Test
    void aTaskSchedulerEntryAsAddTaskRegistersItIsJudgedUnchanged() {
        // What addTask hands to the Windows task scheduler, whose library is not here.
        var registered = new ArrayList<LibTaskUtil.Task>();
        var path = Path.of("NETRadioRokuonX.exe");
        // The two create calls are replaced, so the arguments addTask computes land in registered;
        // both return 0, and addTask reports true.
        var util = new LibTaskUtil(new NoLibTaskService(), path, Service.INSTANCE.getPreference().getSetting()) {
            @Override
            protected int createTaskWithLibTaskService(String id, LocalDateTime start, LocalDateTime end) {
                // A one-time task: not weekly, with no days of the week.
                registered.add(new Task(path.toString(), false, start, end, (short) 0));
                return 0;
            }

            @Override
            protected int createWeeklyTaskWithLibTaskService(String id, LocalDateTime start, LocalDateTime end, short daysOfWeek) {
                registered.add(new Task(path.toString(), true, start, end, daysOfWeek));
                return 0;
            }
        };
        // Monday and Wednesday from 06:00 to 07:00, the flags again running Sunday first; the
        // period is today to 30 days ahead.
        var weekly = Record.builder.reserveEveryWeek("毎週" + System.nanoTime(), "毎週", null, null, null, null, null, null,
            LocalTime.of(7, 0), LocalTime.of(6, 0), "毎週", false, true, false, true, false, false, false,
            LocalDate.now(), LocalDate.now().plusDays(30), "TBS", "TBSラジオ", "JP13", "radiko",
            RunWhenCompleteRecording.NOTHING);
        for (var record : List.of(once("一回", LocalDate.now().plusDays(1)), weekly)) {
            assertTrue(util.addTask(record));
            // The last registered task must match the record it came from; the record's name
            // labels a failure.
            assertTrue(util.isSameTaskAndRecord(registered.get(registered.size() - 1), record), record.getName());
        }
    }

    private static RecordState state(Record record) {
        return Service.INSTANCE.getRecords().getById(record.getId()).orElseThrow().getLastStatus();
    }

    /**
     * Every method returns 0 or null without acting; it is only there for the LibTaskUtil
     * constructor.
     */
    private static class NoLibTaskService implements LibTaskService {
        public int createTask(String taskName, String folderName, String exeName, long start, long end, boolean log) { return 0; }
        public int createWeeklyTask(String taskName, String folderName, String exeName, long start, long end, short daysOfWeek,
            boolean isEnabled) { return 0; }
        public int deleteTask(String taskName, String folderName) { return 0; }
        public int deleteAllTask(String folderName, String taskName) { return 0; }
        public int getTaskNames(String folderName, PointerByReference buf, IntByReference bufLen) { return 0; }
        public int releaseTaskNames(Pointer buf, int bufLen) { return 0; }
        public JTask.ByReference getJTask(String folderName, String taskName) { return null; }
        public int releaseJTask(JTask.ByReference task) { return 0; }
    }

    /**
     * A one-time reservation from 10:00 to 11:00 on the date; nanoTime after the name gives each
     * call its own id.
     */
    private static Record once(String name, LocalDate date) {
        return Record.builder.reserveOnce(name + System.nanoTime(), name, null, null, null, null, null, null,
            LocalTime.of(11, 0), LocalTime.of(10, 0), date, "TBS", "TBSラジオ", "JP13", "radiko", name,
            RunWhenCompleteRecording.NOTHING);
    }
}
