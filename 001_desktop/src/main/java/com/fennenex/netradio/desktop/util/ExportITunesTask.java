/*
 * Background JavaFX task that adds a list of audio files to the iTunes library and to the playlist
 * "ネットラジオ録音 X", creating the playlist if it is absent. call takes a COM route on Windows and an
 * AppleScript route on Mac; any other OS throws, so the task fails. Both routes report progress as
 * files handled out of the total and check for cancellation only between files. Both log and skip
 * errors on a single file but rethrow setup errors. The succeeded, cancelled and failed hooks set
 * the final message shown to the user.
 */
package com.fennenex.netradio.desktop.util;

import com.jacob.com.ComFailException;
import com.fennenex.iitunes.ITunesApp;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Task;

import javax.script.ScriptException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExportITunesTask extends javafx.concurrent.Task<Void> {
    private final List<java.nio.file.Path> targetFiles;

    public ExportITunesTask(@NonNull List<java.nio.file.Path> targetFiles) {
        this.targetFiles = targetFiles;
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        log.trace("finish ExportITunesTask");
        updateMessage("エクスポートが完了しました");
        // Forces the bar to full, which also covers an empty list where progress was 0 of 0.
        updateProgress(1, 1);
    }

    @Override
    protected void cancelled() {
        super.cancelled();

        log.trace("cancel ExportITunesTask");
        updateMessage("エクスポートがキャンセルされました");
    }

    @Override
    protected void failed() {
        super.failed();

        log.warn("failed ExportITunesTask");
        updateMessage("エクスポートが失敗しました");
    }

    @Override
    protected Void call() throws Exception {
        if (Platform.isWindows()) {
            return windows();
        }

        if (Platform.isMac()) {
            return mac();
        }

        throw new UnsupportedOperationException();
    }

    protected Void windows() throws Exception {
        // try-with-resources closes the ITunesApp even when a lookup below throws.
        try (final ITunesApp iTunes = new ITunesApp()) {
            log.trace("start ExportITunesTask");
            updateMessage(Util.iTunesAppName() + "へエクスポート中");

            int size = this.targetFiles.size();
            updateProgress(0, size);

            // Each COM lookup that comes back empty throws ComFailException, which the outer catch
            // logs and rethrows, so the task ends in failed().
            var source = iTunes.getLibrarySource().orElseThrow(() -> new ComFailException("Failed access to library source"));
            var playlists = source.getPlaylists().orElseThrow(() -> new ComFailException("Failed get playlist collection"));
            var playlist = playlists.getItemByName("ネットラジオ録音 X").orElseGet(() ->
                    iTunes.createPlaylist("ネットラジオ録音 X").orElseThrow(() -> new ComFailException("Failed create playlist")));
            var library = iTunes.getLibraryPlaylist().orElseThrow(() -> new ComFailException("Failed access to library playlist"));
            var userPlaylist = playlist.toUserPlaylist().orElseThrow(() -> new ComFailException("Failed cast to user playlist"));
            var userPlaylistTracks = userPlaylist.getTracks().orElseThrow(() -> new ComFailException("Failed get tracks from user playlist"));

            for (int i = 0; i < size; i++) {
                if (isCancelled()) {
                    break;
                }

                // An empty status gives nothing to wait for, so the file is counted as done and
                // the loop moves on.
                var status = library.addFile(this.targetFiles.get(i).toFile());

                if (status.isEmpty()) {
                    updateProgress(i + 1, size);
                    continue;
                }

                var operationStatus = status.get();

                try {
                    // Polls every 100 ms while the add operation reports it is in progress. An
                    // interrupt skips the playlist step for this file but still counts the file
                    // toward progress.
                    for (; operationStatus.isInProgress(); ) {
                        Thread.sleep(100L);
                    }
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                    updateProgress(i + 1, size);
                    continue;
                }

                try {
                    // Extra pause after the add completes, before its tracks are read. An
                    // interrupt here is only logged.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }

                try {
                    // Only a result of exactly one track is put in the playlist. The track is
                    // looked up there by persistent ID, so a file already in the playlist is not
                    // added twice. A ComFailException in this block is logged and the loop
                    // continues.
                    operationStatus.getTracks().ifPresent(tracks -> {
                        if (tracks.count() != 1L) {
                            return;
                        }

                        var track = tracks.getItem(1L).orElseThrow(() -> new ComFailException("Failed get add track"));
                        var ids = track.getITObjectIDs().orElseThrow(() -> new ComFailException("Failed get ITObject.IDs"));
                        var itObject = iTunes.getITObjectByID(ids).orElseThrow(() -> new ComFailException("Failed get ITObject"));
                        var persistentID = iTunes.getITObjectPersistentIDs(itObject).orElseThrow(() -> new ComFailException("Failed get PersistentIDs"));

                        if (userPlaylistTracks.getItemByPersistentID(persistentID).isEmpty()) {
                            userPlaylist.addTrack(track);
                        }
                    });
                } catch (ComFailException e) {
                    log.error(e.getMessage(), e);
                }

                updateProgress(i + 1, size);
            }
        } catch (ComFailException | UnsatisfiedLinkError e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return null;
    }

    protected Void mac() throws Exception {
        var iTunes = new ITunesAppleScript();

        try {
            log.trace("start ExportITunesTask");
            updateMessage(Util.iTunesAppName() + "へエクスポート中");

            int size = this.targetFiles.size();
            updateProgress(0, size);

            if (!iTunes.isExistsPlaylist("ネットラジオ録音 X")) {
                iTunes.createPlaylist("ネットラジオ録音 X");
            }

            // Each file is added to the library and the playlist in one script call. A
            // ScriptException for one file is logged, and that file still counts toward progress.
            for (int i = 0; i < size; i++) {
                if (isCancelled()) {
                    break;
                }

                try {
                    iTunes.addFileToLibraryAndPlaylist(this.targetFiles.get(i), "ネットラジオ録音 X");
                } catch (ScriptException e) {
                    log.error(e.getMessage(), e);
                }
                updateProgress(i + 1, size);
            }
        } catch (ScriptException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return null;
    }
}
