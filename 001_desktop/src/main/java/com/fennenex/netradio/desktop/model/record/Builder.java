/*
 * Builds Record objects for five recording kinds: immediate recording, radiko time-free, radiru
 * on-demand, a one-time reservation and a weekly reservation. Each public factory fills the long
 * positional Record constructor with RecordType, RecordState.WAITING, a creation timestamp and its
 * own time fields, and leaves null in the slots its kind does not use. IDs come from createId and,
 * except in the weekly factory, file names pass through checkFileName. Lombok @NonNull parameters
 * are null-checked on entry and throw NullPointerException before any Record is built.
 */
package com.fennenex.netradio.desktop.model.record;

import com.fennenex.netradio.desktop.util.Util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

import lombok.NonNull;

import org.apache.commons.io.FilenameUtils;

/**
 * コンストラクタ内容を隠蔽する。代わりに定形化したコンストラクタを作成して公開する。<br>
 */
public class Builder {
    /**
     * Fixed prefix of every generated ID, so generated IDs can be told apart from caller-supplied
     * codes.
     */
    private final String SHORT_ASCII_APP_NAME = "NETRRX";

    /**
     * Returns the caller's code unchanged when Util.isNullOrEmpty rejects it as blank. Otherwise
     * it builds "NETRRX_<epochSeconds>_<nanos>": at epoch second 1000 with nano 500 the result is
     * "NETRRX_1000_500".
     */
    protected String createId(String code) {
        // The clock is read once, so the seconds and nanoseconds parts come from the same instant.
        final LocalDateTime localDateTime = LocalDateTime.now();
        // The local wall-clock time is converted as if it were UTC, so the seconds part counts
        // from the epoch in local time, not in true UTC.
        return Util.isNullOrEmpty(code)
                ? String.format("%s_%d_%d",
                        SHORT_ASCII_APP_NAME,
                        localDateTime.toEpochSecond(ZoneOffset.UTC),
                        localDateTime.getNano())
                : code;
    }

    /**
     * Records from now until finishTime. The start time and date slots take the current local time
     * and date, and the file name is normalised by checkFileName.
     */
    public Record nowOnAir(
            String id,
            @NonNull String name,
            String title,
            String artist,
            String album,
            String genre,
            String comment,
            byte[] artwork,
            @NonNull String channelCode,
            @NonNull String channelName,
            @NonNull String areaCode,
            @NonNull String broadcasterCode,
            @NonNull LocalTime finishTime,
            @NonNull String fileName,
            @NonNull RunWhenCompleteRecording runWhenCompleteRecording) {

        // The nine nulls after the file name are the weekday flags and the from/to dates, which
        // only weekly reservations fill. The null before the timestamp is the m3u8 slot, which
        // only radiru2OnDemand uses.
        return new Record(
                createId(id),
                RecordType.RECORD_NOW,
                name,
                title,
                artist,
                album,
                genre,
                comment,
                artwork,
                RecordState.WAITING,
                Time.valueOf(finishTime),
                Time.valueOf(LocalTime.now()),
                Date.valueOf(LocalDate.now()),
                checkFileName(fileName),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                channelCode,
                channelName,
                areaCode,
                broadcasterCode,
                null,
                Timestamp.valueOf(LocalDateTime.now()),
                runWhenCompleteRecording);
    }

    /**
     * Unlike nowOnAir, both the start and finish times and the on-air date come from the caller,
     * since a time-free broadcast lies in the past.
     */
    public Record radikoTimeFree(
            String id,
            @NonNull String name,
            String title,
            String artist,
            String album,
            String genre,
            String comment,
            byte[] artwork,
            @NonNull LocalTime finishTime,
            @NonNull LocalTime startTime,
            @NonNull LocalDate onAirDate,
            @NonNull String channelCode,
            @NonNull String channelName,
            @NonNull String areaCode,
            @NonNull String broadcasterCode,
            @NonNull String fileName,
            @NonNull RunWhenCompleteRecording runWhenCompleteRecording) {

        return new Record(
                createId(id),
                RecordType.RECORD_RADIKO_TIME_FREE,
                name,
                title,
                artist,
                album,
                genre,
                comment,
                artwork,
                RecordState.WAITING,
                Time.valueOf(finishTime),
                Time.valueOf(startTime),
                Date.valueOf(onAirDate),
                checkFileName(fileName),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                channelCode,
                channelName,
                areaCode,
                broadcasterCode,
                null,
                Timestamp.valueOf(LocalDateTime.now()),
                runWhenCompleteRecording);
    }

