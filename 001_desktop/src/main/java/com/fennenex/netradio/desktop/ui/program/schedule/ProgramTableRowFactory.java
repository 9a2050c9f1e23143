/*
 * Row factory for the program table: each call makes a new ProgramTableRow, and every row it makes
 * gets the same ContextMenu passed to the constructor.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.Program;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class ProgramTableRowFactory implements Callback<TableView<Program>, TableRow<Program>> {
	private final ContextMenu contextMenu;

	public ProgramTableRowFactory(ContextMenu contextMenu) {
		this.contextMenu = contextMenu;
	}

	@Override
	public TableRow<Program> call(TableView<Program> param) {
		return new ProgramTableRow(contextMenu);
	}

}
