/*
 * Hands out new executors from the standard Executors factory methods, one fresh instance per
 * call; the caller owns each one and must shut it down.
 */
package com.fennenex.netradio.desktop.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ExecutorServiceFactory {
    public ExecutorService newCachedThreadPool() {
        return Executors.newCachedThreadPool();
    }

    public ScheduledExecutorService newSingleThreadScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    public ScheduledExecutorService newScheduledThreadPool(int size) {
        return Executors.newScheduledThreadPool(size);
    }
}
