/*
 * Adds one reservation, then for each RecordState sets the record to that state and builds
 * RecordInfo from a row model of the stored record. It checks the labels and which buttons are
 * enabled: only WAITING may offer edit, and remove stays enabled in every state.
 */
package com.fennenex.netradio.desktop.ui.record.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import javafx.scene.control.Labeled;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** The details of a row selected in the records tab. */
class RecordInfoTest {

    @Test
    void aRecordShowsItsDetailsAndOffersEditOnlyWhileWaiting() throws Exception {
        Fx.startServices();
        var records = Service.INSTANCE.getRecords();
        // nanoTime makes the id unique among records in the shared store; the date is thirty days
        // ahead.
        var reservation = Record.builder.reserveOnce("詳細" + System.nanoTime(), "詳細", "タイトル", null, null, null,
            null, null, LocalTime.of(16, 0), LocalTime.of(15, 0), LocalDate.now().plusDays(30), "TBS", "TBSラジオ",
            "JP13", "radiko", "詳細", RunWhenCompleteRecording.NOTHING);
        Fx.run(() -> records.add(reservation));

        for (var state : RecordState.values()) {
            var info = Fx.call(() -> {
                // The state is updated and the record read back in the same FX call, so the row
                // model sees the new state.
                records.updateState(reservation, state);
                return new RecordInfo(new RecordRowModel(records.getById(reservation.getId()).orElseThrow()));
            });
            var texts = ((VBox) info.getContent()).getChildren().stream().filter(n -> n instanceof Labeled)
                .map(n -> ((Labeled) n).getText()).toList();
            // The schedule's line breaks must be shown as spaces.
            assertEquals(List.of("詳細", "TBSラジオ", reservation.getSchedule().replace("\n", " ")), texts);
            assertEquals(state != RecordState.WAITING, info.editButton.isDisable(), state.name());
            assertFalse(info.removeButton.isDisable());
        }
    }
}
