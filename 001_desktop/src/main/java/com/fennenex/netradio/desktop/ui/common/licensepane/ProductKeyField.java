/*
 * Shows a caption above a text field that is kept in sync with a license view model: the text both
 * ways with its product key, the editable flag one way from its own flag. dispose removes both
 * bindings, so the model no longer holds onto the field.
 */
package com.fennenex.netradio.desktop.ui.common.licensepane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import lombok.NonNull;

public class ProductKeyField extends BorderPane implements Disposeable {
	
	private final LicensePane.ViewModel model;
	
	private final Label label = new Label("ライセンスキー");
	
	private final TextFieldFlat field = new TextFieldFlat();
	

	public ProductKeyField(@NonNull LicensePane.ViewModel model) {
		this.model = model;
		this.label.setPadding(new Insets(0, 0, 5, 0));
		// When the binding is made, the field's text is first replaced by the model's current key.
		this.field.textProperty().bindBidirectional(model.productKeyProperty());
		this.field.editableProperty().bind(model.editableProperty());
		this.setAlignment(label, Pos.TOP_LEFT);
		this.setAlignment(field, Pos.CENTER_LEFT);
		this.setTop(label);
		this.setCenter(field);
	}
	
	@Override
	public void dispose() {
		this.field.textProperty().unbindBidirectional(model.productKeyProperty());
		this.field.editableProperty().unbind();
	}
}
