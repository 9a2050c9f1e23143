/*
 * Builds a news item from a JSON object, accepting it only when the title, message and image keys
 * are all present. The exist flag tells a loaded item apart from the empty placeholders that
 * callers build with exist false and every other field null.
 */
package com.fennenex.netradio.desktop.store.news;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

@Getter
@RequiredArgsConstructor
public class NewsModel {
    private final Boolean exist;
    private final String title;
    private final String message;
    private final String image;
    private final URI link;

    public static NewsModel of(JSONObject json) throws JSONException, URISyntaxException {
        if(json.has("title") && json.has("message") && json.has("image")) {
            URI link = null;
            // A missing link key leaves link null. A link value that is present but malformed
            // throws URISyntaxException instead.
            if(json.has("link")) {
                link = new URI(json.getString("link"));
            }
            return new NewsModel(true
                    , json.getString("title")
                    , json.getString("message")
                    , json.getString("image")
                    , link);
        } else {
            throw new JSONException("不正なデータ形式です");
        }
    }

    public Boolean isExist() {
        return exist;
    }
}
