/*
 * Runs one ffmpeg process as a cancellable task and reports whether it succeeded. The factory
 * builds the whole command line from global options and per-file input and output parameters.
 * Running the task may start a Progress listener that ffmpeg streams to, then starts the process
 * and a sleep block, and waits for the process to exit. When the task finishes or is cancelled,
 * done passes true or false to the optional callback, and close stops whatever is still running
 * and lifts the sleep block.
 */
package com.fennenex.netradio.desktop.util.ffmpeg;

import com.fennenex.netradio.desktop.util.PreventSleep;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyDoubleProperty;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
public class FFmpeg extends FutureTask<Boolean> {

    /**
     * Kept next to FutureTask's own reference so that done can close it and the progress property
     * can be reached.
     */
    private final FFmpegCallable callable;
    /**
     * May be null, in which case done skips it.
     */
    private final Consumer<Boolean> callback;

    /**
     * Empty unless the task was built with progress enabled; while ffmpeg runs, the property holds
     * the last out_time_ms value it reported.
     */
    public Optional<ReadOnlyDoubleProperty> getOutTimeMicroSecondProperty() {
        return callable.getOutTimeMicroSecondProperty();
    }

    protected FFmpeg(FFmpegCallable callable, Consumer<Boolean> callback) {
        super(callable);
        this.callable = callable;
        this.callback = callback;
    }

    /**
     * The command is built here, before anything runs, so a failure to open the progress socket is
     * thrown from this factory.
     */
    public static FFmpeg of(List<String> options, Boolean enableProgress, @NonNull List<FileParams> inFiles, @NonNull List<FileParams> outFiles, Consumer<Boolean> callback) throws IOException, URISyntaxException {
        return new FFmpeg(new FFmpegCallable(options, enableProgress, inFiles, outFiles), callback);
    }

    public static FFmpeg of(List<String> options, Boolean enableProgress, @NonNull List<FileParams> inFiles, @NonNull List<FileParams> outFiles) throws IOException, URISyntaxException {
        return of(options, enableProgress, inFiles, outFiles, null);
    }

    /**
     * FutureTask calls this once, after normal completion, an exception or cancellation. If call
     * threw instead of returning, get throws ExecutionException, which is only logged, so the
     * callback is not invoked in that case.
     */
    @Override
    protected void done() {
        if (this.isCancelled()) {
            if (Objects.nonNull(this.callback)) {
                this.callback.accept(false);
            }
            // A cancelled task is closed too, so the ffmpeg process stops with it.
            this.callable.close();
            return;
        } else {
            if (Objects.nonNull(this.callback)) {
                try {
                    this.callback.accept(this.get());
                } catch (InterruptedException | ExecutionException ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        }
        // Reached after every non-cancelled outcome, success or failure, so a still-running
        // listener is stopped and the sleep block is ended.
        this.callable.close();
    }

    @Getter
    public static class FileParams {

        private final List<String> options;
        private final URI uri;

        private FileParams(List<String> options, URI file) {
            this.options = new ArrayList<>(options);
            this.uri = file;
        }

        public static FileParams of(@NonNull List<String> options, @NonNull URI file) {
            return new FileParams(options, file);
        }

    }

    protected static class FFmpegCallable implements Callable<Boolean> {

        /**
         * Full argument list with the ffmpeg executable first; it is filled only by the
         * constructor.
         */
        private final List<String> command = new ArrayList<>();

        private final Progress progress;

        /**
         * Future of the running process. It is null until call starts the process, and close
         * checks for that.
         */
        private Future<ProcessResult> task;

        /**
         * True only after PreventSleep.start reported success, so close pairs it with a single
         * end; volatile because close may run on a different thread than call.
         */
        private volatile boolean preventingSleep = false;

        public FFmpegCallable(List<String> options, Boolean enableProgress, @NonNull List<FileParams> inFiles, @NonNull List<FileParams> outFiles) throws IOException, URISyntaxException {
            command.add(Util.getFFPath(Util.FFType.FFMPEG).toString());
            if (Objects.nonNull(options) && options.size() > 0) {
                command.addAll(options);
            }
            // ffmpeg connects to the listener's loopback tcp URI and writes its key=value progress
            // lines there.
            if (enableProgress) {
                this.progress = Progress.newInstance();
                command.add("-progress");
                command.add(this.progress.getUri().toString());
            } else {
                progress = null;
            }
            for (FileParams in : inFiles) {
                List<String> inOptions = in.getOptions();
                if (Objects.nonNull(inOptions)) {
                    for (String option : inOptions) {
                        command.add(option);
                    }
                }
                command.add("-i");
                URI uri = in.getUri();
                // A scheme containing file becomes a local filesystem path; any other URI, such as
                // a stream address, is passed as its ASCII text.
                if (uri.getScheme().contains("file")) {
                    command.add(Paths.get(uri).toString());
                } else {
                    command.add(uri.toASCIIString());
                }
            }
            for (FileParams out : outFiles) {
                List<String> outOptions = out.getOptions();
                if (Objects.nonNull(outOptions)) {
                    for (String option : outOptions) {
                        command.add(option);
                    }
                }
                URI uri = out.getUri();
                if (uri.getScheme().contains("file")) {
                    command.add(Paths.get(uri).toString());
                } else {
                    command.add(uri.toASCIIString());
                }
            }
        }

        public Optional<ReadOnlyDoubleProperty> getOutTimeMicroSecondProperty() {
            if (Objects.nonNull(this.progress)) {
                return Optional.of(this.progress.outTimeMicroSecondProperty());
            }
            return Optional.empty();
        }

        @Override
        public Boolean call() throws Exception {
            log.trace("start FFmpeg");
            try {
                if (Objects.nonNull(this.progress)) {
                    // The listener gets its own thread. shutdown only refuses new submissions, so
                    // the listener keeps running until it ends.
                    ExecutorService progressService = Executors.newCachedThreadPool();
                    progressService.submit(this.progress);
                    progressService.shutdown();
                }

                // Stdout goes to the info log and stderr to the error log. exitValues(0) makes any
                // other exit code fail the future, which reaches the catch below as
                // ExecutionException.
                task = new ProcessExecutor()
                        .command(command)
                        .redirectOutput(Slf4jStream.of(getClass()).asInfo())
                        .redirectError(Slf4jStream.of(getClass()).asError())
                        .exitValues(0)
                        .start()
                        .getFuture();

                // Started only after the process has launched, so a launch failure leaves no sleep
                // block to undo.
                preventingSleep = PreventSleep.start();

                // Blocks until ffmpeg exits. Cancelling the FFmpeg task interrupts this wait, and
                // the resulting InterruptedException is not caught here.
                ProcessResult result = task.get();

                log.trace("finish FFmpeg");
                return true;

            } catch (IOException | ExecutionException ex) {
                log.error(ex.toString());
                log.error("command: " + String.join(" ", command));
                // Stops the listener, whose done closes the server socket, because ffmpeg may
                // never send progress=end.
                if (Objects.nonNull(this.progress)) {
                    this.progress.cancel(true);
                }
                log.trace("finish FFmpeg");
                return false;
            }
        }

        /**
         * Safe to call more than once, because finished futures are skipped. PreventSleep.end()
         * runs only once, and only after a successful PreventSleep.start().
         */
        public void close() {
            if (Objects.nonNull(this.progress) && !this.progress.isDone()) {
                this.progress.cancel(true);
            }
            if (Objects.nonNull(task) && !task.isDone()) {
                task.cancel(true);
            }
            if (preventingSleep) {
                preventingSleep = false;
                PreventSleep.end();
            }
        }

    }

}
