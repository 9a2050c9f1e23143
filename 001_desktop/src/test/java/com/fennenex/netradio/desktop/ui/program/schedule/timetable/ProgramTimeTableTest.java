package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;

import java.time.LocalDate;

import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A channel's weekly view (このチャンネルの週間番組表). */
class ProgramTimeTableTest {

    @Test
    void aChannelShowsTwoWeeksWithEachDateAboveItsColumn() throws Exception {
        Fx.startServices();
        var tbs = ProgramModelTest.channel(BroadcasterType.radiko, "TBS");
        var area = Service.INSTANCE.getRadio().getService(BroadcasterType.radiko).getAreaById(tbs.getAreaId()).orElseThrow();
        var programs = ProgramModelTest.show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, tbs,
            LocalDate.now(), null));
        assertEquals(1, programs.stream().map(Program::getChannelId).distinct().count());
        assertEquals(14, programs.stream().map(Program::getOnAirDate).distinct().count());

        var stage = Fx.call(Stage::new);
        var table = Fx.call(() -> new ProgramTimeTable(Store.INSTANCE.getProgramModel()));
        Fx.run(() -> {
            stage.setScene(new Scene(table, 500, 400));
            stage.show();
        });
        Thread.sleep(500);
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
                assertEquals(columns.get(i).localToScene(0, 0).getX(), headers.get(i).localToScene(0, 0).getX(), 3, "column " + i);
            }
            stage.close();
        });
    }
}
