/*
 * Holds the enabled or disabled state and the volume of the left toolbar's rewind, play, forward
 * and volume controls, and drives press-and-hold rewind and fast-forward on the shared Player.
 * updateDisabledStatus recomputes the state on three triggers: a change of the selected item, a
 * change of the player's playing flag, and a Task run by MinutelyTaskManager. The selected-item
 * property comes from the caller, so selection changes made elsewhere reach this model. Rewind and
 * forward each run on a short-lived scheduler that is created on press and shut down on release,
 * and dispose() detaches both listeners.
 */
package com.fennenex.netradio.desktop.store;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.PlayableItemType;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.MinutelyTaskManager;
import com.fennenex.netradio.desktop.service.player.Player;
import com.fennenex.netradio.desktop.service.radio.Radio;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import lombok.Getter;

public class LeftToolbarModel implements Disposeable {

    /**
     * rewindの最大シーク秒数。
     */
    private static final double MAX_REWIND_SECONDS = 8;

    @Getter
    private final Player player;
    private final Radio radio;
    private final MinutelyTaskManager minutelyTaskManager;

    /**
     * Registered with MinutelyTaskManager in the constructor so the button states are refreshed
     * even when neither the selection nor the playing flag changes.
     */
    private final Task task;

    /**
     * EventListener経由でselectedItemが変わったかどうかを見る。
     */
    private final ChangeListener<PlayableItem> selectedItemListener;

    /**
     * playerからの再生状態の変更通知を受け取るListener
     */
    private final ChangeListener<Boolean> playingPropertyListener;

    /**
     * 選択中のItem
     */
    private final ObjectProperty<PlayableItem> selectedItem;

    /**
     * Volume
     */
    private final DoubleProperty volume = new SimpleDoubleProperty();

    /**
     * Rewind Disabled
     */
    private final BooleanProperty rewindDisabled = new SimpleBooleanProperty();

    /**
     * Play Disabled
     */
    private final BooleanProperty playDisabled = new SimpleBooleanProperty();

    /**
     * Forward Disabled
     */
    private final BooleanProperty forwardDisabled = new SimpleBooleanProperty();

    /**
     * Volume Disabled
     */
    private final BooleanProperty volumeDisabled = new SimpleBooleanProperty();

    /**
     * 巻き戻し・早送り実行の為のスケジューラスレッド
     */
    private ScheduledExecutorService executor = null;

    /**
     * 早送りの時のPromise
     */
    private ScheduledFuture<?> forwardTask = null;

    /**
     * 巻き戻しの時のPromise
     */
    private ScheduledFuture<?> rewindTask = null;

    /**
     * 巻き戻し用の秒数。
     * 初回時は1.0秒, 次は2.0, その次は4.0...のdoubling backoffで
     * 一定秒以上は上昇しない。
     */
    private double rewindSeconds = 1.0;

    /**
     * Order matters here: the volume and the button states are set from the player before the
     * listeners are attached, so the listeners react only to later changes.
     */
    public LeftToolbarModel(
            MinutelyTaskManager minutelyTaskManager,
            Player player,
            Radio radio,
            ObjectProperty<PlayableItem> selectedItem
    ) {
        this.minutelyTaskManager = minutelyTaskManager;
        this.player = player;
        this.radio = radio;
        this.selectedItem = selectedItem;
        this.task = new Task();
        setVolume(player.getVolume());
        updateDisabledStatus(getSelectedItem(), player.isPlaying());
        this.selectedItemListener = (observable, oldValue, newValue) -> {
            if (oldValue != newValue) {
                updateDisabledStatus(newValue, player.isPlaying());
            }
        };
        this.selectedItemProperty().addListener(this.selectedItemListener);
        // Acts only when the player has a MediaPlayer. For a LIBRARY item the toolbar volume is
        // bound both ways to the MediaPlayer volume, so the slider and playback follow each other.
        // For any other item, or none, that binding is removed.
        this.playingPropertyListener = (observable, oldValue, newValue) -> {
            var mediaPlayer = player.getMediaPlayer();
            if (oldValue != newValue && Objects.nonNull(mediaPlayer)) {
                updateDisabledStatus(getSelectedItem(), newValue);
                var item = player.getPlayableItem();
                if (Objects.nonNull(item) && item.getPlayableItemType().equals(PlayableItemType.LIBRARY)) {
                    volumeProperty().bindBidirectional(mediaPlayer.volumeProperty());
                } else {
                    volumeProperty().unbindBidirectional(mediaPlayer.volumeProperty());
                }
            }
        };
        player.playingProperty().addListener(this.playingPropertyListener);
        minutelyTaskManager.addTask(this.task);
    }

    /**
     * Getter for selectedItem
     *
     * @return selectedItem
     */
    public ReadOnlyObjectProperty<PlayableItem> selectedItemProperty() {
        // Read-only view of the property passed in by the caller; setSelectedItem writes to the
        // same object, so every holder sees the change.
        return selectedItem;
    }

