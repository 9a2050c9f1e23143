/*
 * Shows the program list as a sortable table with one shared right-click menu, and turns row
 * selection and menu choices into ProgramEvents fired on the table so an enclosing handler can
 * react. initialize hands the table and the model's program list to the base class, sets one value
 * factory per column and makes time the sort key. It also attaches a listener that sets the menu's
 * enabled states and play/stop text whenever the menu's showing flag changes. setCondition
 * replaces the filter predicate with a Condition built from the keyword, and dispose removes the
 * factories, the sort order and the menu listener.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.ui.program.AbstractTableController;
import com.fennenex.netradio.desktop.util.Util;

import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProgramTableController extends AbstractTableController<Program> {

	@FXML
	private TableView<Program> table;
	@FXML
	private TableColumn<Program, String> date;
	@FXML
	private TableColumn<Program, String> time;
	@FXML
	private TableColumn<Program, String> isPlayable;
	@FXML
	private TableColumn<Program, String> channel;
	@FXML
	private TableColumn<Program, String> name;

	/**
	 * Formats the on-air date column by the pattern: four-digit year, two-digit month and day,
	 * each followed by its literal character.
	 */
	private static final DateTimeFormatter	formatter			= DateTimeFormatter
			.ofPattern("yyyy年MM月dd日");

	/**
	 * These items live in one ContextMenu that the row factory gives to every row, so their state
	 * is set for the current selection each time the menu shows, not per row.
	 */
	private final MenuItem	playOrStop		= new MenuItem();
	private final MenuItem	record			= new MenuItem("録音");
	private final ContextMenu contextMenu = new ContextMenu(playOrStop, record);
	private ChangeListener<Boolean> contextMenuListener;

	@FXML
	protected void initialize() {
		// Hands the table and the model's program list to the base class before any column is
		// configured.
		this.init(table, model.getProgramList());

		table.setRowFactory(new ProgramTableRowFactory(contextMenu));

		// Each call wraps a fixed value in a new read-only wrapper, so a cell shows a snapshot and
		// does not follow later changes to the Program.
		date.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Program, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue call(TableColumn.CellDataFeatures cellData) {
				Program program = (Program) cellData.getValue();
				return new ReadOnlyObjectWrapper<>(program.getOnAirDate()
						.format(formatter));
			}
		});
		date.getStyleClass().add("text-center");

		time.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Program, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue call(TableColumn.CellDataFeatures cellData) {
				Program program = (Program) cellData.getValue();
				// Start and finish each go through Util.localDateTimeTo29HString and are joined by
				// a wave dash; since the value is a String, sorting on this column compares these
				// strings.
				return new ReadOnlyObjectWrapper<>(Util
						.localDateTimeTo29HString(program.getStart()) + "〜"
						+ Util.localDateTimeTo29HString(program.getFinish()));
			}
		});
		time.getStyleClass().add("text-center");

		isPlayable.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Program, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue call(TableColumn.CellDataFeatures cellData) {
				Program program = (Program) cellData.getValue();
				// Programs that are on air now or have already aired get the mark; upcoming ones
				// get an empty cell.
				if (program.isAfterOnAir() || program.isOnAir()) {
					return new ReadOnlyObjectWrapper<>("○");
				} else {
					return new ReadOnlyObjectWrapper<>("");
				}
			}
		});
		isPlayable.getStyleClass().add("text-center");

		// PropertyValueFactory finds the channelName property or getter on Program by reflection.
		channel.setCellValueFactory(new PropertyValueFactory<Program, String>(
				"channelName"));
		channel.getStyleClass().add("text-center");
		name.setCellValueFactory(new PropertyValueFactory<Program, String>(
				"name"));

		// Makes the time column the initial sort key.
		table.getSortOrder().add(time);

		// The event is chosen from the program's current playing state, so the same item toggles
		// between STOP and PLAY; what each one does is up to the handler that receives it.
		playOrStop.setOnAction(event -> {
			Program program = table.getSelectionModel().getSelectedItem();
			if(program.isPlaying()) {
				table.fireEvent(new ProgramEvent(program, ProgramEvent.STOP));
			} else {
				table.fireEvent(new ProgramEvent(program, ProgramEvent.PLAY));
			}
		});

		record.setOnAction(event -> {
			Program program = table.getSelectionModel().getSelectedItem();
			table.fireEvent(new ProgramEvent(program, ProgramEvent.RECORD));
		});

		// Runs on each change of the menu's showing flag, both when it opens and when it closes.
		contextMenuListener = (observable, oldValue, newValue) -> {
			record.setDisable(model.getActivation().isExpiredTrial());

			// With no selection, both items are disabled; otherwise the Broadcaster for the item's
			// type decides whether it can be recorded and, when it is not already playing, whether
			// it can be played.
			Program item = table.getSelectionModel().getSelectedItem();
			if (Objects.isNull(item)) {
				playOrStop.setText("再生");
				playOrStop.setDisable(true);
				record.setDisable(true);
			} else {
      			Broadcaster service = model.getRadio().getService(
      					item.getBroadcasterType());
      			this.record.setDisable(!service.isRecordable(item));
      			if (item.isPlaying()) {
      				playOrStop.setText("停止");
      				playOrStop.setDisable(false);
      			} else {
      				playOrStop.setText("再生");
      				playOrStop.setDisable(!service.isPlayable(item));
      			}

			}
		};
		contextMenu.showingProperty().addListener(contextMenuListener);

	}

	/**
	 * After the base class is disposed, the column factories and sort order are cleared and the
	 * listener is removed from the shared menu.
	 */
	@Override
	public void dispose() {
		super.dispose();
		date.setCellValueFactory(null);
		time.setCellValueFactory(null);
		table.getSortOrder().clear();
		isPlayable.setCellValueFactory(null);
		channel.setCellValueFactory(null);
		name.setCellValueFactory(null);
		contextMenu.showingProperty().removeListener(contextMenuListener);
	}

	/**
	 * Fires SELECTED only for a non-null selection that differs by identity from the previous one,
	 * so clearing the selection fires nothing.
	 */
	@Override
	protected ChangeListener<Program> getSelectedItemListener() {
		return (observable, oldValue, newValue) -> {
			if( Objects.nonNull(newValue)) {
				if (oldValue != newValue) {
					table.fireEvent(
							new ProgramEvent(newValue, ProgramEvent.SELECTED));
				}
			}
		};
	}

	@Override
	protected void setCondition(String keyword) {
		// The predicate is applied later on the FX thread, so the table may show stale filtering
		// briefly after the keyword changes; a table disposed by the same change is left alone.
		Platform.runLater(() -> {
			if (Objects.nonNull(filteredList)) {
				filteredList.setPredicate(new Condition(model.getRadio(), keyword));
			}
		});
	}

	/**
	 * With no keyword every program passes. Otherwise a program must be playable or recordable,
	 * and the lowercased keyword must appear in its lowercased channel name, its lowercased name
	 * or its start time formatted by the pattern below. For example, the keyword "21:" matches a
	 * program starting at 21:30 because its formatted start is "21:30〜".
	 */
	public static class Condition implements Predicate<Program> {
		/**
		 * Because the start time is formatted with a trailing wave dash, a keyword ending in one,
		 * such as "30〜", matches only start times.
		 */
		private static final DateTimeFormatter	formatter			= DateTimeFormatter
				.ofPattern("HH:mm〜");

		private final Radio radio;
		private final String lowerKeyword;

		public Condition(Radio radio, String keyword) {
			this.radio = radio;
			// A null or empty keyword is stored as null, which test treats as matching everything.
			if( Util.isNullOrEmpty(keyword)) {
				lowerKeyword = null;
			} else {
				lowerKeyword = keyword.toLowerCase();
			}
		}

		@Override
		public boolean test(Program program) {
			Broadcaster service = radio.getService(program.getBroadcasterType());

			if( Objects.isNull(lowerKeyword) ) {
				return true;
			} else {
				if(! service.isRecordable(program) && ! service.isPlayable(program)) {
					return false;
				} else if( !program.getChannelName().toLowerCase().contains(lowerKeyword)
						&& ! program.getName().toLowerCase().contains(lowerKeyword)
						&& ! program.getStart().format(formatter).contains(lowerKeyword)){
					return false;
				} else {
					return true;
				}
			}
		}


	}

}
