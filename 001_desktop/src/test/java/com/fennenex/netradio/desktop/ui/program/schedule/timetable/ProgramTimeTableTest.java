/*
 * Checks the weekly per-channel view and its cells in real windows. Filtered to one channel from
 * today, the program model must yield programmes of that single channel over 14 distinct on-air
 * dates. The headers of ProgramTimeTable must stay aligned with their columns after a horizontal
 * scroll and a resize. A ProgramCell's context menu is read through synthetic mouse clicks before
 * and after its programme starts. An on-air programme whose title marks a suspension must stay
 * disabled once Columns places it. Each test disposes what it built and closes its stage.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** A channel's weekly view (このチャンネルの週間番組表). */
class ProgramTimeTableTest {

    @Test
    void aChannelShowsTwoWeeksWithEachDateAboveItsColumn() throws Exception {
        Fx.startServices();
        var tbs = ProgramModelTest.channel(BroadcasterType.radiko, "TBS");
        // The area is looked up from the channel's area id because the condition takes both the
        // area and the channel.
        var area = Service.INSTANCE.getRadio().getService(BroadcasterType.radiko).getAreaById(tbs.getAreaId()).orElseThrow();
        var programs = ProgramModelTest.show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, tbs,
            LocalDate.now(), null));
        assertEquals(1, programs.stream().map(Program::getChannelId).distinct().count());
        // Fourteen distinct on-air dates are the two weeks named in the test.
        assertEquals(14, programs.stream().map(Program::getOnAirDate).distinct().count());

        var stage = Fx.call(Stage::new);
        var table = Fx.call(() -> new ProgramTimeTable(Store.INSTANCE.getProgramModel()));
        Fx.run(() -> {
            stage.setScene(new Scene(table, 500, 400));
            stage.show();
        });
        // Each sleep gives the stage time to lay out before the next step is measured.
        Thread.sleep(500);
        // Scrolls the body halfway, so the headers must follow a nonzero horizontal offset.
        Fx.run(() -> table.getBody().setHvalue(0.5));
        Thread.sleep(500);
        // The body is resized without a scroll, as when it is first laid out or the window is resized.
        Fx.run(() -> stage.setWidth(800));
        Thread.sleep(500);
        Fx.run(() -> {
            var headers = ((HBox) table.getTop()).getChildren();
            var columns = ((HBox) table.getBody().getContent()).getChildren();
            assertEquals(14, columns.size());
            for (int i = 0; i < columns.size(); i++) {
                // Each column's left edge in scene coordinates must match its header's within 3
                // pixels.
                assertEquals(columns.get(i).localToScene(0, 0).getX(), headers.get(i).localToScene(0, 0).getX(), 3, "column " + i);
            }
            stage.close();
        });
    }

    @Test
    void aCellsMenuStopsItsProgrammeOnceItPlays() throws Exception {
        Fx.startServices();
        var tbs = ProgramModelTest.channel(BroadcasterType.radiko, "TBS");
        // Five seconds ahead, so the cell first sees a programme not yet on air and the wait below
        // stays short.
        var start = LocalDateTime.now().plusSeconds(5);
        var program = new Program("P" + start, tbs.getId(), tbs.getName(), "番組名", null, null, null, null, "",
            start, start.plusHours(1), null);
        var cell = Fx.call(() -> new ProgramCell(Store.INSTANCE.getProgramModel(), program, List.of()));
        var stage = Fx.call(Stage::new);
        Fx.run(() -> {
            stage.setScene(new Scene(new StackPane(cell), 300, 200));
            stage.show();
        });
        // Before it starts the programme cannot be played; once on air and playing, 停止 stops it.
        assertEquals(List.of("再生", true), Fx.call(() -> menuItem(cell)));
        // Waits up to 15 seconds, well past the 5-second start.
        Fx.waitFor(Duration.ofSeconds(15), program::isOnAir);
        // Once the programme is marked as playing, the first item must switch to stop and become
        // enabled.
        Fx.run(() -> program.setPlaying(true));
        assertEquals(List.of("停止", false), Fx.call(() -> menuItem(cell)));
        Fx.run(() -> {
            cell.dispose();
            stage.close();
        });
    }

    @Test
    void aChannelsSuspendedFirstProgrammeStaysDisabledOnAir() throws Exception {
        Fx.startServices();
        var tbs = ProgramModelTest.channel(BroadcasterType.radiko, "TBS");
        // Started 30 minutes ago with a one-hour length, so the programme is on air for another 30
        // minutes.
        var start = LocalDateTime.now().minusMinutes(30);
        var program = new Program("P" + start, tbs.getId(), tbs.getName(), "メンテナンスのため休止中", null, null, null,
            null, "", start, start.plusHours(1), null);
        var model = Store.INSTANCE.getProgramModel();
        // Not a 放送休止 or 番組休止 cell, which is always off-air; the column marks it. Built and set in one
        // step, as the guide does, so the cell's own deferred style update runs after.
        var columns = Fx.call(() -> new Columns(model));
        var cell = Fx.call(() -> {
            var built = new ProgramCell(model, program, List.of());
            // The cell is placed into its column inside the same FX call that builds it, as the
            // comment above describes.
            columns.setByChannels(List.of(tbs), List.of(built));
            return built;
        });
        // Read on the FX thread after the building call has returned.
        assertTrue(Fx.call(cell::isDisable));
        Fx.run(columns::dispose);
    }

    /** Opens the cell's menu with a right click, reads its first item and closes the menu again. */
    private static List<Object> menuItem(ProgramCell cell) {
        // A secondary click opens the context menu as its own window.
        cell.handle(click(MouseButton.SECONDARY));
        // The menu is found among all open windows; orElseThrow fails the test if none opened.
        MenuItem item = Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst()
            .map(w -> ((ContextMenu) w).getItems().get(0)).orElseThrow();
        // A primary click closes the menu, so the next call opens a fresh one.
        cell.handle(click(MouseButton.PRIMARY));
        return List.of(item.getText(), item.isDisable());
    }

    private static MouseEvent click(MouseButton button) {
        // A MOUSE_CLICKED event at the origin with a click count of 1; every modifier and state
        // flag is false and no pick result is given.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1,
            false, false, false, false, false, false, false, false, false, false, null);
    }
}
