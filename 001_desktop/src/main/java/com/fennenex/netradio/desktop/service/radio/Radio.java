/*
 * Owns the two broadcasters, radiko and radiru2, and the RecordService they share, and exposes an
 * enabled flag that follows network connectivity. init() waits for the first connection, then
 * initialize() runs each broadcaster's init, keeps enabled in step with later connectivity changes
 * and sets it to true. getService returns a broadcaster by type.
 */
package com.fennenex.netradio.desktop.service.radio;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Internet;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.records.Records;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Radio implements Disposeable {

    @Getter
    private final RecordService recordService;
    private final Setting setting;
    private final Internet internet;
    private final Radiko radiko;
    private final Radiru2 radiru2;
    /**
     * Starts false and is first set true in initialize, so the radio reports disabled until a
     * connection has been seen.
     */
    private final BooleanProperty enabled = new SimpleBooleanProperty(false);
    private ChangeListener<Boolean> connectedListener;

    public ReadOnlyBooleanProperty enabledProperty() {
        return enabled;
    }

    public Boolean isEnabled() {
        return enabled.get();
    }

    protected void setEnabled(Boolean value) {
        enabled.set(value);
    }

    public Radio(@NonNull Setting setting,
                 @NonNull Activation activation,
                 @NonNull Records records,
                 @NonNull Internet internet) {
        this.setting = setting;
        this.internet = internet;

        // Both broadcasters get this same RecordService, so recordings from either are tracked and
        // capped in one list.
        this.recordService = new RecordService(setting, activation, records);
        this.radiko = new Radiko(activation, setting, recordService);
        this.radiru2 = new Radiru2(activation, setting, recordService);
    }

    public void init() {
        log.trace("start init");
        // 最初の接続を待ってからRadioの有効化を行う
        // ネットワーク接続が有効なら即時実施、そうでなければリスナを登録して有効化
        if (internet.isConnected()) {
            initialize();
        } else {
            // Runs once: on the first change to true it unregisters itself before initializing, so
            // later reconnects never repeat initialize.
            connectedListener = (observable, oldValue, newValue) -> {
                if (Objects.nonNull(newValue) && oldValue != newValue && newValue) {
                    internet.connectedProperty().removeListener(connectedListener);
                    initialize();
                }
            };
            internet.connectedProperty().addListener(connectedListener);
        }
        log.trace("finish init");
    }

    protected void initialize() {
        List<Broadcaster> broadcasters = Arrays.asList(radiko, radiru2);
        for (Broadcaster broadcaster : broadcasters) {
            // Each broadcaster gets its own try block, so an exception from radiko is logged and
            // radiru2 is still initialized.
            try {
                broadcaster.init();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // Stays registered: after initialization, losing the connection sets enabled to false and
        // regaining it sets it back to true.
        internet.connectedProperty().addListener((observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue && isEnabled() != newValue) {
                setEnabled(newValue);
            }
        });
        this.setEnabled(true);
    }

    /**
     * Never sets enabled itself; a change can only reach enabled through the listener added in
     * initialize.
     */
    public void checkEnabled() {
        internet.check();
    }

    /**
     * A null type is rejected by the Lombok check; any other constant raises
     * IllegalArgumentException.
     */
    public Broadcaster getService(@NonNull BroadcasterType type) {
        switch (type) {
            case radiko:
                return radiko;
            case radiru2:
                return radiru2;
            default:
                throw new IllegalArgumentException("存在しない RadioType です");
        }
    }

    @Override
    public void dispose() {
        recordService.dispose();
    }

    /**
     * True when a recorder in the shared service holds a record whose id matches ignoring case; a
     * null or empty id gives false.
     */
    public Boolean isRecording(@NonNull Record record) {
        return recordService.getRecorderByRecordId(record.getId()).isPresent();
    }

    public void cancelRecording(@NonNull Record record) {
        recordService.cancel(record);
    }
}
