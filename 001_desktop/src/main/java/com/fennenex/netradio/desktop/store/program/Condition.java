/*
 * Describes which program list to show: the program type, broadcaster, area, channel, date and
 * favorites. The constructor checks the parts each type requires and clamps the date into the
 * range the broadcaster allows. The static bounds it uses are computed relative to today on every
 * call.
 */
package com.fennenex.netradio.desktop.store.program;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.ProgramType;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class Condition {
    private static final LocalDate RADIKO_MIN_DATE = LocalDate.of(2017, 9, 25);

    private final @NonNull ProgramType programType;// プログラムの種類
    private final BroadcasterType broadcasterType;// 放送局の属性
    private final Area area;// エリア
    private final Channel channel;// チャンネル
    private final LocalDate date;// 日付
    private List<Channel> favorites = null;// お気に入り

    /**
     * For PROGRAM_LIST a null broadcaster is rejected and a null date becomes today; any other
     * date is clamped. For example, a radiko date ten days ahead becomes today plus six.
     * RADIRU2_ON_DEMAND discards the date. FAVORITES requires a non-null list and clamps with the
     * generic range, from one month ago to six days ahead. Any other program type throws.
     */
    public Condition(@NonNull ProgramType programType, BroadcasterType broadcasterType, Area area, Channel channel, LocalDate date, List<Channel> favorites) {
        this.programType = programType;
        this.broadcasterType = broadcasterType;
        this.area = area;
        this.channel = channel;
        this.favorites = favorites;

        switch (programType) {
            case PROGRAM_LIST -> {
                if (Objects.isNull(broadcasterType)) {
                    throw new IllegalArgumentException("不正な broadcasterType です");
                }
                if (Objects.isNull(date)) {
                    this.date = LocalDate.now();
                } else {
                    // Each bound is recomputed from the current date, so the same input can clamp
                    // differently on different days.
                    if (date.isBefore(getMinDate(broadcasterType))) {
                        this.date = getMinDate(broadcasterType);
                    } else {
                        if (date.isAfter(getMaxDate(broadcasterType))) {
                            this.date = getMaxDate(broadcasterType);
                        } else {
                            this.date = date;
                        }
                    }
                }
            }
            case RADIRU2_ON_DEMAND -> this.date = null;
            case FAVORITES -> {
                if (Objects.isNull(favorites)) {
                    throw new IllegalArgumentException("お気に入り一覧が null です");
                }
                if (Objects.isNull(date)) {
                    this.date = LocalDate.now();
                } else {
                    if (date.isBefore(DateRange.getMinDate())) {
                        this.date = DateRange.getMinDate();
                    } else {
                        if (date.isAfter(DateRange.getMaxDate())) {
                            this.date = DateRange.getMaxDate();
                        } else {
                            this.date = date;
                        }
                    }
                }
            }
            default -> throw new IllegalArgumentException("不正な programType です");
        }
    }

    public boolean isRadikoProgramList(){
        return programType == ProgramType.PROGRAM_LIST && broadcasterType == BroadcasterType.radiko;
    }

    /**
     * Date bounds for the program lists. radiru2 runs from one month back to seven days ahead, and
     * radiko from a fixed start date to six days ahead. The generic bounds pair the radiru2
     * minimum with the radiko maximum.
     */
    public static class DateRange{
        private static final LocalDate RADIKO_MIN_DATE = LocalDate.of(2017, 9, 25);

        public static LocalDate getRadikoMinDate() {
            return RADIKO_MIN_DATE;
        }
        public static LocalDate getRadiru2MinDate(){
            return LocalDate.now().minusMonths(1);
        }
        public static LocalDate getMinDate(){
            return getRadiru2MinDate();
        }
        public static LocalDate getRadikoMaxDate(){
            return LocalDate.now().plusDays(6);
        }
        public static LocalDate getRadiru2MaxDate(){
            return LocalDate.now().plusDays(7);
        }
        public static LocalDate getMaxDate(){
            return getRadikoMaxDate();
        }
    }

    /**
     * A null broadcaster falls back to the generic range. Any broadcaster other than radiko or
     * radiru2 throws IllegalArgumentException, which the constructor passes on to its caller.
     */
    public static LocalDate getMinDate(BroadcasterType broadcasterType){
        if(Objects.isNull(broadcasterType)) {
            return DateRange.getMinDate();
        } else {
            return switch (broadcasterType) {
                case radiko -> DateRange.getRadikoMinDate();
                case radiru2 -> DateRange.getRadiru2MinDate();
                default -> throw new IllegalArgumentException("存在しない broadcasterType です");
            };
        }
    }

    public static LocalDate getMaxDate(BroadcasterType broadcasterType){
        if(Objects.isNull(broadcasterType)) {
            return DateRange.getMaxDate();
        } else {
            return switch (broadcasterType) {
                case radiko -> DateRange.getRadikoMaxDate();
                case radiru2 -> DateRange.getRadiru2MaxDate();
                default -> throw new IllegalArgumentException("存在しない broadcasterType です");
            };
        }
    }
}