    /**
     * Getter for selectedItem
     *
     * @return selectedItem
     */
    public PlayableItem getSelectedItem() {
        return selectedItem.get();
    }

    /**
     * Setter for selectedItem
     *
     * @param selectedItem 選択中のItem
     */
    public void setSelectedItem(PlayableItem selectedItem) {
        this.selectedItem.set(selectedItem);
    }


    /**
     * Getter for volume
     *
     * @return volume
     */
    public DoubleProperty volumeProperty() {
        return volume;
    }

    /**
     * Getter for volume
     *
     * @return volume
     */
    public Double getVolume() {
        return volume.get();
    }

    /**
     * Setter for volume
     *
     * @param volume volumeProperty
     */
    public void setVolume(Double volume) {
        this.volume.setValue(volume);
    }

    /**
     * Getter for rewindDisabled
     *
     * @return rewindDisabled
     */
    public ReadOnlyBooleanProperty rewindDisabledProperty() {
        return rewindDisabled;
    }

    /**
     * Getter for rewindDisabled
     *
     * @return rewindDisabled
     */
    public Boolean isRewindDisabled() {
        return rewindDisabled.get();
    }

    /**
     * Setter for rewindDisabled
     *
     * @param rewindDisabled rewind disabled
     */
    public void setRewindDisabled(Boolean rewindDisabled) {
        this.rewindDisabled.setValue(rewindDisabled);
    }


    /**
     * Getter for playDisabled
     *
     * @return playDisabled
     */
    public ReadOnlyBooleanProperty playDisabledProperty() {
        return playDisabled;
    }

    /**
     * Getter for playDisabled
     *
     * @return playDisabled
     */
    public Boolean isPlayDisabled() {
        return playDisabled.get();
    }

    /**
     * Setter for playDisabled
     *
     * @param playDisabled playDisabled
     */
    public void setPlayDisabled(Boolean playDisabled) {
        this.playDisabled.setValue(playDisabled);
    }

    /**
     * Getter for forwardDisabled
     *
     * @return forwardDisabled
     */
    public ReadOnlyBooleanProperty forwardDisabledProperty() {
        return forwardDisabled;
    }

    /**
     * Getter for forwardDisabled
     *
     * @return forward disabled
     */
    public Boolean isForwardDisabled() {
        return forwardDisabled.get();
    }

    /**
     * Setter for forwardDisabled
     *
     * @param forwardDisabled forward disabled
     */
    public void setForwardDisabled(Boolean forwardDisabled) {
        this.forwardDisabled.setValue(forwardDisabled);
    }

    /**
     * Getter for volumeDisabled
     *
     * @return volume disabled
     */
    public ReadOnlyBooleanProperty volumeDisabledProperty() {
        return volumeDisabled;
    }

    /**
     * Getter for volumeDisabled
     *
     * @return volume disabled
     */
    public Boolean isVolumeDisabled() {
        return volumeDisabled.get();
    }

    /**
     * Setter for volumeDisabled
     *
     * @param volumeDisabled volume disabled
     */
    public void setVolumeDisabled(Boolean volumeDisabled) {
        this.volumeDisabled.setValue(volumeDisabled);
    }

    /**
     * 状態が変わったitemとplayer.isPlaying()の状態から、各ボタンの活性状態を切り替える。
     *
     * @param item      DataStoreのselectedItemが変わった時渡ってくる。
     * @param isPlaying player.playingPropertyが変わった時渡ってくる。
     */
    protected void updateDisabledStatus(PlayableItem item, boolean isPlaying) {
        var playableItem = player.getPlayableItem();
        // The playing branch needs the passed flag and player.isPlaying() both true and a loaded
        // item. Play is then enabled, and rewind, forward and volume are enabled only for a
        // LIBRARY item. For example, a live program that is playing leaves play enabled and the
        // other three disabled.
        if (isPlaying && player.isPlaying() && Objects.nonNull(playableItem)
        ) {
            var notLibrary = !(playableItem.getPlayableItemType() == PlayableItemType.LIBRARY);
            setRewindDisabled(notLibrary);
            setPlayDisabled(false);
            setForwardDisabled(notLibrary);
            setVolumeDisabled(notLibrary);
        } else if (Objects.nonNull(item)) {
            // Not playing but something is selected: seeking is always off, and play and volume
            // depend on the selected item's type.
            setRewindDisabled(true);
            setForwardDisabled(true);
            switch (item.getPlayableItemType()) {
                case PROGRAM -> {
                    // A program's play button follows the broadcaster service's isPlayable answer
                    // for that program, and the minutely Task re-runs this check.
                    var isPlayable = radio.getService(item.getBroadcasterType()).isPlayable((Program) item);
                    setPlayDisabled(!isPlayable);
                    setVolumeDisabled(true);
                }
                case RADIRU2_ONDEMAND -> {
                    setPlayDisabled(false);
                    setVolumeDisabled(true);
                }
                case LIBRARY -> {
                    setPlayDisabled(false);
                    setVolumeDisabled(false);
                }
                // Other types leave play and volume as they were, since only rewind and forward
                // were set above.
                default -> {

                }
            }
        } else {
            // Nothing is playing and nothing is selected, so every control is disabled.
            setRewindDisabled(true);
            setPlayDisabled(true);
            setForwardDisabled(true);
            setVolumeDisabled(true);
        }
    }

