/*
 * Holds one on-demand series entry read from JSON and builds lists of them from the series
 * response. Each field is copied from its snake_case key and is null when the key is absent or
 * JSON null. createListFromJson drops one specific link-only entry, and getChannelName turns the
 * comma-separated broadcast field into channel names through ServiceId.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.model;

import com.fennenex.netradio.desktop.util.Util;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
@Getter
public class OnDemand {

    /**
     * Series list url; [kana] is replaced by each kana row.
     */
    @Getter(value = AccessLevel.PUBLIC)
    private final static String sourceUrl = "https://www.nhk.or.jp/radio-api/app/v1/web/ondemand/series?kana=[kana]";

    private final String id;
    private final String title;
    private final String radioBroadcast;
    private final String cornerName;

    private final String thumbnailUrl;
    private final String linkUrl;
    private final String seriesSiteId;
    private final String cornerSiteId;

    public OnDemand(JSONObject obj) {
        // id arrives as a JSON number and is kept in string form; for example, 42 becomes "42".
        this.id = obj.isNull("id") ? null : obj.getNumber("id").toString();
        this.title = obj.isNull("title") ? null : obj.getString("title");
        this.radioBroadcast = obj.isNull("radio_broadcast") ? null : obj.getString("radio_broadcast");
        this.cornerName = obj.isNull("corner_name") ? null : obj.getString("corner_name");
        this.thumbnailUrl = obj.isNull("thumbnail_url") ? null : obj.getString("thumbnail_url");
        this.linkUrl = obj.isNull("link_url") ? null : obj.getString("link_url");
        this.seriesSiteId = obj.isNull("series_site_id") ? null : obj.getString("series_site_id");
        this.cornerSiteId = obj.isNull("corner_site_id") ? null : obj.getString("corner_site_id");
    }

    public String getChannelName() {
        ArrayList<String> list = new ArrayList<>();
        // Each comma-separated key is lowercased into a ServiceId, except FM, which maps to r3.
        // For example, "R1,FM" gives the channel names of r1 and r3 joined by ", ". An unknown key
        // makes valueOf throw IllegalArgumentException.
        String[] splited = radioBroadcast.split(",");

        for (String key: splited) {
            list.add((key.equals("FM") ? ServiceId.r3 : ServiceId.valueOf(key.toLowerCase())).toChannelName());
        }
        return String.join(", ", list);
    }

    /**
     * OnDemand データのリストを作成する
     *
     * @param obj JSON Objects
     * @return OnDemand List
     */
    public static List<OnDemand> createListFromJson(JSONObject obj) {
        ArrayList<OnDemand> list = new ArrayList<>();
        try {
            // A missing series key is logged, and the method returns an empty list instead of
            // throwing.
            if (obj.isNull("series")) {
                throw new IllegalArgumentException("聞き逃し視聴サービスの番組情報に誤りがあります");
            }
            JSONArray array = obj.getJSONArray("series");
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                OnDemand onDemand = new OnDemand(item);
                // Only entries with neither site id whose link URL is exactly the kokokoza page
                // are skipped. Other link-only entries are kept and are later resolved through the
                // link URL path in OnDemands.
                if (Util.isNullOrEmpty(onDemand.seriesSiteId) && Util.isNullOrEmpty(onDemand.cornerSiteId)
                        && onDemand.linkUrl.equals("https://www.nhk.or.jp/kokokoza/")) {
                    continue;
                }
                list.add(onDemand);
            }
        } catch (IllegalArgumentException | JSONException err) {
            log.error(err.toString());
        }
        return list;
    }
}
