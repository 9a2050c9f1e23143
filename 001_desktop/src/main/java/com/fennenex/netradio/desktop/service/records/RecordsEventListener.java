/*
 * Callback that Records uses to report changes to its list.
 */
package com.fennenex.netradio.desktop.service.records;

import java.util.EventListener;

import lombok.NonNull;

public interface RecordsEventListener extends EventListener {
	// Records の一覧を add、removes、update で変更した時に呼ばれる
	public void recordsEventHandler(final @NonNull RecordsEvent event);
}
