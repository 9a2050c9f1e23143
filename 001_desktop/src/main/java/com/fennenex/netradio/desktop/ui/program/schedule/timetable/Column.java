/*
 * A vertical stack of timetable cells under a title. It forwards style updates and disposal to
 * every cell it holds.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Disposeable;

import java.util.List;

import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class Column extends VBox implements Disposeable {

    private static final double COLUMN_SPACING = 2;

    private final String title;
    private final List<Cell> cells;

    /**
     * Keeps the caller's list itself rather than a copy. CSS and layout are forced on each cell at
     * once so that cell sizes are known straight away.
     */
    public Column(
            @NonNull String title,
            @NonNull List<Cell> cells) {

        this.title = title;
        this.cells = cells;

        setSpacing(COLUMN_SPACING);

        getStyleClass().add("column");

        getChildren().addAll(cells);

        // lay out each cell right away
        cells.forEach(cell -> {
            cell.applyCss();
            cell.layout();
        });
    }

    public void updateStyleClass() {
        cells.forEach(Cell::updateStyleClass);
    }

    /**
     * Disposes each cell before removing the cells from the box.
     */
    @Override
    public void dispose() {
        cells.forEach(Cell::dispose);

        getChildren().clear();
    }

}
