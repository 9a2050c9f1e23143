/*
 * Registers each reserved recording as a task in the OS task scheduler through the native
 * LibTaskService wrapper, and keeps those tasks in step with the record list. addTask turns an
 * AdjustedRecord into a one-shot or weekly trigger window and hands it to the library, using this
 * program's own path as the action. getTaskNames and getTaskByName read existing tasks back,
 * copying native data into Java objects before releasing the native memory. isSameTaskAndRecord
 * rebuilds the window addTask would register and compares it with the stored task. updateAllTasks
 * uses these to decide which tasks to create, replace or delete.
 */
package com.fennenex.netradio.desktop.service.scheduler;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.service.scheduler.libtaskservice.LibTaskService;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LibTaskUtil {
    // 曜日ごとのビットフラグ
    private static final short TASK_DAYOFWEEK_SUNDAY = 1;
    private static final short TASK_DAYOFWEEK_MONDAY = 2;
    private static final short TASK_DAYOFWEEK_TUESDAY = 4;
    private static final short TASK_DAYOFWEEK_WEDNESDAY = 8;
    private static final short TASK_DAYOFWEEK_THURSDAY = 16;
    private static final short TASK_DAYOFWEEK_FRIDAY = 32;
    private static final short TASK_DAYOFWEEK_SATURDAY = 64;

    /**
     * Native scheduler binding; every call in this class targets the same task folder,
     * "\\NETRadioRokuonX".
     */
    private final LibTaskService libTaskService;
    /**
     * Executable registered as each task's program; isSameTaskAndRecord also compares it with the
     * stored exeName.
     */
    private final Path ownPath;
    private final Setting setting;

    public LibTaskUtil(@NonNull LibTaskService libTaskService, @NonNull Path ownPath, @NonNull Setting setting) {
        this.libTaskService = libTaskService;
        this.ownPath = ownPath;
        this.setting = setting;
    }

    /**
     * Returns true only when the library reports RESULT_OK; an unsupported record type, a native
     * error code or any runtime failure is logged, and the method returns false.
     */
    public Boolean addTask(@NonNull Record record) {
        try {
            var adjust     = setting.getAdjustRecording();
            var adjustedRecord = new AdjustedRecord(adjust, record);
            if (adjustedRecord.getRecord().getType().equals(RecordType.RESERVE_ONCE)) {
                // A one-shot task fires in the window that ends at the adjusted start and begins
                // SCHEDULED_TASK_BUFFER_MINUTES earlier; for example, with a 5-minute buffer and a
                // 21:00 start, the window is 20:55 to 21:00.
                var end = adjustedRecord.getAdjustedStartDateTime();
                var start = end.minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES);
                var result = createTaskWithLibTaskService(adjustedRecord.getRecord().getId(), start, end);
                if (result != LibTaskService.RESULT_OK) {
                    throw new IOException(String.format("タスクスケジューラの登録が失敗しました。エラーコード: %d", result));
                }
            } else if (adjustedRecord.getRecord().getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
                // A weekly task is active from the adjusted first date minus the buffer until 10
                // seconds after the adjusted last on-air time; isSameTaskAndRecord must compute
                // the same bounds or every sync will treat the task as changed.
                var start = adjustedRecord.getAdjustedFromDateTime().minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES);
                var end = adjustedRecord.getAdjustedLastOnAirDateTime().plusSeconds(10);
                var daysOfWeek = getDaysOfWeek(adjustedRecord.getRecord());
                if (!daysOfWeek.isPresent()) {
                    throw new IllegalArgumentException("録音対象の曜日の取得に失敗しました");
                }
                long result = createWeeklyTaskWithLibTaskService(adjustedRecord.getRecord().getId(), start, end, daysOfWeek.get());
                if (result != LibTaskService.RESULT_OK) {
                    throw new IOException(String.format("タスクスケジューラの登録が失敗しました。エラーコード: %d", result));
                }
            } else {
                throw new IllegalArgumentException("不正な RecordType です");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            log.error(e.getMessage(), record.toString(), e);
        }
        return false;
    }

    /**
     * Local date-times are read as UTC+9 when turned into epoch seconds, and getTaskByName
     * converts them back with the same offset, so the round trip gives equal values.
     */
    protected int createTaskWithLibTaskService(String id, LocalDateTime start, LocalDateTime end) {
        return libTaskService.createTask(
            id,
            "\\NETRadioRokuonX",
            ownPath.toString(),
            start.toEpochSecond(ZoneOffset.ofHours(9)),
            end.toEpochSecond(ZoneOffset.ofHours(9)),
            false
        );
    }

    protected int createWeeklyTaskWithLibTaskService(String id, LocalDateTime start, LocalDateTime end, short daysOfWeek) {
        return libTaskService.createWeeklyTask(
            id,
            "\\NETRadioRokuonX",
            ownPath.toString(),
            start.toEpochSecond(ZoneOffset.ofHours(9)),
            end.toEpochSecond(ZoneOffset.ofHours(9)),
            daysOfWeek,
            false
        );
    }

    /**
     * Builds the scheduler's day bitmask from the days that AdjustedRecord reports as enabled
     * after adjustment. For a weekly record it always returns a present value, which may be 0 if
     * no day is enabled; any other record type throws.
     */
    protected Optional<Short> getDaysOfWeek(@NonNull Record record) {
        if (!record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            throw new IllegalArgumentException("このメソッドは RESERVE_EVERY_WEEK 以外に対応していません");
        }
        short daysOfWeek = 0;
        var adjust = setting.getAdjustRecording();
        var dayOfWeekShortMap = Map.ofEntries(
            Map.entry(DayOfWeek.MONDAY    , TASK_DAYOFWEEK_MONDAY    ),
            Map.entry(DayOfWeek.TUESDAY   , TASK_DAYOFWEEK_TUESDAY   ),
            Map.entry(DayOfWeek.WEDNESDAY , TASK_DAYOFWEEK_WEDNESDAY ),
            Map.entry(DayOfWeek.THURSDAY  , TASK_DAYOFWEEK_THURSDAY  ),
            Map.entry(DayOfWeek.FRIDAY    , TASK_DAYOFWEEK_FRIDAY    ),
            Map.entry(DayOfWeek.SATURDAY  , TASK_DAYOFWEEK_SATURDAY  ),
            Map.entry(DayOfWeek.SUNDAY    , TASK_DAYOFWEEK_SUNDAY    )
        );
        for (var key: dayOfWeekShortMap.keySet()) {
            var adjustedRecord = new AdjustedRecord(adjust, record);
            if (adjustedRecord.isEnableDayOfWeekAfterAdjusted(key)) {
                // Each flag is a distinct bit and each day is visited once, so adding works like a
                // bitwise OR; for example, Monday plus Wednesday gives 2 + 8 = 10.
                daysOfWeek += dayOfWeekShortMap.get(key);
            }
        }
        return Optional.of(daysOfWeek);
    }

    public void removeTask(@NonNull Record record) {
        try {
            var result = removeTaskWithLibTaskService(record.getId());
            if (result != LibTaskService.RESULT_OK) {
                throw new IOException("remove task failed. error code: " + result);
            }
        } catch (RuntimeException | IOException e) {
            log.error("タスクの削除が失敗しました。", e.getMessage(), e);
        }
    }

    protected int removeTaskWithLibTaskService(String taskName) {
        return libTaskService.deleteTask(taskName, "\\NETRadioRokuonX");
    }

    /**
     * Returns empty when the library call fails or gives a null array; otherwise it returns the
     * task names in the folder.
     */
    protected Optional<List<String>> getTaskNames() {
        var namesRef = new PointerByReference();
        var sizeRef = new IntByReference();
        if (libTaskService.getTaskNames("\\NETRadioRokuonX", namesRef, sizeRef) != LibTaskService.RESULT_OK) {
            return Optional.empty();
        }
        if (namesRef.getValue() == null || sizeRef == null) {
            return Optional.empty();
        }
        // The strings are copied into Java memory before releaseTaskNames frees the native array,
        // so the list stays valid afterwards.
        var list =  Arrays.asList(namesRef.getValue().getStringArray(0, sizeRef.getValue()));
        // If the release fails, the names already read are dropped, and updateAllTasks then sees
        // no existing tasks.
        if (libTaskService.releaseTaskNames(namesRef.getValue(), sizeRef.getValue()) != LibTaskService.RESULT_OK) {
            log.warn("Memory release failed in get task names.");
            return Optional.empty();
        }
        return Optional.of(list);
    }

    /**
     * Java-side copy of a scheduler task, holding only the fields that isSameTaskAndRecord
     * compares.
     */
    @AllArgsConstructor
    protected static class Task {
        final String exeName;
        final boolean isWeekly;
        final LocalDateTime start;
        final LocalDateTime end;
        final short daysOfWeek;
    }

    /**
     * Reads one task from the folder by name; returns empty when it is not found or when freeing
     * the native struct fails.
     */
    protected Optional<Task> getTaskByName(String name) {
        var jtask = libTaskService.getJTask(name, "\\NETRadioRokuonX");
        if (jtask == null) {
            return Optional.empty();
        }
        var task = new Task(
            jtask.exeName,
            jtask.isWeekly,
            LocalDateTime.ofEpochSecond(jtask.start, 0, ZoneOffset.ofHours(9)),
            LocalDateTime.ofEpochSecond(jtask.end, 0, ZoneOffset.ofHours(9)),
            jtask.daysOfWeek
        );
        // Release comes after all fields have been copied into Task, because the native struct
        // must not be read once freed.
        if (libTaskService.releaseJTask(jtask) != LibTaskService.RESULT_OK) {
            log.warn("Memory release failed in get task.");
            return Optional.empty();
        };
        return Optional.of(task);
    }

    /**
     * Recomputes the executable, the weekly flag, the start, the end and the day mask exactly as
     * addTask does, and reports whether all five match the stored task; any difference makes
     * updateAllTasks re-register it.
     */
    protected boolean isSameTaskAndRecord(Task task, Record record) {
        var adjustedRecord = new AdjustedRecord(setting.getAdjustRecording(), record);
        var isWeekly = record.getType().equals(RecordType.RESERVE_EVERY_WEEK);
        var start = isWeekly ?
            adjustedRecord.getAdjustedFromDateTime().minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES) :
            adjustedRecord.getAdjustedStartDateTime().minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES);
        var end = isWeekly ?
            adjustedRecord.getAdjustedLastOnAirDateTime().plusSeconds(10) :
            adjustedRecord.getAdjustedStartDateTime();
        // The get() cannot fail here because getDaysOfWeek always returns a present value for
        // weekly records; one-shot tasks are expected to carry a mask of 0.
        var daysOfWeek = isWeekly ?
            getDaysOfWeek(adjustedRecord.getRecord()).get() :
            (short)0;
        return
            task.exeName.equals(ownPath.toString()) &&
            task.isWeekly == isWeekly &&
            task.start.equals(start) &&
            task.end.equals(end) &&
            task.daysOfWeek == daysOfWeek;
    }

    /**
     * Reconciles the scheduler folder with the records. It creates tasks for reserved records that
     * have none, replaces tasks whose settings differ from their record, and deletes tasks whose
     * name matches no record.
     */
    public void updateAllTasks(@NonNull Records records, @NonNull Setting setting) {
        log.info("start updateAllTasks");
        var wrappedNames = getTaskNames();
        // If the names cannot be read, the list is empty, so every reserved record goes on the
        // create list.
        var names = wrappedNames.orElseGet(ArrayList::new);
        var createRequired = new ArrayList<Record>();
        var updateRequired = new ArrayList<Record>();
        var removeRequired = new ArrayList<String>();
        for (var name: names) {
            // Task names are record ids; a name with no matching record is queued for deletion.
            records.getById(name).ifPresentOrElse(
                reserved -> getTaskByName(name).ifPresent(task -> {
                    if (!isSameTaskAndRecord(task, reserved)) {
                        updateRequired.add(reserved);
                    }
                }),
                () -> removeRequired.add(name)
            );
        }
        for (var record: records.getReservedList()) {
            if (!names.contains(record.getId())) {
                createRequired.add(record);
            }
        }
        for (var record: createRequired) {
            log.info("add task: " + record.getId());
            addTask(record);
        }
        for (var record: updateRequired) {
            log.info("update task: " + record.getId());
            // Replacement is delete followed by add; a failed delete is only logged, and the add
            // is still tried.
            removeTask(record);
            addTask(record);
        }
        for (var name: removeRequired) {
            log.info("remove task: " + name);
            // Only the task name is known here, so the library is called directly; its result code
            // is not checked.
            removeTaskWithLibTaskService(name);
        }
        log.info("finish updateAllTasks");
    }
}
