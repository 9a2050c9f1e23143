/*
 * Acts as the JavaFX controller of the main window. initialize restores the saved tab, binds the
 * store's selected-tab index to the tab pane, and attaches each menu item to the dialog or action
 * it opens. On macOS 13.1.0 or later, it also adds a menu entry that runs "sfltool resetbtm".
 * handle receives every CustomEvent that reaches mainPane and dispatches on the event's super
 * type. Depending on the event, it updates the Store's selected item or starts and stops playback
 * through the Service's player. play restarts playback on a later FX pulse when something is
 * already playing.
 */
package com.fennenex.netradio.desktop;

import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.about.AboutDialog;
import com.fennenex.netradio.desktop.ui.dialogs.activation.ActivationDialog;
import com.fennenex.netradio.desktop.ui.dialogs.checkforupdates.CheckForUpdatesDialog;
import com.fennenex.netradio.desktop.ui.dialogs.license.LicenseDialog;
import com.fennenex.netradio.desktop.ui.dialogs.setting.SettingDialog;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryRowEvent;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryTableEvent;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.OnDemandEvent;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail.OnDemandEpisodeEvent;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;
import com.fennenex.netradio.desktop.ui.record.RecordTableEvent;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
public class Controller implements EventHandler<CustomEvent> {
	/**
	 * Opened in the system browser by the help menu item.
	 */
	private static final String MENU_HELP_URL = "https://app-vendor.example/rd/help";
	/**
	 * Shared singletons; handle reads Store.INSTANCE again through a local variable of the same
	 * name.
	 */
	private static final Service service = Service.INSTANCE;
	private static final Store store = Store.INSTANCE;
	@FXML private StackPane mainPane;
	@FXML private TabPane tab;
	@FXML private StackPane news;
	// menu items
	@FXML private Menu menu;
	@FXML private MenuItem settings;
	@FXML private MenuItem checkUpdate;
	@FXML private MenuItem license;
	@FXML private MenuItem help;
	@FXML private MenuItem aboutUs;
	/**
	 * Built in code rather than FXML, so it appears in the menu only when initialize inserts it.
	 */
	private final MenuItem resetBtm = new MenuItem("バックグラウンド項目追加の通知を抑制する");

