package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

/**
 * 番組表で使うUIのサイズ
 */
public class Size extends com.fennenex.netradio.desktop.ui.program.Size {
    /**
     * コラム幅
     */
    public static final double CELL_WIDTH = 200;
    /**
     * カラムヘッダーの高さ
     */
    public static final double COLUMN_HEADER_HEIGHT = 28;
    /**
     * column間の長さ
     */
    public static final double COLUMN_SPACING = 2;
    /**
     * columns群の間の長さ
     */
    public static final double COLUMNS_SPACING = 2;
}
