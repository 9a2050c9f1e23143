/*
 * Hosts the on-demand split pane: a program table on the left and a detail view for the chosen
 * program on the right. initialize loads the table from FXML and registers this controller for
 * OnDemandEvent.SELECTED on the root pane, where the events bubbling up from the table arrive.
 * Each selection disposes the previous OnDemandDetail before building a new one, so at most one
 * detail holds listeners on the shared ProgramModel. dispose releases the table controller, the
 * current detail and the event handler.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail.OnDemandDetail;

import java.io.IOException;
import java.util.Objects;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Radiru2OnDemandPaneController implements EventHandler<OnDemandEvent>, Disposeable {

	/**********************************************************************************************
	 * member
	 **********************************************************************************************/

	/******************************
	 * store
	 ******************************/

	private final ProgramModel model = Store.INSTANCE.getProgramModel();

	/******************************
	 * UI
	 ******************************/

	@FXML
	private SplitPane radiru2OnDemandPane;

	@FXML
	private BorderPane leftPane;

	@FXML
	private BorderPane rightPane;

	@FXML
	private Label label;

	private TableView<OnDemand> table = null;

	@SuppressWarnings("rawtypes")
	private Disposeable tableController = null;

	/**
	 * Current detail view, or null when the placeholder label is shown; it must be disposed before
	 * it is replaced or dropped.
	 */
	private OnDemandDetail detail = null;

	/******************************
	 * initializer
	 ******************************/

	@FXML
	protected void initialize() {
		// The handler sits on the root pane rather than on the table, so it catches SELECTED
		// events bubbling up from any descendant.
		this.radiru2OnDemandPane.addEventHandler(OnDemandEvent.SELECTED, this);
		// init table
		try {
			final var loader = new FXMLLoader(OnDemandTableController.class.getResource("OnDemandTable.fxml"));
			this.table = loader.load();
			this.tableController = loader.getController();
			this.leftPane.setCenter(this.table);

		} catch (final IOException e) {
			// When loading fails the error is only logged; the left pane stays empty and table and
			// tableController remain null, which dispose tolerates.
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void handle(final OnDemandEvent event) {
		final var onDemand = event.getOnDemand();
		// The right pane is emptied first so the label or old detail does not stay beside the new
		// content.
		this.rightPane.getChildren().clear();
		if (Objects.nonNull(this.detail)) {
			// Disposing removes the old detail's listeners from the model and cancels its pending
			// load; without it, replaced details would keep reacting to tab and player changes.
			this.detail.dispose();
			this.detail = null;
		}
		if (onDemand == null) {
			// A null program shows the placeholder label instead of a detail view.
			this.rightPane.setCenter(this.label);
		} else {
			this.detail = new OnDemandDetail(this.model, event);
			this.rightPane.setCenter(detail);
		}
	}

	@Override
	public void dispose() {
		if (Objects.nonNull(this.tableController)) {
			this.tableController.dispose();
		}
		if (Objects.nonNull(this.detail)) {
			this.detail.dispose();
			this.detail = null;
		}
		this.radiru2OnDemandPane.removeEventHandler(OnDemandEvent.SELECTED, this);
	}

}
