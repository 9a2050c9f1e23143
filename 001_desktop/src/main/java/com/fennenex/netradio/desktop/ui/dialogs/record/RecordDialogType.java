/*
 * Selects the record dialog's source: a program list or an on-demand item.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record;

public enum RecordDialogType {
    PROGRAM_LIST,
    RADIRU2_ON_DEMAND,
}
