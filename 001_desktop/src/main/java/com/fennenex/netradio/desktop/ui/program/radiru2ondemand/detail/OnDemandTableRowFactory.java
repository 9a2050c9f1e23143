/*
 * Creates the rows of the episode table so that each carries the context menu given at
 * construction. The factory is set as a TableView row factory, and JavaFX calls call whenever it
 * needs a new row.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class OnDemandTableRowFactory implements Callback<TableView<OnDemandEpisodeProperty>, TableRow<OnDemandEpisodeProperty>> {

	/**********************************************************************************************
	 * member
	 **********************************************************************************************/

	private final ContextMenu contextMenu;

	/******************************
	 * constructor
	 ******************************/

	public OnDemandTableRowFactory(final ContextMenu contextMenu) {
		super();
		this.contextMenu = contextMenu;
	}

	@Override
	public TableRow<OnDemandEpisodeProperty> call(final TableView<OnDemandEpisodeProperty> param) {
		// Every row receives the same ContextMenu instance, so the menu is built once and shared
		// rather than copied per row.
		return new OnDemandTableRow(this.contextMenu);
	}

}
