/*
 * Builds a license entry panel with a product key field on top, a button in the middle that opens
 * the registration page in the system browser, and a wrapped note at the bottom. The key text and
 * its editable flag live in the nested ViewModel, which the product key field binds to, so callers
 * read or change the key through getModel(). dispose unbinds the field from the model and detaches
 * the three regions.
 */
package com.fennenex.netradio.desktop.ui.common.licensepane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicensePane extends BorderPane implements Disposeable {
	
	/**
	 * Opened by the registration button through the platform's default browser.
	 */
	static final private String DEFAULT_REGISTRATION_URL = "https://registration.example/rd/support"; 

	/*=======================================================================*
	 * Fields
	 *=======================================================================*/
	@Getter
	private final ViewModel model;

	/**
	 * Bound to the model in the constructor and unbound again in dispose.
	 */
	private final ProductKeyField productKeyField;

	private final ButtonFlat registration = new ButtonFlat("製品版ユーザー登録はこちら");

	private final VBox center = new VBox(registration);

	private final Label note = new Label("テクニカルサポート、ライセンスキー紛失時のお問い合わせのためユーザー登録を必ずお願いします。");

	/*=======================================================================*
	 * Constructor
	 *=======================================================================*/
	public LicensePane() {
		// Starts with an empty key that the user may edit.
		this(new ViewModel("", true));
	}

	public LicensePane(String productKey, Boolean editable) {
		this(new ViewModel(productKey, editable));
	}
	
	public LicensePane(@NonNull ViewModel model) {
		this.model = model;

		this.productKeyField = new ProductKeyField(model);

		// A failure to open the browser or a malformed address is only logged, so a click never
		// surfaces these two checked exceptions to the caller.
		this.registration.setOnAction(event -> {
			try {
				Desktop.getDesktop().browse(new URI(DEFAULT_REGISTRATION_URL));
			} catch(IOException | URISyntaxException err) {
				log.error(err.getMessage(), err);
			}
		});
		this.center.setAlignment(Pos.CENTER);
		this.center.setPadding(new Insets(10, 0, 10, 0));

		this.note.setWrapText(true);
		this.note.setStyle("-fx-font-size: 12px;");

		this.setTop(this.productKeyField);
		this.setCenter(this.center);
		this.setBottom(this.note);
	}

	/*=======================================================================*
	 * Methods
	 *=======================================================================*/
	@Override
	public void dispose() {
		// The field is unbound first, so the model stops driving its text and editable flag before
		// the field is detached.
		this.productKeyField.dispose();
		this.setTop(null);

		// Removes the registration button from the box before the box itself is detached.
		this.center.getChildren().clear();
		this.setCenter(null);

		this.setBottom(null);
	}

	/*=======================================================================*
	 * View Model
	 *=======================================================================*/
	public static class ViewModel {

		/**
		 * The field binds this both ways, so typing updates the model and setProductKey updates
		 * the field.
		 */
		private final StringProperty productKey = new SimpleStringProperty("");

		public StringProperty productKeyProperty() {
			return productKey;
		}

		public String getProductKey() {
			return productKey.get();
		}

		public void setProductKey(String v) {
			productKey.set(v);
		}

		/**
		 * Only set through the constructor; callers get a read-only view, and the field's editable
		 * flag follows it one way.
		 */
		private final BooleanProperty editable = new SimpleBooleanProperty(true);

		public ReadOnlyBooleanProperty editableProperty() {
			return editable;
		}

		public Boolean isEditable() {
			return editable.get();
		}

		/**
		 * The JavaFX boolean property stores a null editable as false; a null key is stored as
		 * null.
		 */
		public ViewModel(String productKey, Boolean editable) {
			this.productKey.setValue(productKey);
			this.editable.setValue(editable);
		}

	}
}
