/*
 * Describes one broadcast that can be recorded: programme text, air date and times, broadcaster,
 * area and channel codes and names, thumbnail and on-demand stream address. Lombok generates the
 * all-argument constructor, the getters and toString, and with final fields and no setters an
 * instance never changes after construction. The hand-written methods wrap nullable fields in
 * Optional or pass the date and start time to Util, which formats them at several lengths.
 */
package com.fennenex.netradio.desktop.model;

import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.jsoup.Jsoup;

/**
 * 録音可能なアイテム
 */
@AllArgsConstructor
@Getter
@ToString
public class RecordableItem {
    /**
     * 番組名
     */
    private final String programName;
    /**
     * 副題
     */
    private final String subTitle;
    /**
     * 出演者
     */
    private final String castMember;
    /**
     * 番組の説明
     */
    private final String description;
    /**
     * 放送日
     */
    private final LocalDate onAirDate;
    /**
     * 開始時間
     */
    private final LocalTime start;
    /**
     * 終了時間
     */
    private final LocalTime finish;
    /**
     * 放送局コード
     */
    private final String broadcasterCode;
    /**
     * 放送局名
     */
    private final String broadcasterName;
    /**
     * エリアコード
     */
    private final String areaCode;
    /**
     * 放送エリア
     */
    private final String areaName;
    /**
     * 放送チャンネル
     */
    private final String channelCode;
    /**
     * 放送チャンネル名
     */
    private final String channelName;
    /**
     * サムネイルパス
     */
    private final String thumbnailUrl;
    /**
     * ダウンロード用URL
     */
    private final String radiru2OnDemandM3u8;

    /**
     * HTMLタグを消したDescription
     *
     * @return String
     */
    public String getDescriptionWithoutTag() {
        // The description may hold HTML, and Jsoup's text() keeps only the text content with
        // whitespace normalized, so "<p>Hello <b>world</b></p>" gives "Hello world". Null or empty
        // input returns an empty string without parsing.
        final String description = getDescription();
        if (Util.isNullOrEmpty(description)) {
            return "";
        }
        return Jsoup.parse(description).text();
    }

    public Optional<LocalDate> getDate() {
        // The constructor accepts a null date, and this gives callers an Optional instead of a raw
        // null.
        return Optional.ofNullable(getOnAirDate());
    }

    /**
     * 日付を長い文字列にする
     *
     * @return String
     */
    public String getOnAirDateToLongString() {
        // Unlike getDate, these date strings pass the field to Util without a null check.
        return Util.localDateToLongString(getOnAirDate());
    }

    /**
     * 日付を中間の長さの文字列にする
     *
     * @return String
     */
    public String getOnAirDateToMiddleString() {
        return Util.localDateToMiddleString(getOnAirDate());
    }

    /**
     * 日付を短い文字列にする
     *
     * @return String
     */
    public String getOnAirDateToShortString() {
        return Util.localDateToShortString(getOnAirDate());
    }

    public Optional<LocalTime> getStartTime() {
        // The start and finish times may be null for the same reason as the date, hence the
        // Optional wrappers.
        return Optional.ofNullable(getStart());
    }

    public Optional<LocalTime> getFinishTime() {
        return Optional.ofNullable(getFinish());
    }

    /**
     * 時間を長い文字列にする
     *
     * @return String
     */
    public String getOnAirTimeToLongString() {
        // The four on-air time strings are built from the start time only; none of them includes
        // the finish time.
        return Util.localTimeToLongString(getStart());
    }

    /**
     * 時間を中程度の長さの文字列にする
     *
     * @return String
     */
    public String getOnAirTimeToMiddleString() {
        return Util.localTimeToMiddleString(getStart());
    }

    /**
     * 時間を短い文字列にする
     *
     * @return String
     */
    public String getOnAirTimeToShortString() {
        return Util.localTimeToShortString(getStart());
    }

    /**
     * 時間をさらに短い文字列にする
     *
     * @return String
     */
    public String getOnAirTimeToExtraShortString() {
        return Util.localTimeToExtraShortString(getStart());
    }

    /**
     * ダウンロード用アドレスを取得する
     *
     * @return ダウンロードアドレス
     */
    public Optional<String> getM3u8() {
        // Empty when the item was constructed without a stream address.
        return Optional.ofNullable(getRadiru2OnDemandM3u8());
    }
}
