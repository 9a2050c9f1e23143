package com.fennenex.netradio.desktop.model;

import java.util.Optional;

import lombok.Getter;
import lombok.ToString;

/**
 * 放送エリア。<br>
 * The id is "{broadcaster code}_{area code}", so the broadcaster and the area code can be read back
 * from an id alone (channel and program ids start with it).
 */
@Getter
@ToString
public class Area {

    /**
     * This separator also joins channel and program ids, so the first separator in any of them
     * ends the broadcaster code.
     */
    static final String SEPARATOR = "_";

    private final String id;
    private final String code;
    private final String name;
    private final BroadcasterType broadcasterType;

    public Area(String code, String name, BroadcasterType broadcasterType) {
        this.id = broadcasterType.getCode() + SEPARATOR + code;
        this.code = code;
        this.name = name;
        this.broadcasterType = broadcasterType;
    }

    /**
     * "radiru2_sapporo" gives "sapporo"; an id without a broadcaster part gives empty.
     */
    public static Optional<String> getCodeFromId(String areaId) {
        if (areaId == null || !areaId.contains(SEPARATOR)) {
            return Optional.empty();
        }
        // Everything after the first separator is returned, so for a channel id this gives "{area
        // code}_{channel code}".
        return Optional.of(areaId.substring(areaId.indexOf(SEPARATOR) + 1));
    }

    /**
     * Empty when the id does not start with a known broadcaster code.
     */
    public static Optional<BroadcasterType> getBroadcasterTypeFromId(String areaId) {
        if (areaId == null || !areaId.contains(SEPARATOR)) {
            return Optional.empty();
        }
        try {
            // An unknown code arrives as IllegalArgumentException and is turned into empty.
            return Optional.of(BroadcasterType.ofCode(areaId.substring(0, areaId.indexOf(SEPARATOR))));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
