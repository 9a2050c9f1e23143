package com.fennenex.netradio.desktop.model.record;

/**
 * 録音の状態。record.last_status に名前で保存される（修復ツールが 'FINISHED' を直接参照する）。
 */
public enum RecordState {
    /**
     * Renaming a constant breaks the link to stored rows. The messages can change freely.
     */
    WAITING("録音待ち"),
    RUNNING("録音中"),
    FAILED("録音失敗"),
    FINISHED("録音完了");

    private final String stateMessage;

    RecordState(String stateMessage) {
        this.stateMessage = stateMessage;
    }

    public String getStateMessage() {
        return stateMessage;
    }
}
