/*
 * Plain stand-in for the iTunes COM host library, which no registry serves: only the members
 * util/ExportITunesTask calls. No iTunes runs here, so opening the host fails the way a missing
 * COM server does, with ComFailException, and the export task logs it.
 */
package com.fennenex.iitunes;

import com.jacob.com.ComFailException;

import java.io.File;
import java.util.Optional;

public class ITunesApp implements AutoCloseable {

    public ITunesApp() {
        throw new ComFailException("iTunes COM host is not available");
    }

    public Optional<Source> getLibrarySource() {
        return Optional.empty();
    }

    public Optional<Playlist> createPlaylist(String name) {
        return Optional.empty();
    }

    public Optional<LibraryPlaylist> getLibraryPlaylist() {
        return Optional.empty();
    }

    public Optional<ITObject> getITObjectByID(ITObjectIDs ids) {
        return Optional.empty();
    }

    public Optional<PersistentIDs> getITObjectPersistentIDs(ITObject object) {
        return Optional.empty();
    }

    @Override
    public void close() {
    }

    public static class Source {
        public Optional<PlaylistCollection> getPlaylists() {
            return Optional.empty();
        }
    }

    public static class PlaylistCollection {
        public Optional<Playlist> getItemByName(String name) {
            return Optional.empty();
        }
    }

    public static class Playlist {
        public Optional<UserPlaylist> toUserPlaylist() {
            return Optional.empty();
        }
    }

    public static class UserPlaylist {
        public Optional<TrackCollection> getTracks() {
            return Optional.empty();
        }

        public void addTrack(Track track) {
        }
    }

    public static class LibraryPlaylist {
        public Optional<OperationStatus> addFile(File file) {
            return Optional.empty();
        }
    }

    public static class OperationStatus {
        public boolean isInProgress() {
            return false;
        }

        public Optional<TrackCollection> getTracks() {
            return Optional.empty();
        }
    }

    public static class TrackCollection {
        public long count() {
            return 0L;
        }

        public Optional<Track> getItem(long index) {
            return Optional.empty();
        }

        public Optional<Track> getItemByPersistentID(PersistentIDs ids) {
            return Optional.empty();
        }
    }

    public static class Track {
        public Optional<ITObjectIDs> getITObjectIDs() {
            return Optional.empty();
        }
    }

    public static class ITObjectIDs {
    }

    public static class ITObject {
    }

    public static class PersistentIDs {
    }
}
