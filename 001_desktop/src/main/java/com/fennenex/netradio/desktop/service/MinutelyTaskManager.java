/*
 * Runs registered tasks once a minute on a single scheduled thread, with the first run aligned to
 * the start of the next clock minute. Tasks run one after another in the order they were added, so
 * a slow task delays the rest.
 */
package com.fennenex.netradio.desktop.service;

import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 定期タスクを管理します.
 */
@Slf4j
public class MinutelyTaskManager {
    private static final int UPDATE_CYCLE_SECONDS = 60;
    /**
     * forEach walks a snapshot of this copy-on-write list, so tasks added or removed during a run
     * take effect on the next run.
     */
    private final List<Runnable> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledFuture<?> scheduledFuture;

    /**
     * 定期タスクを管理オブジェクトを作成します.
     *
     * @param factory Executorインスタンスを生成するファクトリ
     */
    protected MinutelyTaskManager(ExecutorServiceFactory factory){
        var executor = factory.newSingleThreadScheduledExecutor();
        // Example: created at 12:00:45, wait is 15 s, so runs fall near the start of each minute;
        // at second 0 the wait is a full 60 s.
        var wait = UPDATE_CYCLE_SECONDS - LocalTime.now().getSecond();
        scheduledFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                log.trace("start minutely tasks");

                // start minutely tasks
                tasks.forEach(task -> {
                    // A task that throws ends this run, and scheduleAtFixedRate then suppresses
                    // every later run.
                    task.run();
                });

                log.trace("finish minutely tasks");
            }
        }, wait, UPDATE_CYCLE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 定期タスクを追加します.
     *
     * @param task 定期タスク
     */
    public synchronized void addTask(@NonNull Runnable task){
        tasks.add(task);
    }

    /**
     * 定期タスクを削除します.
     *
     * @param task 定期タスク
     */
    public synchronized void removeTask(@NonNull Runnable task){
        // Removing a task that is not registered throws, so each add allows exactly one remove.
        if(!tasks.contains(task)){
            throw new IllegalArgumentException();
        }
        tasks.remove(task);
    }
}
