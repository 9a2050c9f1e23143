/*
 * Bundles the radio service clients: a config fetcher, a program-guide fetcher built from the
 * given URL templates and area keys, and an on-demand listing fetcher, each exposed through a
 * getter.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2.client;

import com.fennenex.netradio.desktop.service.radio.radiru2.model.UrlProgram;

import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public class Client {

    @Getter
    private final Config config = new Config();

    private final UrlProgram urlProgram;

    @Getter
    private final Programs programs;

    @Getter
    private final OnDemands onDemands;

    public Client(@NonNull UrlProgram urlProgram, @NonNull Map<String, String> areaKeys) {
        this.urlProgram = urlProgram;
        this.programs = new Programs(this.urlProgram, areaKeys);
        this.onDemands = new OnDemands();
    }

}
