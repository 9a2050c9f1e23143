/*
 * Sizes timetable cells so that cells ending at the same time also end at the same height across
 * columns. calc forces CSS and layout so natural heights are known, then groups every cell by
 * finish time through createMapByFinishTime. It walks those finish times in ascending order,
 * keeping a running bottom for each column under the key from getKey. It returns the current
 * time's position as a fraction of the total height.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 番組表のセルの高さを終了時刻ごとに揃えるレイアウト計算.
 */
@Slf4j
public class Layout {

    /**
     * Minimum growth of the shared bottom per finish time, so every group gets at least this much
     * height.
     */
    private static final double CELL_MIN_INDENT_HEIGHT = 60.0;

    private static final double COLUMN_SPACING = 2.0;


    public static Double calc(@NonNull Columns columns) {
        int now = Util.localTimeTo29HMin(LocalTime.now());
        Double nowHeight = -1.0;

        columns.applyCss();
        columns.layout();

        // Accumulated height per column
        // ：Map<String(channel id) / String(date), Double(total height)>
        Map<String, Double> totalHeights = columns.getMap().keySet().stream().collect(Collectors.toMap(s -> s, s -> 0.0));

        TreeMap<Integer, List<Cell>> cellsPerFinishTime = createMapByFinishTime(columns);

        Double prevBottom = 0.0;

        // Align the bottoms of cells sharing a finish time, in finish time order
        for (Integer key: cellsPerFinishTime.keySet()) {
            // The first finish time later than now marks the current position, which is the bottom
            // reached just before that group.
            if (key > now && nowHeight == -1.0) {
                nowHeight = prevBottom;
            }

            List<Cell> list = cellsPerFinishTime.get(key);

            Double maxBottom = 0.0;
            for (Cell cell: list) {
                String columnKey = getKey(columns, cell);
                double height = cell.getHeight();
                double bottom = totalHeights.get(columnKey) + height;
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }
            }
            // Example: column A's cell is 40 high and column B's is 100, both starting at 0, so
            // the shared bottom is 100 and each column's total becomes 102. If A's next cell is 30
            // high, its bottom is 132, which is at most 100 + 60, so it is raised to 160 and the
            // cell gets a height of 58.
            if (maxBottom <= prevBottom + CELL_MIN_INDENT_HEIGHT) {
                maxBottom = prevBottom + CELL_MIN_INDENT_HEIGHT;
            }

            for (Cell cell: list) {
                Double totalHeight = totalHeights.get(getKey(columns, cell));
                double height = maxBottom - totalHeight;
                cell.setMinHeight(height);
                cell.setPrefHeight(height);
                cell.setMaxHeight(height);
                // The column's next cell starts below the shared bottom plus the spacing.
                totalHeights.put(getKey(columns, cell), maxBottom + COLUMN_SPACING);
            }

            prevBottom = maxBottom;
        }

        cellsPerFinishTime.clear();

        // If no finish time is later than now, nowHeight stays -1.0 and the result is negative.
        return nowHeight / prevBottom;
    }


    /**
     * The returned key must be a key of columns.getMap(). Otherwise totalHeights.get returns null
     * and unboxing it fails.
     */
    protected static String getKey(@NonNull Columns columns, @NonNull Cell cell) {
        String key;
        if (columns.getType() == Columns.Type.AREA) {
            key = cell.getChannelId();
        } else {
            key = cell.getOnAirDateString();
        }
        return key;
    }


    protected static TreeMap<Integer, List<Cell>> createMapByFinishTime(Columns columns) {
        // Map key: finish time
        TreeMap<Integer, List<Cell>> map = new TreeMap<>();

        columns.getMap().keySet().stream().forEach(key -> {
            Column column = columns.getMap().get(key);
            List<Cell> cells = column.getCells();

            // Group cells by finish time
            cells.stream().forEach(cell -> {
                // Cells from different columns that end at the same converted minute share one
                // list, and the TreeMap keeps these keys in ascending order.
                int t = Util.localTimeTo29HMin(cell.getFinish().toLocalTime());

                List<Cell> list = map.get(t);
                // Generate new ArrayList if finish time is not included
                if (Objects.isNull(list)) {
                    list = new ArrayList<>();
                }

                // add and put
                list.add(cell);
                map.put(t, list);
            });
        });

        return map;
    }

}
