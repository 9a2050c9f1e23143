/*
 * Builds one clickable timetable entry from a Program and wires it into the model's shared toggle
 * group, the program's playing flag and a right-click menu. Clicks fire a ProgramEvent SELECTED,
 * and the menu items fire PLAY, STOP or RECORD. The actual operations are left to whoever handles
 * those events. The Broadcaster, looked up from the program's type, answers playability and
 * recordability and is asked again each time the menu opens. The reserved flag is set from a
 * record list in the constructor and again on each checkReserved call, and dispose undoes the
 * group membership and listeners registered here.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
/**
 * 番組セルのクラス
 * 
 * 番組情報を受け取り、番組の再生や録音などの操作ができるように
 * Cellクラスをextendsして番組表タブのColumn要素として使う。
 */
public class ProgramCell extends Cell implements EventHandler<MouseEvent> {
    /** セルに使う番組情報 */
    @Getter
    private final Program program;
    /** ローカルのデータストア */
    private final ProgramModel model;
    /** 各局互換の再生、録音のオペレーションを提供するサービス */
    private final Broadcaster broadcaster;
    /** 録音予約リスト中にあったらTrue */
    private Boolean reserved = false;
    /** 放送休止・番組休止の番組ならTrue */
    private Boolean notOnAir = false;
    /** 番組セルで使うコンテクストメニュー */
    private final ContextMenu contextMenu = new ContextMenu();
    /** 再生停止メニュー */
    private final MenuItem playOrStop = new MenuItem();
    /** 録音メニュー */
    private final MenuItem record = new MenuItem("録音");
    /** 番組情報の再生、停止フラグが変更された場合に動く処理 */
    private final ChangeListener<Boolean> playingListener;
    /** コンテクストメニュー表示、非表示が変更された場合に動く処理 */
    private final ChangeListener<Boolean> contextMenuListener;

    
    /**
     * 番組セルのコンストラクタ
     * 
     * model, program, reservedListのどれかがnullだった場合NullPointerExceptionが投げられる。
     * 
     * 番組情報からセルの開始、終了時刻と名前を指定し、予約状態や再生状態、コンテクストメニューを設定する。
     * 
     * @param model ほかのスタイルと共通で持っている番組、局情報を公開するデータストア
     * @param program このセルで表す番組
     * @param reservedList 録音予約リスト
     */
    public ProgramCell(@NonNull ProgramModel model, @NonNull Program program, @NonNull List<Record> reservedList) {
        // Start, finish and name go to the superclass from the program, while the getters below
        // read them from the program itself on each call.
        super(program.getStart(), program.getFinish(), program.getName());
        this.model = model;
        this.program = program;
        // Resolved once per cell from the program's broadcaster type; every later playable and
        // recordable check goes through it.
        broadcaster = model.getRadio().getService(program.getBroadcasterType());
        // A substring match anywhere in the name marks the cell not on air, so a name with 放送休止
        // followed by other text still counts; nothing in this class clears the flag afterwards.
        if (program.getName().contains("放送休止") ||
            program.getName().contains("番組休止")) {
            log.info("program: " + program.toString());
            notOnAir = true;
        }
        // Set up.
        checkReserved(reservedList);
        // Add ToggleGroup
        model.getProgramItemGroup().getToggles().add(this);
        // Add click event handler.
        setOnMouseClicked(event -> {
            // Runs for every mouse button, so a right click both selects the program and, through
            // handle below, opens the menu.
            fireEvent(new ProgramEvent(program, ProgramEvent.SELECTED));
        });
        // Set play.
        setRunning(program.isPlaying());
        // The running style was just applied from the current flag; this listener then keeps it in
        // step with later changes of the program's playing property.
        playingListener = (ob, old, newValue) -> {
            if (Objects.nonNull(newValue) && old != newValue) {
                setRunning(newValue);
            }
        };
        program.playingProperty().addListener(playingListener);
        // ContextMenu
        playOrStop.setOnAction((e) -> {
            // Decides from the program's playing state at the moment the item is chosen, not from
            // the text set when the menu opened.
            if (program.isPlaying()) {
                fireEvent(new ProgramEvent(program, ProgramEvent.STOP));
            } else {
                fireEvent(new ProgramEvent(program, ProgramEvent.PLAY));
            }
        });
        record.setOnAction((e) -> {
            fireEvent(new ProgramEvent(program, ProgramEvent.RECORD));
        });
        contextMenuListener = (w, old, newValue) -> {
            // Only the change to shown refreshes the items, so each opening asks the broadcaster
            // again; a stop item is always enabled, while play is enabled only when the
            // broadcaster reports the program as playable.
            if (Objects.nonNull(newValue) && old != newValue && newValue) {
                // 録音できない番組では録音メニューを無効にする。
                record.setDisable(!broadcaster.isRecordable(program));
                if (this.program.isPlaying()) {
                    playOrStop.setText("停止");
                    playOrStop.setDisable(false);
                } else {
                    playOrStop.setText("再生");
                    playOrStop.setDisable(!broadcaster.isPlayable(program));
                }
            }
        };
        contextMenu.showingProperty().addListener(contextMenuListener);
        contextMenu.getItems().addAll(playOrStop, record);
        contextMenu.setAutoHide(true);
        // Added as an extra handler, so it runs alongside the onMouseClicked handler instead of
        // replacing it.
        addEventHandler(MouseEvent.MOUSE_CLICKED, this);
    }

