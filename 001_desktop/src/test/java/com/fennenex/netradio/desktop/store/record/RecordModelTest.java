/*
 * Exercises the shared RecordModel and Records service as the records tab uses them, with the save
 * folder pointed at a temporary directory before services start. Records are added through Records
 * on the FX thread. Each test reads the result back through the model's lists, Records, the H2
 * record table, child processes or a loaded MainPane. All tests share one Records list, so
 * assertions check only the records each test adds. Reservations built by the helper carry
 * System.nanoTime() in their first argument, so names added more than once still make distinct
 * records.
 */
package com.fennenex.netradio.desktop.store.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.dialogs.editreserved.EditReservedDialog;
import com.fennenex.netradio.desktop.ui.record.mainpane.MainPaneController;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The records tab (録音・予約中): filter, remove or cancel, edit a reservation, the auto-remove switch. */
class RecordModelTest {

    /**
     * Static and shared by every test; it is set as the save folder before services start.
     */
    @TempDir
    static Path saveFolder;

    private static final RecordModel model = Store.INSTANCE.getRecordModel();
    private static final Records records = Service.INSTANCE.getRecords();

    @BeforeAll
    static void start() throws Exception {
        // Must come before Fx.startServices so the services use the temporary folder.
        Service.INSTANCE.getPreference().getSetting().setSaveFolderPath(saveFolder.toString());
        Fx.startServices();
        // The model is initialised on the FX thread, after the services it reads from are running.
        Fx.run(model::init);
    }

    @Test
    void eachFilterShowsTheRecordsInItsState() throws Exception {
        // One reservation for each state checked below.
        var shown = List.of(reservation("待ち"), reservation("失敗"), reservation("完了"));
        Fx.run(() -> {
            shown.forEach(records::add);
            // Added reservations stay waiting unless moved; the second and third are set to FAILED
            // and FINISHED.
            records.updateState(shown.get(1), RecordState.FAILED);
            records.updateState(shown.get(2), RecordState.FINISHED);
        });
        // The check below depends on this order: the first type shows everything, and the next
        // three stand for waiting, failed and finished in turn.
        var types = RecordCondition.Type.values();
        for (var type : types) {
            var ids = Fx.call(() -> {
                model.setCondition(type);
                return model.filteredRecordListProperty().stream().map(r -> r.getRecord().getId()).toList();
            });
            for (int i = 0; i < shown.size(); i++) {
                // For example, types[2] must contain only shown.get(1), the failed one, while
                // types[0] must contain all three.
                assertEquals(type == types[0] || type == types[i + 1], ids.contains(shown.get(i).getId()), type + " " + i);
            }
        }
    }

    @Test
    void removingARunningRecordingStopsItsFfmpeg() throws Exception {
        // A now-on-air record, so adding it starts a recording at once.
        var record = Record.builder.nowOnAir(null, "取消", null, null, null, null, null, null, "TBS", "TBSラジオ", "JP13",
            "radiko", LocalTime.now().plusMinutes(10), "取消", RunWhenCompleteRecording.NOTHING);
        Fx.run(() -> records.add(record));
        // Waits for both a live ffmpeg child and the RUNNING state, so the removal hits a
        // recording in progress.
        Fx.waitFor(Duration.ofSeconds(30), () -> ffmpegRunning()
            && records.getById(record.getId()).orElseThrow().getLastStatus() == RecordState.RUNNING);

        // Removes through the model, passing the row that wraps this record.
        Fx.run(() -> model.removeItems(model.getRecordList().stream()
            .filter(r -> r.getRecord().getId().equals(record.getId())).toList()));
        // The record leaves Records immediately, even though ffmpeg may still be exiting.
        assertTrue(records.getById(record.getId()).isEmpty());
        // The process can take a moment to end, hence the wait.
        Fx.waitFor(Duration.ofSeconds(10), () -> !ffmpegRunning());
        // Its recorder is let go: it no longer counts against the ten at once.
        assertFalse(Service.INSTANCE.getRadio().isRecording(record));
    }

