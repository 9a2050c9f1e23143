/*
 * A filter for library entries that compares one field with a keyword, ignoring case. LibraryModel
 * installs it as the predicate of the filtered list.
 */
package com.fennenex.netradio.desktop.store.library;

import com.fennenex.netradio.desktop.model.Library;

import java.util.Objects;
import java.util.function.Predicate;

import lombok.ToString;

@ToString
public class LibraryCondition implements Predicate<Library> {
  public enum Type {
    ALL,
    FILE_CREATED_AT,
    GENRE,
    ALBUM,
  }

  private final Type type;
  private final String keyword;

  public LibraryCondition(Type type, String keyword) {
    this.type = type;
    this.keyword = keyword;
  }

  @Override
  public boolean test(Library library) {
    switch (type) {
      case ALL: {
        return true;
      }
      case FILE_CREATED_AT: {
        // Compares the formatted creation date string with the keyword, such as a date picked in
        // the tree.
        return library.getFileCreateAtString().equalsIgnoreCase(keyword);
      }
      case GENRE: {
        // An entry without a genre never matches a GENRE filter.
        return Objects.nonNull(library.getGenre()) && library.getGenre().equalsIgnoreCase(keyword);
      }
      case ALBUM: {
        // An entry without an album never matches an ALBUM filter.
        return Objects.nonNull(library.getAlbum()) && library.getAlbum().equalsIgnoreCase(keyword);
      }
      default: {
        throw new IllegalArgumentException();
      }
    }
  }
}