    /**
     * On-demand records carry no start or finish time; both time slots are null. The m3u8 string
     * is kept in the slot the other factories leave null.
     */
    public Record radiru2OnDemand(
            String id,
            @NonNull String name,
            String title,
            String artist,
            String album,
            String genre,
            String comment,
            byte[] artwork,
            @NonNull LocalDate onAirDate,
            @NonNull String channelCode,
            @NonNull String channelName,
            @NonNull String areaCode,
            @NonNull String broadcasterCode,
            @NonNull String m3u8,
            @NonNull String fileName,
            @NonNull RunWhenCompleteRecording runWhenCompleteRecording) {
        // Date.valueOf turns onAirDate into a java.sql.Date for the date slot. Each factory takes
        // Timestamp.valueOf(LocalDateTime.now()) at build time.
        return new Record(
                createId(id),
                RecordType.RECORD_RADIRU2_ON_DEMAND,
                name,
                title,
                artist,
                album,
                genre,
                comment,
                artwork,
                RecordState.WAITING,
                null,
                null,
                Date.valueOf(onAirDate),
                checkFileName(fileName),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                channelCode,
                channelName,
                areaCode,
                broadcasterCode,
                m3u8,
                Timestamp.valueOf(LocalDateTime.now()),
                runWhenCompleteRecording);
    }

    /**
     * Same argument layout as radikoTimeFree, but typed RESERVE_ONCE, with date as the single day
     * of the reservation.
     */
    public Record reserveOnce(
            String id,
            @NonNull String name,
            String title,
            String artist,
            String album,
            String genre,
            String comment,
            byte[] artwork,
            @NonNull LocalTime finishTime,
            @NonNull LocalTime startTime,
            @NonNull LocalDate date,
            @NonNull String channelCode,
            @NonNull String channelName,
            @NonNull String areaCode,
            @NonNull String broadcasterCode,
            @NonNull String fileName,
            @NonNull RunWhenCompleteRecording runWhenCompleteRecording) {
        return new Record(
                createId(id),
                RecordType.RESERVE_ONCE,
                name,
                title,
                artist,
                album,
                genre,
                comment,
                artwork,
                RecordState.WAITING,
                Time.valueOf(finishTime),
                Time.valueOf(startTime),
                Date.valueOf(date),
                checkFileName(fileName),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                channelCode,
                channelName,
                areaCode,
                broadcasterCode,
                null,
                Timestamp.valueOf(LocalDateTime.now()),
                runWhenCompleteRecording);
    }

    public Record reserveEveryWeek(
            String id,
            @NonNull String name,
            String title,
            String artist,
            String album,
            String genre,
            String comment,
            byte[] artwork,
            @NonNull LocalTime finishTime,
            @NonNull LocalTime startTime,
            String fileName,
            @NonNull Boolean isSunday,
            @NonNull Boolean isMonday,
            @NonNull Boolean isTuesday,
            @NonNull Boolean isWednesday,
            @NonNull Boolean isThursday,
            @NonNull Boolean isFriday,
            @NonNull Boolean isSaturday,
            @NonNull LocalDate fromDate,
            @NonNull LocalDate toDate,
            @NonNull String channelCode,
            @NonNull String channelName,
            @NonNull String areaCode,
            @NonNull String broadcasterCode,
            @NonNull RunWhenCompleteRecording runWhenCompleteRecording) {
        // The single-date slot is null, and fileName is stored as given rather than passed through
        // checkFileName. The flags fill the slots from Sunday to Saturday, in that order.
        return new Record(createId(id),
                RecordType.RESERVE_EVERY_WEEK,
                name,
                title,
                artist,
                album,
                genre,
                comment,
                artwork,
                RecordState.WAITING,
                Time.valueOf(finishTime),
                Time.valueOf(startTime),
                null,
                fileName,
                isSunday,
                isMonday,
                isTuesday,
                isWednesday,
                isThursday,
                isFriday,
                isSaturday,
                Date.valueOf(fromDate),
                Date.valueOf(toDate),
                channelCode,
                channelName,
                areaCode,
                broadcasterCode,
                null,
                Timestamp.valueOf(LocalDateTime.now()),
                runWhenCompleteRecording);
    }

    @NonNull
    protected String checkFileName(String fileName) {
        // FilenameUtils.getBaseName drops any directory part and the extension, so "dir/show.mp3"
        // becomes "show". Any caller extension is then replaced by ".m4a".
        String baseName = FilenameUtils.getBaseName(Util.removeProhibitedCharactersOfFileName(fileName));
        // ファイル名が長いとMax path 260を超えてしまうので制限する。
        // サブディレクトリ名も入れて[C:\data\temp\チャンネル名\ファイル名.m4a]とした場合の255文字以内を大まかな最大値とする。
        if (baseName.length() > 251) {
            // 251 characters plus the four of ".m4a" gives the 255-character cap. A 300-character
            // base name keeps its first 251 characters and ends in ".m4a".
            return baseName.substring(0, 251) + ".m4a";
        } else {
            // Names of 251 characters or fewer keep their full base name, so "song.mp3" becomes
            // "song.m4a".
            return baseName + ".m4a";
        }
    }


}
