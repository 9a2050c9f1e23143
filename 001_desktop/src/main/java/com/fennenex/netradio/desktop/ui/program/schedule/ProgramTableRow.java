/*
 * Table row for Program items that passes the shared context menu to
 * AbstractTableRowWithContextMenu and adds no behaviour of its own.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.ui.common.AbstractTableRowWithContextMenu;

import javafx.scene.control.ContextMenu;

public class ProgramTableRow extends AbstractTableRowWithContextMenu<Program> {

	public ProgramTableRow(ContextMenu contextMenu) {
		super(contextMenu);
	}

}
