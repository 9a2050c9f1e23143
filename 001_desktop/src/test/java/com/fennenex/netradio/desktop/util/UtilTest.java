/*
 * Checks Util in four areas. Text survives an encrypt/decrypt round trip, while null, empty and
 * arbitrary strings decrypt to null. Times before 05:00 count as hours 24 to 28 of the previous
 * broadcast day. Dates and times format to their Japanese and compact forms, and file names lose
 * forbidden characters and split off extensions without touching folder names.
 */
package com.fennenex.netradio.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void encryptedTextDecryptsBackAndAnythingElseDecryptsToNull() {
        final var plain = "2024-01-05,ネットラジオ";
        final var encrypted = Util.encrypt(plain);

        assertNotEquals(plain, encrypted);
        assertEquals(plain, Util.decrypt(encrypted));
        // Because decrypt("") gives null below, encrypt("") must give a non-empty text, whereas a
        // null plain text encrypts to "" itself.
        assertEquals("", Util.decrypt(Util.encrypt("")));
        assertEquals("", Util.encrypt(null));
        // No stored value must not read as a stored "", or Settings turns force-wakeup on.
        assertNull(Util.decrypt(null));
        assertNull(Util.decrypt(""));
        assertNull(Util.decrypt("not base64!"));
        assertNull(Util.decrypt("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
    }

    @Test
    void timesBeforeFiveBelongToThePreviousBroadcastDay() {
        final var day = LocalDate.of(2024, 1, 5);

        // 01:30 on the 5th becomes 1 + 24 = 25 hours, 04:59 is the last shifted minute, and 05:00
        // stays as it is.
        assertEquals("25:30", Util.localDateTimeTo29HString(day.atTime(1, 30)));
        assertEquals("28:59", Util.localDateTimeTo29HString(day.atTime(4, 59)));
        assertEquals("05:00", Util.localDateTimeTo29HString(day.atTime(5, 0)));

        // These are minutes from midnight on the 29-hour clock: 05:01 is 5 × 60 + 1 = 301, and
        // 01:30 is 25 × 60 + 30 = 1530, so it sorts after 23:30.
        assertEquals(301, Util.localTimeTo29HMin(LocalTime.of(5, 1)));
        assertEquals(1410, Util.localTimeTo29HMin(LocalTime.of(23, 30)));
        assertEquals(1530, Util.localTimeTo29HMin(LocalTime.of(1, 30)));
        // A finish at 05:00 ends the broadcast day, so it sorts after every other time.
        assertEquals(1740, Util.localTimeTo29HMin(LocalTime.of(5, 0)));

        assertEquals("2024/01/04", Util.toOnAirDateString(day.atTime(1, 30)));
        assertEquals("2024/01/05", Util.toOnAirDateString(day.atTime(5, 0)));
    }

    @Test
    void tagFormatsMatchTheirLabels() {
        final var date = LocalDate.of(2020, 1, 5);
        final var time = LocalTime.of(23, 0);

        assertEquals("2020年01月05日", Util.localDateToLongString(date));
        assertEquals("2020-01-05", Util.localDateToMiddleString(date));
        assertEquals("01月05日", Util.localDateToShortString(date));
        assertEquals("午後11時00分", Util.localTimeToLongString(time));
        // Both 12-hour forms write midnight as 12 in the morning, never as 0.
        assertEquals("午前12時00分", Util.localTimeToLongString(LocalTime.MIDNIGHT));
        assertEquals("23時00分", Util.localTimeToMiddleString(time));
        assertEquals("PM1100", Util.localTimeToShortString(time));
        assertEquals("AM1200", Util.localTimeToShortString(LocalTime.MIDNIGHT));
        assertEquals("2300", Util.localTimeToExtraShortString(time));
        assertEquals("", Util.localDateToLongString(null));
    }

    @Test
    void fileNamesLoseProhibitedCharactersButKeepTheirFolders() {
        // The slash stays because it separates folders, and each of : * ? " < > | is dropped.
        assertEquals("a/bcdefgh.mp3", Util.removeProhibitedCharactersOfFileName("a/b:c*d?e\"f<g>h|.mp3"));

        assertEquals("m4a", Util.getExtension("dir/a.m4a"));
        // A name with no dot has the extension "", and only a dot after the last slash starts an
        // extension, so a dotted folder stays whole.
        assertEquals("", Util.getExtension("a"));
        assertEquals("a", Util.removeExtension("a.wav"));
        assertEquals("dir.x/a", Util.removeExtension("dir.x/a"));
    }
}
