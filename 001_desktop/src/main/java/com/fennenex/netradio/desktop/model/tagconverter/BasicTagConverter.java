/*
 * Builds a tag converter that turns placeholders such as [番組名] in a recording-format string into
 * values read from one RecordableItem. The constructor fills the inherited maps in three layers:
 * tagGroups maps a group label to display names, tagNames maps each display name to its bracketed
 * tag, and tags maps each tag to a getter on the item. A lookup therefore runs from display name
 * to tag to supplier. The date group reuses the static map from DatesTagConverter, so its keys
 * must match the names used here when suppliers are registered. toString drops a duplicate
 * subtitle, then defers to the base replacement.
 */
package com.fennenex.netradio.desktop.model.tagconverter;

import com.fennenex.netradio.desktop.model.RecordableItem;

import java.util.ArrayList;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 録音フォーマット用のタグコンバータ.
 */
@Slf4j
public class BasicTagConverter extends TagConverter {
    /**
     * Suppliers below are bound to this item, so each conversion reads the item's current values
     * rather than values captured at construction.
     */
    private final RecordableItem item;

    /**
     * 録音フォーマット用のタグコンバータを作成します.
     * 
     * @param item 録音フォーマットに適用する番組表アイテム
     */
    public BasicTagConverter(@NonNull RecordableItem item) {
        this.item = item;

        Map<String, String> channelNames = Map.ofEntries(Map.entry("チャンネル名", "[チャンネル名]"),
                Map.entry("チャンネルコード", "[チャンネルコード]"));
        tagGroups.put("チャンネル", new ArrayList<>(channelNames.keySet()));
        tagNames.putAll(channelNames);

        Map<String, String> programInfos = Map.ofEntries(Map.entry("番組名", "[番組名]"), Map.entry("副題", "[副題]"),
                Map.entry("出演者", "[出演者]"), Map.entry("番組詳細", "[番組詳細]"));
        tagGroups.put("番組情報", new ArrayList<>(programInfos.keySet()));
        tagNames.putAll(programInfos);

        // Only the names and tags are borrowed; the suppliers set below bind these date tags to
        // the item's air date instead of today's date.
        Map<String, String> dates = DatesTagConverter.getDates();
        tagGroups.put("放送日", new ArrayList<>(dates.keySet()));
        tagNames.putAll(dates);

        Map<String, String> times = Map.ofEntries(Map.entry("例:午前12時00分", "[開始時刻(例:午前12時00分)]"),
                Map.entry("例:23時00分", "[開始時刻(例:23時00分)]"), Map.entry("例:AM1200", "[開始時刻(例:AM1200)]"),
                Map.entry("例:2300", "[開始時刻(例:2300)]"));
        tagGroups.put("開始時刻", new ArrayList<>(times.keySet()));
        tagNames.putAll(times);

        Map<String, String> others = Map.ofEntries(Map.entry("放送局", "[放送局名]"), Map.entry("放送局名コード", "[放送局名コード]"),
                Map.entry("地域", "[地域]"), Map.entry("地域コード", "[地域コード]"));
        tagGroups.put("その他", new ArrayList<>(others.keySet()));
        tagNames.putAll(others);

        // Each name passed to tagNames.get must match a key registered above; an unknown name
        // yields null, and the supplier would then be stored under a null key that no scanned tag
        // can match.
        tags.put(tagNames.get("チャンネル名"), item::getChannelName);
        tags.put(tagNames.get("チャンネルコード"), item::getChannelCode);

        tags.put(tagNames.get("番組名"), item::getProgramName);
        tags.put(tagNames.get("副題"), item::getSubTitle);
        tags.put(tagNames.get("出演者"), item::getCastMember);
        tags.put(tagNames.get("番組詳細"), item::getDescriptionWithoutTag);

        tags.put(tagNames.get("例:2019年12月31日"), item::getOnAirDateToLongString);
        tags.put(tagNames.get("例:2019-12-31"), item::getOnAirDateToMiddleString);
        tags.put(tagNames.get("例:12月31日"), item::getOnAirDateToShortString);

        tags.put(tagNames.get("例:午前12時00分"), item::getOnAirTimeToLongString);
        tags.put(tagNames.get("例:23時00分"), item::getOnAirTimeToMiddleString);
        tags.put(tagNames.get("例:AM1200"), item::getOnAirTimeToShortString);
        tags.put(tagNames.get("例:2300"), item::getOnAirTimeToExtraShortString);

        tags.put(tagNames.get("放送局"), item::getBroadcasterName);
        tags.put(tagNames.get("放送局名コード"), item::getBroadcasterCode);
        tags.put(tagNames.get("地域"), item::getAreaName);
        tags.put(tagNames.get("地域コード"), item::getAreaCode);

        // for filename
        Map<String, String> fileName = Map.ofEntries(Map.entry("放送局コード", "[放送局コード]"),
                Map.entry("録音開始時間", "[録音開始時間]"), Map.entry("録音日", "[録音日]"));

        // These tags join tagNames but no group, so they can be converted yet do not appear in
        // getGroupNames or any group list; two of them reuse getters already bound to other tags.
        tagNames.putAll(fileName);
        tags.put(tagNames.get("放送局コード"), item::getBroadcasterCode);
        tags.put(tagNames.get("録音開始時間"), item::getOnAirTimeToExtraShortString);
        tags.put(tagNames.get("録音日"), item::getOnAirDateToMiddleString);

        setDisabled(false);
    }

    @Override
    public String toString(String base) {
        // Example: with program name and subtitle both "X", "[番組名][副題]" becomes "[番組名]" before
        // replacement, giving "X" rather than "XX"; the check runs only when both tags are
        // present.
        if (base.contains("[番組名]") && base.contains("[副題]")) {
            // 番組名と副題が同じ場合は副題を削除する
            if (item.getProgramName().equals(item.getSubTitle())) {
                base = base.replace("[副題]", "");
            }
        }
        return super.toString(base);
    }
}
