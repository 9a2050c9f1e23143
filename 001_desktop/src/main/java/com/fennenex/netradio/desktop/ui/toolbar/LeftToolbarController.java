/*
 * Wires the playback buttons and volume slider to the store's LeftToolbarModel. Enabled states and
 * the volume come from the model through bindings, and rewind and forward hand their press and
 * release events to the model. Play and stop turn the relevant item into a typed play or stop
 * event fired from the button, so handlers up the scene graph act on it. Play and stop are bound
 * to opposite values of the player's playing state, so only one is visible at a time.
 */
package com.fennenex.netradio.desktop.ui.toolbar;

import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.store.LeftToolbarModel;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryRowEvent;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail.OnDemandEpisodeEvent;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LeftToolbarController {

    @Getter
    private final LeftToolbarModel model = Store.INSTANCE.getLeftToolbarModel();

    @Getter
    private ChangeListener<Number> volumeListener;

    @Getter
    @FXML
    private HBox leftToolbar;

    @Getter
    @FXML
    private Button rewind;

    @Getter
    @FXML
    private Button play;

    @Getter
    @FXML
    private Button stop;

    @Getter
    @FXML
    private Button forward;

    @Getter
    @FXML
    private Slider volume;

    @FXML
    protected void initialize() {

        // volume
        volume.disableProperty().bind(model.volumeDisabledProperty());
        // The 0 to 1 range is what setLeftLine assumes when it multiplies by 100.
        volume.setMin(0);
        volume.setMax(1);
        volume.setValue(model.getVolume());
        // After binding, slider moves update the model's volume and model changes move the slider.
        volume.valueProperty().bindBidirectional(model.volumeProperty());

        // Deferred so the slider's skin, and with it the .track node, exists before lookup runs.
        Platform.runLater(() -> {
            StackPane volumeTrack = (StackPane) volume.lookup(".track");
            volumeListener = (observable, oldValue, newValue) -> {
                if (oldValue != newValue) {
                    setLeftLine(volumeTrack, newValue.doubleValue());
                }
            };
            volume.valueProperty().addListener(volumeListener);
            // Paints the track once for the starting volume, since the listener reacts only to
            // later changes.
            setLeftLine(volumeTrack, volume.getValue());
        });

        // rewind
        rewind.disableProperty().bind(model.rewindDisabledProperty());
        // Press and release go to separate model handlers, so the model sees when holding the
        // button starts and ends.
        rewind.setOnMousePressed(model::rewindOnMousePressed);
        rewind.setOnMouseReleased(model::rewindOnMouseReleased);

        // play
        play.disableProperty().bind(model.playDisabledProperty());
        play.visibleProperty().bind(model.getPlayer().playingProperty().not());
        play.setOnMouseClicked(e -> {
            // Play acts on the item selected in the model, while stop below acts on the item the
            // player holds.
            PlayableItem item = model.getSelectedItem();
            // The type tag picks the cast, so an item must report the type matching its class;
            // types other than these three do nothing.
            switch (item.getPlayableItemType()) {
                case PROGRAM:
                    play.fireEvent(new ProgramEvent((Program) item, ProgramEvent.PLAY));
                    break;
                case RADIRU2_ONDEMAND:
                    play.fireEvent(new OnDemandEpisodeEvent((OnDemandEpisode) item, OnDemandEpisodeEvent.PLAY));
                    break;
                case LIBRARY:
                    play.fireEvent(new LibraryRowEvent((Library) item, LibraryRowEvent.PLAY));
                    break;
                default:
                    break;
            }
        });

        // stop
        stop.visibleProperty().bind(model.getPlayer().playingProperty());
        stop.setOnMouseClicked(e -> {
            PlayableItem item = model.getPlayer().getPlayableItem();
            switch (item.getPlayableItemType()) {
                case PROGRAM:
                    stop.fireEvent(new ProgramEvent((Program) item, ProgramEvent.STOP));
                    break;
                case RADIRU2_ONDEMAND:
                    stop.fireEvent(new OnDemandEpisodeEvent((OnDemandEpisode) item, OnDemandEpisodeEvent.STOP));
                    break;
                case LIBRARY:
                    stop.fireEvent(new LibraryRowEvent((Library) item, LibraryRowEvent.STOP));
                    break;
                default:
                    break;
            }
        });

        // forward
        forward.disableProperty().bind(model.forwardDisabledProperty());
        forward.setOnMousePressed(model::forwardOnMousePressed);
        forward.setOnMouseReleased(model::forwardOnMouseReleased);
    }

    protected void setLeftLine(StackPane pane, double value) {
        // The cast truncates: 0.456 becomes 45, so the blue part covers 45% of the track.
        int percent = (int) (value * 100);
        pane.setStyle(String.format("-fx-background-color: linear-gradient(to right, #0078D7 %d%%, #7F7F7F %d%%);", percent, percent));
    }
}
