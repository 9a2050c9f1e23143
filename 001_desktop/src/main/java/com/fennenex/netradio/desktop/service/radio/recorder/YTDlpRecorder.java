/*
 * Records one stream by running the yt-dlp program as a child process inside a FutureTask, then
 * finishes the recording when that task reports back. start works out the output and temp paths
 * and metadata, has YTDlp build the command, marks the record RUNNING, and launches both the task
 * and a progress ticker. When the task ends, YTDlp.done frees the process and sleep prevention
 * through YTDlpCallable.close, then calls accept with the result. accept stops the ticker,
 * optionally auto-exports, calls finishing, optionally exports to iTunes and stores the final
 * state. stop cancels the ticker and the task, which takes the cancelled branch of accept.
 */
package com.fennenex.netradio.desktop.service.radio.recorder;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.AutoExport;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.ExportITunesTask;
import com.fennenex.netradio.desktop.util.Exporter;
import com.fennenex.netradio.desktop.util.PreventSleep;
import com.fennenex.netradio.desktop.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

/**
 * Each instance drives one recording: record, output, tempFile and task are set by start and then
 * read by accept and stop.
 */
@Slf4j
public class YTDlpRecorder extends Recorder {

	/**
	 * After a successful launch this is the list's current entry for the target; if the command
	 * could not be built it is the target itself.
	 */
	@Getter
	private Record record = null;
	private Program program = null;
	@Getter
	private Path output = null;
	/**
	 * Path where the extracted audio is expected: the temp .mp4 path with .m4a in its place.
	 */
	private URI tempFile;
	/**
	 * Stays null until start launches a process, so isRecording and isCancelled report false
	 * before then.
	 */
	private FutureTask<Boolean> task = null;
	/**
	 * Ticker that raises the record's progress while the process runs; it is cancelled in stop and
	 * in accept.
	 */
	private ScheduledFuture<?> progressTask = null;
	private ScheduledExecutorService progressService = null;

	protected YTDlpRecorder(Setting setting, Activation activation, Records records) {
		super(setting, activation, records);
	}

	@Override
	public Boolean isRecording() {
		if (Objects.isNull(task))
			return false;
		return !task.isDone();
	}

	@Override
	public Boolean isCancelled() {
		if (Objects.isNull(task))
			return false;
		return task.isCancelled();
	}

	@Override
	public void start(final @NonNull Record target, final @NonNull URI uri, final Map<String, String> headers, final Program program) {
		try {

			if (activation.isExpiredTrial()) {
				throw new IllegalStateException("無料版はこの番組を録音できません。");
			}

			this.output = super.calculateOutputPath(target, program);
			this.program = program;

			// The temp file name is shared by both files: for example, a temp path of /tmp/abc.mp4
			// gives a tempFile of /tmp/abc.m4a.
			final var preProcessingTempFile = Util.createTempFilePath("", ".mp4");
			final var tempDir = preProcessingTempFile.getParent();
			final var fileName = preProcessingTempFile.getFileName();
			this.tempFile = Paths.get(tempDir.toString(), Util.removeExtension(fileName.toString()) + ".m4a").toUri();

			// Metadata is set before launch, so that accept can pass this.metaData to the
			// exporter.
			this.setMetaData(target, program);

			// These flags give yt-dlp the bundled ffmpeg, let it overwrite the temp file, pick the
			// best single-file format ("-f b") and extract the audio ("-x").
			final var options = Arrays.asList("--ffmpeg-location", Util.getFFPath(Util.FFType.FFMPEG).toString(), "--force-overwrites", "-f", "b", "-x");
			// The result is empty when the yt-dlp executable cannot be found.
			final var result = YTDlp.of(options, uri, preProcessingTempFile.toUri(), this);

			if (result.isPresent()) {

				this.records.updateState(target, RecordState.RUNNING);
				this.record = this.records.getById(target.getId()).orElseThrow(() -> new IOException("録音情報が見つかりません。"));

				task = result.get();

				// The pool runs only this task, and shutdown lets its thread end once the task
				// finishes without blocking here.
				final ExecutorService executorService = Executors.newCachedThreadPool();
				executorService.execute(task);
				executorService.shutdown();

				// 進捗は経過を示すだけの擬似値
				record.setProgress(0d);
				progressService = Executors.newSingleThreadScheduledExecutor();
				// Each tick adds 1 on the FX thread, so after 3 seconds the value is about 10.
				progressTask = progressService.scheduleAtFixedRate(() -> Platform.runLater(() -> record.setProgress(record.getProgress() + 1.0)), 0, 300, TimeUnit.MILLISECONDS);

			} else {

				this.record = target;
				// With no task, the failure path of accept marks the target FAILED and still
				// notifies the superclass.
				this.accept(false);
			}

		} catch (IllegalStateException | IOException e) {
			log.error(e.getMessage(), e);
			this.records.updateState(target, RecordState.FAILED);
		}
	}

	@Override
	public Boolean stop() {
		if (Objects.isNull(task)) {
			log.error("録音はまだ実行されていません");
			return false;
		}

		if (Objects.nonNull(progressTask)) {
			progressTask.cancel(true);
			progressService.shutdown();
		}

		return task.cancel(true);

	}

