/*
 * Drives the import path: ImportTableModel scans a folder in the background and publishes its
 * audio entries, and ImportTask turns the chosen entries into m4a files in the save folder,
 * keeping their tags. The first test checks that only audio files are listed and that the checked
 * ones arrive tagged. The second places a clashing file so that one import fails, then checks that
 * the task stops at the failure dialog and moves on to the next file only after OK is pressed.
 * Each test gets its own temporary folders.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportTableModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import wizard: the audio files of a folder are listed, and the checked ones become tagged m4a
 * files in the save folder.
 */
class ImportTaskTest {

    @TempDir
    Path folder;
    @TempDir
    Path saveFolder;

    @Test
    void importsTheListedAudioFilesAsTaggedM4a() throws Exception {
        Fx.startToolkit();
        // Three sources in different formats, two of them tagged, plus a text file that must not
        // be listed.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=MP3曲", "-metadata", "genre=Pop",
            folder.resolve("a.mp3").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=FLAC曲", folder.resolve("b.flac").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", folder.resolve("c.wav").toString());
        Files.writeString(folder.resolve("note.txt"), "not audio");

        // The table view is bound to this list, so the result arrives on the JavaFX thread. Built there,
        // the listener is in place before the scan can publish.
        var onFxThread = new AtomicBoolean();
        var table = Fx.call(() -> {
            var model = new ImportTableModel(folder);
            // Records whether the last change of the loading flag came on the FX thread.
            model.loadingProperty().addListener((o, before, loading) -> onFxThread.set(Platform.isFxApplicationThread()));
            return model;
        });
        Fx.waitFor(Duration.ofSeconds(10), () -> !table.loadingProperty().get());
        assertTrue(onFxThread.get());
        // Three of the four files are audio; the text file is left out.
        assertEquals(3, table.size());
        // c.wav stays unchecked, so only two files are imported.
        var checked = table.stream().filter(m -> !m.getFileName().equals("c.wav")).toList();
        // run executes on the test thread and returns when both imports are done.
        new ImportTask(folder, saveFolder, checked, Fx.call(Stage::new)).run();

        var mp3 = MetaData.of(saveFolder.resolve("a.m4a")).orElseThrow();
        // Title and genre are joined so that one assertion checks both tags.
        assertEquals("MP3曲 Pop", mp3.getTitle() + " " + mp3.getGenre());
        assertEquals("FLAC曲", MetaData.of(saveFolder.resolve("b.m4a")).orElseThrow().getTitle());
        // Only the two checked files are written, with nothing else beside them.
        assertEquals(2, saveFolder.toFile().list().length);
    }

    @Test
    void aFailedFileHoldsTheImportUntilItsDialogIsAnswered() throws Exception {
        Fx.startToolkit();
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", folder.resolve("a.mp3").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", folder.resolve("b.mp3").toString());
        // a.m4a is already in the save folder, so importing a.mp3 fails.
        Files.writeString(saveFolder.resolve("a.m4a"), "taken");
        // Built on the test thread; this test reads only the finished list.
        var table = new ImportTableModel(folder);
        Fx.waitFor(Duration.ofSeconds(10), () -> !table.loadingProperty().get());
        // Sorted by name so that a.mp3 is imported first and its failure comes before b.mp3.
        var list = table.stream().sorted(Comparator.comparing(ImportModel::getFileName)).toList();
        // The owner is the wizard's window, which has a scene.
        var owner = Fx.call(() -> {
            var stage = new Stage();
            stage.setScene(new Scene(new Pane()));
            return stage;
        });
        var task = new ImportTask(folder, saveFolder, list, owner);
        // Started on its own thread because the task blocks while the failure dialog is showing.
        new Thread(task).start();

        Fx.waitFor(Duration.ofSeconds(10), () -> dialog() != null);
        // Gives the task time to move on if it did not hold; b.m4a must still be absent
        // afterwards.
        Thread.sleep(1500);
        assertFalse(Files.exists(saveFolder.resolve("b.m4a")));
        var dialog = dialog();
        Fx.run(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        // Waits for the task to complete after OK, failing after 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        assertTrue(Files.exists(saveFolder.resolve("b.m4a")));
    }

    /** The failure dialog while it shows, else null. */
    private static DialogPane dialog() {
        try {
            // Scans every showing window on the FX thread for a dialog pane in its scene.
            return Fx.call(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane")).filter(Objects::nonNull)
                .findFirst().orElse(null));
        } catch (Exception e) {
            // Wrapped unchecked, so the helper can be called inside the waitFor lambda.
            throw new AssertionError(e);
        }
    }
}
