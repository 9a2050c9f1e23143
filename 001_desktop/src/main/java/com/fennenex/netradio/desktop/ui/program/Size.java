/*
 * Layout constants for the program pane, in a class that extends the desktop-wide Size class.
 */
package com.fennenex.netradio.desktop.ui.program;

@SuppressWarnings("SpellCheckingInspection")
public class Size extends com.fennenex.netradio.desktop.Size {

    public static final double DIVIDER_POSITION = .5;

    public static final float TILE_SPACING = 2;

    /**
     * Tile の中の List の最小サイズ
     */
    public static final float LIST_MIN_WIDTH = 184;
}
