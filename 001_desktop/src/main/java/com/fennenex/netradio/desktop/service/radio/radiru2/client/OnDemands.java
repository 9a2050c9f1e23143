/*
 * Fetches on-demand listings and their episodes over HTTP as JSON. getList queries the series list
 * once per kana row and merges the results. getEpisodeList then takes one of those OnDemand
 * entries and either follows its link URL, where only the radio news page is handled, or loads the
 * series/corner detail, walking corners when the series has no direct episodes. Failures are
 * logged and turned into an empty list or an empty Optional. No state is kept between calls.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.client;

import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandDetailWithEpisodes;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

@Slf4j
public class OnDemands {
    // ラジオ配信サイトのソースURLに置換文字列があるので、対応しなきゃ
    private final static List<String> kanaList = Arrays.asList("a", "k", "s", "t", "n", "h", "m", "y", "r", "w");

    /**
     * get ondemand list
     * @return ondemand list
     */
    public List<OnDemand> getList() {
        ArrayList<OnDemand> onDemandList = new ArrayList<>();

        // An IOException on any row ends the loop: rows fetched before it stay in the returned
        // list, and later rows are skipped.
        try {
            // 五十音の行ごとに取得
            for (String kana : kanaList) {
                // ignoreContentType lets Jsoup accept the JSON body; without it Jsoup rejects
                // responses whose content type is not HTML or XML.
                Connection.Response res = Jsoup
                        .connect(OnDemand.getSourceUrl().replace("[kana]", kana))
                        .method(Connection.Method.GET)
                        .ignoreContentType(true)
                        .execute();
                JSONObject onDemandJson = new JSONObject(res.body());
                // createListFromJson logs a missing series key itself and returns an empty list,
                // so such a row simply adds nothing.
                List<OnDemand> list = OnDemand.createListFromJson(onDemandJson);
                if (!list.isEmpty()) {
                    onDemandList.addAll(list);
                }
            }
        } catch (IOException err) {
            log.error(err.toString());
        }

        return onDemandList;
    }

    /**
     * ラジオニュース短信の番組リストをセットする
     * @return OnDemand episode list
     */
    protected Optional<OnDemandDetailWithEpisodes> getEpisodeListFromLinkUrl(OnDemand onDemand) {
        // Only the radio news link URL is accepted, matched exactly, including the trailing slash;
        // any other URL raises UnsupportedOperationException, which the catch turns into an empty
        // Optional.
        try {
            String url = onDemand.getLinkUrl();
            if (!url.equals("https://www.nhk.or.jp/radionews/")) {
                throw new UnsupportedOperationException("Does not support link url: " + onDemand.getLinkUrl());
            }
            // The news pickup JSON supplies both the programme detail and its audio files; the
            // passed OnDemand is used only for its link URL.
            Connection.Response response = Jsoup.connect(OnDemandDetailWithEpisodes.getNewsPickupJsonUrl())
                    .method(Connection.Method.GET)
                    .ignoreContentType(true)
                    .execute();
            JSONObject json = new JSONObject(response.body());
            if (json.isNull("main")) {
                return Optional.empty();
            }
            JSONObject main = json.getJSONObject("main");
            OnDemandDetailWithEpisodes detail = OnDemandDetailWithEpisodes.ofRadioNews(main);

            // With no detail_list the detail is returned without any episodes added here.
            if (main.isNull("detail_list")) {
                return Optional.of(detail);
            }


            ArrayList<OnDemandEpisode> episodes = new ArrayList<>();

            JSONArray detailList = main.getJSONArray("detail_list");

            int len = detailList.length();
            // Episodes are flattened across every detail item; for example, two items with 3 and 2
            // files give 5 episodes. Each one is stamped with the news detail's title, series
            // description and thumbnail, and items without file_list are skipped.
            for (int i = 0; i < len; i++) {
                JSONObject item = detailList.getJSONObject(i);
                if (item.isNull("file_list")) {
                    continue;
                } else {
                    JSONArray fileList = item.getJSONArray("file_list");
                    int fileLen = fileList.length();
                    for (int j = 0; j < fileLen; j++) {
                        JSONObject file = fileList.getJSONObject(j);
                        OnDemandEpisode episode = OnDemandEpisode.ofFileJson(
                                file,
                                detail.getTitle(),
                                detail.getSeriesDescription(),
                                detail.getThumbnailUrl());
                        episodes.add(episode);
                    }
                }
            }

            if (!episodes.isEmpty()) {
                detail.getEpisodes().addAll(episodes);
            }

            return Optional.of(detail);

        } catch (IOException | JSONException | UnsupportedOperationException err) {
            log.error(err.toString());
            return Optional.empty();
        }
    }

    /**
     * get ondemand contributions list from specified series and corner site ids
     * @param onDemand ondemand data
     * @return ondemand detail with episode list
     */
    public Optional<OnDemandDetailWithEpisodes> getEpisodeList(@NonNull OnDemand onDemand) {
        try {
            // A non-empty link URL takes priority over the site ids; that path handles its own
            // errors and returns empty for any unsupported link.
            if (!Util.isNullOrEmpty(onDemand.getLinkUrl())) {
                return this.getEpisodeListFromLinkUrl(onDemand);
            } else {
                Connection.Response response = Jsoup.connect(
                                OnDemandDetailWithEpisodes.getSourceUrl(onDemand.getSeriesSiteId(), onDemand.getCornerSiteId()))
                        .method(Connection.Method.GET)
                        .ignoreContentType(true)
                        .execute();

                JSONObject json = new JSONObject(response.body());
                OnDemandDetailWithEpisodes detail = OnDemandDetailWithEpisodes.of(json);

                // Direct episodes win, and the corners array is consulted only when episodes is
                // absent or JSON null.
                if (!json.isNull("episodes")) {
                    List<OnDemandEpisode> episodes = parseEpisodes(json, detail.getTitle(), detail.getThumbnailUrl());
                    detail.getEpisodes().addAll(episodes);

                } else if (!json.isNull("corners")) {
                    JSONArray array = json.getJSONArray("corners");
                    int len = array.length();

                    // Each usable corner costs one more request. Corners missing either site id
                    // are skipped, and episodes from all corners are appended in array order under
                    // the parent series' title and thumbnail.
                    for (int i = 0; i < len; i++) {
                        JSONObject item = array.getJSONObject(i);
                        OnDemand corner = new OnDemand(item);
                        if (Util.isNullOrEmpty(corner.getSeriesSiteId()) || Util.isNullOrEmpty(corner.getCornerSiteId())) {
                            continue;
                        }

                        Connection.Response response2 = Jsoup.connect(
                                        OnDemandDetailWithEpisodes.getSourceUrl(corner.getSeriesSiteId(), corner.getCornerSiteId()))
                                .method(Connection.Method.GET)
                                .ignoreContentType(true)
                                .execute();
                        JSONObject json2 = new JSONObject(response2.body());
                        if (!json2.isNull("episodes")) {
                            List<OnDemandEpisode> episodes = parseEpisodes(json2, detail.getTitle(), detail.getThumbnailUrl());
                            detail.getEpisodes().addAll(episodes);
                        }
                    }
                }

                return Optional.of(detail);
            }

        } catch (IllegalArgumentException | IOException err) {
            log.error(err.toString());
            return Optional.empty();
        }
    }


    /**
     * Converts each element of the episodes array, in order, into an OnDemandEpisode that shares
     * the given title and thumbnail. Callers check that episodes is present first, since
     * getJSONArray throws when it is not.
     */
    protected List<OnDemandEpisode> parseEpisodes(JSONObject obj, String title, String thumbnailUrl) {
        JSONArray array = obj.getJSONArray("episodes");
        ArrayList<OnDemandEpisode> list = new ArrayList<>();
        int len = array.length();

        for (int row = 0; row < len; row++) {
            JSONObject item = array.getJSONObject(row);
            OnDemandEpisode episode = OnDemandEpisode.of(item, title, thumbnailUrl);
            list.add(episode);
        }
        return list;
    }
}
