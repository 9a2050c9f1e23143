/*
 * Combines a one-line editor, an icon and a popup that lists insertable tags and shows a converted
 * preview of the editor's text. Focus drives the popup: when the editor gains focus the popup is
 * shown just below this control, and when it loses focus the popup is hidden. The popup content is
 * a TextPickerPopup that watches the editor's text and converts it through the given TagConverter.
 * dispose removes the focus listener, disposes that content and empties the popup.
 */
package com.fennenex.netradio.desktop.ui.common.textpicker;

import static java.util.Objects.nonNull;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.tagconverter.TagConverter;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TextPickerFlat extends BorderPane implements Disposeable {

	/*=======================================================================*
	 * Fields
	 *=======================================================================*/
	private final SVGPath icon = new SVGPath();

	private final TextFieldFlat editor = new TextFieldFlat();

	private final TagConverter model;

	private final Popup popup = new Popup();


	/*=======================================================================*
	 * Property
	 *=======================================================================*/
	
	public StringProperty textProperty() {
		// Returns the text of the popup's preview area, which holds the converted output, whereas
		// setText writes the editor's raw input; that write in turn makes the popup recompute the
		// preview.
		return this.textPickerPopup.getConvertedText().textProperty();
	}

	public void setText(String text) {
		editor.setText(text);
	}

	/*=======================================================================*
	 * Fields
	 *=======================================================================*/
	private ChangeListener<Boolean> listener;

	private TextPickerPopup textPickerPopup;
	
	/*=======================================================================*
	 * Constructor
	 *=======================================================================*/
	public TextPickerFlat(TagConverter model) {
		this.model = model;
		this.getStylesheets().add(TextPickerFlat.class.getResource("TextPicker.css").toExternalForm());
		this.getStyleClass().add("content");
		this.icon.setContent("M15.3854208,0.597385273 C16.1822732,1.39423773 16.1809617,2.68584429 15.3854208,3.48269675 L14.4238689,4.44424866 L11.5379235,1.55893719 L12.4994754,0.597385273 C13.2962842,-0.19878959 14.5885464,-0.199467186 15.3854208,0.597385273 Z M0.960874317,12.1372978 L10.5763716,2.5204891 L13.4623169,5.40580057 L3.84618579,15.0219317 L0,15.9834836 L0.960874317,12.1372978 Z");
		this.icon.setFill(Color.rgb(191, 191, 191));
		// An empty context menu takes the place of the editor's default one.
		this.editor.setContextMenu(new ContextMenu());
		this.setAlignment(icon, Pos.CENTER);
		this.setPadding(new Insets(0, 5, 0, 0));
		this.setCenter(this.editor);
		this.setRight(this.icon);
		// The popup content receives the editor itself, so tag buttons insert straight into it and
		// its text changes refresh the preview.
		this.textPickerPopup = new TextPickerPopup(editor, model);
		this.popup.getContent().addAll(this.textPickerPopup);
		// The coordinates given to show mark where the content's top-left corner lands.
		this.popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
		this.listener = (observable, oldValue, newValue) -> {
			// Reacts only to real focus transitions: gaining focus shows the popup, losing it
			// hides it.
			if(oldValue != newValue) {
				if(newValue) {
					this.showPopup();
				} else {
					popup.hide();
				}
			}
		};
		this.editor.focusedProperty().addListener(listener);
	}

	/*=======================================================================*
	 * Methods
	 *=======================================================================*/
	public void updateConvertedText() {
		// Lets callers refresh the preview on demand, without waiting for the editor's text to
		// change.
		this.textPickerPopup.updateConvertedText();
	}

	protected void showPopup() {
		// Screen position is the window origin plus the scene's offset inside the window, then
		// each ancestor's layout offset up to the root. Example: window x 100, scene x 8, this
		// node at layout x 20 inside a parent at layout x 10 gives x = 138.
		double x = this.getScene().getWindow().getX() + this.getScene().getX();
		double y = this.getScene().getWindow().getY() + this.getScene().getY();

		for(Node parent = this; nonNull(parent); parent = parent.getParent()) {
			x += parent.getLayoutX();
			y += parent.getLayoutY();
		}

		// Moving down by this control's height puts the popup directly below it instead of over
		// it.
		y += this.getHeight();

		popup.show(this.getParent().getScene().getWindow(), x, y);
	}

	@Override
	public void dispose() {
		// The listener comes off first, so a late focus change cannot show a popup whose content
		// is being torn down.
		this.editor.focusedProperty().removeListener(this.listener);
		this.textPickerPopup.dispose();
		this.popup.getContent().clear();
	}
}
