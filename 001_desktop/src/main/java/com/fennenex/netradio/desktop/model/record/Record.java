package com.fennenex.netradio.desktop.model.record;

import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.util.Util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import lombok.ToString;

/**
 * 録音・予約。<br>
 * A finish time that is not after the start time falls on the next day. Records without a date
 * (weekly reservations) are placed on today, and records without times (on-demand) start at the
 * beginning of their date, so the start and finish date-times are never null.
 */
@ToString(callSuper = true)
public class Record extends RecordSchema {

    public static final Builder builder = new Builder();

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * 録音の進捗（保存しない）
     */
    @ToString.Exclude
    private final DoubleProperty progress = new SimpleDoubleProperty(0);
    public DoubleProperty progressProperty() {
        return progress;
    }
    public double getProgress() {
        return progress.get();
    }
    public void setProgress(double value) {
        progress.set(value);
    }

    /**
     * Arguments are positional and follow RecordSchema's field order. Reordering those fields
     * would silently swap same-typed values here.
     */
    Record(String id, RecordType type, String name, String title, String artist, String album,
           String genre, String comment, byte[] artwork, RecordState lastStatus, Time finishTime,
           Time startTime, Date recordingDate, String fileName, Boolean isSunday, Boolean isMonday,
           Boolean isTuesday, Boolean isWednesday, Boolean isThursday, Boolean isFriday,
           Boolean isSaturday, Date commencement, Date period, String channelCode,
           String channelName, String areaCode, String broadcasterCode, String m3u8,
           Timestamp updatedAt, RunWhenCompleteRecording runWhenCompleteRecording) {
        super(id, type, name, title, artist, album, genre, comment, artwork, lastStatus, finishTime,
            startTime, recordingDate, fileName, isSunday, isMonday, isTuesday, isWednesday,
            isThursday, isFriday, isSaturday, commencement, period, channelCode, channelName,
            areaCode, broadcasterCode, m3u8, updatedAt, runWhenCompleteRecording);
    }

    /**
     * Wraps a row read from the table so the derived getters are available. The artwork array is
     * the row's own reference.
     */
    public Record(RecordSchema row) {
        this(row.getId(), row.getType(), row.getName(), row.getTitle(), row.getArtist(),
            row.getAlbum(), row.getGenre(), row.getComment(), row.getArtwork(), row.getLastStatus(),
            row.getFinishTime(), row.getStartTime(), row.getRecordingDate(), row.getFileName(),
            row.getIsSunday(), row.getIsMonday(), row.getIsTuesday(), row.getIsWednesday(),
            row.getIsThursday(), row.getIsFriday(), row.getIsSaturday(), row.getCommencement(),
            row.getPeriod(), row.getChannelCode(), row.getChannelName(), row.getAreaCode(),
            row.getBroadcasterCode(), row.getM3u8(), row.getUpdatedAt(),
            row.getRunWhenCompleteRecording());
    }

    public LocalTime getStartLocalTime() {
        return Objects.isNull(getStartTime()) ? null : getStartTime().toLocalTime();
    }

    public LocalTime getFinishLocalTime() {
        return Objects.isNull(getFinishTime()) ? null : getFinishTime().toLocalTime();
    }

    public LocalDate getRecordingLocalDate() {
        return Objects.isNull(getRecordingDate()) ? null : getRecordingDate().toLocalDate();
    }

    public LocalDateTime getStartDateTime() {
        // Records without a date use today, so the result changes across midnight.
        final LocalDate date = Objects.requireNonNullElseGet(getRecordingLocalDate(), LocalDate::now);
        return Objects.isNull(getStartTime()) ? date.atStartOfDay() : LocalDateTime.of(date, getStartLocalTime());
    }

    public LocalDateTime getFinishDateTime() {
        final LocalDateTime start = getStartDateTime();
        // Without both times, finish equals start and the duration is zero.
        return hasDuration() ? finishAfter(start.toLocalDate()) : start;
    }

    /**
     * 23:00 to 01:00 gives 2 hours. Equal start and finish times give 24 hours.
     */
    public Duration getDuration() {
        return Duration.between(getStartDateTime(), getFinishDateTime());
    }

    public boolean hasDuration() {
        return Objects.nonNull(getStartTime()) && Objects.nonNull(getFinishTime());
    }

    /**
     * 毎週録音の初回の開始日時
     */
    public LocalDateTime getFromDateTime() {
        // Needs commencement and a start time, otherwise a NullPointerException is thrown.
        return LocalDateTime.of(getCommencement().toLocalDate(), getStartLocalTime());
    }

    /**
     * 毎週録音の期間最終日の終了日時
     */
    public LocalDateTime getToDateTime() {
        // A period ending 3/31 with times 23:30–00:30 gives 4/1 00:30.
        return finishAfter(getPeriod().toLocalDate());
    }

