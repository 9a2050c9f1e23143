/*
 * Wraps a Record with per-broadcaster adjustment settings and derives the start, finish, duration
 * and date windows a recording actually uses. Reservations are moved by the start shift, and their
 * finish also gets the extension; immediate recordings get only the extension; time-free and
 * on-demand ones are not adjusted. The shift can push the start across midnight, so
 * getAdjustedDate classifies it as yesterday, today or tomorrow, and the day-of-week and from-date
 * methods undo that move. Several methods read LocalDateTime.now, so their results depend on when
 * they are called.
 */
package com.fennenex.netradio.desktop.model.record;

import com.fennenex.netradio.desktop.service.preference.AdjustRecording;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class AdjustedRecord {

    public enum AdjustedDate {
        YESTERDAY, TODAY, TOMORROW
    }

    /**
     * Supplies the start shift and extension seconds, each looked up by the record's broadcaster
     * code.
     */
    private final AdjustRecording adjustRecording;
    private final Record record;

    /**
     * WAITING and RUNNING pass through unchanged. A FINISHED or FAILED weekly reservation goes
     * back to WAITING while the adjusted end of its last enabled day is still ahead.
     */
    public RecordState calculateRecordState(@NonNull final RecordState state) {

        return switch (state) {

            case WAITING, RUNNING -> state;

            // 毎週録音は補正後期間内に入れば FINISHED をリセットできる
            case FINISHED, FAILED -> {

                if (!this.getRecord().getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
                    yield state;
                }

                try {

                    final LocalDateTime now = LocalDateTime.now();

                    Record record = getRecord();

                    // ToDateTime の曜日が対象外なら直前の対象曜日まで戻す
                    LocalDateTime last = record.getToDateTime();
                    // For example, a ToDateTime on a Wednesday with only Monday enabled steps back
                    // two days to Monday.
                    while (!record.isEnableDayOfWeek(last.getDayOfWeek())) {
                        last = last.minusDays(1);
                    }

                    // 補正後、期間を過ぎているかどうかを判定
                    String code = record.getBroadcasterCode();
                    // Both shift and extension are added; with a shift of -60 and an extension of
                    // 300, the bound lands 240 seconds after last.
                    LocalDateTime adjustedLast = last.plusSeconds(adjustRecording.getAdjustStartSeconds(code) + adjustRecording.getExtendedSeconds(code));


                    // The reservation is reset to WAITING while now is before the adjusted end of
                    // the last broadcast, so the broadcast on the last day itself is still recorded.
                    yield now.isBefore(adjustedLast)
                            ? RecordState.WAITING : RecordState.FINISHED;

                } catch (Exception e) {
                    // Any exception yields FINISHED, so a FAILED input also comes out as FINISHED.
                    yield RecordState.FINISHED;
                }
            }

            default -> throw new IllegalArgumentException("不正な RecordType です");
        };
    }

    // 補正後の開始日時
    public LocalDateTime getAdjustedStartDateTime() {

        // Only the two reservation types take the start shift; any other type throws.
        return switch (record.getType()) {

            case RECORD_NOW -> record.getStartDateTime();

            case RECORD_RADIKO_TIME_FREE, RECORD_RADIRU2_ON_DEMAND -> record.getStartDateTime();

            case RESERVE_ONCE, RESERVE_EVERY_WEEK -> record.getStartDateTime()
                    .plusSeconds(adjustRecording.getAdjustStartSeconds(record.getBroadcasterCode()));

            default -> throw new IllegalArgumentException("不正な RecordType です");
        };
    }

    // 補正後の終了日時
    public LocalDateTime getAdjustedFinishDateTime() {

        String code = record.getBroadcasterCode();

        return switch (record.getType()) {

            // 即時録音は延長秒数のみ加算
            case RECORD_NOW -> record.getFinishDateTime()
                    .plusSeconds(adjustRecording.getExtendedSeconds(code));

            case RECORD_RADIKO_TIME_FREE, RECORD_RADIRU2_ON_DEMAND -> record.getFinishDateTime();

            // The whole window moves with the start before the extension is added; a 10:00 finish
            // with shift -120 and extension 60 gives 09:59.
            case RESERVE_ONCE, RESERVE_EVERY_WEEK -> record.getFinishDateTime()
                    .plusSeconds(adjustRecording.getAdjustStartSeconds(code) + adjustRecording.getExtendedSeconds(code));

            default -> throw new IllegalArgumentException("不正な RecordType です");
        };
    }


    // now 以降で直近の補正後開始日時
    public LocalDateTime getAdjustedNearStart(@NonNull final LocalDateTime now) {

        // If the shifted start is already before now, the lookup is repeated from a day later. For
        // example, getNearStart(now) is 10:00, the shift is -60 and now is 09:59:30: 09:59 is
        // past, so getNearStart(now + 1 day) minus 60 seconds is returned.
        Long adjustSeconds = adjustRecording.getAdjustStartSeconds(record.getBroadcasterCode());
        LocalDateTime adjustedStart = record.getNearStart(now).plusSeconds(adjustSeconds);

        if (adjustedStart.isBefore(now)) {
            return record.getNearStart(now.plusDays(1)).plusSeconds(adjustSeconds);
        }

        return adjustedStart;
    }

    // 開始が指定範囲内に含まれるかを判定
    public Boolean isAdjustedStartWithInRangeSeconds(long rangeSeconds) {

        final LocalDateTime now = LocalDateTime.now();

        LocalDateTime dateTime;
        // Weekly reservations test their next adjusted occurrence rather than the stored start
        // date-time.
        if (this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            dateTime = this.getAdjustedNearStart(now);
        } else {
            dateTime = this.getAdjustedStartDateTime();
        }

        // Both bounds are exclusive, so a start exactly at now or at now plus rangeSeconds returns
        // false.
        return dateTime.isAfter(now)
                && dateTime.isBefore(now.plusSeconds(rangeSeconds));
    }


    // 現時点が補正後の放送時間内かどうか
    public Boolean isOnAirAfterAdjusted() {

        final LocalDateTime now = LocalDateTime.now();
        boolean anyOnAir;

        if (this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {

            // 対象外の曜日の毎週録音は始まってはいけない
            if (!isEnableDayOfWeekAfterAdjusted(now.getDayOfWeek())) return false;

        }

        // Start is inclusive and finish exclusive, so at the exact adjusted finish the recording
        // is no longer on air.
        anyOnAir = now.compareTo(this.getAdjustedStartDateTime()) >= 0
                && now.compareTo(this.getAdjustedFinishDateTime()) < 0;

        return anyOnAir;
    }

    public Duration getAdjustedDuration() {

        LocalDateTime adjustedFinish, now;

        // Immediate recordings add the extension. Reservations use the remaining time while on air
        // and the extended duration before that. All other types get the record's plain duration.
        return switch (record.getType()) {

            case RECORD_NOW -> record.getDuration().plusSeconds(adjustRecording.getExtendedSeconds(record.getBroadcasterCode()));

            case RESERVE_ONCE, RESERVE_EVERY_WEEK -> {

                boolean anyOnAir = isOnAirAfterAdjusted();

                if (anyOnAir) {

                    // 録音中なら録音終了時間からの差分を Duration にする

                    adjustedFinish = this.getAdjustedFinishDateTime();
                    now = LocalDateTime.now();
                    // Both values are converted at the same offset, so the offset cancels; 30
                    // seconds before the adjusted finish gives 30.
                    long seconds = adjustedFinish.toEpochSecond(ZoneOffset.UTC) - now.toEpochSecond(ZoneOffset.UTC);

                    // 最低でも一秒にする
                    yield Duration.ofSeconds((seconds > 0 ? seconds : 1));

                } else {
                    // 録音前は予定時間に延長秒数を加算
                    yield record.getDuration().plusSeconds(adjustRecording.getExtendedSeconds(record.getBroadcasterCode()));
                }

            }

            // それ以外の録音
            default -> record.getDuration();
        };

    }

    // 補正で日付がずれた分を戻して曜日を判定
    public Boolean isEnableDayOfWeekAfterAdjusted(@NonNull final DayOfWeek dayOfWeek) {

        // Maps the given day back to the broadcast's own day when the start adjustment moved the
        // start across midnight. For example, if the start moves to the previous day, a Monday
        // recording starts on Sunday, so Sunday is shifted forward to Monday.
        return switch (getAdjustedDate()) {

            case YESTERDAY -> {
                yield record.isEnableDayOfWeek(dayOfWeek.plus(1));
            }
            case TODAY -> {
                yield record.isEnableDayOfWeek(dayOfWeek);
            }
            case TOMORROW -> {
                yield record.isEnableDayOfWeek(dayOfWeek.minus(1));
            }
            default -> throw new IllegalArgumentException();
        };
    }

    // 補正後の開始が前日・当日・翌日のどれになるか
    public AdjustedDate getAdjustedDate() {

        // The start time is measured in seconds from midnight; for example, 00:01:00 with shift
        // -120 gives -60, which is YESTERDAY, and 23:59:00 with shift 120 gives 86460, which is
        // TOMORROW.
        int seconds = this.record.getStartLocalTime().toSecondOfDay();
        long adjusted = seconds + adjustRecording.getAdjustStartSeconds(this.record.getBroadcasterCode());

        if (adjusted < 0) {
            return AdjustedDate.YESTERDAY;
        } else if (adjusted > 86400) { // 24:00:00 is also TODAY
            return AdjustedDate.TOMORROW;
        } else {
            return AdjustedDate.TODAY;
        }

    }


    public LocalDateTime getAdjustedFromDateTime() {

        if (!this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            throw new IllegalArgumentException("このメソッドは RESERVE_EVERY_WEEK 以外に対応していません");
        }

        // 補正による日付のずれを打ち消す
        LocalDateTime dateTime = this.record.getFromDateTime()
                .plusSeconds(adjustRecording.getAdjustStartSeconds(this.record.getBroadcasterCode()));

        // Example: with start time 00:00, from date-time Monday 00:00 and shift -60, the shifted
        // value is Sunday 23:59 and YESTERDAY moves it to Monday 23:59, keeping the original date.
        return switch (getAdjustedDate()) {
            case YESTERDAY -> dateTime.plusDays(1);
            case TODAY ->  dateTime;
            case TOMORROW -> dateTime.minusDays(1);

            default -> throw new IllegalArgumentException();
        };
    }


    public LocalDateTime getAdjustedToDateTime() {

        if (!this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            throw new IllegalArgumentException("このメソッドは RESERVE_EVERY_WEEK 以外に対応していません");
        }

        String code = this.record.getBroadcasterCode();
        // Unlike the from bound, no day correction is applied, so the end follows the shift and
        // extension across midnight.
        return this.record.getToDateTime()
                .plusSeconds(adjustRecording.getAdjustStartSeconds(code) + adjustRecording.getExtendedSeconds(code));
    }


    public LocalDateTime getAdjustedLastOnAirDateTime() {

        if (!this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            throw new IllegalArgumentException("このメソッドは RESERVE_EVERY_WEEK 以外に対応していません");
        }

        // Only the start shift is added here, without the extension.
        return this.record.getLastOnAirTime()
                .plusSeconds(adjustRecording.getAdjustStartSeconds(this.record.getBroadcasterCode()));
    }


    /**
     * 毎週録音のすべての開始時間を向こう2週間ぶんを返す
     */
    public List<LocalDateTime> getAdjustedStartDateTimeTwoWeeks() {

        if (!this.record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            throw new IllegalArgumentException("このメソッドは RESERVE_EVERY_WEEK 以外に対応していません");
        }

        final List<LocalDateTime> list = new ArrayList<>();

        LocalDate date = LocalDate.now();

        // ToDate を過ぎた場合は ToDate
        LocalDate afterTwoWeek = date.plusDays(14);
        // Adding a day and testing with isBefore makes the adjusted last day inclusive; scanning
        // stops at whichever limit comes first, so an adjusted to-date three days ahead yields at
        // most four dates.
        LocalDate toDate = this.getAdjustedToDateTime().toLocalDate().plusDays(1); // 最終日も含める

        LocalTime startTime = this.record.getStartLocalTime();
        Long adjust = adjustRecording.getAdjustStartSeconds(this.record.getBroadcasterCode());
        while (date.isBefore(afterTwoWeek) && date.isBefore(toDate)) {
            // Enabled days are checked on the unshifted date, so a shift across midnight can
            // produce a time on the neighbouring day.
            if (this.record.isEnableDayOfWeek(date.getDayOfWeek())) {

               // adjustStartLocalTime の算出ではなく、すべて同じ時間にたいして Adjusted を加える
               list.add(LocalDateTime.of(date, startTime).plusSeconds(adjust));
            }
            date = date.plusDays(1);
        }

        return list;
    }


    // target が補正後の予約期間内かどうか
    public Boolean isActiveReserveAfterAdjusted(@NonNull final LocalDateTime target) {

        // Only the end bound is checked, so a target earlier than the reservation still counts as
        // active; immediate recordings and other types return false.
        return switch (record.getType()) {

            case RECORD_NOW -> false;

            case RESERVE_ONCE -> target.isBefore(getAdjustedFinishDateTime());

            case RESERVE_EVERY_WEEK -> {

                // 最終の予約日時を過ぎていれば false
                yield target.isBefore(getAdjustedToDateTime());
            }

            default -> false;
        };
    }

}
