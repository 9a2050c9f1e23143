/*
 * Runs the export on a background thread and shows its progress and outcome. Once the node is in a
 * scene, it builds an ExportTask from the wizard model, binds the progress bar and the running
 * flag to the task, and changes the label to a success, cancellation or failure text when running
 * turns false. running is exposed read-only so SecondStep can gate its close button and confirm
 * closing; cancel forwards to the task, and dispose unbinds both properties. ExportTask converts
 * each target file into the export folder, reporting progress per file and asking on the FX thread
 * whether to go on after a failed file.
 */
package com.fennenex.netradio.desktop.ui.wizards.export.secondstep;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.export.ExportWizardModel;
import com.fennenex.netradio.desktop.util.Exporter;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

public class SecondStepContent extends VBox implements Disposeable {

	private final ExportWizardModel model;
	private final Label label = new Label("エクスポート中...");
	private final ProgressBar progressBar = new ProgressBar();
	/**
	 * Stays false until bound to the task's running property, so code reading it before the task
	 * starts sees "not running".
	 */
	private final BooleanProperty running = new SimpleBooleanProperty(false);
	/**
	 * Null until the deferred block below runs; cancel checks for that.
	 */
	private ExportTask exportTask;
	/**
	 * Held in a field because it is registered only through a WeakChangeListener; without this
	 * strong reference it could be garbage collected and the label would never change.
	 */
	private ChangeListener<Boolean> listener;

	public ReadOnlyBooleanProperty runningProperty() {
		return running;
	}

	public Boolean getRunning() {
		return running.get();
	}

	public SecondStepContent(@NonNull ExportWizardModel model) {

		this.model = model;

		setAlignment(Pos.CENTER);
		progressBar.setProgress(0d);
		getChildren().addAll(label, progressBar);

		// Deferred because the task needs getScene().getWindow() as the owner of its error
		// dialogs, and the scene is not set during construction.
		Platform.runLater(() -> {

			// エクスポート処理の開始
			exportTask = new ExportTask(
				model.getTargetFiles(),
				Paths.get(model.getExportTo()),
				model.getConvertMethod(),
				model.getBitrate(),
				getScene().getWindow()
			);
			progressBar.progressProperty().bind(exportTask.progressProperty());
			running.bind(exportTask.runningProperty());
			// A single-thread executor runs the task; calling shutdown right after execute lets
			// the thread end when the task finishes without blocking the FX thread.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.execute(exportTask);
			executorService.shutdown();

			// エクスポート終了時の表示を調節
			listener = (observable, oldValue, newValue) -> {
				// Acts only on a true to false change of running, which happens when the task
				// reaches a final state; FAILED and any other state share the failure text.
				if (Objects.nonNull(newValue) && oldValue != newValue && !newValue) {
					switch (exportTask.getState()) {
						case SUCCEEDED:
							label.setText("エクスポート完了");
							break;
						case CANCELLED:
							label.setText("エクスポートがキャンセルされました");
							break;
						case FAILED:
						default:
							label.setText("エクスポートが失敗しました");
							break;
					}
				}
			};
			exportTask.runningProperty().addListener(new WeakChangeListener<>(listener));
		});

	}

	/**
	 * Does nothing before the task exists; cancel(true) also interrupts the worker thread if it is
	 * running.
	 */
	public void cancel() {
		if (Objects.nonNull(exportTask)) {
			exportTask.cancel(true);
		}
	}

	@Override
	public void dispose() {
		progressBar.progressProperty().unbind();
		running.unbind();
	}

	@Slf4j
	static class ExportTask extends Task<Void> {

		/**
		 * The list is copied so later changes to the caller's list do not affect the loop.
		 */
		private final List<Path> targetFiles = new ArrayList<>();
		private final Path exportFolder;
		private final ConvertMethod convertMethod;
		private final Bitrate bitrate;
		private final Window owner;

		public ExportTask(
			@NonNull List<Path> targetFiles,
			@NonNull Path exportFolder,
			@NonNull ConvertMethod convertMethod,
			Bitrate bitrate,
			@NonNull Window owner
		) {
			this.targetFiles.addAll(targetFiles);
			this.exportFolder = exportFolder;
			this.convertMethod = convertMethod;
			this.bitrate = bitrate;
			this.owner = owner;
		}

		@Override
		protected Void call() throws Exception {

			log.trace("start ExportTask");

			try {

				int size = targetFiles.size();

				for (int i = 0; i < size; i++) {

					if (isCancelled()) {
						break;
					}

					// Progress is reported as files done out of size; e.g. with 4 files, the
					// second file reports 1/4 before its export and 2/4 after it.
					updateProgress(i, size);

					Path targetFile = targetFiles.get(i);
					Path fileName = targetFile.getFileName();
					// The output name is the source name without its extension plus the
					// lower-cased constant name of the convert method's file extension; e.g. a
					// constant named OGG turns episode.wav into episode.ogg inside the export
					// folder.
					Path to = Paths.get(
						exportFolder.toString(),
						Util.removeExtension(fileName.toString()) + "."
						+ convertMethod.getFileExtension().name().toLowerCase()
					);
					Optional<MetaData> meta = MetaData.of(targetFile);
					// Missing metadata does not stop the file; an empty MetaData is passed
					// instead.
					if (!meta.isPresent()) {
						log.warn("read metadata failed: " + fileName);
						meta = Optional.of(new MetaData());
					}

					Boolean result = Exporter.INSTANCE.start(
						targetFile,
						to,
						convertMethod,
						bitrate,
						meta.get()
					);
					if (!result) {
						log.error("file export failed: " + targetFile.toString());
						// The dialog is posted to the FX thread and the loop does not wait for it;
						// any answer other than OK cancels the task, which the loop sees at its
						// next isCancelled check.
						Platform.runLater(() -> {
							SimpleAlertDialog dialog = SimpleAlertDialog.of(
								Alert.AlertType.CONFIRMATION,
								"ファイルのエクスポートが失敗しました: " + targetFile.toString()
								+ "\n\n処理を続行するには OK ボタンを押してください"
							);
							dialog.initOwner(owner);
							Optional<ButtonType> res = dialog.showAndWait();
							if (!res.isPresent() || !res.get().equals(ButtonType.OK)) {
								log.warn("failed ExportTask");
								cancel(true);
							}
						});
					}

					// Checked again after the export so a cancel during it stops the loop before
					// the file is counted as done.
					if (isCancelled()) {
						log.trace("cancel ExportTask");
						break;
					}

					updateProgress(i + 1, size);

				}

			} catch (RuntimeException e) {
				// Runtime errors are logged and rethrown, so the task ends as FAILED.
				log.error(e.getMessage(), e);
				// Rethrowing makes the task end in the FAILED state, which the label listener
				// shows as a failure.
				throw e;
			}

			log.trace("finish ExportTask");

			return null;

		}

	}

}
