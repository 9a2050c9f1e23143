/*
 * Lays out a scrollable radio timetable, with a horizontal header above a body that holds columns
 * of ProgramCell objects. update rebuilds everything from the model's Condition. It produces one
 * column per channel for a single broadcast day, taken from a broadcaster's area or from the
 * favorites list, or one column per air date for a single channel across two weeks. The header
 * sits outside the body, so listeners on the body's hvalue and width shift it by translateX to
 * stay aligned with the scrolled columns. A tab listener fires selection of the model's selected
 * program again when the timetable tab is chosen, and dispose removes the listeners added here.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 番組表を実装するクラス
 * 
 * 上側に局名や日付を表示するヘッダー(header)を置き、
 * 中央に番組セルを配置するボディ(body)を置く。
 * 
 * ボディの水平スクロール位置に合わせてヘッダーのtranslateXを動かすことで
 * ヘッダーをボディと一緒にスクロールさせる。
 */
@Slf4j
public class ProgramTimeTable extends BorderPane implements Disposeable {
    /** ボディ内部のスクロールバーの幅 */
    private final static double SCROLLBAR_WIDTH = 16.0;
    /** 局名や日付を表示する横方向のヘッダー要素 */
    private final Header.Horizontal hHeader;
    /** 番組セルをスクロールさせながら配置するボディ要素 */
    @Getter
    private final Body body = new Body();
    /** ローカルデータストア */
    private final ProgramModel model;
    /** 番組セルを時間軸に沿って配置するためのカラム */
    private final Columns columns;
    /** 更新処理中ならTrue */
    private Boolean isUpdating = false;
    /** ボディの水平位置変更に従ってヘッダーを移動させるイベントのリスナ */
    private ChangeListener<Number> hvalueListener;
    /** 番組表タブが選択されたとき、選択中の番組の選択イベントを発火するリスナ */
    private ChangeListener<Tab> tabListener;

    /**
     * 番組表のコンストラクタ
     * 
     * 番組表を構成するノードを生成し、イベントリスナの割り当てなどの
     * 前準備をしておく。
     * 
     * @param model 番組表を構成する局、放送波、番組一覧のデータストア
     */
    public ProgramTimeTable(ProgramModel model) {
        this.model = model;
        // Clears the shared toggle group's selection before any cells are built, because new cells
        // join that same group.
        this.model.getProgramItemGroup().selectToggle(null);
        columns = new Columns(model);
        hHeader = new Header.Horizontal(model);
        // The stylesheet is loaded from the classpath beside this class.
        getStylesheets().add(ProgramTimeTable.class.getResource("ProgramTimeTable.css").toExternalForm());
        setMinWidth(400);
        body.setContent(columns);
        setCenter(body);
        setTop(hHeader);
        // もし body のスクロールバーが動かされた場合、header を連動してずらす。
        hvalueListener = (ob, old, newValue) -> {
            // The offset is the part of the header wider than the body, scaled by hvalue: with a
            // header 1200 wide, a body 400 wide and hvalue 0.5, the header shifts left by 400.
            if (Objects.nonNull(newValue) && old != newValue) {
                hHeader.setTranslateX(-((hHeader.getWidth() - body.getWidth()) * body.getHvalue()));
            }
        };
        body.hvalueProperty().addListener(hvalueListener);
        // The body's width moves the header too: on a resize, and when the body is first laid out
        // after the header offset was set.
        body.widthProperty().addListener(hvalueListener);
        // The first build runs before tabListener is attached, so it fires no tab-driven
        // selection.
        update(model.getProgramList());
        tabListener = (ob, old, newValue) -> {
            if (Objects.nonNull(newValue) && old != newValue) {
                // Matches the tab text exactly and is skipped while an update is in progress.
                if (newValue.getText().equals("番組表") && isUpdating == false) {
                    fireEvent(new ProgramEvent(model.getSelectedProgram(), ProgramEvent.SELECTED));
                }
            }
        };
        model.selectedTabProperty().addListener(tabListener);
    }

