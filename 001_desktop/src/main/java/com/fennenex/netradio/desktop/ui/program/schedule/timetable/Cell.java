/*
 * An abstract timetable cell: a fixed-width toggle button whose graphic stacks a time-range label
 * above a wrapping title. Subclasses supply the programme data and the air-state checks.
 * updateStyleClass turns those checks into the enabled state and at most one of the 'reserved',
 * 'now-on-air' or 'past' style classes. Columns calls checkReserved with the reserved records
 * before it calls updateStyleClass.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class Cell extends ToggleButton implements Disposeable {

    /**
     * Used as the minimum, maximum and preferred width, so every cell, and therefore every column,
     * has the same width whatever the title length.
     */
    private static final double CELL_WIDTH = 200;

    protected final Content content;

    /**
     * Set for a channel's first programme that carries the suspension marker; it stays disabled
     * through every style update.
     */
    @Setter
    private Boolean suspended = false;

    /**
     * The first updateStyleClass is deferred with Platform.runLater because it calls abstract
     * methods. Subclass fields are not yet initialised while this super constructor runs.
     */
    protected Cell(
            @NonNull LocalDateTime start,
            @NonNull LocalDateTime finish,
            String title) {
        content = new Content(start, finish, title);

        setMinWidth(CELL_WIDTH);
        setMaxWidth(CELL_WIDTH);
        setPrefWidth(CELL_WIDTH);

        getStyleClass().add("cell");
        setGraphic(content);

        // apply the initial style once construction has finished
        Platform.runLater(() -> updateStyleClass());
    }

    public void dispose() {
        content.dispose();
        setGraphic(null);
    }

    /**
     * The cell's graphic: a vertical box with a time label, showing start and finish joined by
     * '〜', above a title label that wraps to fit the fixed cell width.
     */
    @Getter
    protected static class Content extends VBox implements Disposeable {

        private static final double CELL_SPACING = 4;

        private final Label time;
        private final Label title;

        public Content(
                @NonNull LocalDateTime start,
                @NonNull LocalDateTime finish,
                String title) {
            setSpacing(CELL_SPACING);

            time = new Label(
                    Util.localDateTimeTo29HString(start)
                            + "〜" + Util.localDateTimeTo29HString(finish));
            time.getStyleClass().add("time");

            this.title = new Label(title);
            this.title.getStyleClass().add("title");
            this.title.setWrapText(true);

            getChildren().addAll(time, this.title);
        }

        @Override
        public void dispose() {
            getChildren().clear();
        }
    }

    public abstract LocalDateTime getStart();

    public abstract LocalDateTime getFinish();

    public abstract String getName();

    public abstract String getChannelId();

    public abstract String getChannelName();

    /**
     * Columns.setByDates compares this string with its date keys to group cells into columns.
     */
    public String getOnAirDateString() {
        return Util.toOnAirDateString(getStart());
    }

    public abstract Boolean isNotOnAir();

    public abstract Boolean isUnAired();

    public abstract Boolean isOnAir();

    public abstract Boolean isAfterOnAir();

    public abstract Boolean isPlayable();

    public abstract Boolean isRecordable();

    /**
     * Columns calls this with the current reserved records just before updateStyleClass, which
     * reads isReserved.
     */
    public abstract void checkReserved(List<Record> reservedList);

    public abstract Boolean isReserved();

    /**
     * removeAll with a singleton drops every copy of a class name, so a stale marker cannot
     * survive a state change.
     */
    public void updateStyleClass() {
        // A not-on-air cell is a filler with no programme. It is always disabled and carries none
        // of the three markers, and the later checks are skipped.
        if (isNotOnAir()) {
            setDisable(true);
            getStyleClass().removeAll(Collections.singleton("now-on-air"));
            getStyleClass().removeAll(Collections.singleton("past"));
            getStyleClass().removeAll(Collections.singleton("reserved"));

            return;
        }

        // Enabled only if the cell can be played or recorded and is not suspended; otherwise it
        // stays visible but cannot be toggled.
        if (!suspended && (isPlayable() || isRecordable())) {
            setDisable(false);
        } else {
            setDisable(true);
        }

        // Markers are exclusive and checked in priority order: reserved wins over on air, and on
        // air wins over past. An unaired, unreserved cell loses all three.
        if (isReserved()) {
            getStyleClass().removeAll(Collections.singleton("now-on-air"));
            getStyleClass().removeAll(Collections.singleton("past"));
            getStyleClass().add("reserved");
        } else if (isOnAir()) {
            getStyleClass().add("now-on-air");
            getStyleClass().removeAll(Collections.singleton("past"));
            getStyleClass().removeAll(Collections.singleton("reserved"));
        } else if (isAfterOnAir()) {
            getStyleClass().removeAll(Collections.singleton("now-on-air"));
            getStyleClass().add("past");
            getStyleClass().removeAll(Collections.singleton("reserved"));
        } else if (isUnAired()) {
            getStyleClass().removeAll(Collections.singleton("now-on-air"));
            getStyleClass().removeAll(Collections.singleton("past"));
            getStyleClass().removeAll(Collections.singleton("reserved"));
        }
    }

}
