/*
 * Shows the details of one on-demand program: a header with thumbnail, title, channel, play/stop
 * and record buttons, the series description, and a table of its episodes. The constructor shows a
 * loading indicator and starts a background FutureTask that fetches the detail and episodes
 * through the Radiru2 service; when the task completes, the header text and episode table are
 * filled in, or an error label replaces the indicator. Listeners on the shared ProgramModel's tab,
 * the player and the episode selection keep the buttons in step and re-announce the selected
 * episode. dispose must be called when the view is dropped, to cancel the fetch and detach those
 * listeners.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandDetailWithEpisodes;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.common.LazyImagePane;
import com.fennenex.netradio.desktop.ui.common.LoadingCircle;
import com.fennenex.netradio.desktop.ui.common.PlayButton;
import com.fennenex.netradio.desktop.ui.common.StopButton;
import com.fennenex.netradio.desktop.ui.common.TextAreaFlat;
import com.fennenex.netradio.desktop.ui.program.RecordButton;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.OnDemandEvent;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OnDemandDetail extends BorderPane implements Disposeable {

	/**********************************************************************************************
	 * member
	 **********************************************************************************************/

	/******************************
	 * store
	 ******************************/

	private final ProgramModel model;

	/******************************
	 * UI
	 ******************************/

	private final LoadingCircle indicator = new LoadingCircle();

	private final LazyImagePane imagePane = new LazyImagePane();
	private final Label programName = new Label();
	private final Label channelName = new Label();

	private final PlayButton play = new PlayButton();
	private final StopButton stop = new StopButton();

	/**
	 * Play and stop share one StackPane cell; the listeners below keep exactly one of them
	 * visible.
	 */
	private final StackPane playOrStopButton = new StackPane(this.play, this.stop);
	private final RecordButton record = new RecordButton();

	private final FlowPane flow = new FlowPane(10.0, 10.0, this.playOrStopButton, this.record);

	private final HBox header = new HBox(10.0,
			this.imagePane,
			new VBox(10.0, this.programName, this.channelName, this.flow));

	private final TextAreaFlat description = new TextAreaFlat();

	private final VBox info = new VBox(this.header, this.description);

	/**
	 * Stays null until the background load succeeds, so every use checks it for null.
	 */
	private OnDemandTableView table = null;

	/******************************
	 * for task
	 ******************************/

	private FutureTask task = null;
	/**
	 * Result of the background load, set only when the task succeeds.
	 */
	private OnDemandDetailWithEpisodes detail = null;

	/******************************
	 * for listeners
	 ******************************/

	private ChangeListener<Tab> tabListener;
	/**
	 * Swaps play and stop when playback starts or stops, based on whether the player is playing
	 * the model's selected item.
	 */
	private ChangeListener<Boolean> playingListener;
	/**
	 * Attached to the episode table once it exists; enables the buttons and picks play or stop for
	 * the newly selected episode.
	 */
	private ChangeListener<OnDemandEpisodeProperty> selectedItemListener;

	/******************************
	 * constructor
	 ******************************/

	public OnDemandDetail(
			@NonNull final ProgramModel model,
			@NonNull final OnDemandEvent event) {
		super();
		this.model = model;
		// member

		this.imagePane.getImageView().setFitHeight(100);
		this.imagePane.getImageView().setFitWidth(100);
		this.imagePane.getImageView().setPreserveRatio(true);
		// The thumbnail URL comes from the event's list item, so the image starts loading before
		// the detail fetch finishes.
		this.imagePane.setImageFromUrl(event.getOnDemand().getThumbnailUrl());

		this.programName.setTextFill(Color.WHITE);
		this.programName.setFont(Font.font(16));
		this.channelName.setTextFill(Color.rgb(0xBF, 0xBF, 0xBF));

		this.play.setVisible(true);
		this.stop.setVisible(false);

		this.description.setStyle("-fx-text-fill: white;");
		this.description.setEditable(false);
		this.description.setWrapText(true);

		this.info.setSpacing(10.0);
		this.info.setPadding(new Insets(10.0));

		this.tabListener = (observable, oldValue, newValue) -> {
			// Only a switch to the tab with that exact text, while the program type is
			// RADIRU2_ON_DEMAND, re-fires the current episode selection, so other views learn
			// which episode is active again.
			if (Objects.nonNull(newValue)
					&& oldValue != newValue
					&& newValue.getText().equals("番組表")
					&& model.getCondition().getProgramType().equals(ProgramType.RADIRU2_ON_DEMAND)) {
				// The episode stays null if the table has not loaded yet or nothing is selected,
				// and the event then reports no selection.
				OnDemandEpisode episode = null;
				if (Objects.nonNull(this.table)) {
					final var item = this.table.getSelectionModel().getSelectedItem();
					if (Objects.nonNull(item)) {
						episode = item.getModel();
					}
				}
				this.fireEvent(new OnDemandEpisodeEvent(episode, OnDemandEpisodeEvent.SELECTED));
			}
		};
		model.selectedTabProperty().addListener(this.tabListener);

		this.playingListener = (observable, oldValue, newValue) -> {
			if (oldValue != newValue) {
				// Stopping (newValue false) always shows play; starting shows stop only if the
				// player's item id matches the model's selected item.
				final var isSameAndPlaying = newValue && model.getPlayer().isPlayingAndSameItemId(model.getSelectedItem().getId());
				this.play.setVisible(!isSameAndPlaying);
				this.stop.setVisible(isSameAndPlaying);
			}
		};
		model.getPlayer().playingProperty().addListener(this.playingListener);

		this.selectedItemListener = (observable, oldValue, newValue) -> {
			if (oldValue != newValue) {
				// With no episode selected both play and record are disabled, and the play/stop
				// visibility is left as it was.
				final var notSelected = Objects.isNull(newValue);
				this.play.setDisable(notSelected);
				this.record.setDisable(notSelected);
				if (!notSelected) {
					final var isSameAndPlaying = model.getPlayer().isPlayingAndSameItemId(newValue.getModel().getId());
					this.play.setVisible(!isSameAndPlaying);
					this.stop.setVisible(isSameAndPlaying);
				}
			}
		};
		this.record.setOnMouseClicked(
				(mouseEvent) -> {
					// The record button is enabled only while a row is selected, so a selected
					// item is present when this runs.
					Optional.ofNullable(this.table.getSelectionModel().getSelectedItem().getModel())
							.ifPresent(onDemandFile -> this.fireEvent(new OnDemandEpisodeEvent(onDemandFile, OnDemandEpisodeEvent.RECORD)));
				});

		// Each detail view gets its own pool, shut down from done() once the single task finishes.
		final var executorService = Executors.newCachedThreadPool();
		this.task = new FutureTask<Optional<OnDemandDetailWithEpisodes>>(
				new UpdateOnDemandDetailWithEpisodes(
						(Radiru2) model.getRadio().getService(BroadcasterType.radiru2), event.getOnDemand())) {
			@Override
			protected void done() {
				// A cancelled task, e.g. from dispose, skips all UI updates; done() still runs, so
				// the cleanup at the end happens in every case.
				if (isDone() && !isCancelled()) {
					try {
						final var res = this.get();
						if (res.isEmpty()) {
							// An empty result is turned into an exception so it takes the same
							// catch path and shows the failure label.
							throw new RuntimeException("failed update detail of on demand.");
						}
						OnDemandDetail.this.detail = res.get();
						final var list = OnDemandDetail.this.detail.getEpisodes().stream().map(OnDemandEpisodeProperty::new).toList();
						OnDemandDetail.this.programName.setText(OnDemandDetail.this.detail.getTitle());
						OnDemandDetail.this.channelName.setText(OnDemandDetail.this.detail.getServiceId().toChannelName());
						OnDemandDetail.this.description.setText(OnDemandDetail.this.detail.getSeriesDescription());
						OnDemandDetail.this.table = new OnDemandTableView(model, list);
						// The new table may start without a selection, so the buttons begin
						// disabled until a row is picked.
						final var nonSelected = Objects.isNull(OnDemandDetail.this.table.getSelectionModel().getSelectedItem());
						OnDemandDetail.this.play.setDisable(nonSelected);
						OnDemandDetail.this.record.setDisable(nonSelected);
						OnDemandDetail.this.table.getSelectionModel().selectedItemProperty()
								.addListener(OnDemandDetail.this.selectedItemListener);
						// The info header and the table replace the loading indicator on the FX
						// thread, because done() runs on the worker thread.
						Platform.runLater(() -> {
							OnDemandDetail.this.setTop(OnDemandDetail.this.info);
							OnDemandDetail.this.setCenter(OnDemandDetail.this.table);
						});

					} catch (final Exception e) {
						log.error(e.getMessage(), e);
						Platform.runLater(() -> OnDemandDetail.this.setCenter(new Label("番組情報の取得に失敗しました")));
					}
				}
				// Clearing task marks the load finished, so a later dispose has nothing to cancel.
				OnDemandDetail.this.task = null;
				executorService.shutdown();
			}
		};
		this.getChildren().clear();
		// The indicator stays in the centre until done() swaps in the table or the error label.
		this.setCenter(this.indicator);
		executorService.execute(task);
	}

	@Override
	public void dispose() {
		// A running fetch is cancelled with interruption; a finished one needs nothing.
		if (Objects.nonNull(this.task) && !this.task.isDone()) {
			this.task.cancel(true);
		}
		this.model.selectedTabProperty().removeListener(this.tabListener);
		this.model.getPlayer().playingProperty().removeListener(this.playingListener);
		// The selection listener is removed and the table is disposed whenever the table exists.
		// When a row is selected, firing null first tells listeners the episode selection is gone.
		if (Objects.nonNull(this.table)) {
			if (Objects.nonNull(this.table.getSelectionModel().getSelectedItem())) {
				this.fireEvent(new OnDemandEpisodeEvent(null, OnDemandEpisodeEvent.SELECTED));
			}
			this.table.getSelectionModel().selectedItemProperty().removeListener(this.selectedItemListener);
			this.table.dispose();
		}
	}

}