    /**
     * 番組表を更新するメソッド
     * 
     * モデルの条件に合う番組を番組リストから抜き出してセルを作り、
     * 局一覧もしくは日付一覧に従ってカラムとヘッダーを更新する。
     * 
     * 更新処理中に呼ばれた場合は何もしない。
     * 
     * @param programs モデルで持っている最新の番組リスト
     */
    public void update(@NonNull List<Program> programs) {
        // A call made while an update runs is dropped, not queued; the finally block resets the
        // flag.
        if (isUpdating) {
            return;
        }
        isUpdating = true;
        log.trace("start update");
        try {
            // Cleared first, so every early return below leaves an empty table instead of stale
            // cells.
            hHeader.clear();
            columns.clear();
            Condition condition = model.getCondition();
            ProgramType type = condition.getProgramType();
            LocalDate date = condition.getDate();
            if (Objects.isNull(type) || Objects.isNull(date)) {
                return;
            }
            if (type.equals(ProgramType.PROGRAM_LIST)) {
                BroadcasterType broadcasterType = condition.getBroadcasterType();
                Area area = condition.getArea();
                Channel channel = condition.getChannel();
                List<Record> reservedList = model.getRecords().getReservedList();
                // Without a channel, the columns are the channels of one broadcaster type and area
                // for one broadcast day; with a channel, the columns are that channel's air dates.
                if (Objects.isNull(channel)) {
                    if (Objects.isNull(broadcasterType) ||
                            Objects.isNull(area)) {
                        return;
                    }
                    LocalDate tomorrow = date.plusDays(1);
                    List<Channel> channels = new ArrayList<>();
                    // 当日5時から翌日5時まで。5時ちょうどを含めるため前後に1秒ずらす。
                    LocalDateTime begin = LocalDateTime.of(date, LocalTime.of(4, 59, 59));
                    LocalDateTime end = LocalDateTime.of(tomorrow, LocalTime.of(5, 0, 1));
                    String areaId = area.getId();
                    List<Program> selectedPrograms = programs.stream()
                            .filter((p) -> {
                                // Both ends must fall inside the window, so a program crossing
                                // 5:00 into the next schedule day is left out, while one running
                                // from exactly 5:00 to 5:00 the next day is kept.
                                return p.getStart().isAfter(begin) &&
                                        p.getFinish().isBefore(end) &&
                                        p.getBroadcasterType().equals(broadcasterType) &&
                                        p.getAreaId().equals(areaId);
                            })
                            .collect(Collectors.toList());
                    List<Cell> cells =
                            selectedPrograms.stream()
                                    .map(p -> {
                                        return new ProgramCell(model, p, reservedList);
                                    })
                                    .collect(Collectors.toList());
                    Broadcaster service = model.getRadio().getService(broadcasterType);
                    // Column order follows the first program seen for each channel, and distinct
                    // drops repeats. A program whose channel id the service cannot resolve adds no
                    // column, but its cell is still passed on.
                    channels.addAll(selectedPrograms.stream()
                            .flatMap(p -> {
                                Optional<Channel> c = service.getChannelById(p.getChannelId());
                                if (c.isPresent()) {
                                    return Stream.of(c.get());
                                } else {
                                    return Stream.empty();
                                }
                            })
                            .distinct()
                            .collect(Collectors.toList()));
                    columns.setByChannels(channels, cells);
                    // The vertical position is computed from the filled columns, and a forced CSS
                    // and layout pass runs before it is set, so the scroll values apply to the new
                    // content.
                    Double pos = Layout.calc(columns);
                    body.applyCss();
                    body.layout();
                    body.setVvalue(pos);
                    body.setHvalue(0.0);
                    hHeader.setByChannels(channels, SCROLLBAR_WIDTH);
                    // Multiplying by hvalue 0 leaves the header at its left edge, matching the
                    // hvalue just set.
                    hHeader.setTranslateX(-((hHeader.getWidth() - body.getWidth()) * 0.0));
                } else {
                    List<String> dates = new ArrayList<>();
                    String channelId = channel.getId();
                    // 前後１週間分
                    LocalDateTime begin = LocalDateTime.of(date.minusDays(7), LocalTime.of(4, 59, 59));
                    LocalDateTime end = LocalDateTime.of(date.plusDays(7), LocalTime.of(5, 0, 0));
                    List<Program> selectedPrograms = programs.stream()
                            .filter((p) -> {
                                return
                                        // すべての番組リストからチャンネルIDで局を指定し前後1週間の番組を抜き取る。
                                        p.getStart().isAfter(begin) &&
                                                p.getStart().isBefore(end) &&
                                                p.getChannelId().equals(channelId);
                            }).collect(Collectors.toList());
                    List<Cell> cells =
                            selectedPrograms.stream()
                                    .map(p -> {
                                        return new ProgramCell(model, p, reservedList);
                                    })
                                    .collect(Collectors.toList());
                    // Get days for hHeader.
                    dates.addAll(selectedPrograms.stream()
                            .map(p -> {
                                return p.getOnAirDateString();
                            })
                            .distinct()
                            .collect(Collectors.toList()));
                    columns.setByDates(dates, cells);
                    body.setContent(columns);
                    Double pos = Layout.calc(columns);
                    body.applyCss();
                    body.layout();
                    body.setVvalue(pos);
                    // Starts the view halfway across the span of dates.
                    body.setHvalue(0.5);
                    hHeader.setByTitles(dates, SCROLLBAR_WIDTH);
                    // Lays out the whole pane, so the header outside the body also gets its new
                    // width.
                    this.applyCss();
                    this.layout();
                    // The header width is read on a later pulse; if the body is not laid out by
                    // then, its width listener sets the offset again.
                    Platform.runLater(() -> {
                        hHeader.setTranslateX(-((hHeader.getWidth() - body.getWidth()) * body.getHvalue()));
                    });
                }
            } else if (type.equals(ProgramType.FAVORITES)) {
                // Uses the same one-day window as the channel view but no broadcaster or area
                // filter; the favorites list decides which columns receive the cells.
                LocalDateTime begin = LocalDateTime.of(date, LocalTime.of(4, 59, 59));
                LocalDateTime end = LocalDateTime.of(date.plusDays(1), LocalTime.of(5, 0, 1));
                List<Program> selectedPrograms = programs.stream()
                        .filter((p) -> {
                            return
                            // すべての番組リストから当日5時から翌日5時までの番組を抜き取る。
                            p.getStart().isAfter(begin) && p.getFinish().isBefore(end);
                        }).collect(Collectors.toList());
                List<Record> reservedList = model.getRecords().getReservedList();
                List<Cell> cells =
                        selectedPrograms.stream()
                                .map(p -> {
                                    return new ProgramCell(model, p, reservedList);
                                })
                                .collect(Collectors.toList());
                columns.setByChannels(model.getFavorites().getList(), cells);
                Double pos = Layout.calc(columns);
                body.applyCss();
                body.layout();
                body.setVvalue(pos);
                body.setHvalue(0.0);
                hHeader.setByChannels(model.getFavorites().getList(), SCROLLBAR_WIDTH);
                hHeader.setTranslateX(-((hHeader.getWidth() - body.getWidth()) * 0.0));
            } else {
                // Any other program type ends here; the catch below logs it and the table stays
                // cleared.
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so callers are not told of a failed rebuild.
            log.error(e.getMessage(), e);
        } finally {
            isUpdating = false;
            log.trace("finish update");
        }
    }

    /**
     * remove listeners and child nodes.
     */
    @Override
    public void dispose() {
        columns.dispose();
        body.hvalueProperty().removeListener(hvalueListener);
        // hvalueListener was registered on two properties, so it is removed from both.
        body.widthProperty().removeListener(hvalueListener);
        model.selectedTabProperty().removeListener(tabListener);
    }
}
