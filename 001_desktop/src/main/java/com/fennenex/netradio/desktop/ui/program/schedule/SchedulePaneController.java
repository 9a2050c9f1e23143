/*
 * Controls the schedule split pane. The left side shows either the timetable or, when the model's
 * keyword changes to a non-empty value, a program table loaded from FXML; the right side shows
 * details of the selected program or a placeholder label. A keyword listener swaps the left
 * content, saving the timetable body's scroll position before the table replaces it and restoring
 * it when the keyword is cleared. ProgramEvents that reach the pane are handled here: SELECTED
 * rebuilds the info panel, and any event without a program clears the model's toggle-group
 * selection. dispose removes the listener and handler and disposes the timetable, the table
 * controller and the info panel.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.program.schedule.timetable.Body;
import com.fennenex.netradio.desktop.ui.program.schedule.timetable.ProgramTimeTable;

import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchedulePaneController implements EventHandler<ProgramEvent>, Disposeable {

	private final ProgramModel model = Store.INSTANCE.getProgramModel();

	private ProgramTimeTable	timeTable;

	private ChangeListener<String> keywordListener;

	private TableView<Program> table = null;
	private Disposeable tableController = null;
	private ProgramInfo	info = null;

	/**
	 * Scroll position of the timetable body, saved when the table replaces it and restored when
	 * the keyword is emptied.
	 */
	private double hValue = 0.0;
	private double vValue = 0.0;

	@FXML
	private SplitPane schedulePane;
	@FXML
	private BorderPane leftPane;
	@FXML
	private BorderPane rightPane;
	@FXML
	private Label label;

	@FXML
	protected void initialize() {

		timeTable = new ProgramTimeTable(model);


		schedulePane.addEventHandler(ProgramEvent.ANY, this);

		leftPane.setCenter(timeTable);

		keywordListener = (observable, oldValue, newValue) -> {
			if (oldValue == newValue) return;

			if (newValue.isEmpty() && Objects.nonNull(table)) {
				leftPane.getChildren().clear();

				table.fireEvent(new ProgramEvent(null, ProgramEvent.SELECTED));

				tableController.dispose();

				table = null;
				tableController = null;
				leftPane.setCenter(timeTable);

				Body body = timeTable.getBody();
				// Runs later on the FX thread, after the timetable is back in leftPane; layout()
				// then forces a pass so the restored scroll values take effect.
				Platform.runLater(() -> {
					body.setHvalue(hValue);
					body.setVvalue(vValue);
					schedulePane.layout();
				});

			} else {

				Body body = timeTable.getBody();
				// Saved before the timetable leaves the pane.
				hValue = body.getHvalue();
				vValue = body.getVvalue();

				// Fired while the timetable is still in leftPane, so it can bubble up to this
				// pane's handler, which clears the info panel and the toggle selection.
				timeTable.fireEvent(new ProgramEvent(null, ProgramEvent.SELECTED));

				this.leftPane.getChildren().clear();

				try {

					// A new table and controller are loaded on each non-empty keyword change; a
					// previous controller is disposed first.
					if (Objects.nonNull(tableController)) {
						tableController.dispose();
					}
					FXMLLoader loader = new FXMLLoader(ProgramTableController.class.getResource("ProgramTable.fxml"));

					// The FXML's root becomes the table, and its controller is kept only as a
					// Disposeable.
					this.table = loader.load();
					this.tableController = loader.getController();

					this.leftPane.setCenter(table);
				} catch (IOException e) {
					// On a load failure the error is logged and the left pane stays empty, because
					// its children were already cleared.
					log.error(e.getMessage(), e);
				}

			}
		};
		model.keywordProperty().addListener(keywordListener);

	}

	@Override
	public void handle(ProgramEvent event) {
		EventType<ProgramEvent> eventType = event.getEventType();
		Program program = event.getProgram();
		if (eventType == ProgramEvent.SELECTED) {
			this.updateInfo(program);
		}
		if (Objects.isNull(program)) {
			model.getProgramItemGroup().selectToggle(null);
		}

	}

	/**
	 * Any previous info panel is disposed before it is replaced; a null program shows the
	 * placeholder label instead.
	 */
	protected void updateInfo(Program program) {
		this.rightPane.getChildren().clear();
		if (Objects.nonNull(info)) {
			info.dispose();
			info = null;
		}
		if (Objects.nonNull(program)) {
			info = new ProgramInfo(this.model, program);
			rightPane.setCenter(info);
		} else {
			rightPane.setCenter(label);
		}
	}

	@Override
	public void dispose() {

		timeTable.dispose();
		timeTable = null;

		schedulePane.removeEventHandler(ProgramEvent.ANY, this);

		model.keywordProperty().removeListener(keywordListener);

		if (Objects.nonNull(tableController)) {
			tableController.dispose();
			tableController = null;
		}

		if (Objects.nonNull(table)) {
			table = null;
		}

		if (Objects.nonNull(info)) {
			info.dispose();
			info = null;
		}

	}

}
