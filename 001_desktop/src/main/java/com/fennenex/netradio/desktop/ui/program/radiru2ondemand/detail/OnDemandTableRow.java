/*
 * The row type of the episode table; it gets its context-menu behaviour from the shared base row
 * class.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.ui.common.AbstractTableRowWithContextMenu;

import javafx.scene.control.ContextMenu;

public class OnDemandTableRow extends AbstractTableRowWithContextMenu<OnDemandEpisodeProperty> {

	/******************************
	 * constructor
	 ******************************/

	public OnDemandTableRow(final ContextMenu contextMenu) {
		super(contextMenu);
	}

}
