package com.fennenex.netradio.desktop.model.record;

/**
 * 録音の種類。record.type に名前で保存される。
 */
public enum RecordType {
    /**
     * Renaming or removing a constant leaves stored rows unmatched.
     */
    RECORD_NOW,
    RECORD_RADIKO_TIME_FREE,
    RECORD_RADIRU2_ON_DEMAND,
    RESERVE_ONCE,
    RESERVE_EVERY_WEEK;

    /**
     * 予約録音かどうか
     */
    public boolean isReserved() {
        return this == RESERVE_ONCE || this == RESERVE_EVERY_WEEK;
    }
}
