/*
 * Imports each listed file from the source folder into the save folder as an .m4a file, reporting
 * progress per item. The task can be paused: suspend sets a volatile flag, and the worker, at its
 * checks before and after each import, blocks in wait on the task's own monitor until resume
 * clears the flag and notifies. After a failed import the task suspends itself and posts a
 * confirmation dialog on the FX thread; closing the dialog resumes the worker, and any answer
 * other than OK cancels the task.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard;

import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;
import com.fennenex.netradio.desktop.util.Importer;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImportTask extends Task<Void> {

	/**
	 * Written from other threads and read by the worker, hence volatile.
	 */
	private volatile boolean isHalt = false;
	private final Importer importer = new Importer();
	private final Path targetFolder;
	private final Path saveFolder;
	private final List<ImportModel> list;
	private final Window owner;

	public ImportTask(
		@NonNull Path targetFolder,
		@NonNull Path saveFolder,
		@NonNull List<ImportModel> list,
		@NonNull Window owner
	) {
		this.targetFolder = targetFolder;
		this.saveFolder = saveFolder;
		this.list = list;
		this.owner = owner;
	}

	/**
	 * Blocks the calling thread until resume notifies it; an interrupt, such as from cancel(true),
	 * ends the wait with a logged error and the loop carries on.
	 */
	private void halt() {
		synchronized (this) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public void suspend() throws InterruptedException {
		isHalt = true;
	}

	/**
	 * Clears the flag before notifying so the woken worker does not halt again at its next check.
	 */
	public synchronized void resume() {
		isHalt = false;
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	protected Void call() throws Exception {

		try {

			log.trace("start ImportTask");

			int size = list.size();

			for (int i = 0; i < size; i++) {

				// The pause and cancel checks come before the import so a paused task starts no
				// new file.
				if (isHalt) {
					halt();
				} else if (isCancelled()) {
					break;
				}

				updateProgress(i, size);

				ImportModel item = list.get(i);
				String fileName = item.getFileName();
				Path from = Paths.get(
					targetFolder.toString(),
					fileName
				);
				// Every output is an .m4a file in the save folder, named like the source without
				// its extension; ImportWizard builds the imported names the same way.
				Path to = Paths.get(
					saveFolder.toString(),
					Util.removeExtension(fileName) + ".m4a"
				);
				Optional<MetaData> meta = MetaData.of(from);
				if (!meta.isPresent()) {
					log.warn("read metadata failed: " + fileName);
					meta = Optional.of(new MetaData());
				}

				Boolean result = importer.start(from, to, meta.get());

				// Checked again after the import so a pause or cancel requested during it takes
				// effect before the next item.
				if (isHalt) {
					halt();
				} else if (isCancelled()) {
					break;
				}

				if (!result && !isCancelled()) {
					log.error("file import failed: " + from.toString());
					// Suspended here, before the dialog is posted, so the task thread blocks at its
					// next check while the user decides; resume frees it whatever the choice.
					suspend();
					Platform.runLater(() -> {
						SimpleAlertDialog dialog = SimpleAlertDialog.of(
							Alert.AlertType.CONFIRMATION,
							"ファイルのインポートが失敗しました: " + from.toString()
							+ "\n\n処理を継続する場合は OK ボタンを押してください"
						);
						dialog.initOwner(owner);
						Optional<ButtonType> res = dialog.showAndWait();
						resume();
						if (!res.isPresent() || !res.get().equals(ButtonType.OK)) {
							log.trace("abort ImportTask");
							cancel(true);
						}
					});
				}

			}

			// If still paused at the end, the worker waits once more and then returns without
			// reporting full progress.
			if (isHalt) {
				halt();
				return null;
			} else if (isCancelled()) {
				log.trace("cancel ImportTask");
				return null;
			}

			// Sets progress to complete, e.g. 3/3 for three items, only when the loop finished
			// without cancel.
			updateProgress(size, size);

			log.trace("finish ImportTask");

			return null;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rethrowing makes the task end in the FAILED state.
			throw e;
		}

	}

}