    /**
     * Any earlier rewind run is cancelled and its scheduler shut down before a fresh single-thread
     * scheduler is made, so two rewind holds never run at once.
     */
    public void rewindOnMousePressed(MouseEvent value) {
        if (Objects.nonNull(this.rewindTask)) {
            this.rewindTask.cancel(true);
            this.rewindTask = null;
            this.executor.shutdown();
            this.executor = null;
        }
        this.executor = Executors.newScheduledThreadPool(1);
        // The first tick runs immediately, so one press seeks twice. rewindSeconds doubles
        // 1→2→4→8, then stays at MAX_REWIND_SECONDS. Each press starts again at 1 second.
        this.rewindSeconds = 1.0;
        this.rewindTask = this.executor.scheduleAtFixedRate(
                () -> {
                    if (rewindSeconds >= LeftToolbarModel.MAX_REWIND_SECONDS) {
                        // This branch leaves rewindSeconds unchanged, so the value never grows
                        // past 8 while the button is held.
                        subtractCurrentTime(LeftToolbarModel.MAX_REWIND_SECONDS);
                    } else {
                        rewindSeconds *= 2;
                        // Ticks call subtractCurrentTime on the scheduler thread rather than
                        // through Platform.runLater.
                        subtractCurrentTime(rewindSeconds);
                    }
                },
                0, 1, TimeUnit.SECONDS);
        subtractCurrentTime(rewindSeconds);
    }

    /**
     * Stops the repeating seek, and playback stays where the last seek left it; does nothing when
     * no rewind run is active.
     */
    public void rewindOnMouseReleased(MouseEvent value) {
        if (Objects.nonNull(this.rewindTask)) {
            this.rewindTask.cancel(true);
            this.rewindTask = null;
            this.executor.shutdown();
            this.executor = null;
        }
    }

    /**
     * Starts fast-forward. The rate is set to 2.0 at once, and each second a tick doubles the
     * current rate until doubling would pass Player.MAX_RATE, after which the rate is held at
     * MAX_RATE.
     */
    public void forwardOnMousePressed(MouseEvent value) {
        if (Objects.nonNull(this.forwardTask)) {
            this.forwardTask.cancel(true);
            this.forwardTask = null;
            this.executor.shutdown();
            this.executor = null;
        }
        this.executor = Executors.newScheduledThreadPool(1);
        // The rate is bound to the media player's, so each tick changes it on the FX thread.
        this.forwardTask = this.executor.scheduleAtFixedRate(() -> Platform.runLater(() -> {
            var rawNext = player.getRate() * 2;
            // Clamps rather than skipping, so a rate just under the cap goes straight to the cap
            // on the next tick.
            if (rawNext > Player.MAX_RATE) {
                player.setRate(Player.MAX_RATE);
            } else {
                player.setRate(rawNext);
            }
        }), 0, 1, TimeUnit.SECONDS);
        player.setRate(2.0);
    }

    /**
     * Cancels the doubling and always restores Player.DEFAULT_RATE, even when no forward run was
     * active.
     */
    public void forwardOnMouseReleased(MouseEvent value) {
        if (Objects.nonNull(this.forwardTask)) {
            this.forwardTask.cancel(true);
            this.forwardTask = null;
            this.executor.shutdown();
            this.executor = null;
        }
        player.setRate(Player.DEFAULT_RATE);
    }

    /**
     * Seeks back by the given seconds, clamped at the start: at 5.0 s, subtracting 8.0 gives -3.0,
     * so it seeks to Duration.ZERO instead of a negative time.
     */
    protected void subtractCurrentTime(double seconds) {
        var position = player.getCurrentTime().toSeconds() - seconds;
        if (position < 0.0) {
            player.seek(Duration.ZERO);
        } else {
            player.seek(Duration.seconds(position));
        }
    }

    /**
     * Detaches the two listeners added in the constructor, so the selected-item property and the
     * player stop calling into this model.
     */
    @Override
    public void dispose() {
        this.selectedItemProperty().removeListener(selectedItemListener);
        player.playingProperty().removeListener(playingPropertyListener);
    }

    /**
     * 1分毎に呼ばれるタスク
     */
    public class Task implements Runnable {

        @Override
        public void run() {
            // Skips the refresh when nothing is selected; otherwise the update is handed to
            // Platform.runLater so the properties change on the FX application thread.
            var item = LeftToolbarModel.this.getSelectedItem();
            if (Objects.nonNull(item)) {
                // The item is captured now, but player.isPlaying() is read when the posted
                // runnable executes.
                Platform.runLater(() -> updateDisabledStatus(item, player.isPlaying()));
            }
        }
    }
}
