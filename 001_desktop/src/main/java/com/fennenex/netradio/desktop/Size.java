/*
 * Shared layout constants built on a base spacing of 10: horizontal spacing 30, field spacing 5,
 * dialog spacing 18, dialogs 400 by 150 and wizards 564 by 400. Article and aside minimum widths
 * are floats, the rest doubles.
 */
package com.fennenex.netradio.desktop;

public class Size {

    public static final double DEFAULT_SPACING = 10;
    public static final double WIDE_SPACING = 20.0;
    public static final double HORIZONTAL_SPACING = 3.0 * DEFAULT_SPACING;

    public static final float DEFAULT_ARTICLE_MIN_WIDTH = 400.0f;
    public static final double DEFAULT_DIVIDER_POSITION = 0.8;
    public static final float DEFAULT_ASIDE_MIN_WIDTH = 300.0f;

    public static final double FIELD_SPACING = DEFAULT_SPACING / 2.0;

    public static final double DEFAULT_DIALOG_SPACING = 1.8 * DEFAULT_SPACING;
    public static final double DEFAULT_DIALOG_HEIGHT = 15 * DEFAULT_SPACING;
    public static final double DEFAULT_DIALOG_WIDTH = 40 * DEFAULT_SPACING;

    public static final double DEFAULT_WIZARD_WIDTH = 56.4 * DEFAULT_SPACING;
    public static final double DEFAULT_WIZARD_HEIGHT = 40 * DEFAULT_SPACING;

}
