/*
 * Builds one series detail from JSON in one of two shapes: `of` reads the on-demand series API
 * fields as they are, and `ofRadioNews` reads a news pickup entry, renaming its keys and turning
 * its channel name into a broadcast code. Lombok `@Data` generates the constructor both factories
 * call, taking every final field except `episodes`, plus getters, equals, hashCode and toString.
 * The class also builds the URLs for the series endpoint and the news pickup list. `getServiceId`
 * later turns the stored broadcast code back into a ServiceId, so it depends on `radioBroadcast`
 * holding one of the codes the factories write.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.model;

import com.fennenex.netradio.desktop.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.Data;

import org.json.JSONObject;

@Data
public class OnDemandDetailWithEpisodes {
    /**
     * Base series endpoint; getSourceUrl appends the query string.
     */
    private static final String SOURCE_URL = "https://www.nhk.or.jp/radio-api/app/v1/web/ondemand/series";
    /**
     * Ends in "rand=" so that getNewsPickupJsonUrl can append a random number, making each request
     * URL differ.
     */
    private static final String NEWS_PICKUP_URL = "https://www.nhk.or.jp/s-media/news/news-site/list/v1/all.json?rand=";

    private final String id;

    private final String title; // 番組名

    /**
     * getServiceId reads only the part before the first comma, so a value like "R1,FM" resolves to
     * r1.
     */
    private final String radioBroadcast; // 放送局, R1, R2, FM

    private final String schedule;
    private final String cornerName; // コーナー名

    private final String thumbnailUrl;

    private final String seriesDescription; // 番組説明
    private final String seriesUrl;

    private final String shareTextTitle;
    private final String shareTextUrl;
    private final String shareTextDescription; 

    /**
     * Not a constructor argument because it has an initializer, so every instance starts with an
     * empty list and episodes are added through the generated getter.
     */
    private final List<OnDemandEpisode> episodes = new ArrayList<>();
    
    /**
     * In org.json, isNull is true for a missing key as well as an explicit null, so each absent
     * field becomes null; a present value of the wrong type makes getString or getNumber throw
     * JSONException.
     */
    public static OnDemandDetailWithEpisodes of(JSONObject obj) {
        // The id arrives as a JSON number and is stored as its string form, so 1234 becomes
        // "1234".
        String id = obj.isNull("id") ? null : obj.getNumber("id").toString();
        String title = obj.isNull("title") ? null : obj.getString("title");

        String radioBroadcast = obj.isNull("radio_broadcast") ? null : obj.getString("radio_broadcast");
        String schedule = obj.isNull("schedule") ? null : obj.getString("schedule");
        String cornerName = obj.isNull("corner_name") ? null : obj.getString("corner_name");
        String thumbnailUrl = obj.isNull("thumbnail_url") ? null : obj.getString("thumbnail_url");

        String seriesDescription = obj.isNull("series_description") ? null : obj.getString("series_description");
        String seriesUrl = obj.isNull("series_url") ? null : obj.getString("series_url");

        String shareTextTitle = obj.isNull("share_text_title") ? null : obj.getString("share_text_title");
        String shareTextUrl = obj.isNull("share_text_url") ? null : obj.getString("share_text_url");
        String shareTextDescription = obj.isNull("share_text_description") ? null : obj.getString("share_text_description");

        var ode = new OnDemandDetailWithEpisodes(id, title, radioBroadcast, schedule, cornerName, thumbnailUrl, seriesDescription, seriesUrl, shareTextTitle, shareTextUrl, shareTextDescription);
        return ode;
    }

    /**
     * Unlike of, a missing site_id or program_name becomes "" rather than null, the share title
     * copies the program title, and the share description is always null.
     */
    public static OnDemandDetailWithEpisodes ofRadioNews(JSONObject obj) {
        String id = obj.isNull("site_id") ? "" : obj.getString("site_id");
        String title = obj.isNull("program_name") ? "" : obj.getString("program_name");

        // The channel name is mapped through ServiceId to the codes getServiceId reads, so "NHK-FM"
        // becomes "FM".
        String radioBroadcast = obj.isNull("media_name") ? null : switch(ServiceId.ofChannelName(obj.getString("media_name"))) {
            // An unrecognised media_name throws IllegalArgumentException from ofChannelName before
            // any case is reached.
            case r1 -> "R1";
            case r2 -> "R2";
            case r3 -> "FM";
        };
        String schedule = obj.isNull("schedule") ? null : obj.getString("schedule");
        String cornerName = obj.isNull("corner_name") ? null : obj.getString("corner_name");
        String thumbnailUrl = obj.isNull("thumbnail_p") ? null : obj.getString("thumbnail_p");

        String seriesDescription = obj.isNull("site_detail") ? null : obj.getString("site_detail");
        String seriesUrl = obj.isNull("official_url") ? null : obj.getString("official_url");

        String shareTextTitle = title;
        String shareTextUrl = obj.isNull("share_url") ? null : obj.getString("share_url");
        String shareTextDescription = null; 

        var ode = new OnDemandDetailWithEpisodes(id, title, radioBroadcast, schedule, cornerName, thumbnailUrl, seriesDescription, seriesUrl, shareTextTitle, shareTextUrl, shareTextDescription);
        return ode;
    }

    /**
     * Adds each id only when it is non-null and non-empty, so ("12", null) gives SOURCE_URL +
     * "?site_id=12", ("12", "34") gives "?site_id=12&corner_site_id=34", and two empty ids give
     * the bare SOURCE_URL.
     */
    public static String getSourceUrl(String seriesSiteId, String cornerSiteId) {
        ArrayList<String> params = new ArrayList<>();
        if(!Util.isNullOrEmpty(seriesSiteId)) {
            params.add("site_id=" + seriesSiteId);
        }
        if(!Util.isNullOrEmpty(cornerSiteId))
            params.add("corner_site_id=" + cornerSiteId);
        return SOURCE_URL + (params.isEmpty() ? "" : ("?" + String.join("&", params)));
    }

    public static String getNewsPickupJsonUrl() {
        Random random = new Random();
        // A value in [0.0, 1.0) appended in Double.toString form, for example "rand=0.7312".
        double rand = random.nextDouble();

        return NEWS_PICKUP_URL + rand;
    }

    /**
     * radioBroadcast must not be null, which ofRadioNews allows when media_name is absent; split
     * would then throw NullPointerException. Any first code other than R1, R2 or FM throws
     * IllegalArgumentException.
     */
    public ServiceId getServiceId() {
        // カンマ区切りの先頭要素が放送局コード
        var splits = radioBroadcast.split(",");
        ServiceId serviceId = switch(splits[0]) {
            case "R1" -> ServiceId.r1;
            case "R2" -> ServiceId.r2;
            case "FM" -> ServiceId.r3;
            default -> throw new IllegalArgumentException("Invalid radioBroadcast: " + radioBroadcast);
        };
        return serviceId;
    }
}
