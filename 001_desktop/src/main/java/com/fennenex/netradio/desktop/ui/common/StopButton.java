/*
 * A stop button that, when clicked, reads the currently selected item from the shared Store. It
 * fires a STOP event of the kind matching that item's type, mirroring the play button's dispatch.
 * Other item types fire nothing.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.LibraryRowEvent;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail.OnDemandEpisodeEvent;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;

import javafx.scene.shape.SVGPath;

public class StopButton extends AccentButton {

	private final String iconPath = "M0 0 L10 0 L10 10 L0 10 L0 0 Z";
	private final SVGPath icon = new SVGPath();
	private final Store store = Store.INSTANCE;

	public StopButton() {
		super("停止");
		icon.setContent(iconPath);
		this.setGraphic(icon);
		this.setOnMouseClicked(e -> {
			// A selection must exist when clicked, since a null item or type throws at the switch.
			// Each cast depends on the type tag matching the item's actual class.
			PlayableItem item = store.getSelectedItem();
			switch(item.getPlayableItemType()) {
			case PROGRAM:
				this.fireEvent(new ProgramEvent((Program) item, ProgramEvent.STOP));
				break;
				
			case RADIRU2_ONDEMAND:
				this.fireEvent(new OnDemandEpisodeEvent((OnDemandEpisode) item, OnDemandEpisodeEvent.STOP));
				break;
				
			case LIBRARY:
				this.fireEvent(new LibraryRowEvent((Library) item, LibraryRowEvent.STOP));
				break;
				
			default:
				break;
			}

		});
	}
}
