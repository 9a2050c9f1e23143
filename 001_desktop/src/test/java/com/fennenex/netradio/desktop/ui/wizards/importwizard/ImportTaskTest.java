package com.fennenex.netradio.desktop.ui.wizards.importwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportTableModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.stage.Stage;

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
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=MP3曲", "-metadata", "genre=Pop",
            folder.resolve("a.mp3").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=FLAC曲", folder.resolve("b.flac").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", folder.resolve("c.wav").toString());
        Files.writeString(folder.resolve("note.txt"), "not audio");

        var table = new ImportTableModel(folder);
        Fx.waitFor(Duration.ofSeconds(10), () -> !table.loadingProperty().get());
        assertEquals(3, table.size());
        var checked = table.stream().filter(m -> !m.getFileName().equals("c.wav")).toList();
        new ImportTask(folder, saveFolder, checked, Fx.call(Stage::new)).run();

        var mp3 = MetaData.of(saveFolder.resolve("a.m4a")).orElseThrow();
        assertEquals("MP3曲 Pop", mp3.getTitle() + " " + mp3.getGenre());
        assertEquals("FLAC曲", MetaData.of(saveFolder.resolve("b.m4a")).orElseThrow().getTitle());
        assertEquals(2, saveFolder.toFile().list().length);
    }
}
