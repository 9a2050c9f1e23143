/*
 * Writes an eight-second ffmpeg tone into a temporary save folder and points the setting at it
 * before the services start, so the player finds the library file there. One test drives the
 * shared Player through play, seek, the toolbar's held rewind and forward, volume and the end of
 * the file. Player calls go through Fx.run, and each effect is awaited with Fx.waitFor.
 */
package com.fennenex.netradio.desktop.service.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recorded file played with JavaFX media, and the transport controls acting on it.
 */
class PlayerTest {

    @TempDir
    static Path saveFolder;

    /**
     * Taken from the Service singleton once for the class; the toolbar calls below are checked
     * through this same instance.
     */
    private static final Player player = Service.INSTANCE.getPlayer();

    @BeforeAll
    static void start() throws Exception {
        // d=8 makes the tone eight seconds long, which is why the total duration below rounds to
        // 8.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=8:sample_rate=8000", saveFolder.resolve("short.m4a").toString());
        Service.INSTANCE.getPreference().getSetting().setSaveFolderPath(saveFolder.toString());
        Fx.startServices();
    }

    @Test
    void playsALibraryFileThatSeeksAndStopsAtItsEnd() throws Exception {
        var library = new Library("short.m4a", "短い番組", null, null, null, null, LocalDateTime.now());
        var toolbar = Store.INSTANCE.getLeftToolbarModel();
        Fx.run(() -> player.play(library));
        Fx.waitFor(Duration.ofSeconds(10), player::isPlaying);
        assertEquals("再生中: 短い番組", player.getInfo());
        assertEquals(8, Math.round(player.getTotalDuration().toSeconds()));
        assertTrue(library.isPlaying());
        // A second play while one is under way is refused rather than restarting playback.
        assertThrows(IllegalStateException.class, () -> player.play(library));

        Fx.run(() -> player.seek(javafx.util.Duration.seconds(4)));
        Fx.waitFor(Duration.ofSeconds(5), () -> player.getCurrentTime().toSeconds() >= 4);
        // Rewind and forward held for a moment, as the toolbar buttons are.
        var beforeRewind = player.getCurrentTime().toSeconds();
        Fx.run(() -> toolbar.rewindOnMousePressed(null));
        Thread.sleep(300);
        // The 300 ms hold must move the position back by more than one second from where rewind
        // was pressed.
        Fx.run(() -> toolbar.rewindOnMouseReleased(null));
        Fx.waitFor(Duration.ofSeconds(5), () -> player.getCurrentTime().toSeconds() < beforeRewind - 1);
        Fx.run(() -> toolbar.forwardOnMousePressed(null));
        // The first tick, at once from the toolbar's own thread, doubles the starting 2.0; the next
        // comes a second later.
        Fx.waitFor(Duration.ofMillis(800), () -> player.getMediaPlayer().getRate() == 4.0);
        // Releasing forward puts the rate back to 1.0, read on the JavaFX thread through Fx.call.
        Fx.run(() -> toolbar.forwardOnMouseReleased(null));
        assertEquals(1.0, Fx.call(() -> player.getMediaPlayer().getRate()));
        Fx.run(() -> toolbar.setVolume(0.25));
        assertEquals(0.25, player.getMediaPlayer().getVolume());

        Fx.waitFor(Duration.ofSeconds(30), () -> !player.isPlaying());
        assertFalse(library.isPlaying());
        // Reaching the end clears the playable item and the library's playing flag, but the volume
        // set during play is kept.
        assertNull(player.getPlayableItem());
        assertEquals(0.25, player.getVolume());
    }
}
