/*
 * Generates two one-second tone m4a files with ffmpeg, each titled after its own file name. It
 * then runs ExportTask to MP3 at CBR128 and reads the tags back, checking that each title
 * survived.
 */
package com.fennenex.netradio.desktop.ui.wizards.export.secondstep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.MetaData;

import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export wizard's task: each chosen library file becomes a tagged file of the chosen format in
 * the chosen folder.
 */
class ExportTaskTest {

    @TempDir
    Path library;
    @TempDir
    Path exportTo;

    @Test
    void exportsEachFileAsMp3WithItsTags() throws Exception {
        Fx.startToolkit();
        var files = List.of(library.resolve("朝.m4a"), library.resolve("夜.m4a"));
        for (var file : files) {
            Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=" + file.getFileName(), file.toString());
        }
        var task = new SecondStepContent.ExportTask(files, exportTo, ConvertMethod.MP3, Bitrate.CBR128, Fx.call(Stage::new));
        // run executes on the test thread, so the task has finished when it returns.
        task.run();

        // The state is read on the FX thread, where the task publishes it.
        assertEquals(Worker.State.SUCCEEDED, Fx.call(task::getState));
        // The title taken from the source file name must carry over into the exported MP3.
        assertEquals("朝.m4a", MetaData.of(exportTo.resolve("朝.mp3")).orElseThrow().getTitle());
        assertEquals("夜.m4a", MetaData.of(exportTo.resolve("夜.mp3")).orElseThrow().getTitle());
    }
}
