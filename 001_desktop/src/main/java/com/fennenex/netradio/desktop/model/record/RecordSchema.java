package com.fennenex.netradio.desktop.model.record;

import com.fennenex.netradio.desktop.service.h2db.GetPrimaryKey;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * record テーブルの1行。<br>
 * Properties are named after the columns (snake_case to camelCase) in the column order of
 * RecordTable; sql2o fills them without a constructor.
 */
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RecordSchema implements GetPrimaryKey {
    /**
     * Field order is the all-args constructor's parameter order, which Record calls positionally.
     * It must also stay in the table's column order.
     */
    private String id;
    private RecordType type;
    private String name;
    private String title;
    private String artist;
    private String album;
    private String genre;
    private String comment;
    @ToString.Exclude
    private byte[] artwork;
    private RecordState lastStatus;
    private Time finishTime;
    private Time startTime;
    private Date recordingDate;
    private String fileName;
    /**
     * Wrappers so a NULL column stays null. Record treats null as a disabled day.
     */
    private Boolean isSunday;
    private Boolean isMonday;
    private Boolean isTuesday;
    private Boolean isWednesday;
    private Boolean isThursday;
    private Boolean isFriday;
    private Boolean isSaturday;
    private Date commencement;
    private Date period;
    private String channelCode;
    private String channelName;
    private String areaCode;
    private String broadcasterCode;
    private String m3u8;
    private Timestamp updatedAt;
    private RunWhenCompleteRecording runWhenCompleteRecording;

    @Override
    public String getPrimaryKey() {
        return id;
    }
}
