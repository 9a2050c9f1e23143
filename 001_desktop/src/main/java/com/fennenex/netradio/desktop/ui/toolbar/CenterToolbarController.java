/*
 * Shows the player's info text and a seek slider for the item playing. The controller registers
 * itself on the player's current time only while something of known length plays, copying that
 * time in seconds into the slider. The slider's track is then repainted as a two-colour gradient
 * in proportion to totalSeconds. Pressing the slider pauses the player; releasing it seeks to the
 * slider value and resumes.
 */
package com.fennenex.netradio.desktop.ui.toolbar;

import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.player.Player;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CenterToolbarController implements ChangeListener<Duration> {

    @Getter
    @FXML
    private TextArea info;

    @Getter
    @FXML
    private Slider progress;

    @Getter
    private final Player player = Service.INSTANCE.getPlayer();

    /**
     * Zero whenever nothing with a known length is playing. setLeftLine then draws 0%.
     */
    @Getter
    private Double totalSeconds = 0.0;

    @Getter
    private ChangeListener<Number> progressListener;

    @Getter
    private ChangeListener<Boolean> playingListener;

    @FXML
    protected void initialize() {
        // Deferred to a later pulse so the slider's skin, which owns the .track node, exists when
        // lookup runs.
        Platform.runLater(() -> {
            StackPane progressTrack = (StackPane) progress.lookup(".track");
            progressListener = (observable, oldValue, newValue) -> {
                if (oldValue != newValue) {
                    setLeftLine(progressTrack, newValue.doubleValue());
                }
            };
            progress.valueProperty().addListener(progressListener);
            // Paints the track once for the current value, since the listener reacts only to later
            // changes.
            setLeftLine(progressTrack, progress.getValue());
        });

        info.textProperty().bind(player.infoProperty());
        progress.setMin(0.0);
        progress.setBlockIncrement(1.0);
        progress.setSnapToTicks(true);
        progress.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> player.pause());
        progress.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            // The seek uses the slider value, which is in seconds because max is set to the total
            // length in seconds.
            player.seek(Duration.seconds(progress.getValue()));
            player.play();
        });

        playingListener = (observable, oldValue, newValue) -> {
            if (oldValue == newValue) {
                return;
            }
            // playing
            if (newValue) {
                Duration totalDuration = player.getTotalDuration();
                // For a length reported as INDEFINITE nothing is set up: the slider gets no new
                // max and no time updates.
                if (totalDuration != Duration.INDEFINITE) {
                    totalSeconds = totalDuration.toSeconds();
                    progress.setMax(totalSeconds);
                    player.currentTimeProperty().addListener(this);
                    progress.setVisible(true);
                }
            // stopped
            } else {
                // A nonzero totalSeconds means the setup branch ran, so teardown happens only
                // after a matching setup.
                if (totalSeconds != 0.0) {
                    totalSeconds = 0.0;
                    progress.setMax(100.0);
                    player.currentTimeProperty().removeListener(this);
                    progress.setVisible(false);
                }
            }
        };
        player.playingProperty().addListener(playingListener);
    }

    @Override
    public void changed(ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) {
        if (oldValue == newValue) {
            return;
        }
        if (newValue == Duration.INDEFINITE) {
            return;
        } else {
            // Setting the value fires progressListener, which repaints the track.
            progress.setValue(newValue.toSeconds());
        }
    }

    protected void setLeftLine(StackPane pane, Double value) {
        // Example: totalSeconds 300 and value 75 give round(25.0) = 25, so blue fills 25% of the
        // track and grey the rest.
        int percent = totalSeconds == 0.0 ? 0 : (int) Math.round((value / totalSeconds) * 100.0);
        pane.setStyle(String.format("-fx-background-color: linear-gradient(to right, #0078D7 %d%%, #7F7F7F %d%%);", percent, percent));
    }
}
