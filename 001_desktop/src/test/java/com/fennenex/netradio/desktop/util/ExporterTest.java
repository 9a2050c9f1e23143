/*
 * Checks Exporter and Importer without the UI. Each ConvertMethod turns a generated m4a into a
 * file whose codec, as ffprobe reports it, matches the table, and formats that support metadata
 * must get the title written. It also checks that a target with another extension is refused and
 * that Importer refuses an existing file and leaves it unchanged. Finally, MetaData.write must add
 * a title to an MP3 written with no ID3v2 tag.
 */
package com.fennenex.netradio.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.MetaData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversions behind export and import: the codec of each convert method, the tags written
 * after it (also into a file that has none), the target names refused.
 */
class ExporterTest {

    @TempDir
    Path dir;

    @Test
    void eachConvertMethodWritesItsCodecAndTheTags() throws Exception {
        var source = dir.resolve("source.m4a");
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=元", source.toString());
        var meta = new MetaData();
        meta.setTitle("書き出し");
        // DO_NOT_CONVERT keeps the source's aac stream.
        var codecs = Map.of(ConvertMethod.DO_NOT_CONVERT, "aac", ConvertMethod.AAC, "aac", ConvertMethod.FLAC, "flac",
            ConvertMethod.M4A_AAC_LC, "aac", ConvertMethod.MP3, "mp3", ConvertMethod.MP4_AAC_LC, "aac",
            ConvertMethod.WAV, "pcm_s16le");
        for (var method : ConvertMethod.values()) {
            // Named after the method with its own extension, so WAV.wav and MP3.mp3 exist for the
            // checks below.
            var to = dir.resolve(method.name() + "." + method.getFileExtension());
            // VBR is used as the bitrate for every method.
            assertTrue(Exporter.INSTANCE.start(source, to, method, Bitrate.VBR, meta), method.name());
            assertEquals(codecs.get(method), codec(to), method.name());
            // Only formats whose extension supports metadata are checked for the title.
            if (method.getFileExtension().isMetadataSupported()) {
                assertEquals("書き出し", MetaData.of(to).orElseThrow().getTitle(), method.name());
            }
        }
        // A name whose extension is not the method's is refused; an existing one is replaced.
        assertFalse(Exporter.INSTANCE.start(source, dir.resolve("x.m4a"), ConvertMethod.MP3, null, meta));
        // MP3.mp3 already exists from the loop, so this covers replacing it, here at CBR64.
        assertTrue(Exporter.INSTANCE.start(source, dir.resolve("MP3.mp3"), ConvertMethod.MP3, Bitrate.CBR64, meta));

        // Import never overwrites a file of the save folder.
        var existing = dir.resolve("WAV.wav");
        // The size is taken so the refused import can be shown to have left the file untouched.
        var before = Files.size(existing);
        assertFalse(new Importer().start(source, existing, meta));
        assertEquals(before, Files.size(existing));
        assertTrue(new Importer().start(source, dir.resolve("imported.m4a"), meta));
        assertEquals("aac", codec(dir.resolve("imported.m4a")));
    }

    @Test
    void theTagsAreWrittenIntoAFileThatHasNone() throws Exception {
        var file = dir.resolve("untagged.mp3");
        // -id3v2_version 0 makes ffmpeg write the MP3 without an ID3v2 header.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-id3v2_version", "0", file.toString());
        var meta = new MetaData();
        meta.setTitle("書き出し");
        assertTrue(meta.write(file));
        assertEquals("書き出し", MetaData.of(file).orElseThrow().getTitle());
    }

    private static String codec(Path file) throws Exception {
        // ffprobe prints each stream's codec name as bare CSV; with one audio stream that is a
        // single word.
        var process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
            file.toString()).start();
        // Decoded with the default charset and trimmed of the trailing newline.
        return new String(process.getInputStream().readAllBytes()).trim();
    }
}
