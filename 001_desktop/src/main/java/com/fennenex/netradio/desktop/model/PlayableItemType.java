/*
 * Enumerates three kinds of playable item, carrying no data beyond the constants.
 */
package com.fennenex.netradio.desktop.model;

public enum PlayableItemType {
    // なうおんえあとか
    PROGRAM,
    // 録音物
    RADIRU2_ONDEMAND,
    //アーティストとか
    LIBRARY;
}
