package com.fennenex.netradio.desktop.model;

import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.ToString;

/**
 * 番組。<br>
 * The id is "{channel id}_{program code}"; area, channel code and broadcaster are read from the
 * channel id ("{broadcaster}_{area code}_{channel code}").
 */
@Getter
@ToString
public class Program extends PlayableItem implements ConvertibleToRecordableItem {

    private final String code;
    private final String channelId;
    private final String channelName;
    private final String name;
    private final String subTitle;
    private final String castMember;
    private final String webSite;
    private final String thumbnailUrl;
    private final String description;
    private final LocalDateTime start;
    private final LocalDateTime finish;
    private final String m3u8;

    public Program(String code, String channelId, String channelName, String name, String subTitle,
                   String castMember, String webSite, String thumbnailUrl, String description,
                   LocalDateTime start, LocalDateTime finish, String m3u8) {
        // The id is "{channelId}_{code}". For example, channel "a_b_c" with code "d" gives
        // "a_b_c_d".
        super(channelId + Area.SEPARATOR + code, PlayableItemType.PROGRAM);
        this.code = code;
        this.channelId = channelId;
        this.channelName = channelName;
        this.name = name;
        this.subTitle = subTitle;
        this.castMember = castMember;
        this.webSite = webSite;
        this.thumbnailUrl = thumbnailUrl;
        this.description = description;
        this.start = start;
        this.finish = finish;
        this.m3u8 = m3u8;
    }

    public String getAreaId() {
        // Cuts at the second separator, so "a_b_c" gives "a_b". The area code must not contain the
        // separator. A channel id with fewer than two separators throws
        // StringIndexOutOfBoundsException.
        return channelId.substring(0, channelId.indexOf(Area.SEPARATOR, channelId.indexOf(Area.SEPARATOR) + 1));
    }

    public String getAreaCode() {
        return Area.getCodeFromId(getAreaId()).orElse("");
    }

    public String getChannelCode() {
        // Everything after the area id and its separator, so the channel code itself may contain
        // the separator.
        return channelId.substring(getAreaId().length() + 1);
    }

    @Override
    public BroadcasterType getBroadcasterType() {
        // Throws NoSuchElementException when the channel id has no known broadcaster prefix.
        return Area.getBroadcasterTypeFromId(getAreaId()).orElseThrow();
    }

    /**
     * 放送日（05:00 で日付が変わる）
     */
    public LocalDate getOnAirDate() {
        // A 02:30 start on the 11th belongs to the 10th, while a 05:00 start on the 11th belongs
        // to the 11th.
        return start.minusHours(5).toLocalDate();
    }

    public String getOnAirDateString() {
        return Util.toOnAirDateString(start);
    }

    public String getStartTimeString() {
        return Util.localDateTimeTo29HString(start);
    }

    public String getFinishTimeString() {
        return Util.localDateTimeTo29HString(finish);
    }

    public Boolean isUnAired() {
        return LocalDateTime.now().isBefore(start);
    }

    /**
     * On air runs from start inclusive to finish exclusive. At finish, isAfterOnAir holds instead.
     */
    public Boolean isOnAir() {
        final var now = LocalDateTime.now();
        return !now.isBefore(start) && now.isBefore(finish);
    }

    public Boolean isAfterOnAir() {
        return !LocalDateTime.now().isBefore(finish);
    }

    @Override
    public RecordableItem toRecordableItem() {
        final var broadcaster = getBroadcasterType();
        // The date is start's calendar date, not the 05:00 broadcast date. Only finish's time is
        // kept.
        return new RecordableItem(name, subTitle, castMember, description, start.toLocalDate(),
            start.toLocalTime(), finish.toLocalTime(), broadcaster.getCode(), broadcaster.getName(),
            getAreaCode(), getAreaCode(), getChannelCode(), channelName, thumbnailUrl, m3u8);
    }
}
