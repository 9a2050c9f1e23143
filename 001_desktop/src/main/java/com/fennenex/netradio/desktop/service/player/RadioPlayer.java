/*
 * Runs one ffplay process at a time on a background thread for streamed programmes, tracking it
 * through a FutureTask. play refuses while a task is still running, needs the ffplay path set by
 * init, sets the shared playing flag and info text, and runs an FFplay task on a new executor.
 * When the task ends, its done hook logs interruption or cancellation, shows a modal error dialog
 * for other failures, clears the shared state and shuts the executor down. stop cancels the task
 * with interruption.
 */
package com.fennenex.netradio.desktop.service.player;

import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RadioPlayer{

	@Data
	public static class Params{
		private final FFplay.Params ffPlayParams;
		private final String info;
	}

	/**
	 * playing and info belong to Player and are shared with it, not copied.
	 */
	private final BooleanProperty playing;
	private final StringProperty info;
	private final ExecutorServiceFactory factory;
	private Stage stage = null;
	private Path ffPlayPath = null;
	/**
	 * The current task; null before any play and after stop or after its done hook clears it.
	 */
	private FutureTask<Void> task = null;

	protected RadioPlayer(BooleanProperty playing, StringProperty info, ExecutorServiceFactory factory) {
		this.playing = playing;
		this.info = info;
		this.factory = factory;
	}

	public void init(@NonNull Path ffPlayPath, @NonNull Stage stage) {
		this.ffPlayPath = ffPlayPath;
		this.stage = stage;
	}

	public boolean isPlaying() {
		if (Objects.isNull(task)) {
			return false;
		}
		// isDone is true after normal completion, failure or cancellation, so any of these counts
		// as not playing.
		return !task.isDone();
	}
	
	/**
	 * 再生停止
	 */
	public void stop() {
		if (Objects.nonNull(task)) {
			// cancel(true) interrupts the thread running FFplay.call and runs the done hook before
			// returning, which logs the CancellationException at info level.
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * 再生
	 * @throws IOException　再生中に実行された場合
	 * @throws IllegalStateException initでffPlayPathが設定されていない場合
	 * @throws IllegalArgumentException 引数がnullの場合
	 */
	protected void play(Params params) throws IOException {
		if (Objects.nonNull(task) && !task.isDone()) {
			throw new IOException("RadioPlayer is running");
		}
		if (Objects.isNull(ffPlayPath)) {
			throw new IllegalStateException();
		}
		if (Objects.isNull(params)) {
			throw new IllegalArgumentException();
		}
		List<String> command = new ArrayList<>();
		command.add(ffPlayPath.toString());
		FFplay.Params ffPlayParams = params.getFfPlayParams();
		List<String> options = ffPlayParams.getOptions();
		if (Objects.nonNull(options)) {
			command.addAll(options);
		}
		command.add(ffPlayParams.getInFile());
		// Each play gets its own executor, which the done hook shuts down once the task has ended.
		ExecutorService executor = factory.newCachedThreadPool();
		task = new FutureTask<Void>(new FFplay(params.getFfPlayParams(), ffPlayPath)) {
			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException | CancellationException e) {
					log.info(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// Dialogs must be shown on the JavaFX thread, while the done hook runs on the
					// worker thread or on the thread that cancelled the task.
					Platform.runLater(() -> {
						SimpleAlertDialog alert = SimpleAlertDialog.of(
							Alert.AlertType.ERROR, 
							"番組の再生や停止が失敗しました。\n"
							+ "しばらく待ってから再度お試しください。"
						);
						alert.initOwner(stage.getOwner());
						alert.initModality(Modality.APPLICATION_MODAL);
						alert.showAndWait();
					});
				}
				// This runs whether the task succeeded, failed or was cancelled; the shared playing
				// flag is cleared unless a newer play has already taken the player.
				if (task == this) {
					playing.set(false);
					task = null;
				}
				executor.shutdown();
			}
		};
		// The flag is set before the task starts, so isPlaying checks in Player see the stream as
		// playing right away.
		playing.set(true);
		info.set(params.info);
		executor.execute(task);
	}
}
