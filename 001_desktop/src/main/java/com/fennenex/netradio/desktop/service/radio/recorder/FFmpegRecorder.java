/*
 * Records a stream by running one FFmpeg process that copies the audio into a temporary .m4a file
 * and, when auto-export is on and the trial has not expired, also writes a second, converted
 * temporary file. start sets the record to RUNNING and reads it back from the store. It then
 * builds the FFmpeg arguments and runs the process on a background thread, passing this object as
 * the completion consumer. When FFmpeg ends, accept moves the temporary files to their final paths
 * through the inherited finishing, stores FINISHED or FAILED, and then calls the base callback.
 * Fields set in start are read in accept, so start must run first.
 */
package com.fennenex.netradio.desktop.service.radio.recorder;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.AutoExport;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.ExportITunesTask;
import com.fennenex.netradio.desktop.util.Util;
import com.fennenex.netradio.desktop.util.ffmpeg.FFmpeg;
import com.fennenex.netradio.desktop.util.ffmpeg.FFmpeg.FileParams;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public class FFmpegRecorder extends Recorder {
    /**
     * The record as re-read from the store after the RUNNING update; its progress is updated by
     * the listener.
     */
    @Getter
    private Record record = null;
    private Program program = null;
    /**
     * Starts as the planned path; accept replaces it with the path finishing actually used, which
     * may carry a " 2"-style suffix.
     */
    @Getter
    private Path output = null;
    /**
     * The program's start time if a program was given, otherwise the record's start; it becomes
     * the file's modification time.
     */
    private LocalDateTime startDateTime = null;

    private FFmpeg ffMpeg;
    private URI tempFile;
    /**
     * Set only when auto-export is active; accept exports only when both of these are non-null.
     */
    private URI tempExportFile;
    private Path autoExportFile;
    /**
     * Adjusted length, capped at 15 minutes for an expired trial; stays null when the record has
     * no duration.
     */
    private Duration duration;

    /**
     * Kept in a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be garbage-collected and progress updates would silently stop.
     */
    private ChangeListener<Number> listener;

    FFmpegRecorder(Setting setting, Activation activation, Records records) {
        super(setting, activation ,records);
    }

    @Override
    public void accept(Boolean isSuccess) {
        // stop() cancels FFmpeg. A cancelled run gets no state update and its temporary files are
        // left where they are; the callback still lets the recorder go.
        if (ffMpeg.isCancelled()) {
            // 録音停止する場合、後処理は必要なし
            super.accept(isSuccess);
            return;
        }

        RecordState newState = null;
        if (!isSuccess) {
            newState = new AdjustedRecord(setting.getAdjustRecording(), record).calculateRecordState(RecordState.FAILED);
            log.error("録音が失敗しました: {}", record.toString());
        } else {
            try {
                // 録音完了時のファイル後処理
                output = finishing(tempFile, startDateTime, output);

                // The trial status is checked again at completion, independent of the check made
                // in start.
                boolean isTrialExpired = activation.getStatus().equals(Activation.State.EXPIRED_TRIAL);

                // 自動書き出し
                // 体験版の制限範囲を超える場合は、自動書き出しを行わない
                if (!isTrialExpired && Objects.nonNull(tempExportFile) && Objects.nonNull(autoExportFile)) {
                    // The returned path is discarded, so the exported file's real name may differ
                    // from autoExportFile if a numbered suffix was needed.
                    finishing(tempExportFile, startDateTime, autoExportFile);
                }

                // Runs synchronously on the thread that delivered the FFmpeg callback, before the
                // state is stored.
                if (!isTrialExpired && setting.getEnableAutoExportITunes()) {
                    List<Path> targetFiles = Arrays.asList(output);
                    ExportITunesTask task = new ExportITunesTask(targetFiles);
                    task.run();
                }

                newState = new AdjustedRecord(setting.getAdjustRecording(), record).calculateRecordState(RecordState.FINISHED);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                newState = new AdjustedRecord(setting.getAdjustRecording(), record).calculateRecordState(RecordState.FAILED);
            }
        }
        // Both branches set newState, so the store always receives FINISHED or FAILED (as
        // adjusted) before the callback fires.
        records.updateState(record, newState);

        super.accept(isSuccess);
    }

    @Override
    public Boolean isRecording() {
        if (Objects.isNull(ffMpeg)) {
            return false;
        }
        return !ffMpeg.isDone();
    }

    @Override
    public Boolean isCancelled() {
        if (Objects.isNull(ffMpeg)) {
            return false;
        }
        return ffMpeg.isCancelled();
    }

    @Override
    public void start(@NonNull final Record target, @NonNull final URI uri, Map<String, String> headers, final Program program) {
        try {
            // An expired trial rejects these two record types; the exception is caught below, so
            // no state change happens, FFmpeg never starts, and the callback is not invoked.
            if (activation.isExpiredTrial() && (target.getType().equals(RecordType.RECORD_RADIKO_TIME_FREE) || target.getType().equals(RecordType.RECORD_RADIRU2_ON_DEMAND))) {
                throw new IllegalStateException("無料版はこの番組を録音できません。");
            }

            AdjustRecording adjust = setting.getAdjustRecording();

            AdjustedRecord adjustedTarget = new AdjustedRecord(adjust, target);
            // The record is marked RUNNING first, then re-fetched by id so the fields below use
            // the stored copy.
            RecordState newState = adjustedTarget.calculateRecordState(RecordState.RUNNING);
            records.updateState(adjustedTarget.getRecord(), newState);

            Optional<Record> res = records.getById(adjustedTarget.getRecord().getId());
            if (!res.isPresent()) {
                // A record missing from the store ends start here; the catch below only logs it.
                throw new IllegalArgumentException();
            }

            AdjustedRecord adjustedRecord = new AdjustedRecord(adjust, res.get());

            this.record = adjustedRecord.getRecord();
            this.program = program;

            this.output = calculateOutputPath(adjustedRecord.getRecord(), program);
            this.startDateTime = Objects.isNull(program) ? adjustedRecord.getRecord().getStartDateTime() : program.getStart();

            List<String> options = new ArrayList<>();
            // -y overwrites the just-created temporary file, and error-level logging keeps FFmpeg
            // output to errors.
            options.add("-y");
            options.add("-loglevel");
            options.add("error");

            if (Objects.nonNull(headers) && headers.size() > 0) {
                // Each header becomes its own -headers option in "Name: value" form.
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    options.add("-headers");
                    options.add(String.format("%s: %s", entry.getKey(), entry.getValue()));
                }
            }

            ArrayList<FileParams> inFiles = new ArrayList<>();
            FileParams inFile = FileParams.of(new ArrayList<>(), uri);
            inFiles.add(inFile);

            ArrayList<FileParams> outFiles = new ArrayList<>();
            List<String> outfileOptions = new ArrayList<>();

            DateTimeFormatter df = DateTimeFormatter.ofPattern("HH:mm:ss");
            // Without a duration, no -t limit is added, and progress is reported unscaled.
            if (record.hasDuration()) {
                duration = adjustedRecord.getAdjustedDuration();

                // 無料版の録音時間は15分に制限
                if (activation.isExpiredTrial() && duration.getSeconds() > 60 * 15) {
                    duration = Duration.ofSeconds(60 * 15);
                }

                // These two types get no -t limit even when a duration is known; the limit applies
                // only to the other types.
                if (!adjustedRecord.getRecord().getType().equals(RecordType.RECORD_RADIKO_TIME_FREE) && !adjustedRecord.getRecord().getType().equals(RecordType.RECORD_RADIRU2_ON_DEMAND)) {
                    outfileOptions.add("-t");
                    log.info("duration(sec): " + duration.getSeconds());
                    // Formats seconds as HH:mm:ss, e.g. 5400 s gives "01:30:00";
                    // LocalTime.ofSecondOfDay accepts only values below 86400, so the duration
                    // must be under one day.
                    String d = df.format(LocalTime.ofSecondOfDay(duration.getSeconds()));
                    outfileOptions.add(d);
                }
            }

            // タグ情報は録音完了後の後処理で一時ファイルに書き込む
            setMetaData(adjustedRecord.getRecord(), program);

            // -vn drops any video stream, and "-acodec copy" stores the audio without re-encoding.
            outfileOptions.add("-vn");
            outfileOptions.add("-acodec");
            outfileOptions.add("copy");

            // 一時ファイルの作成
            tempFile = Util.createTempFilePath("", ".m4a").toUri();
            FileParams outFile = FileParams.of(outfileOptions, tempFile);
            outFiles.add(outFile);

            // 録音データの自動書き出し
            // 体験版は自動書き出し機能を使用しない
            if (!activation.isExpiredTrial() && setting.getEnableAutoExport()) {
                AutoExport autoExport = setting.getAutoExport();

                ConvertMethod convertMethod = autoExport.getConvertMethod();
                tempExportFile = Util.createTempFilePath("", "."+convertMethod.getFileExtension()).toUri();

                // The export keeps the main output's base name and swaps in the converter's
                // extension, e.g. "show.m4a" becomes "show.<ext>".
                String fileName = FilenameUtils.removeExtension(output.getFileName().toString());
                autoExportFile = Paths.get(autoExport.getPath(), fileName + "." + convertMethod.getFileExtension());

                List<String> exportFileOptions = new ArrayList<>();
                // Like the main output, a record without a duration gets no -t limit.
                if (Objects.nonNull(duration) && !adjustedRecord.getRecord().getType().equals(RecordType.RECORD_RADIKO_TIME_FREE) && !adjustedRecord.getRecord().getType().equals(RecordType.RECORD_RADIRU2_ON_DEMAND)) {
                    exportFileOptions.add("-t");
                    String d = df.format(LocalTime.ofSecondOfDay(duration.getSeconds()));
                    exportFileOptions.add(d);
                }

                Bitrate bitrate = autoExport.getBitrate();
                // Codec and bitrate options come from the configured conversion method, unlike the
                // main output, which copies the audio.
                exportFileOptions.addAll(convertMethod.getFFmpegExportFileOptions(bitrate));

                FileParams exportFile = FileParams.of(exportFileOptions, tempExportFile);
                outFiles.add(exportFile);
            }

            // Both outputs share one FFmpeg run, so the input is read once; passing this makes
            // FFmpeg call accept when it ends.
            ffMpeg = FFmpeg.of(options, true, inFiles, outFiles, this);
            ffMpeg.getOutTimeMicroSecondProperty().ifPresent(outTimeMicroSecondProperty -> {
                if (Objects.nonNull(duration) && duration.getSeconds() > 0) {
                    long durationMilliSecond = duration.toMillis();

                    listener = (observable, oldValue, newValue) -> {
                        if(Objects.nonNull(newValue) && oldValue != newValue) {
                            // The property is in microseconds; dividing by 1000 gives
                            // milliseconds, e.g. 450,000,000 µs against a 900 s (900,000 ms)
                            // duration gives 50 % progress.
                            double milliSecond = newValue.doubleValue()/1000;
                            record.setProgress(milliSecond/durationMilliSecond*100);
                        }
                    };

                    outTimeMicroSecondProperty.addListener(new WeakChangeListener<>(listener));
                } else {
                    listener = (observable, oldValue, newValue) -> {
                        // With no usable duration, progress receives the raw out-time value rather
                        // than a percentage.
                        record.setProgress((Double) newValue);
                    };

                    outTimeMicroSecondProperty.addListener(new WeakChangeListener<>(listener));
                }
            });

            // A new pool is created on each start; shutdown after execute lets the submitted run
            // finish and then lets the threads end.
            ExecutorService executorService = Executors.newCachedThreadPool();
            executorService.execute(ffMpeg);

            executorService.shutdown();
        } catch (IOException | URISyntaxException | IllegalArgumentException | IllegalStateException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public Boolean stop() {
        if (Objects.isNull(ffMpeg)) {
            log.error("ffmpeg はまだ実行されていません");
            return false;
        }

        // Interrupts the run; accept then sees isCancelled and skips post-processing.
        return ffMpeg.cancel(true);
    }
}
