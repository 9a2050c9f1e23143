/*
 * Downloads the service configuration XML with one GET and returns it parsed by Jsoup; nothing is
 * cached, so each call to get fetches again, and connection failures propagate as IOException.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.client;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Config {

    private final static String CONFIG_URL = "http://www.nhk.or.jp/radio/config/config_web.xml";

    /**
     * @return parsed config document
     * @throws IOException http connection error
     */
    public Document get() throws IOException {
        Connection.Response res = Jsoup.connect(CONFIG_URL)
                .method(Connection.Method.GET)
                .execute();
        return res.parse();
    }

}
