/*
 * Playback controller that picks one of two backends by item type. Streamed items (PROGRAM,
 * RADIRU2_ONDEMAND) go to RadioPlayer, which runs ffplay in the background. LIBRARY items are
 * saved files played through a JavaFX MediaPlayer. The playing and info properties are handed to
 * RadioPlayer, so observers see both backends through the same properties. Volume, duration,
 * current time and rate are bound to the MediaPlayer only while a library file is loaded, and
 * unbound when it stops. init must run before a streamed play, and dispose stops playback and
 * saves the volume to the preferences.
 */
package com.fennenex.netradio.desktop.service.player;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Player implements Disposeable, Runnable{

	private final Radio radio;
	private final Preference preference;
	private final RadioPlayer radioPlayer;
	@Getter
	private MediaPlayer mediaPlayer = null;
	private Media media = null;
	private Stage stage = null;
	/**
	 * Written both here and by RadioPlayer, which receives this same property in the constructor.
	 */
	private final BooleanProperty playing = new SimpleBooleanProperty(false);
	@Getter @Setter
	private PlayableItem playableItem = null;
	/**
	 * Starts from the stored preference value and is written back in dispose.
	 */
	private final DoubleProperty volume;
	private final ObjectProperty<Duration> totalDuration = new SimpleObjectProperty<>(Duration.seconds(0));
	private final ObjectProperty<Duration> currentTime = new SimpleObjectProperty<>(Duration.seconds(0));
	private final DoubleProperty rate = new SimpleDoubleProperty(1);
	public static Double DEFAULT_RATE = 1D;
	public static Double MAX_RATE = 8D;
	private final StringProperty info = new SimpleStringProperty();	

	public ReadOnlyBooleanProperty playingProperty() {
		return playing;
	}
	public boolean isPlaying() {
		return playing.get();
	}
	public DoubleProperty volumeProperty() {
		return volume;
	}
	public Double getVolume() {
		return volume.get();
	}
	public ReadOnlyObjectProperty<Duration> totalDurationProperty() {
		return totalDuration;
	}
	public Duration getTotalDuration() {
		return totalDuration.get();
	}
	public ReadOnlyObjectProperty<Duration> currentTimeProperty() {
		return currentTime;
	}
	public Duration getCurrentTime() {
		return currentTime.get();
	}
	public DoubleProperty rateProperty() {
		return rate;
	}
	public Double getRate() {
		return rate.get();
	}
	public void setRate(Double value) {
		rate.set(value);
	}
	public ReadOnlyStringProperty infoProperty() {
		return info;
	}
	public String getInfo() {
		return info.get();
	}

	public Player(Radio radio, Preference preference) {
		this.radio = radio;
		this.preference = preference;
		volume = new SimpleDoubleProperty(preference.getVolume());
		// Player's own playing and info properties are passed in, so RadioPlayer updates them
		// directly.
		radioPlayer = new RadioPlayer(playing, info, new ExecutorServiceFactory());
	}

	/**
	 * Must be called before playing a stream; otherwise RadioPlayer.play throws
	 * IllegalStateException because it has no ffplay path.
	 */
	public void init(@NonNull Path ffPlayPath, @NonNull Stage stage) {
		log.trace("start init");
		this.stage = stage;
		radioPlayer.init(ffPlayPath, stage);
		log.trace("finish init");
	}

	public void play(@NonNull PlayableItem item) throws IOException, URISyntaxException, IllegalArgumentException {
		// A play while the shared playing flag is true is refused, so callers must stop first.
		if (isPlaying()) {
			throw new IllegalStateException();
		}
		setPlayableItem(item);
		switch (item.getPlayableItemType()) {
			case PROGRAM:
			case RADIRU2_ONDEMAND:
				// Streams have no known length or position, so both properties are set to
				// INDEFINITE.
				totalDuration.setValue(Duration.INDEFINITE);
				currentTime.setValue(Duration.INDEFINITE);
				// The Radio service for the item's broadcaster builds the ffplay parameters and
				// info text for this item.
				radioPlayer.play(radio.getService(item.getBroadcasterType()).getRadioPlayerParams(item));
				break;
			case LIBRARY:
				Library library = (Library) item;
				// The file is the save folder joined with the library file name, e.g. folder
				// /music and file a.m4a give /music/a.m4a, passed to Media as a file URI string.
				Path target = Paths.get(preference.getSetting().getSaveFolderPath(), library.getFileName());
				media = new Media(target.toUri().toString());
				mediaPlayer = new MediaPlayer(media);
				// Setup waits for onReady because duration and time are only valid once the media
				// is ready. The stored volume and rate are pushed into the player before
				// bindBidirectional, because that call first copies the player's value into our
				// property and would otherwise overwrite it.
				mediaPlayer.setOnReady(() -> {
					mediaPlayer.setVolume(getVolume());
					volume.bindBidirectional(mediaPlayer.volumeProperty());
					totalDuration.setValue(mediaPlayer.getTotalDuration());
					totalDuration.bind(mediaPlayer.totalDurationProperty());
					currentTime.setValue(mediaPlayer.getCurrentTime());
					currentTime.bind(mediaPlayer.currentTimeProperty());
					mediaPlayer.setRate(getRate());
					rate.bindBidirectional(mediaPlayer.rateProperty());
					mediaPlayer.play();
					info.setValue("再生中: " + library.getTitle());
					playing.set(true);
				});
				// At end of media stop() is not called, so the item is cleared here, and
				// mediaPlayer.stop() triggers onStopped, which releases the player.
				mediaPlayer.setOnEndOfMedia(() -> {
					mediaPlayer.stop();
					playableItem.setPlaying(false);
					playableItem = null;
					if (!Util.isNullOrEmpty(getInfo())) {
						info.setValue("");
					}
				});
				// Runs after both stop() and end of media; it unbinds before dispose so the
				// properties keep their last values and no longer follow a disposed player.
				mediaPlayer.setOnStopped(() -> {
					volume.unbindBidirectional(mediaPlayer.volumeProperty());
					totalDuration.unbind();
					currentTime.unbind();
					rate.unbindBidirectional(mediaPlayer.rateProperty());
					playing.set(false);
					mediaPlayer.dispose();
					mediaPlayer = null;
					media = null;
					playing.set(false);
				});
				break;
			default:
				throw new IllegalArgumentException("存在しないPlayableItem.Typeです");
		}
		// The item is marked playing at once, while for library files the playing property turns
		// true only in onReady.
		item.setPlaying(true);
	}

	/**
	 * Resumes only a paused library file; for streams or any other status it does nothing.
	 */
	public void play() {
		if (Objects.nonNull(mediaPlayer) && mediaPlayer.getStatus().equals(MediaPlayer.Status.PAUSED)) {
			mediaPlayer.play();
		} 
	}

	/**
	 * Stops whichever backend is active, and each step is guarded, so a call with nothing playing
	 * does nothing. For streams the playing flag is cleared by RadioPlayer's task completion; for
	 * files it is cleared in onStopped.
	 */
	public void stop() {
		if (radioPlayer.isPlaying()) {
			radioPlayer.stop();
		}
		if (Objects.nonNull(mediaPlayer)) {
			mediaPlayer.stop();
		}
		if (Objects.nonNull(playableItem)) {
			playableItem.setPlaying(false);
			playableItem = null;
		}
		if (!Util.isNullOrEmpty(getInfo())) {
			info.setValue("");
		}
	}

	/**
	 * Pause and seek act only on library files; for streams they do nothing.
	 */
	public void pause() {
		if (Objects.nonNull(mediaPlayer)) {
			mediaPlayer.pause();
		}
	}

	public void seek(Duration duration) {
		if (Objects.nonNull(mediaPlayer)) {
			mediaPlayer.seek(duration);
		}
	}

	@Override
	public void run() {
		this.stop();
	}

	/**
	 * Returns true only while playing and when the current item's id equals the given id; a null
	 * id gives false.
	 */
	public boolean isPlayingAndSameItemId(String id) {
		if (!isPlaying()) {
			return false;
		}
		PlayableItem item = getPlayableItem();
		if (Objects.nonNull(item) && item.getId().equals(id)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void dispose() {
		// Playback is stopped before the volume is saved to the preferences.
		this.stop();
		preference.setVolume(getVolume());
	}
}