    @Test
    void aReservationEditedInItsDialogIsUpdatedInPlace() throws Exception {
        var reservation = reservation("変更前");
        Fx.run(() -> records.add(reservation));
        // Taken before the edit, to show that the update replaced the reservation instead of
        // adding one.
        var count = records.getList().size();
        // The dialog is built and shown on the FX thread; its controls are looked up by id after
        // show.
        var dialog = Fx.call(() -> new EditReservedDialog(reservation, Service.INSTANCE.getActivation(),
            Service.INSTANCE.getPreference().getSetting()));
        var edited = Fx.call(() -> {
            dialog.show();
            var pane = dialog.getDialogPane();
            ((TextField) pane.lookup("#name")).setText("変更後");
            ((ButtonBase) pane.lookup("#weekly")).fire();
            ((ButtonBase) pane.lookup("#isMonday")).fire();
            ((DatePicker) pane.lookup("#from")).setValue(LocalDate.now());
            ((DatePicker) pane.lookup("#to")).setValue(LocalDate.now().plusDays(60));
            ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
            // As the records tab does with the dialog's result.
            records.update(dialog.getResult());
            // Read back from Records after update, on the same FX task.
            return records.getById(reservation.getId()).orElseThrow();
        });

        // Same count, so the edit replaced the reservation in place.
        assertEquals(count, records.getList().size());
        assertEquals("変更後", edited.getName());
        assertEquals(RecordType.RESERVE_EVERY_WEEK, edited.getType());
        assertTrue(edited.getIsMonday());
        // The edited reservation is still waiting to run.
        assertEquals(RecordState.WAITING, edited.getLastStatus());
        // The new name is also stored in the H2 record table.
        assertEquals("変更後", Service.INSTANCE.getH2db().getRecordTable().getByPrimaryKey(reservation.getId()).orElseThrow().getName());
    }

    @Test
    void noneOrSeveralSelectedRowsShowThePromptInTheDetailPane() throws Exception {
        // Two rows and the first filter type, which shows every record, so two rows can be
        // selected.
        Fx.run(() -> {
            records.add(reservation("一つ目"));
            records.add(reservation("二つ目"));
            model.setCondition(RecordCondition.Type.values()[0]);
        });
        // The loader is kept so its controller can be disposed at the end.
        var loader = new FXMLLoader(MainPaneController.class.getResource("MainPane.fxml"));
        SplitPane pane = Fx.call(loader::load);
        // The split pane's first item is the table, and its second is the detail pane.
        var selection = ((TableView<?>) pane.getItems().get(0)).getSelectionModel();
        var right = (BorderPane) pane.getItems().get(1);
        try {
            // Selecting both rows, then clearing the selection, must each leave the prompt in the
            // detail pane.
            for (Fx.Action select : List.<Fx.Action>of(() -> selection.selectIndices(0, 1), selection::clearSelection)) {
                Fx.run(select);
                assertEquals("項目を選択してください", ((Label) right.getCenter()).getText());
            }
        } finally {
            // Runs in finally, so the controller is disposed even when an assertion fails.
            Fx.run(((MainPaneController) loader.getController())::dispose);
        }
    }

    @Test
    void theAutoRemoveSwitchSetsThePreference() throws Exception {
        // Both values are checked, so the test cannot pass on a preference that was already true.
        for (var on : List.of(false, true)) {
            Fx.run(() -> model.autoRemoveCompletedRecording.set(on));
            assertEquals(on, Service.INSTANCE.getPreference().isAutoRemoveCompletedRecording);
        }
    }

    /**
     * Scans every descendant process; a missing command line counts as empty, so that process is
     * not matched.
     */
    private static boolean ffmpegRunning() {
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
            .anyMatch(p -> p.info().commandLine().orElse("").contains("ffmpeg"));
    }

    /**
     * A one-off reservation from 15:00 to 16:00, thirty days ahead, with arguments passed
     * positionally.
     */
    private static Record reservation(String name) {
        return Record.builder.reserveOnce(name + System.nanoTime(), name, null, null, null, null, null, null,
            LocalTime.of(16, 0), LocalTime.of(15, 0), LocalDate.now().plusDays(30), "TBS", "TBSラジオ", "JP13", "radiko",
            name, RunWhenCompleteRecording.NOTHING);
    }
}
