/*
 * Builds a scrollable detail panel for one scheduled programme: optional thumbnail, name, time
 * range, optional subtitle, play/stop and record buttons, optional cast and website link, and a
 * plain-text description. The panel listens to the player's playing property to swap the play and
 * stop buttons. It also registers an inner Task with the minutely task manager, which rechecks
 * whether play is allowed. Record clicks are fired as ProgramEvent RECORD. dispose undoes the
 * listener, the task registration and the bindings.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.common.LazyImagePane;
import com.fennenex.netradio.desktop.ui.common.PlayButton;
import com.fennenex.netradio.desktop.ui.common.ScrollPaneFlat;
import com.fennenex.netradio.desktop.ui.common.SeparatorFlat;
import com.fennenex.netradio.desktop.ui.common.StopButton;
import com.fennenex.netradio.desktop.ui.program.RecordButton;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;

@Slf4j
public class ProgramInfo extends ScrollPaneFlat implements ChangeListener<Boolean>,Disposeable {
	private final ProgramModel model;
	private final Program program;
	private final Task task;

	/**
	 * Its minimum height is bound to the pane height, so the grey background fills the viewport
	 * even when the content is short.
	 */
	private VBox contents = new VBox(10);
	private LazyImagePane image = null;
	private PlayButton play = new PlayButton();
	private StopButton stop = new StopButton();
	/**
	 * Play and stop share one slot, and visibility decides which one shows.
	 */
	private StackPane playOrStopButton = new StackPane(play,stop);
	private RecordButton record = new RecordButton();

	public ProgramInfo(final @NonNull ProgramModel model, final @NonNull Program program) {
		this.model = model;
		this.program = program;

		task = new Task();

		setFitToWidth(true);
		setHbarPolicy(ScrollBarPolicy.NEVER);
		setVbarPolicy(ScrollBarPolicy.AS_NEEDED);

		contents.setPadding(new Insets(10));
		contents.setBackground(new Background(new BackgroundFill(Color.rgb(63, 63, 63), CornerRadii.EMPTY, Insets.EMPTY)));
		contents.minHeightProperty().bind(heightProperty());

		if( !Util.isNullOrEmpty(program.getThumbnailUrl()) ) {
			image = new LazyImagePane(program.getThumbnailUrl());
			// Image width tracks the pane width less 38, e.g. a 400-wide pane gives a 362-wide
			// image, and the preserved ratio scales the height to match.
			image.getImageView().fitWidthProperty().bind(widthProperty().subtract(38));
			image.getImageView().setPreserveRatio(true);
			contents.getChildren().add(image);
			}

		final Label title = new Label(program.getName());
		title.setTextFill(Color.WHITE);
		title.setFont(Font.font("sans-serif",FontWeight.BOLD,16));
		title.setWrapText(true);
		contents.getChildren().add(title);

		final Label time = new Label(program.getStartTimeString() + "〜" + program.getFinishTimeString());
		time.setTextFill(Color.rgb(191, 191, 191));
		time.setWrapText(true);
		contents.getChildren().add( time );

		if( !Util.isNullOrEmpty(program.getSubTitle()) ) {
			final Label subTitle = new Label(program.getSubTitle());
			subTitle.setTextFill(Color.rgb(191, 191, 191));
			subTitle.setWrapText(true);
			contents.getChildren().add(subTitle);
		}

		// Stop is shown instead of play only when the player is playing this programme's id.
		final boolean isSame = model.getPlayer().isPlayingAndSameItemId(program.getId());
		play.setVisible(! isSame );
		// Both buttons are enabled by the service for the programme's broadcaster. Play is
		// rechecked every minute by Task, but record only here.
		play.setDisable(! model.getRadio().getService(program.getBroadcasterType()).isPlayable(program));
		stop.setVisible(isSame);
		record.setOnMouseClicked(e -> fireEvent(new ProgramEvent(program,ProgramEvent.RECORD)));
		record.setDisable(! model.getRadio().getService(program.getBroadcasterType()).isRecordable(program));
		final FlowPane flow = new FlowPane(10, 10, playOrStopButton, record);
		contents.getChildren().add( flow );

		// This panel is the listener, so dispose must remove it.
		model.getPlayer().playingProperty().addListener(this);

		contents.getChildren().add(new SeparatorFlat());

		if ( ! Util.isNullOrEmpty(program.getCastMember()) ) {
			final Label castMember = new Label(program.getCastMember());
			castMember.setTextFill(Color.WHITE);
			castMember.setWrapText(true);
			contents.getChildren().add(castMember);
		}

		if ( ! Util.isNullOrEmpty(program.getWebSite()) ) {
			final Hyperlink url = new Hyperlink(program.getWebSite());
			contents.getChildren().add(url);
			url.setWrapText(true);
			url.setOnAction(e -> {
				try {
					// Link text is used as the URI. Malformed URLs and browse failures are only
					// logged.
					Desktop.getDesktop().browse(new URI(url.getText()));
				} catch (URISyntaxException | IOException ex) {
					log.error(ex.getMessage(),ex);
				}
			});
		}

		// ProgramDescriptionはHTMLのため、テキスト化して取得
		final Label description = new Label(Jsoup.parse(program.getDescription()).text());
		description.setTextFill(Color.WHITE);
		description.setWrapText(true);
		contents.getChildren().add(description);

		// Periodic playability checks start only after the buttons exist.
		model.getMinutelyTaskManager().addTask(task);
		setVvalue(0.0);
		setContent(contents);
	}

	@Override
	public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
		// Playing has started or stopped, possibly on another item, so the button choice is
		// recomputed.
		if (oldValue != newValue) {
			final boolean isSame = model.getPlayer().isPlayingAndSameItemId(program.getId());
			play.setVisible(!isSame);
			stop.setVisible(isSame);
		}
	}

	@Override
	public void dispose() {
		model.getPlayer().playingProperty().removeListener(this);
		contents.minHeightProperty().unbind();
		contents.getChildren().clear();
		if (Objects.nonNull(image)) {
			image.getImageView().fitWidthProperty().unbind();
		}
		// Stops the minute-by-minute playability checks for this panel.
		model.getMinutelyTaskManager().removeTask(task);
	}

	public class Task implements Runnable {

		@Override
		public void run() {
			// runLater applies the change on the JavaFX application thread, whatever thread the
			// task manager calls run from.
			Platform.runLater(()->play.setDisable(!model.getRadio().getService(program.getBroadcasterType()).isPlayable(program)));
		}

	}
}
