/*
 * Holds three text values read from named child tags of a jsoup element; set overwrites all of
 * them and returns this, so it can be chained onto construction.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.model;

import com.fennenex.netradio.desktop.util.Util;

import lombok.Getter;
import lombok.NonNull;

import org.jsoup.nodes.Element;

@Getter
public class UrlProgram {
    private String noa;
    private String day;
    private String info;

    public UrlProgram set(@NonNull Element el) {
        noa = Util.getInnerTextByTag(el, "url_program_noa");
        day = Util.getInnerTextByTag(el, "url_program_day");
        info = Util.getInnerTextByTag(el, "url_program_detail");
        return this;
    }
}