	@Override
	public void accept(final Boolean isSuccess) {

		// Reached after stop(); state and files are left to the caller that cancelled, and the
		// callback lets the recorder go.
		if (Objects.nonNull(this.task) && this.task.isCancelled()) {
			super.accept(isSuccess);
			return;
		}

		if (Objects.nonNull(progressTask)) {
			progressTask.cancel(true);
			progressService.shutdown();
		}

		RecordState newState = RecordState.FINISHED;

		if (!isSuccess) {
			newState = RecordState.FAILED;
			log.error("録音が失敗しました", record.toString());
		} else {

			try {

				if (setting.getEnableAutoExport()) {
					final AutoExport autoExport = setting.getAutoExport();
					final ConvertMethod convertMethod = autoExport.getConvertMethod();
					final Bitrate bitrate = autoExport.getBitrate();

					final String fileName = FilenameUtils.removeExtension(output.getFileName().toString());
					// For example, an output of show.m4a and a file extension of mp3 give show.mp3
					// in the auto-export folder.
					final Path autoExportFile = Paths.get(autoExport.getPath(), fileName + "." + convertMethod.getFileExtension());

					final Exporter exporter = Exporter.INSTANCE;
					// A failed export throws, so finishing and the iTunes export are skipped and
					// the state becomes FAILED.
					if (!exporter.start(Paths.get(tempFile), autoExportFile, convertMethod, bitrate, this.metaData)) {
						throw new IOException("自動エクスポートが失敗しました。" + autoExport.toString());
					}
				}

				output = finishing(tempFile, record.getStartDateTime(), output);

				// The iTunes export runs synchronously, on the thread that delivered the callback.
				if (setting.getEnableAutoExportITunes()) {
					List<Path> targetFiles = Arrays.asList(output);
					final var task = new ExportITunesTask(targetFiles);
					task.run();
				}

			} catch (IOException e) {
				log.error(e.getMessage(), e);
				newState = RecordState.FAILED;
			}

		}

		// The state is written once per completed recording, before the superclass callback runs.
		records.updateState(record, newState);

		super.accept(isSuccess);
	}

	/**
	 * done() runs once the task completes, whether it returned, threw or was cancelled, and turns
	 * each outcome into one callback value.
	 */
	public static class YTDlp extends FutureTask<Boolean> {

		private final Consumer<Boolean> callback;
		private final YTDlpCallable callable;

		protected YTDlp(final YTDlpCallable callable, final Consumer<Boolean> callback) {
			super(callable);

			this.callable = callable;
			this.callback = callback;

		}

		@Override
		protected void done() {

			callable.close();

			if (this.isCancelled()) {
				callback.accept(false);
				return;
			}

			if (Objects.nonNull(callback)) {
				try {
					callback.accept(this.get());
				} catch (InterruptedException | ExecutionException e) {
					log.error(e.getMessage(), e);
					callback.accept(false);
				}
			}
		}

		/**
		 * Returns empty when the command cannot be built, and start treats that as an immediate
		 * failure.
		 */
		public static Optional<YTDlp> of(final List<String> options, final URI uri, final URI output, final Consumer<Boolean> callback) {

			Optional<YTDlpCallable> callable = YTDlpCallable.of(options, uri, output);

			if (callable.isPresent()) {
				return Optional.of(new YTDlp(callable.get(), callback));
			}

			return Optional.empty();
		}

		public static class YTDlpCallable implements Callable<Boolean> {

			private final List<String> command;

			private Future<ProcessResult> future = null;

			/**
			 * volatile because call sets it on the worker thread while close may run on the thread
			 * that cancels.
			 */
			private volatile boolean preventingSleep = false;

			protected YTDlpCallable(List<String> command) {
				this.command = command;
			}

			/**
			 * The command is laid out as [yt-dlp path, options..., source URI, "-o", output path].
			 * A missing yt-dlp executable raises FileNotFoundException, which gives an empty
			 * result.
			 */
			public static Optional<YTDlpCallable> of(final List<String> options, final URI uri, final URI output) {

				try {
					final var command = new ArrayList<String>(Arrays.asList(Util.getYTDlpPath().toString()));
					command.addAll(options);
					command.add(uri.toString());
					command.addAll(Arrays.asList("-o", Paths.get(output).toString()));

					return Optional.of(new YTDlpCallable(command));
				} catch (FileNotFoundException e) {
					log.error(e.getMessage(), e);
				}

				return Optional.empty();
			}

			@Override
			public Boolean call() throws Exception {

				final var outBuffer = new ByteArrayOutputStream();
				final var outStream = new BufferedOutputStream(outBuffer);

				final var errBuffer = new ByteArrayOutputStream();
				final var errStream = new BufferedOutputStream(errBuffer);

				try {

					preventingSleep = PreventSleep.start();

					future = new ProcessExecutor().command(command)
					.redirectOutput(Slf4jStream.of(this.getClass()).asInfo())
					.redirectError(Slf4jStream.of(this.getClass()).asError())
					.exitValues(0)
					.start().getFuture();

					// This blocks until the process exits. Cancelling the FutureTask interrupts
					// this wait.
					future.get();

				} catch (InterruptedException | InvalidExitValueException | ExecutionException e) {
					log.error(e.getMessage(), e);
					return false;
				}

				return true;
			}

			/**
			 * Called from done(), so PreventSleep.end pairs with the start in call(); if call()
			 * never ran or its start failed, end is not called.
			 */
			public void close() {
				// The process is killed only if it is still running, as after stop.
				if (Objects.nonNull(future) && !future.isDone()) {
					future.cancel(true);
				}
				if (preventingSleep) {
					// Clearing the flag first means a repeated close ends sleep prevention only
					// once.
					preventingSleep = false;
					PreventSleep.end();
				}
			}

		}

	}

}
