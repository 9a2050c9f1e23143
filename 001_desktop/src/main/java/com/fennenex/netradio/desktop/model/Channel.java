package com.fennenex.netradio.desktop.model;

import com.fennenex.netradio.desktop.service.h2db.GetPrimaryKey;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 放送チャンネル。favorite テーブルの行でもある。<br>
 * The id is "{area id}_{channel code}", unique across broadcasters and areas. Rows read by sql2o are
 * built without a constructor, so everything else is derived from the stored fields when asked.
 */
@Getter
@ToString
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class Channel implements GetPrimaryKey {

    private String id;
    private String code;
    private String name;
    private String areaId;

    public Channel(String code, String name, String areaId) {
        // The channel id starts with the area id, so Area's id helpers also work on a channel id.
        this.id = areaId + Area.SEPARATOR + code;
        this.code = code;
        this.name = name;
        this.areaId = areaId;
    }

    /**
     * Empty when areaId is null or lacks a known broadcaster prefix. It is derived because rows
     * read from the table carry only the stored columns.
     */
    public Optional<BroadcasterType> getBroadcasterType() {
        return Area.getBroadcasterTypeFromId(areaId);
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }
}
