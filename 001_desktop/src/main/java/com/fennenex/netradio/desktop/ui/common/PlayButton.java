/*
 * A play button that, when clicked, reads the currently selected item from the shared Store. It
 * then fires a PLAY event of the kind matching that item's type. The event travels from this
 * button through the scene graph to whichever handlers listen for it. Item types other than the
 * three handled cases fire nothing.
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

public class PlayButton extends AccentButton {

	private final String iconPath = "M0,16 L0,0 L12,8 L0,16 ZM0,16 L0,0 L12,8 L0,16 Z";
	private final SVGPath icon = new SVGPath();
	private final Store store = Store.INSTANCE;

	public PlayButton() {
		super("再生");
		icon.setContent(iconPath);
		this.setGraphic(icon);
		
		this.setOnMouseClicked(e -> {
			// A selection must exist when clicked: a null item or a null type would throw at the
			// switch.
			PlayableItem item = store.getSelectedItem();
			// Each cast relies on the type tag matching the item's actual class. A mismatch throws
			// ClassCastException.
			switch(item.getPlayableItemType()) {
			case PROGRAM:
				this.fireEvent(new ProgramEvent((Program) item, ProgramEvent.PLAY));
				break;
				
			case RADIRU2_ONDEMAND:
				this.fireEvent(new OnDemandEpisodeEvent((OnDemandEpisode) item, OnDemandEpisodeEvent.PLAY));
				break;
			case LIBRARY:
				this.fireEvent(new LibraryRowEvent((Library) item, LibraryRowEvent.PLAY));
				break;
			default:
				break;
			
			}
		});
	}
}
