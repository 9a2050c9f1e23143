/*
 * Fetches the details and episode list for one on-demand programme from the radiru2 service,
 * packaged as a Callable for an executor or task. The programme is fixed and null-checked at
 * construction, and call simply forwards to getOnDemandDetail.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandDetailWithEpisodes;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateOnDemandDetailWithEpisodes implements Callable<Optional<OnDemandDetailWithEpisodes>> {
	private final Radiru2 radiru2;
	private final OnDemand onDemand;
	
	public UpdateOnDemandDetailWithEpisodes(@NonNull Radiru2 radiru2,final OnDemand onDemand) {
		this.radiru2 = radiru2;
		// onDemand has no @NonNull, so this check makes a missing programme fail at construction
		// instead of inside call.
		if( Objects.isNull(onDemand) ) {
			throw new IllegalArgumentException("番組情報は必ず必要です");
		}
		this.onDemand = onDemand;
	}

	@Override
	public Optional<OnDemandDetailWithEpisodes> call() {
		log.trace("start UpdateFileListTask");
		// The Optional is returned unchanged, and any exception from the service reaches whoever
		// runs call.
		final Optional<OnDemandDetailWithEpisodes> detail = radiru2.getOnDemandDetail(onDemand);
		log.trace("finish UpdateFileListTask");
		return detail;
	}
	
}
