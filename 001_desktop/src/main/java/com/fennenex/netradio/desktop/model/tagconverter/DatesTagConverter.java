/*
 * Offers the three broadcast-date tags as a standalone converter whose values are always today's
 * date, formatted by Util in long, hyphenated and short forms.
 */
package com.fennenex.netradio.desktop.model.tagconverter;

import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 日付用のタグコンバータ.
 */
@Slf4j
public class DatesTagConverter extends TagConverter {
    @Getter
    private static final Map<String, String> dates = Map.ofEntries(Map.entry("例:2019年12月31日", "[放送日(例:2019年12月31日)]"),
            Map.entry("例:2019-12-31", "[放送日(例:2019-12-31)]"), Map.entry("例:12月31日", "[放送日(例:12月31日)]"));

    /**
     * 日付用のタグコンバータを作成します.
     */
    public DatesTagConverter() {
        tagGroups.put("放送日", new ArrayList<>(dates.keySet()));
        tagNames.putAll(dates);

        // LocalDate.now() is evaluated on each conversion, so a converter kept across midnight
        // yields the new date.
        tags.put(tagNames.get("例:2019年12月31日"), () -> Util.localDateToLongString(LocalDate.now()));
        tags.put(tagNames.get("例:2019-12-31"), () -> Util.localDateToMiddleString(LocalDate.now()));
        tags.put(tagNames.get("例:12月31日"), () -> Util.localDateToShortString(LocalDate.now()));
    }
}
