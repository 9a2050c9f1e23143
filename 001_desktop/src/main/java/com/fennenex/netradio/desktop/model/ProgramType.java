package com.fennenex.netradio.desktop.model;

/**
 * 番組の種類を判別する列挙型
 */
public enum ProgramType {
    /**
     * 放送エリアと地方局を指定して取得する
     */
    PROGRAM_LIST,
    /**
     * ON DEMAND
     */
    RADIRU2_ON_DEMAND,
    /**
     * お気に入り
     */
    FAVORITES;
}
