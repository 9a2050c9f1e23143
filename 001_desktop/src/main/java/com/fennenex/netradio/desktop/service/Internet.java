/*
 * Watches internet connectivity by fetching a fixed URL and storing the outcome in a JavaFX
 * boolean property. The constructor runs one check on the calling thread, so the property holds a
 * real result before it returns, then registers the same Runnable with MinutelyTaskManager for a
 * check each minute. check runs it on demand on the caller's thread. dispose unregisters the task
 * and must be called at most once, since removeTask throws for an unknown task.
 */
package com.fennenex.netradio.desktop.service;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * インターネット接続状況を監視します.
 */
@Slf4j
public class Internet implements Disposeable{
    /**
     * Starts true, so listeners see no change unless the first check fails.
     */
    private final BooleanProperty connected = new SimpleBooleanProperty(true);
    private final MinutelyTaskManager minutelyTaskManager;
    private final Runnable task;

    /**
     * インターネット接続状況のプロパティを返します.
     *
     * @return インターネット接続状況のプロパティ
     */
    public ReadOnlyBooleanProperty connectedProperty() {
        return connected;
    }

    /**
     * インターネットに接続しているかどうかを返します.
     *
     * @return true:接続している, false:接続していない
     */
    public Boolean isConnected() {
        return connected.get();
    }

    /**
     * インターネット接続状況を設定します.
     *
     * @param value インターネット接続状況
     */
    protected void setConnected(Boolean value) {
        connected.set(value);
    }

    /**
     * インターネット接続状況を監視オブジェクトを作成します.
     *
     * @param minutelyTaskManager 定期タスクを管理するマネージャー
     */
    protected Internet(MinutelyTaskManager minutelyTaskManager) {
        this.minutelyTaskManager = minutelyTaskManager;
        task = new CheckConnection(this, URI.create("https://www.google.com"));

        // To make it work in the initial state
        task.run();

        // run in a minute cycle
        minutelyTaskManager.addTask(task);
    }

    /**
     * 今すぐインターネット接続状況を確認します.
     */
    public void check() {
        task.run();
    }

    @Override
    public void dispose() {
        minutelyTaskManager.removeTask(task);
    }

    /**
     * インターネット接続状況を確認するRunnableを表します.<br>
     * targetがnullの場合、未接続とします.
     */
    public static class CheckConnection implements Runnable {
        private final Internet internet;
        private final URI target;

        /**
         * インターネット接続状況を確認するRunnableを作成します.
         *
         * @param internet 接続状況を保持するオブジェクト
         */
        protected CheckConnection(@NonNull Internet internet, URI target) {
            this.internet = internet;
            this.target = target;
        }

        @Override
        public void run() {
            // A null target counts as disconnected without touching the network.
            if(Objects.isNull(target)) {
                internet.setConnected(false);
                return;
            }

            try {
                // Success needs the connection to open and its response stream to be obtainable;
                // any IOException, including an HTTP error status raised by getInputStream, counts
                // as disconnected.
                var connection = target.toURL().openConnection();
                connection.connect();
                connection.getInputStream().close();
                // The property is set on whichever thread runs the task, including the scheduler
                // thread, so its listeners run on that thread too.
                if (!internet.isConnected()) {
                    internet.setConnected(true);
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                if (internet.isConnected()) {
                    internet.setConnected(false);
                }
            }
        }
    }
}
