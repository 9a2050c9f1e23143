/*
 * Polls the reserved records and runs an in-process timer for each recording that is about to
 * start. Each run schedules a Recording for WAITING records whose adjusted start is within 360
 * seconds, and marks expired or silently stopped recordings as failed. When auto-removal is on, it
 * also deletes finished records last updated more than seven days ago. Pending timers are kept by
 * record id in recordTimerList, which addTask, removeTask, startTask and close all change under
 * this object's lock.
 */
package com.fennenex.netradio.desktop.service.scheduler;

import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PeriodicTask implements Runnable {
    private final Preference preference;
    private final Radio radio;
    private final Records records;
    /**
     * Creates the Runnable for each timer; it is injected, so another builder can supply a
     * different Runnable.
     */
    private final Recording.Builder builder;
    private final ScheduledExecutorService executor;

    @Getter
    private final Map<String, ScheduledFuture<?>> recordTimerList = new HashMap<>();

    public PeriodicTask(
        Preference preference,
        Radio radio,
        Records records,
        Recording.Builder builder,
        ExecutorServiceFactory factory
    ) {
        this.preference = preference;
        this.radio = radio;
        this.records = records;
        this.builder = builder;
        // The pool has a single worker thread, so scheduled recordings run one after another, and
        // a long run delays the next.
        this.executor = factory.newScheduledThreadPool(1);
    }

    @Override
    public void run() {
        log.trace("start check reserve list");

        for (var reserve: records.getReservedList()) {
            var lastStatus = reserve.getLastStatus();
            var adjust = preference.getSetting().getAdjustRecording();
            var adjustedRecord = new AdjustedRecord(adjust, reserve);

            switch (lastStatus) {
            case WAITING:
                // Schedules the timer about six minutes ahead; addTask ignores ids that already
                // have a timer, so polling again does not create duplicates.
                if (adjustedRecord.isAdjustedStartWithInRangeSeconds(360)) {
                    addTask(reserve);
                } else if (!adjustedRecord.isActiveReserveAfterAdjusted(LocalDateTime.now())) {
                    var newState = adjustedRecord.calculateRecordState(RecordState.FAILED);
                    records.updateState(adjustedRecord.getRecord(), newState);
                    log.error("録音の有効期限が過ぎています。録音は失敗しました。", reserve);
                }
                break;
            case RUNNING:
                // A record still marked RUNNING that the radio is not recording means the
                // recording stopped without finishing, for example because the program exited.
                if (!radio.isRecording(adjustedRecord.getRecord())) {
                    var newState = adjustedRecord.calculateRecordState(RecordState.FAILED);
                    records.updateState(adjustedRecord.getRecord(), newState);
                    log.error("録音が失敗しました。録音中に予期せず本ソフトウェアが終了した可能性があります。", reserve);
                }
                break;
            case FAILED:
            case FINISHED:
                break;

            default:
                throw new IllegalArgumentException("不正な RecordState です");
            }
        }

        if (preference.isAutoRemoveCompletedRecording) {
            var targets = new ArrayList<Record>();
            var allRecord = records.getList();

            // Only FINISHED records whose updatedAt is older than now minus 7 days are removed;
            // failed records are kept.
            var before7Days = LocalDateTime.now().minusDays(7);

            for (var record: allRecord) {
                var date = record.getUpdatedAt().toLocalDateTime();
                if (record.getLastStatus().equals(RecordState.FINISHED) && date.isBefore(before7Days)) {
                    targets.add(record);
                }
            }
            if (!targets.isEmpty()) {
                records.removes(targets);
            }
        }

        log.trace("finish check reserve list");
    }

    /**
     * Returns true if a timer already exists or was just scheduled, and false if the executor
     * rejects it or an argument is invalid.
     */
    public synchronized Boolean addTask(@NonNull Record record) {
        var id = record.getId();
        if (recordTimerList.containsKey(id)) {
            return true;
        }

        try {
            var adjustedRecord     = new AdjustedRecord(preference.getSetting().getAdjustRecording(), record);
            var start = adjustedRecord.getAdjustedStartDateTime();
            var now = LocalDateTime.now();
            long delaySeconds;
            // A start that has already passed runs at once. Both times use the same UTC offset, so
            // the offset cancels out; for example, a 21:00:00 start seen at 20:57:30 gives a delay
            // of 150 seconds.
            if (now.isAfter(start)) {
                delaySeconds = 0L;
            } else {
                delaySeconds = start.toEpochSecond(ZoneOffset.UTC) - now.toEpochSecond(ZoneOffset.UTC);
            }

            var scheduledFuture = executor.schedule(builder.build(radio, this, record), delaySeconds, TimeUnit.SECONDS);
            recordTimerList.put(id, scheduledFuture);
            log.info("set timer at " + now + ", delaySeconds: " + delaySeconds);
            return true;
        } catch (RejectedExecutionException | IllegalArgumentException e) {
            log.error(e.getMessage(), record, e);
        }
        return false;
    }

    /**
     * Cancels the record's pending timer and interrupts it if it is running; ids without a timer
     * are ignored.
     */
    public synchronized void removeTask(@NonNull Record record) {
        var id = record.getId();
        if (!recordTimerList.containsKey(id)) {
            return;
        }
        // When cancel fails the entry is kept, so a later addTask for this id will not schedule a
        // new timer.
        if (!recordTimerList.get(id).cancel(true)) {
            // 既に完了またはキャンセル済みの可能性がある
            log.error("タイマーの解除が失敗しました: " + recordTimerList.get(id).toString());
            return;
        }
        recordTimerList.remove(id);
    }

    /**
     * Called by Recording when its timer fires; the entry is removed without cancelling, so the
     * same record can be scheduled again on a later poll.
     */
    public synchronized void startTask(@NonNull Record record) {
        var id = record.getId();
        recordTimerList.remove(id);
    }

    /**
     * Cancels every pending timer and stops the executor; recordTimerList is not cleared.
     */
    public synchronized void close() {
        for (var entry: recordTimerList.entrySet()) {
            entry.getValue().cancel(true);
        }
        executor.shutdownNow();
    }
}
