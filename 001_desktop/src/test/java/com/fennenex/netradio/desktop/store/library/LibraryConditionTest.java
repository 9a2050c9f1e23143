/*
 * Checks LibraryCondition.test on a fully tagged library item and on one whose tags are all null.
 * ALL accepts both items; date, genre and album conditions match only their own field, ignoring
 * case.
 */
package com.fennenex.netradio.desktop.store.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.store.library.LibraryCondition.Type;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The side pane's filter: a date, genre or album matches ignoring case; items without one never
 * match it.
 */
class LibraryConditionTest {

    @Test
    void eachTypeMatchesItsOwnFieldOnly() {
        // The file date must render as the date condition's text for FILE_CREATED_AT to match.
        var tagged = new Library("a.m4a", "t", "a", "Jazz Album", "Jazz", null, LocalDateTime.of(2024, 1, 5, 9, 0));
        var bare = new Library("b.m4a", null, null, null, null, null, null);
        var cases = List.of(
            new LibraryCondition(Type.ALL, ""),
            new LibraryCondition(Type.FILE_CREATED_AT, "2024年01月05日"),
            new LibraryCondition(Type.GENRE, "jazz"),
            new LibraryCondition(Type.ALBUM, "JAZZ ALBUM"),
            new LibraryCondition(Type.GENRE, "Jazz Album"));
        // The last case gives a genre condition the album's text, so it fails.
        assertEquals(List.of(true, true, true, true, false), cases.stream().map(c -> c.test(tagged)).toList());
        // Only ALL matches the bare item.
        assertEquals(List.of(true, false, false, false, false), cases.stream().map(c -> c.test(bare)).toList());
    }
}
