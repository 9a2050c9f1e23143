package com.fennenex.netradio.desktop;

import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Test helper: starts the JavaFX toolkit (under Xvfb) and the program's services as Desktop.start
 * does, and runs code on the FX thread.
 */
public final class Fx {

    private static Stage stage;
    private static boolean servicesStarted;

    private Fx() {
    }

    public static synchronized void startToolkit() throws Exception {
        if (stage == null) {
            var started = new CompletableFuture<Void>();
            Platform.startup(() -> started.complete(null));
            started.get();
            Platform.setImplicitExit(false);
            stage = call(Stage::new);
        }
    }

    /**
     * Service.init as the program runs it at start, then waits until the records are loaded and the
     * scheduler listens.
     */
    public static synchronized void startServices() throws Exception {
        if (!servicesStarted) {
            servicesStarted = true;
            startToolkit();
            run(() -> Service.INSTANCE.init(stage, Util.getFFPath(Util.FFType.FFPLAY)));
            waitFor(Duration.ofSeconds(30), () -> !Service.INSTANCE.getRecords().isUpdating());
            // Service.changed starts the scheduler on the FX thread once the records are loaded.
            call(() -> null);
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the FX thread and waits for it. */
    public static void run(Action action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs ffmpeg with these arguments (after -y -loglevel error), e.g. to make a tagged m4a:
     * ffmpeg("-f", "lavfi", "-i", "sine=d=2", "-metadata", "genre=Jazz", "a.m4a").
     */
    public static void ffmpeg(String... args) throws Exception {
        var command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("ffmpeg failed: " + command);
        }
    }

    public static void waitFor(Duration timeout, BooleanSupplier condition) throws InterruptedException {
        var end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }
}
