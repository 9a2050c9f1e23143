/*
 * Models one playable on-demand episode built from either of two JSON shapes, with the series
 * title and thumbnail supplied by the caller. Both factories take the on-air time from the fifth
 * field of `aa_contents_id` through `getOnAirLocalDateTime`, not from `onair_date`.
 * `toRecordableItem` reads the same identifier again, taking the channel from its third field, and
 * builds recording metadata from it. Both that method and the on-air time need the identifier to
 * have exactly five semicolon-separated parts.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.model;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.ConvertibleToRecordableItem;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.PlayableItemType;
import com.fennenex.netradio.desktop.model.RecordableItem;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;

@Getter
@Slf4j
public class OnDemandEpisode extends PlayableItem implements ConvertibleToRecordableItem {
    /**
     * Parsed with a Japanese locale, so (E) matches a Japanese weekday character and "a" a
     * Japanese am/pm marker, with "h" a 1 to 12 hour.
     */
    private static final DateTimeFormatter CLOSE_AT_FORMAT = DateTimeFormatter.ofPattern("uuuu年M月d日(E)ah:mm配信終了");

    private final BroadcasterType broadcasterType = BroadcasterType.radiru2;

    private final String programTitle;
    private final String onAirDate;
    private final LocalDateTime closedAt; // 配信終了日

    private final String streamUrl;

    /**
     * Five fields separated by ";": the third holds two channel codes separated by a comma, and
     * the fifth holds two timestamps joined by "_".
     */
    private final String aaContentsId;

    private final String programSubTitle;
    private final LocalDateTime onAirLocalDateTime;
    private final String description; // NULLを含む
    private final String thumbnailUrl;

    /**
     * Package-private, so instances come only from the two factories in this package.
     */
    OnDemandEpisode(String id, PlayableItemType playableItemType, String programTitle, String onAirDate, LocalDateTime closedAt, String streamUrl, String aaContentsId, String programSubTitle, LocalDateTime onAirLocalDateTime, String description, String thumbnailUrl) {
        super(id, playableItemType);
        this.programTitle = programTitle;
        this.onAirDate = onAirDate;
        this.closedAt = closedAt;
        this.streamUrl = streamUrl;
        this.aaContentsId = aaContentsId;
        this.programSubTitle = programSubTitle;
        this.onAirLocalDateTime = onAirLocalDateTime;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Needs a non-null aaContentsId and onAirLocalDateTime. The first channel code must match a
     * ServiceId constant name exactly, since valueOf is case-sensitive: "r3,x" works but "R3,x"
     * throws IllegalArgumentException.
     */
    @Override
    public RecordableItem toRecordableItem() {
        var broadcaster = BroadcasterType.radiru2;

        String[] splited = aaContentsId.split(";");
        if(splited.length != 5)
            throw new IllegalArgumentException("Invalid aaContentsId: " + aaContentsId);

        String[] channels = splited[2].split(",");
        if(channels.length != 2)
            throw new IllegalArgumentException("Invalid channels: " + splited[2]);

        ServiceId channelCode = ServiceId.valueOf(channels[0]);
        // The date and time are split from the on-air timestamp, and the channel is passed both as
        // its enum name and as its display name.
        RecordableItem recordableItem = new RecordableItem(programTitle, programSubTitle, "", this.description, this.getOnAirLocalDateTime().toLocalDate(), this.getOnAirLocalDateTime().toLocalTime(), null, broadcaster.getCode(), broadcaster.getName(), this.getId(), "聴き逃しサービス", channelCode.toString(), channelCode.toChannelName(), this.thumbnailUrl, this.streamUrl);
        return recordableItem;
    }

    /**
     * Unlike the other fields, id has no isNull check, so a missing or non-numeric id throws
     * JSONException. Note the key mapping: program_title becomes programSubTitle and
     * program_sub_title becomes description.
     */
    public static OnDemandEpisode of(JSONObject obj, String title, String thumbnailUrl) {
        String id = obj.getNumber("id").toString();
        PlayableItemType playableItemType = PlayableItemType.RADIRU2_ONDEMAND;

        var programSubTitle = obj.isNull("program_title") ? null : obj.getString("program_title");
        var onAirDate = obj.isNull("onair_date") ? null : obj.getString("onair_date");
        // A closed_at text that does not match CLOSE_AT_FORMAT throws DateTimeParseException.
        var closedAt = obj.isNull("closed_at") ? null : LocalDateTime.parse(obj.getString("closed_at"), CLOSE_AT_FORMAT.withLocale(Locale.JAPANESE));

        String streamUrl = obj.isNull("stream_url") ? null : obj.getString("stream_url");
        String aaContentsId = obj.isNull("aa_contents_id") ? null : obj.getString("aa_contents_id");
        String description = obj.isNull("program_sub_title") ? null : obj.getString("program_sub_title");
        var onAirLocalDateTime = aaContentsId == null ? null : getOnAirLocalDateTime(aaContentsId);

        OnDemandEpisode episode = new OnDemandEpisode(id, playableItemType, title, onAirDate, closedAt, streamUrl, aaContentsId, programSubTitle, onAirLocalDateTime, description, thumbnailUrl);
        return episode;
    }

    /**
     * The file-based shape reads file_id as a string, file_title as the subtitle, file_name as the
     * stream URL and close_time as an ISO date-time, and takes the description from the caller
     * instead of the JSON.
     */
    public static OnDemandEpisode ofFileJson(JSONObject obj, String title, String description, String thumbnailUrl) {
        String id = obj.isNull("file_id") ? null : obj.getString("file_id");
        PlayableItemType playableItemType = PlayableItemType.RADIRU2_ONDEMAND;

        var programSubTitle = obj.isNull("file_title") ? null : obj.getString("file_title");
        var onAirDate = obj.isNull("onair_date") ? null : obj.getString("onair_date");
        // If close_time carries an offset, ISO_DATE_TIME accepts it and LocalDateTime keeps only
        // the local date and time.
        var closedAt = obj.isNull("close_time") ? null : LocalDateTime.parse(obj.getString("close_time"), DateTimeFormatter.ISO_DATE_TIME);

        String streamUrl = obj.isNull("file_name") ? null : obj.getString("file_name");
        String aaContentsId = obj.isNull("aa_contents_id") ? null : obj.getString("aa_contents_id");
        var onAirLocalDateTime = aaContentsId == null ? null : getOnAirLocalDateTime(aaContentsId);

        OnDemandEpisode episode = new OnDemandEpisode(id, playableItemType, title, onAirDate, closedAt, streamUrl, aaContentsId, programSubTitle, onAirLocalDateTime, description, thumbnailUrl);
        return episode;
    }

    // aaContentsId の5番目の要素から放送日時を取り出す
    protected static LocalDateTime getOnAirLocalDateTime(String aaContentsId) {
        String[] splits = aaContentsId.split(";");
        if(splits.length != 5)
            throw new IllegalArgumentException("Invalid aaContentsId: " + aaContentsId);
        
        // The fifth field must split into exactly two parts on "_", and only the first one, the
        // start, is parsed: "S_E" gives S.
        String[] dates = splits[4].split("_");
        if(dates.length != 2)
            throw new IllegalArgumentException("Invalid dates: " + splits[4]);
        
        // Must be an ISO date-time; text with an offset parses, but the offset is dropped.
        LocalDateTime dt = LocalDateTime.parse(dates[0], DateTimeFormatter.ISO_DATE_TIME);
        return dt;
    }
}
