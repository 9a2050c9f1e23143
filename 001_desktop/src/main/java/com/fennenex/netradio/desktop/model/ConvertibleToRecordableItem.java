/*
 * Lets a type produce a RecordableItem from itself.
 */
package com.fennenex.netradio.desktop.model;

public interface ConvertibleToRecordableItem {
    public RecordableItem toRecordableItem();
}