    /**
     * 毎週録音の期間内で最後に放送される日の開始日時
     */
    public LocalDateTime getLastOnAirTime() {
        LocalDate date = getPeriod().toLocalDate();
        // Steps back at most 7 days. With no weekday enabled, the result is the period's last day
        // minus 7.
        for (int i = 0; i < 7 && !isEnableDayOfWeek(date.getDayOfWeek()); i++) {
            date = date.minusDays(1);
        }
        return LocalDateTime.of(date, getStartLocalTime());
    }

    /**
     * 毎週録音で target 以降（期間の初日より前なら初日以降）の直近の開始日時
     */
    public LocalDateTime getNearStart(LocalDateTime target) {
        final LocalDateTime from = getFromDateTime();
        // A target before the first day falls back to the first occurrence.
        final LocalDateTime base = target.isBefore(from) ? from : target;
        LocalDateTime start = LocalDateTime.of(base.toLocalDate(), getStartLocalTime());
        for (int i = 0; i < 7; i++) {
            // With 09:00 on Mon and Wed and a target of Wed 10:00, Wed 09:00 has already passed,
            // so the result is the next Mon 09:00. With no weekday enabled, it gives base + 7
            // days. The period's end is not checked.
            if (!start.isBefore(base) && isEnableDayOfWeek(start.getDayOfWeek())) {
                break;
            }
            start = start.plusDays(1);
        }
        return start;
    }

    public boolean isEnableDayOfWeek(DayOfWeek dayOfWeek) {
        // A null flag counts as disabled.
        final Boolean enable = switch (dayOfWeek) {
            case SUNDAY -> getIsSunday();
            case MONDAY -> getIsMonday();
            case TUESDAY -> getIsTuesday();
            case WEDNESDAY -> getIsWednesday();
            case THURSDAY -> getIsThursday();
            case FRIDAY -> getIsFriday();
            case SATURDAY -> getIsSaturday();
        };
        return Boolean.TRUE.equals(enable);
    }

    /**
     * 録音日時の表示用文字列（毎週録音は2行）
     */
    public String getSchedule() {
        // Records without times (on-demand) get an empty time part, and the trim drops the space
        // left behind.
        final String time = hasDuration()
            ? getStartLocalTime().format(TIME_FORMAT) + "〜" + getFinishLocalTime().format(TIME_FORMAT)
            : "";
        if (getType() != RecordType.RESERVE_EVERY_WEEK) {
            return (Util.localDateToLongString(getRecordingLocalDate()) + " " + time).trim();
        }
        // Listed Sunday first for display, independent of DayOfWeek's Monday-first order. Mon and
        // Wed give "月水".
        final String days = Arrays.stream(new DayOfWeek[] {DayOfWeek.SUNDAY, DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
                DayOfWeek.SATURDAY})
            .filter(this::isEnableDayOfWeek)
            .map(d -> d.getDisplayName(TextStyle.SHORT, Locale.JAPAN))
            .collect(Collectors.joining());
        return "毎週" + days + " " + time + "\n"
            + Util.localDateToLongString(getCommencement().toLocalDate()) + "〜"
            + Util.localDateToLongString(getPeriod().toLocalDate());
    }

    /**
     * 番組表の番組がこの予約の対象かどうか
     */
    public boolean isMatchProgram(Program program) {
        final LocalDateTime start = program.getStart();
        // Compared by codes because the record stores codes, not ids. Only the start time is
        // compared, never finish. The broadcaster lookup throws when the programme's channel id
        // has no known prefix.
        if (!program.getBroadcasterType().getCode().equals(getBroadcasterCode())
            || !program.getAreaCode().equals(getAreaCode())
            || !program.getChannelCode().equals(getChannelCode())
            || !start.toLocalTime().equals(getStartLocalTime())) {
            return false;
        }
        if (getType() == RecordType.RESERVE_EVERY_WEEK) {
            final LocalDate date = start.toLocalDate();
            // Both ends of the period are inclusive.
            return isEnableDayOfWeek(start.getDayOfWeek())
                && !date.isBefore(getCommencement().toLocalDate())
                && !date.isAfter(getPeriod().toLocalDate());
        }
        // A record without a date never matches, because equals(null) is false.
        return start.toLocalDate().equals(getRecordingLocalDate());
    }

    /**
     * date の開始時刻に対する終了日時（終了が開始以前なら翌日）
     */
    private LocalDateTime finishAfter(LocalDate date) {
        final LocalDateTime finish = LocalDateTime.of(date, getFinishLocalTime());
        // A finish at or before the start moves to the next day. For example, 23:00–01:00 on 3/10
        // ends at 3/11 01:00.
        return getFinishLocalTime().isAfter(getStartLocalTime()) ? finish : finish.plusDays(1);
    }
}