    /**
     * 番組セル右クリック時にContextMenuを開く。
     */
    @Override
    public void handle(MouseEvent event) {
        // The secondary button opens the menu at the pointer's screen position; any other button
        // closes a menu that is open.
        if (event.getButton() == MouseButton.SECONDARY) {
            contextMenu.show(this, event.getScreenX(), event.getScreenY());
        } else {
            contextMenu.hide();
        }
    }

    /**
     * セルの再生中状態を更新する
     * 
     * 再生中フラグがたった場合、セルにランニングCSSをつけることで強調表示する。
     * 
     * @param isRunning 再生中ならTrue
     */
    protected void setRunning(Boolean isRunning) {
        if (isRunning) {
            getStyleClass().add("running");
        } else {
            // Repeated setRunning(true) calls add the class more than once, and removeAll clears
            // every copy, so a single false call drops the highlight.
            getStyleClass().removeAll(Collections.singleton("running"));
        }
    }

    @Override
    public LocalDateTime getStart() {
        return program.getStart();
    }

    @Override
    public LocalDateTime getFinish() {
        return program.getFinish();
    }

    @Override
    public String getName() {
        return program.getName();
    }

    @Override
    public String getChannelId() {
        return program.getChannelId();
    }

    @Override
    public String getChannelName() {
        // Looks the channel up through the service on each call; an id the service does not know
        // yields an empty string.
        Optional<Channel> channel = model.getRadio().getService(program.getBroadcasterType())
                .getChannelById(program.getChannelId());
        if (channel.isPresent()) {
            return channel.get().getName();
        } else {
            return "";
        }
    }

    @Override
    public Boolean isNotOnAir() {
        return notOnAir;
    }

    @Override
    public Boolean isUnAired() {
        return program.isUnAired();
    }

    @Override
    public Boolean isOnAir() {
        return program.isOnAir();
    }

    @Override
    public Boolean isAfterOnAir() {
        return program.isAfterOnAir();
    }

    @Override
    public Boolean isPlayable() {
        // Asked of the broadcaster on every call rather than cached in the cell.
        return broadcaster.isPlayable(program);
    }

    @Override
    public Boolean isRecordable() {
        return broadcaster.isRecordable(program);
    }

    @Override
    public Boolean isReserved() {
        return reserved;
    }

    @Override
    public void checkReserved(@NonNull List<Record> reservedList) {
        // The first matching record sets reserved and stops the scan; an empty list or no match
        // sets it back to false, so the flag can change in both directions.
        for (Record record : reservedList) {
            if (record.isMatchProgram(program)) {
                this.reserved = true;
                return;
            }
        }
        this.reserved = false;
    }

    @Override
    public void dispose() {
        // Removes the group membership and the two listener registrations made in the constructor,
        // then empties the menu.
        super.dispose();
        model.getProgramItemGroup().getToggles().remove(this);
        program.playingProperty().removeListener(playingListener);
        contextMenu.showingProperty().removeListener(contextMenuListener);
        contextMenu.getItems().clear();
    }
}
