/*
 * Drives the left-hand table of on-demand programs and the keyword filter applied to it. The
 * shared base controller receives the table and the model's program list; the list is presumably
 * wrapped in the filtered list that setCondition later updates. A new selection is turned into an
 * OnDemandEvent fired from the table, so it bubbles to the enclosing pane controller. Filtering
 * swaps the predicate of that filtered list on the FX thread.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand;

import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.ui.program.AbstractTableController;

import java.util.Objects;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OnDemandTableController extends AbstractTableController<OnDemand> {

	/**********************************************************************************************
	 * static
	 **********************************************************************************************/

	/******************************
	 * implements Predicate interface
	 ******************************/

	@RequiredArgsConstructor
	public static class Condition implements Predicate<OnDemand> {

		private final String keyword;

		@Override
		public boolean test(final OnDemand onDemand) {
			// An empty keyword matches every program, so clearing the search box shows the full
			// list again.
			if (this.keyword.isEmpty()) {
				return true;
			}

			// The match is a case-insensitive substring test on the title: keyword "news" matches
			// the title "Morning NEWS".
			return onDemand.getTitle().toLowerCase().contains(this.keyword.toLowerCase());
		}

	}

	/**********************************************************************************************
	 * member
	 **********************************************************************************************/

	/******************************
	 * UI
	 ******************************/

	@FXML
	private TableView<OnDemand> table;

	@FXML
	private TableColumn<OnDemand, String> title;

	/******************************
	 * initializer
	 ******************************/

	@FXML
	protected void initialize() {
		this.init(this.table, this.model.getRadiru2OnDemandList());
		// The column follows the table width minus 20 pixels, which leaves room for the vertical
		// scrollbar so no horizontal scrollbar appears.
		this.title.prefWidthProperty().bind(this.table.widthProperty().subtract(20));
		this.title.setCellValueFactory(new PropertyValueFactory<>("title"));
		// Adding the column to the sort order makes the rows sort by title from the start.
		this.table.getSortOrder().add(this.title);
	}

	@Override
	protected ChangeListener<OnDemand> getSelectedItemListener() {
		return (observable, oldValue, newValue) -> {
			// Clearing the selection (newValue null) fires nothing, so the detail pane keeps
			// showing the last chosen program.
			if (Objects.nonNull(newValue) && oldValue != newValue) {
				this.table.fireEvent(new OnDemandEvent(newValue, OnDemandEvent.SELECTED));
			}
		};
	}

	@Override
	protected void setCondition(final String keyword) {
		// The predicate is replaced later on the FX thread, because changing the filtered list
		// re-renders the table and may be called from another thread.
		Platform.runLater(() -> this.filteredList.setPredicate(new Condition(keyword)));
	}

}
