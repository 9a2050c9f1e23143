/*
 * Keeps cookies between jsoup requests for one logical session. `createConnection` applies a
 * 10-second timeout and any stored cookies. The cookies are replaced wholesale by a response's
 * non-empty cookie map or by a JSON object, and `clearCookie` drops them.
 */
package com.fennenex.netradio.desktop.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

@Getter
@Setter
public class JsoupSession {
	/**
	 * Milliseconds, as jsoup's `timeout` expects.
	 */
	private static final int DEFAULT_TIMEOUT = 10 * 1000;
	private Map<String, String> cookies = null;

	public Connection createConnection(@NonNull String url) {
		Connection con = Jsoup.connect(url).timeout(DEFAULT_TIMEOUT);
		if (!Objects.isNull(cookies)) {
			con.cookies(cookies);
		}
		return con;
	}

	public void updateByResponse(@NonNull Connection.Response res) {
		Map<String, String> cookies = res.cookies();
		// A response with no cookies keeps the previous set; otherwise the whole map is replaced,
		// not merged.
		if (Objects.nonNull(cookies) && cookies.size() != 0) {
			this.cookies = cookies;
		}
	}

	public void updateCookiesByJSON(JSONObject json) {
		Map<String, String> cookies = new HashMap<>();
		for (String key : json.keySet()) {
			// `getString` throws a `JSONException` for a value that is not a string.
			cookies.put(key, json.getString(key));
		}
		this.cookies = cookies;
	}

	public void clearCookie() {
		cookies = null;
	}

}