	@FXML
	protected void initialize() {
		// Runs before the selection listener is added, so restoring the saved tab does not call
		// store.setSelectedTab.
		tab.getSelectionModel().select(service.getPreference().getSelectedTabIndex());
		// The entry shows only on macOS 13.1.0 or later and only until the preference is RESET,
		// which is stored after one successful run.
		if (Util.greaterThanOrEqualToMacOSVersion(13, 1, 0)
				&& !service.getPreference().getResetBtmOnMacOS13().equals(Preference.ResetState.RESET)) {
			// Index 2 makes this the third item, so the FXML menu must already hold at least two
			// items.
			menu.getItems().add(2, resetBtm);
		}

		aboutUs.setOnAction(e -> {
			var dialog = new AboutDialog();
			// Each dialog is owned by the main window and disposed once showAndWait returns.
			dialog.initOwner(mainPane.getScene().getWindow());
			dialog.showAndWait();
			dialog.dispose();
		});

		// set event handler for selected tab
		tab.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Skips a cleared selection (null) and re-selection of the same tab.
			if (!Objects.isNull(newValue) && oldValue != newValue) {
				store.setSelectedTab(newValue);
			}
		});
		// Once bound, the store's index property mirrors the tab pane, and setting it directly
		// would throw.
		store.selectedTabIndexProperty().bind(tab.getSelectionModel().selectedIndexProperty());

		settings.setOnAction(e -> {
			var dialog = new SettingDialog(service.getRadio(), service.getPreference().getSetting());
			dialog.initOwner(mainPane.getScene().getWindow());
			dialog.showAndWait();
			dialog.dispose();
		});

		EventHandler<ActionEvent> checkUpdateEventHandler = e -> {
			var dialog = new CheckForUpdatesDialog(service.getUpdater());
			dialog.initOwner(mainPane.getScene().getWindow());
			dialog.showAndWait();
			dialog.dispose();
		};
		checkUpdate.setOnAction(checkUpdateEventHandler);

		EventHandler<ActionEvent> licenseEventHandler = e -> {
			final Activation activation = service.getActivation();
			// An activated license shows its details. Otherwise the activation dialog opens,
			// taking the owner window through its constructor instead of initOwner.
			if (activation.getStatus().equals(Activation.State.ACTIVATED)) {
				var dialog = new LicenseDialog(activation);
				dialog.initOwner(mainPane.getScene().getWindow());
				dialog.showAndWait();
				dialog.dispose();
			} else {
				var dialog = new ActivationDialog(activation, mainPane.getScene().getWindow());
				dialog.showAndWait();
				dialog.dispose();
			}
		};
		license.setOnAction(licenseEventHandler);

		EventHandler<ActionEvent> helpEventHandler = e -> {
			try {
				// A failure here is only logged; the user sees no alert.
				java.awt.Desktop.getDesktop().browse(new URI(MENU_HELP_URL));
			} catch (IOException | URISyntaxException err) {
				log.error(err.getMessage(), err);
			}
		};
		help.setOnAction(helpEventHandler);
		EventHandler<ActionEvent> resetBtmEventHandler = e -> {
			try {
				// exitValue(0) makes a nonzero exit throw InvalidExitValueException, which is
				// caught below like the other failures.
				new ProcessExecutor(List.of("sfltool", "resetbtm"))
					.redirectOutput(Slf4jStream.of(Util.class).asInfo())
					.redirectError(Slf4jStream.of(Util.class).asInfo())
					.exitValue(0)
					.execute();
				// The preference is written only after the command exits with 0. On any failure it
				// stays unset, so the menu entry remains for a retry.
				service.getPreference().setResetBtmOnMacOS13(Preference.ResetState.RESET);
				SimpleAlertDialog successAlert = SimpleAlertDialog.of(Alert.AlertType.INFORMATION, "処理が正常に完了しました。念の為、パソコンを再起動してください。");
				successAlert.initModality(Modality.APPLICATION_MODAL);
				successAlert.initOwner(mainPane.getScene().getWindow());
				successAlert.showAndWait();
				// Removed only after the success dialog closes, so it cannot be run twice in one
				// session.
				menu.getItems().remove(resetBtm);
			} catch (TimeoutException | InterruptedException | IOException | InvalidExitValueException err) {
				log.error(err.getMessage(), err);
				SimpleAlertDialog errorAlert = SimpleAlertDialog.of(Alert.AlertType.ERROR, "バックグラウンド項目のリセットが失敗しました。\nしばらく時間を置いてから再度お試しください。\n");
				errorAlert.initModality(Modality.APPLICATION_MODAL);
				errorAlert.initOwner(mainPane.getScene().getWindow());
				errorAlert.showAndWait();
			}
		};
		resetBtm.setOnAction(resetBtmEventHandler);

		// Registering for CustomEvent.ANY on the root pane catches events fired by child views as
		// they bubble up.
		mainPane.addEventHandler(CustomEvent.ANY, this);
	}

	@Override
	public void handle(CustomEvent event) {
		var eventType = event.getEventType();
		var store = Store.INSTANCE;
		// Dispatch compares event type identities, first by super type and then by the concrete
		// type.
		if (eventType.getSuperType() == ProgramEvent.ANY) {
			// Program schedule event handler
			var programCellEvent = (ProgramEvent) event;
			var program = programCellEvent.getProgram();
			// SELECTED is stored even when program is null, which clears the selection.
			if (eventType == ProgramEvent.SELECTED) {
				store.setSelectedItem(program);
			} else if (eventType == ProgramEvent.PLAY && Objects.nonNull(program)) {
				play(program);
			} else if (eventType == ProgramEvent.STOP) {
				stop();
			}
		} else if (eventType.getSuperType() == OnDemandEvent.ANY) {
			// OnDemand event handler
			if (eventType == OnDemandEvent.SELECTED) {
				// Selecting an on-demand program clears the selection; only its episodes become
				// selected items.
				store.setSelectedItem(null);
			}
		} else if (eventType.getSuperType() == OnDemandEpisodeEvent.ANY) {
			var onDemandDetailEvent = (OnDemandEpisodeEvent) event;
			var onDemandEpisode = onDemandDetailEvent.getOnDemandEpisode();
			if (eventType == OnDemandEpisodeEvent.SELECTED) {
				if (Objects.isNull(onDemandEpisode)) {
					store.setSelectedItem(null);
				} else {
					store.setSelectedItem(onDemandDetailEvent.getOnDemandEpisode());
				}
			} else if (eventType == OnDemandEpisodeEvent.PLAY && Objects.nonNull(onDemandEpisode)) {
				play(onDemandEpisode);
			} else if (eventType == OnDemandEpisodeEvent.STOP) {
				stop();
			}
		} else if (eventType.getSuperType() == LibraryTableEvent.ANY) {
			var libraryTableEvent = (LibraryTableEvent) event;
			if (eventType == LibraryTableEvent.SELECTED) {
				List<Library> list = libraryTableEvent.getLibraryList();
				// Only a single selected row becomes the selected item. For example, three
				// selected rows, an empty list or null all clear it.
				if (!Objects.isNull(list) && list.size() == 1) {
					store.setSelectedItem(list.get(0));
				} else {
					store.setSelectedItem(null);
				}
			}
		} else if (eventType.getSuperType() == LibraryRowEvent.ANY) {
			var libraryRowEvent = (LibraryRowEvent) event;
			var library = libraryRowEvent.getLibrary();
			if (eventType == LibraryRowEvent.PLAY && Objects.nonNull(library)) {
				play(library);
			} else if (eventType == LibraryRowEvent.STOP) {
				stop();
			}
		} else if (eventType.getSuperType() == RecordTableEvent.ANY) {
			// Selecting in the record table always clears the selected item.
			if (eventType == RecordTableEvent.SELECTED) {
				store.setSelectedItem(null);
			}
		}
	}

	/**
	 * A null target does nothing.
	 */
	protected void play(PlayableItem target) {
		if (!Objects.isNull(target)) {
			try {
				var player = Service.INSTANCE.getPlayer();
				// When something is playing, it stops the player and re-enters play on a later FX
				// pulse instead of starting immediately. If the player still reports playing then,
				// the stop-and-defer cycle repeats.
				if (player.isPlaying()) {
					stop();
					Platform.runLater(() -> {
						play(target);
					});
				} else {
					player.play(target);
				}
			} catch (IOException | URISyntaxException | IllegalArgumentException e) {
				log.error(e.getMessage(), e);
				var alert = SimpleAlertDialog.of(Alert.AlertType.ERROR,
						"番組の再生でエラーが発生しました: " + e.getMessage() + "\n\n再生を中止します");
				alert.initOwner(mainPane.getScene().getWindow());
				alert.initModality(Modality.APPLICATION_MODAL);
				alert.showAndWait();
			}
		}
	}

	protected void stop() {
		// Delegates to the player without checking whether anything is playing.
		Service.INSTANCE.getPlayer().stop();
	}
}
