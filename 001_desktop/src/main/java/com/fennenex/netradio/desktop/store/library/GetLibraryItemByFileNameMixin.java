/*
 * Builds one library entry for a named file in the save folder from its size, creation time and
 * tag metadata. Implementers supply the folder and the logger through the two abstract getters,
 * and the default method combines them. The result is null for a missing or empty file, or on an
 * I/O failure.
 */
package com.fennenex.netradio.desktop.store.library;

import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.MetaData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;

/**
 * @see Library
 */
public interface GetLibraryItemByFileNameMixin {
  /**
   * Folder that each file name is resolved against.
   */
  String getSaveFolderPath();

  Logger getLogger();

  /**
   * @param fileName 検索対象fileName。
   * @return 見つからなかったらnullが返ってくる。
   */
  default Library getLibraryItemByFileName(String fileName) {
    try {
      Path target = Paths.get(getSaveFolderPath(), fileName);
      if (!target.toFile().exists()) {
        return null;
      }
      var attr = Files.readAttributes(target, BasicFileAttributes.class);
      // Zero-byte files, for example a recording that has only just been created, give no entry.
      if (attr.size() == 0) {
        return null;
      }
      FileTime createdAt = attr.creationTime();
      // The creation time is shown in the machine's default time zone.
      LocalDateTime timestamp = LocalDateTime.ofInstant(createdAt.toInstant(), ZoneId.systemDefault());
      MetaData meta = new MetaData();
      if (meta.read(target)) {
        return new Library(
            fileName,
            meta.getTitle(),
            meta.getArtist(),
            meta.getAlbum(),
            meta.getGenre(),
            meta.getCoverArt(),
            timestamp
        );
      } else {
        // Unreadable metadata still gives an entry, with only the name and timestamp set.
        return new Library(
            fileName,
            null,
            null,
            null,
            null,
            null,
            timestamp
        );
      }
    } catch (IOException e) {
      // The error is logged and the method falls through to return null.
      getLogger().error(e.getMessage(), e);
    }
    return null;
  }
}
