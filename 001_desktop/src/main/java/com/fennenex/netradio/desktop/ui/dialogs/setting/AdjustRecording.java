/*
 * Builds the settings panel for scheduled-recording timing offsets, with one row for radiko and
 * one for らじる★らじる. Each row has a start-offset spinner and an extension spinner. The spinners
 * start from the saved adjustment values, and the four matching model properties are then one-way
 * bound to them, so the spinners drive the model. The panel is a title row (label plus info glyph)
 * above a grid of the spinners. dispose() clears the layout and releases the four bindings.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.InfoGlyph;
import com.fennenex.netradio.desktop.ui.common.SpinnerFlat;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AdjustRecording extends VBox implements Disposeable {
    /**
     * Start offsets range from -300 to 300 seconds, so a spinner can move the start by up to five
     * minutes either way, with 0 as no change.
     */
    private static final long MAX_ADJUST_START_SECONDS = 300;
    private static final long MIN_ADJUST_START_SECONDS = -300;
    /**
     * The extension can never be negative and is capped at 600 seconds, which is ten minutes.
     */
    private static final long MAX_ADJUST_EXTENDED_SECONDS = 600;
    private static final long MIN_ADJUST_EXTENDED_SECONDS = 0;
    private final SettingDialogModel model;
    private final Label label = new Label("予約録音の開始と録音時間の調整");
    private final InfoGlyph infoGlyph = new InfoGlyph(78);
    private final HBox title = new HBox();
    private final Label startSeconds = new Label("開始タイミング");
    private final Label extendedSeconds = new Label("録音時間の延長");
    private final Label radiko = new Label("radiko");
    private final Label radiru2 = new Label("らじる★らじる");
    private final SpinnerFlat<Long> radikoStartSecondsSpinner;
    private final HBox radikoStartSeconds;
    private final SpinnerFlat<Long> radikoExtendedSecondsSpinner;
    private final HBox radikoExtendedSeconds;
    private final SpinnerFlat<Long> radiru2StartSecondsSpinner;
    private final HBox radiru2StartSeconds;
    private final SpinnerFlat<Long> radiru2ExtendedSecondsSpinner;
    private final HBox radiru2ExtendedSeconds;
    private final GridPane content = new GridPane();

    public AdjustRecording(final SettingDialogModel model) {
        this.model = model;
        // The saved adjustment values only seed the spinners; from the bind calls below onward,
        // the spinners are the source of the model's values.
        final var adjust = model.getSetting().getAdjustRecording();

        // Each SpinnerFlat is given its minimum, its maximum and its initial value, in that order.
        radikoStartSecondsSpinner = new SpinnerFlat<>(MIN_ADJUST_START_SECONDS, MAX_ADJUST_START_SECONDS, adjust.getRadikoStartSeconds());
        radikoStartSeconds = new HBox(radikoStartSecondsSpinner, new Label("秒"));
        radikoExtendedSecondsSpinner = new SpinnerFlat<>(MIN_ADJUST_EXTENDED_SECONDS, MAX_ADJUST_EXTENDED_SECONDS, adjust.getRadikoExtendedSeconds());
        radikoExtendedSeconds = new HBox(radikoExtendedSecondsSpinner, new Label("秒"));
        radiru2StartSecondsSpinner = new SpinnerFlat<>(MIN_ADJUST_START_SECONDS, MAX_ADJUST_START_SECONDS, adjust.getRadiru2StartSeconds());
        radiru2StartSeconds = new HBox(radiru2StartSecondsSpinner, new Label("秒"));
        radiru2ExtendedSecondsSpinner = new SpinnerFlat<>(MIN_ADJUST_EXTENDED_SECONDS, MAX_ADJUST_EXTENDED_SECONDS, adjust.getRadiru2ExtendedSeconds());
        radiru2ExtendedSeconds = new HBox(radiru2ExtendedSecondsSpinner, new Label("秒"));

        this.getStylesheets().add(AdjustRecording.class.getResource("AdjustRecording.css").toExternalForm());
        this.setSpacing(5.0);

        title.setSpacing(5.0);
        title.setAlignment(Pos.CENTER_LEFT);
        title.getChildren().addAll(label, infoGlyph);

        // This is a one-way binding: the model property follows the spinner. While it is bound,
        // setting the model property directly throws, so dispose() must unbind it.
        model.radikoStartSecondsProperty().bind(radikoStartSecondsSpinner.valueProperty());
        radikoStartSeconds.setSpacing(5.0);
        radikoStartSeconds.setAlignment(Pos.CENTER_LEFT);
        model.radikoExtendedSecondsProperty().bind(radikoExtendedSecondsSpinner.valueProperty());
        radikoExtendedSeconds.setSpacing(5.0);
        radikoExtendedSeconds.setAlignment(Pos.CENTER_LEFT);
        model.radiru2StartSecondsProperty().bind(radiru2StartSecondsSpinner.valueProperty());
        radiru2StartSeconds.setSpacing(5.0);
        radiru2StartSeconds.setAlignment(Pos.CENTER_LEFT);
        model.radiru2ExtendedSecondsProperty().bind(radiru2ExtendedSecondsSpinner.valueProperty());
        radiru2ExtendedSeconds.setSpacing(5.0);
        radiru2ExtendedSeconds.setAlignment(Pos.CENTER_LEFT);

        // Row 1 holds the two column headers in columns 2 and 3. Rows 2 and 3 hold one service
        // each, with its name in column 1. Row 0 and column 0 hold nothing.
        content.setVgap(5.0);
        content.setHgap(5.0);
        content.add(startSeconds, 2, 1);
        content.add(extendedSeconds, 3, 1);
        content.add(radiko, 1, 2);
        content.add(radikoStartSeconds, 2, 2);
        content.add(radikoExtendedSeconds, 3, 2);
        content.add(radiru2, 1, 3);
        content.add(radiru2StartSeconds, 2, 3);
        content.add(radiru2ExtendedSeconds, 3, 3);
        content.setVgap(5.0);
        // This overrides the 5.0 horizontal gap set above, so the columns end up 18 pixels apart.
        content.setHgap(18.0);
        // The arguments are min, preferred and max width, grow priority, alignment and fill.
        // Column 0 is a fixed 2-pixel empty spacer.
        final var column0 = new ColumnConstraints(
                2,
                2,
                2,
                Priority.NEVER,
                HPos.LEFT,
                false
        );
        // Column 1 holds the service names. It is the only column with Priority.ALWAYS, so it
        // takes any extra width, growing from 100 up to 400.
        final var column1 = new ColumnConstraints(
                100,
                100,
                400,
                Priority.ALWAYS,
                HPos.LEFT,
                false
        );
        // Both spinner columns are fixed at 130, so the spinners keep their size when the dialog
        // is resized.
        final var column2 = new ColumnConstraints(
                130,
                130,
                130,
                Priority.NEVER,
                HPos.LEFT,
                false
        );
        final var column3 = new ColumnConstraints(
                130,
                130,
                130,
                Priority.NEVER,
                HPos.LEFT,
                false
        );

        // Constraints apply by list index, so this order must stay column 0 through column 3.
        content.getColumnConstraints().addAll(column0, column1, column2, column3);

        infoGlyph.setPopupMessage("""
                録音の開始タイミングがズレる場合や、
                最期が途切れる場合は、この値を調整
                してください。""");

        this.getChildren().addAll(title, content);
    }

    @Override
    public void dispose() {
        // The info glyph and every container are emptied before the bindings are released.
        infoGlyph.dispose();
        title.getChildren().clear();
        radikoStartSeconds.getChildren().clear();
        radikoExtendedSeconds.getChildren().clear();
        radiru2StartSeconds.getChildren().clear();
        radiru2ExtendedSeconds.getChildren().clear();
        content.getColumnConstraints().clear();
        content.getChildren().clear();
        this.getChildren().clear();

        // After unbind, each model property keeps the last spinner value and can again be set
        // directly. It also no longer holds the spinner's value property.
        model.radikoStartSecondsProperty().unbind();
        model.radikoExtendedSecondsProperty().unbind();
        model.radiru2StartSecondsProperty().unbind();
        model.radiru2ExtendedSecondsProperty().unbind();
    }
}
