/*
 * Builds the horizontal row of timetable columns, either one per channel or one per date. Each
 * column is padded with not-on-air filler cells so that it spans a day from 5:00 to 5:00 the next
 * morning. Columns are kept in a map keyed by channel id or date string and are added as children
 * in the order given. A change to the model's reserved-record list makes every cell re-check its
 * reservation and then restyle on the FX thread. A task registered with the minutely task manager
 * restyles all columns so that the on-air and past markers follow the clock.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.store.program.ProgramModel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.layout.HBox;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Columns extends HBox implements Disposeable {

    private static final double COLUMNS_SPACING = 2;
    private static final long COLUMNS_UPDATE_CYCLE_SECONDS = 60;

    private final ProgramModel model;

    /**
     * The TreeMap is keyed by channel id or date string, so iterating it follows key order, not
     * on-screen order.
     */
    @Getter
    private final Map<String, Column> map = new TreeMap<>();

    @Getter
    private Type type;

    private final ListChangeListener<Record> reservedListChangeListener;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> timer = null;
    /**
     * The restyle is wrapped in Platform.runLater so the scene-graph changes run on the FX
     * application thread, whichever thread invokes the task.
     */
    private Runnable columnsUpdateTask = () -> Platform.runLater(() -> {
        log.trace("start columns update");

        map.forEach((k, v) -> {
            v.updateStyleClass();
        });

        log.trace("finish columns update");
    });

    public enum Type {
        AREA,
        CHANNEL
    }

    public Columns(
            @NonNull ProgramModel model) {
        this.model = model;

        setSpacing(COLUMNS_SPACING);

        getStyleClass().add("columns");

        // checkReserved runs for every cell on the listener's thread before the restyle is queued,
        // so updateStyleClass sees the fresh reservation state.
        reservedListChangeListener = c -> {
            List<Record> reservedList = model.getRecords().getReservedList();

            map.values().stream().forEach(component -> {
                component.getCells().stream().forEach(cell -> {
                    cell.checkReserved(reservedList);
                });
            });

            Platform.runLater(() -> {
                map.forEach((k, v) -> {
                    v.updateStyleClass();
                });
            });
        };
        model.getRecords().reservedListProperty().addListener(reservedListChangeListener);
    }

    /**
     * Builds one column per channel, in channel order, from the cells whose channel id matches.
     * Every channel needs at least one cell, or get(0) throws IndexOutOfBoundsException.
     */
    public void setByChannels(
            @NonNull List<Channel> channels,
            @NonNull List<Cell> cells) {
        map.clear();

        type = Type.AREA;

        channels.stream().forEach(channel -> {
            List<Cell> targetCells = cells.stream()
                    .filter(c -> {
                        return c.getChannelId().equals(channel.getId());
                    }).collect(Collectors.toList());

            // A first programme whose name contains the marker text is flagged suspended and
            // disabled at once, before any deferred style update runs.
            Cell firstCell = targetCells.get(0);
            if (firstCell.getName().contains("休止中")) {
                targetCells.get(0).setSuspended(true);
                targetCells.get(0).setDisable(true);
            }

            // pad the column out to the 5:00 day boundary with not-on-air cells
            LocalDateTime firstStart = firstCell.getStart();
            LocalTime localTime = firstStart.toLocalTime();
            LocalDate localDate = firstStart.toLocalDate();
            LocalTime fiveOClock = LocalTime.of(5, 0, 0, 0);

            // Padding is anchored on the first cell's date. A first start of 06:30 on day D gets a
            // filler from D 05:00 to D 06:30. A start at or before 5:00 gets none, because isAfter
            // is strict.
            if (localTime.isAfter(fiveOClock)) {
                LocalDateTime start = LocalDateTime.of(localDate, fiveOClock);
                LocalDateTime finish = LocalDateTime.of(localDate, localTime);
                Cell cell = new NotOnAirCell(
                        channel.getId(),
                        channel.getName(),
                        start,
                        finish);

                targetCells.add(0, cell);
            }

            Cell lastCell = targetCells.get(targetCells.size() - 1);
            LocalTime lastFinish = lastCell.getFinish().toLocalTime();

            if (lastFinish.equals(fiveOClock)) {
                // pass
            } else {
                LocalDateTime start;
                // A last finish before 5:00 is taken to be on the next day: 04:00 gives a filler
                // from D+1 04:00 to D+1 05:00, while 23:00 gives D 23:00 to D+1 05:00.
                if (lastFinish.isBefore(fiveOClock)) {
                    start = LocalDateTime.of(localDate.plusDays(1), lastFinish);
                } else {
                    start = LocalDateTime.of(localDate, lastFinish);
                }
                LocalDateTime finish = LocalDateTime.of(localDate.plusDays(1), fiveOClock);
                Cell cell = new NotOnAirCell(
                        lastCell.getChannelId(),
                        lastCell.getChannelName(),
                        start,
                        finish);
                targetCells.add(cell);
            }

            // The map key is the channel id, while the column title is the channel name.
            Column column = new Column(channel.getName(), targetCells);
            map.put(channel.getId(), column);

            getChildren().add(column);
            column.applyCss();
            column.layout();
        });

        model.getMinutelyTaskManager().addTask(columnsUpdateTask);
    }

    /**
     * Builds one column per date string from the cells whose on-air date string equals it. Each
     * date needs at least one matching cell.
     */
    public void setByDates(
            @NonNull List<String> dates,
            @NonNull List<Cell> cells) {
        map.clear();

        type = Type.CHANNEL;

        dates.forEach(date -> {
            List<Cell> targetCells = cells.stream()
                    .filter(c -> {
                        return c.getOnAirDateString().equals(date);
                    }).collect(Collectors.toList());

            Column column = createColumn(date, targetCells);
            map.put(date, column);

            getChildren().add(column);
            column.applyCss();
            column.layout();
        });

        model.getMinutelyTaskManager().addTask(columnsUpdateTask);
    }

    /**
     * Pads one column to the 5:00 boundaries using each cell's own timestamps, unlike
     * setByChannels, which anchors on the first cell's date.
     */
    protected Column createColumn(
            @NonNull String title,
            @NonNull List<Cell> targetCells) {
        // pad the column out to the 5:00 day boundary with not-on-air cells
        Cell firstCell = targetCells.get(0);
        LocalDateTime firstStart = firstCell.getStart();
        LocalTime fiveOClock = LocalTime.of(5, 0, 0, 0);

        // A first start of 06:30 on day D gets a filler from D 05:00 to exactly that start.
        if (firstStart.toLocalTime().isAfter(fiveOClock)) {
            LocalDateTime start = LocalDateTime.of(
                    firstStart.toLocalDate(),
                    fiveOClock);
            LocalDateTime finish = firstStart;
            Cell cell = new NotOnAirCell(
                    firstCell.getChannelId(),
                    firstCell.getChannelName(),
                    start,
                    finish);

            targetCells.add(0, cell);
        }

        Cell lastCell = targetCells.get(targetCells.size() - 1);
        LocalDateTime lastFinish = lastCell.getFinish();
        if (lastFinish.toLocalTime().equals(fiveOClock)) {
            // pass
        } else {
            LocalDateTime start = lastFinish;
            LocalDateTime finish;
            // The end filler runs from the last finish to the next 5:00. A finish of D+1 03:00
            // ends at D+1 05:00, and a finish of D 23:30 also ends at D+1 05:00.
            if (lastFinish.toLocalTime().isBefore(fiveOClock)) {
                finish = LocalDateTime.of(lastFinish.toLocalDate(), fiveOClock);
            } else {
                finish = LocalDateTime.of(lastFinish.toLocalDate().plusDays(1), fiveOClock);
            }
            Cell cell = new NotOnAirCell(
                    lastCell.getChannelId(),
                    lastCell.getChannelName(),
                    start,
                    finish);
            targetCells.add(cell);
        }

        return new Column(title, targetCells);
    }

    /**
     * Disposes each column, which disposes its cells, before emptying the map and the children.
     */
    public void clear() {
        map.values().forEach(Column::dispose);

        map.clear();
        getChildren().clear();
    }

    /**
     * Stops the timer if one is set, unregisters the minutely task, tears down the columns and
     * detaches the reserved-list listener, so the model no longer refers to this view.
     */
    @Override
    public void dispose() {
        if (Objects.nonNull(timer)) {
            timer.cancel(true);
        }
        model.getMinutelyTaskManager().removeTask(columnsUpdateTask);

        clear();

        model.getRecords().reservedListProperty().removeListener(reservedListChangeListener);
    }
}
