/*
 * Holds application-wide constants: display and file-safe application names, two fixed ID strings,
 * the default timeout in milliseconds, image and recording file extensions, scheduling margins and
 * length limits for subtitles and file names.
 */
package com.fennenex.netradio.desktop;

/**
 * 設定値を保持するクラス
 */
public final class Config {
	public static final String APP_NAME = "ネットラジオ録音 X2";
	public static final String PLAYLIST_NAME = "ネットラジオ録音 X";
	public static final String ASCII_APP_NAME = "NETRadio Rokuon X";
	public static final String ID = "00000000-0000-0000-0000-000000000000";
	public static final String IDv2 = "00000000-0000-0000-0000-000000000001";
	public static final Integer DEFAULT_TIMEOUT_MILLI_SECOND = 15000;
	public static final String DEFAULT_IMAGE_EXTENSION = "png";
	public static final String PASCAL_APP_NAME = "NETRadioRokuonX";
	public static final String RECORD_FILE_EXTENSION = "m4a";
	public static final long SCHEDULED_TASK_BUFFER_MINUTES = 5;
	/**
	 * Derived from the buffer, so with a buffer of 5 the range is 6 minutes; changing the buffer
	 * moves both values.
	 */
	public static final long SCHEDULED_TASK_RANGE_MINUTES = SCHEDULED_TASK_BUFFER_MINUTES + 1;
	public static final int SUBTITLE_MAX_LENGTH = 50;
	public static final int MAX_FILENAME_LENGTH = 200;
}
