/*
 * Fetches one day's program-guide JSON for a channel and service. getJson maps the channel's area
 * id to an area code, looks up that code's key in the map injected at construction, lowercases the
 * service name and formats the date. getJsonByCodes then fills the UrlProgram day template with
 * these values and performs the GET request.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.client;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.ServiceId;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.UrlProgram;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

@Slf4j
public class Programs {

    /**
     * Prepended as-is to the day URL template to form the request URI.
     */
    private static final String DEFAULT_SCHEMA = "http:";

    private final UrlProgram urlProgram;
    private final Map<String, String> areaKeys;

    public Programs(@NonNull UrlProgram urlProgram, @NonNull Map<String, String> areaKeys) {
        this.urlProgram = urlProgram;
        this.areaKeys = areaKeys;
    }

    /**
     * 番組表のJSONを取得する
     * @param channel channel
     * @param serviceId service
     * @param date date
     * @return json response
     */
    public JSONObject getJson(@NonNull Channel channel, @NonNull ServiceId serviceId, @NonNull LocalDate date) throws IOException {
        // An unknown area id gives an empty JSONObject, as do JSON or interrupt failures.
        // IOException, including a non-200 status, still reaches the caller. If the map has no key
        // for the code, null is passed on and IllegalArgumentException propagates.
        Optional<String> areaCode = Area.getCodeFromId(channel.getAreaId());
        if (areaCode.isPresent()) {
            try {
                return getJsonByCodes(
                        areaKeys.get(areaCode.get()),
                        serviceId.name().toLowerCase(),
                        date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                );
            } catch (JSONException | InterruptedException e) {
                log.error(e.getMessage(), e);
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }

    }

    /**
     * get response JSONObject by area, service and date
     * @param area Area
     * @param service Service
     * @param date Download Date
     * @return JSONObject
     * @throws IOException http response error
     * @throws InterruptedException blocking operation
     */
    public JSONObject getJsonByCodes(String area, String service, String date) throws IOException, InterruptedException {
        // All three parts must be non-empty; otherwise an IllegalArgumentException without a
        // message is thrown before any request.
        if (Util.isNullOrEmpty(area) || Util.isNullOrEmpty(service) || Util.isNullOrEmpty(date)) {
            throw new IllegalArgumentException();
        }

        // The placeholders use braces for area and service but square brackets for the date; each
        // replace substitutes every occurrence.
        String uri = DEFAULT_SCHEMA + urlProgram.getDay()
                .replace("{area}", area)
                .replace("{service}", service)
                .replace("[YYYY-MM-DD]", date);

        Connection.Response response = Jsoup
                .connect(uri)
                .method(Connection.Method.GET)
                .ignoreContentType(true)
                .execute();

        // Jsoup already throws for error statuses by default, so this check turns any other
        // non-200 reply, such as 204, into an IOException naming the status and URI.
        if (response.statusCode() == 200) {
            return new JSONObject(response.body());
        } else {
            String error = "http request failed, status code: " + response.statusCode() + ", uri " + uri;
            throw new IOException(error);
        }
    }
}
