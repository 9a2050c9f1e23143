/*
 * Exercises the on-demand series path against the live service. Setting the program model's
 * condition loads the series list, and each series is expanded into its detail with episodes. The
 * pane shows an episode table and disposes it, and an episode goes through the record dialog into
 * the records store until it ends. The static save folder is set in the preference before
 * Fx.startServices runs, so every recording of the class lands in the JUnit temporary directory.
 * The tests share the singleton Service and Store, and each waits on its own condition rather than
 * relying on call order.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandDetailWithEpisodes;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.ServiceId;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialog;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogType;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.OnDemandEvent;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.Radiru2OnDemandPaneController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NHK 聴き逃しサービス: the series list, each series' episodes, an episode recorded from the record dialog. */
class OnDemandTest {

    @TempDir
    static Path saveFolder;

    /**
     * Cast from the generic radio lookup because the tests call on-demand methods that only this
     * service type offers.
     */
    private static final Radiru2 radiru2 = (Radiru2) Service.INSTANCE.getRadio().getService(BroadcasterType.radiru2);

    @BeforeAll
    static void start() throws Exception {
        // Set before the services start, so the recorder writes into the temporary folder that the
        // last test lists.
        Service.INSTANCE.getPreference().getSetting().setSaveFolderPath(saveFolder.toString());
        Fx.startServices();
    }

    @Test
    void theSeriesListLeadsToEachSeriesWithItsEpisodes() throws Exception {
        var model = Store.INSTANCE.getProgramModel();
        // Setting the condition on the FX thread starts the model's update; the five nulls leave
        // the other criteria of the condition empty.
        Fx.run(() -> model.setCondition(new Condition(ProgramType.RADIRU2_ON_DEMAND, null, null, null, null, null)));
        // Waits up to 30 seconds for the update to finish before the list is read.
        Fx.waitFor(Duration.ofSeconds(30), () -> !model.isUpdating());
        // Copied on the FX thread, so the loop below walks a snapshot even if the model changes
        // again.
        List<OnDemand> series = Fx.call(() -> List.copyOf(model.getRadiru2OnDemandList()));
        assertFalse(series.isEmpty());

        for (var one : series) {
            // Each series is fetched through the update task's call on the test thread;
            // orElseThrow fails the test when a series yields no detail.
            var detail = new UpdateOnDemandDetailWithEpisodes(radiru2, one).call().orElseThrow();
            assertEquals(one.getTitle(), detail.getTitle());
            // The detail's service id, mapped to a channel name, must equal the channel name of
            // the list entry.
            assertEquals(detail.getServiceId().toChannelName(), one.getChannelName());
            assertFalse(detail.getEpisodes().isEmpty());
            // Every episode's stream URL must be an HLS playlist, the kind the record dialog later
            // copies as the m3u8 source.
            assertTrue(detail.getEpisodes().stream().allMatch(e -> e.getStreamUrl().endsWith(".m3u8")));
        }
    }

    @Test
    void aLinkOtherThanTheNewsGivesNoDetailAndTheNewsOnFmKeepsItsChannel() {
        // An entry that carries only link_url points to another page, so getOnDemandDetail must
        // return empty for it.
        var linked = new OnDemand(new JSONObject().put("link_url", "https://www.nhk.or.jp/gogaku/"));
        assertTrue(radiru2.getOnDemandDetail(linked).isEmpty());
        // A news item whose media_name names the FM service must map to ServiceId.r3.
        assertEquals(ServiceId.r3, OnDemandDetailWithEpisodes.ofRadioNews(new JSONObject().put("media_name", "NHK-FM")).getServiceId());
    }

    @Test
    void closingThePaneReleasesTheShownSeriesAndItsEpisodeTable() throws Exception {
        var series = radiru2.getOnDemandList().get(0);
        var loader = new FXMLLoader(Radiru2OnDemandPaneController.class.getResource("Radiru2OnDemandPane.fxml"));
        // The pane is loaded from its FXML on the FX thread; the controller is read from the same
        // loader after load.
        SplitPane pane = Fx.call(loader::load);
        Radiru2OnDemandPaneController controller = loader.getController();
        // Selecting a series through an event fills the right side of the split pane.
        Fx.run(() -> controller.handle(new OnDemandEvent(series, OnDemandEvent.SELECTED)));
        // The detail node sits at the center of the BorderPane that is item 1 of the split pane.
        var detail = (OnDemandDetail) ((BorderPane) pane.getItems().get(1)).getCenter();
        // The episode table replaces the detail's center once the episodes arrive, within 30
        // seconds.
        Fx.waitFor(Duration.ofSeconds(30), () -> detail.getCenter() instanceof OnDemandTableView);
        var table = (OnDemandTableView) detail.getCenter();

        // No episode is selected when the pane closes.
        Fx.run(controller::dispose);
        // After dispose the table must have no columns left.
        assertTrue(Fx.call(() -> table.getColumns().isEmpty()));
    }

    @Test
    void anEpisodeRecordedThroughTheRecordDialogEndsFinished() throws Exception {
        // The first episode of the first series, fetched directly from the service.
        var episode = radiru2.getOnDemandDetail(radiru2.getOnDemandList().get(0)).orElseThrow().getEpisodes().get(0);
        // The dialog is built on the FX thread with the activation and the current setting.
        var dialog = Fx.call(() -> new RecordDialog(RecordDialogType.RADIRU2_ON_DEMAND, episode,
            Service.INSTANCE.getActivation(), Service.INSTANCE.getPreference().getSetting()));
        Fx.run(dialog::show);
        // Firing OK and reading the result in one FX call takes the result right after the dialog
        // closes.
        Record record = Fx.call(() -> {
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
        // The record must carry the episode's stream URL as its m3u8 source.
        assertEquals(episode.getStreamUrl(), record.getM3u8());

        var records = Service.INSTANCE.getRecords();
        Fx.run(() -> records.add(record));
        // Waits up to 90 seconds for either end state, so a failed recording ends the wait early
        // and then fails the assertion below.
        Fx.waitFor(Duration.ofSeconds(90), () -> List.of(RecordState.FINISHED, RecordState.FAILED)
            .contains(records.getById(record.getId()).orElseThrow().getLastStatus()));
        assertEquals(RecordState.FINISHED, records.getById(record.getId()).orElseThrow().getLastStatus());
        try (var files = Files.list(saveFolder)) {
            // The recording must leave an m4a file in the save folder.
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".m4a")));
        }
    }
}
