/*
 * Tracks running recorders in an observable JavaFX list capped at ten. start creates a Recorder
 * for the record's type, adds it to the list and gives it a callback that removes it when it
 * finishes. Lookups by id, cancel and dispose all read this same list.
 */
package com.fennenex.netradio.desktop.service.radio;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.recorder.Recorder;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordService implements Disposeable {
    private static final int MAX_RECORDER_NUM = 10;

    private final Setting setting;
    private final Activation activation;
    private final Records records;
    private final ListProperty<Recorder> recorderList =
            new SimpleListProperty<>(FXCollections.observableList(new ArrayList<>()));

    public ReadOnlyListProperty<Recorder> recorderListProperty() {
        return recorderList;
    }

    public RecordService(Setting setting,
                         Activation activation,
                         Records records) {
        this.setting = setting;
        this.activation = activation;
        this.records = records;
    }

    public void start(@NonNull Record target, @NonNull URI uri, Map<String, String> headers, Program program) {
        try {
            // With ten recorders already listed, the IOException is caught below and only logged,
            // so the caller gets no sign that nothing started.
            if (recorderList.size() >= MAX_RECORDER_NUM) {
                throw new IOException("同時録音可能な最大数を超過しました（最大10番組まで）");
            }
            Recorder recorder = Recorder.of(setting, activation, records, target.getType());
            recorderList.add(recorder);
            // The callback ignores isSuccess, so failed and successful recordings alike leave the
            // list; it is set before start so an immediate finish is still handled.
            recorder.setCallback(isSuccess -> removeRecorder(recorder));
            recorder.start(target, uri, headers, program);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    public Optional<Recorder> getRecorderByRecordId(String id) {
        // Returns the first recorder whose record id equals id ignoring case, skipping recorders
        // with no record yet.
        if (Util.isNullOrEmpty(id)) return Optional.empty();
        return recorderList.stream()
                .filter(r ->
                        Objects.nonNull(r.getRecord())
                                && r.getRecord().getId().equalsIgnoreCase(id))
                .findFirst();
    }

    public Boolean removeRecorder(Recorder recorder) {
        Optional<Recorder> found = recorderList.stream()
                .filter(r -> r.equals(recorder))
                .findFirst();
        if (!found.isPresent()) return false;

        Recorder target = found.get();
        // A recorder still recording is stopped before removal; false means it was not in the
        // list.
        if (target.isRecording()) {
            target.stop();
        }
        return recorderList.remove(target);
    }

    public int count() {
        return recorderList.size();
    }

    public void cancel(Record record) {
        getRecorderByRecordId(record.getId())
                .ifPresent(recorder -> {
                    // Stops only when the record's last status is RUNNING; with no matching
                    // recorder nothing happens.
                    if (record.getLastStatus().equals(RecordState.RUNNING)) {
                        recorder.stop();
                    }
                });
    }

    @Override
    public void dispose() {
        int count = count();
        // Always reads index 0, so each pass reaches a new recorder only if stop() removes the
        // current one, for example through the callback set in start; the isEmpty check guards
        // get(0).
        for (int i = 0; i < count; i++) {
            if (!recorderList.isEmpty()) {
                Recorder recorder = recorderList.get(0);
                recorder.stop();
            }
        }
    }
}
