/*
 * Shows on-demand episodes in a two-column table, broadcast date and subtitle, sorted newest
 * first, and turns user actions into OnDemandEpisodeEvent instances fired from the table itself. A
 * selection listener fires SELECTED when a different row is chosen. One context menu, handed to
 * the row factory, offers play/stop and record for the selected row. Each time that menu opens,
 * its items are relabelled and enabled from the episode's playing state, the radiru2 service's
 * capabilities and the trial status. dispose detaches both listeners and clears the columns and
 * sort order.
 */
package com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.common.TableViewFlat;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

import lombok.NonNull;

public class OnDemandTableView extends TableViewFlat<OnDemandEpisodeProperty> implements Disposeable{
	/**
	 * Four-digit year and two-digit month and day, each followed by its Japanese unit character.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
	private final ProgramModel model;
	/**
	 * Label is filled in each time the menu opens, as either 再生 or 停止.
	 */
	private final MenuItem playOrStop = new MenuItem();
	private final MenuItem record = new MenuItem("録音");
	/**
	 * This single menu is shared by every row through the row factory, and its showing property
	 * drives the item state below.
	 */
	private final ContextMenu contextMenu = new ContextMenu(playOrStop,record);
	private final ChangeListener<OnDemandEpisodeProperty> selectedItemListener;
	private final ChangeListener<Boolean> contextMenuListener;
	
	public OnDemandTableView(@NonNull ProgramModel model,@NonNull List<OnDemandEpisodeProperty> list) {
		this.model = model;
		setPlaceholder(new Label("ただいま配信中の音声はありません"));
		setItems(FXCollections.observableArrayList(list));
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		setEditable(false);
		// Trial expiry is read only here, so the table keeps this enabled state for its lifetime.
		setDisable(model.getActivation().isExpiredTrial());
		
		setRowFactory(new OnDemandTableRowFactory(contextMenu));

		final TableColumn<OnDemandEpisodeProperty, LocalDateTime> onAirDate = new TableColumn("放送日");
		onAirDate.setCellValueFactory(new PropertyValueFactory<>("onAirDate"));
		onAirDate.setCellFactory((column)->{
			final TableCell<OnDemandEpisodeProperty, LocalDateTime> cell = new TableCell<OnDemandEpisodeProperty, LocalDateTime>() {
				@Override protected void updateItem(final LocalDateTime item, final boolean empty) {
					super.updateItem(item, empty);
					// Recycled cells are reused for empty rows, so text must be cleared there and
					// for null dates, or a stale date would remain.
					if( !empty && !Objects.isNull(item) ) {
						setText(item.format(FORMATTER));
					} else {
						setText(null);
					}
				}
			};
			return cell;
			});
		onAirDate.setPrefWidth(100);
		onAirDate.setMaxWidth(150);

		final TableColumn<OnDemandEpisodeProperty, String> title = new TableColumn("副題");
		title.setCellValueFactory(new PropertyValueFactory<>("title"));
		// Subtitle takes the remaining width, e.g. a 600-wide table with a 100-wide date column
		// gives 480, and it follows either width as it changes.
		title.prefWidthProperty().bind(widthProperty().subtract(onAirDate.widthProperty()).subtract(20));

		getColumns().addAll(onAirDate,title);
		// Sort is set after the columns are added, so the sort order refers to a column already in
		// the table.
		onAirDate.setSortType(TableColumn.SortType.DESCENDING);
		getSortOrder().add(onAirDate);
		// Columns keep their own widths instead of being stretched to fit, leaving the binding
		// above to size the subtitle column.
		setColumnResizePolicy(UNCONSTRAINED_RESIZE_POLICY);

		selectedItemListener = (observable,oldValue,newValue) -> {
			// Cleared selections and reselection of the same item fire nothing.
			if( Objects.nonNull(newValue) && oldValue != newValue ) {
				fireEvent(new OnDemandEpisodeEvent(newValue.getModel(), OnDemandEpisodeEvent.SELECTED));
				}
			};
		getSelectionModel().selectedItemProperty().addListener(selectedItemListener);

		playOrStop.setOnAction( (e) -> {
			// Both items are disabled when nothing is selected (see the menu listener), so a
			// selected item exists when this runs.
			final OnDemandEpisode onDemandFile = getSelectionModel().getSelectedItem().getModel();
			// Choice follows the episode's current playing state at click time, not the menu
			// label.
			if( onDemandFile.isPlaying() ) {
				fireEvent(new OnDemandEpisodeEvent(onDemandFile, OnDemandEpisodeEvent.STOP));
			}else {
				fireEvent(new OnDemandEpisodeEvent(onDemandFile, OnDemandEpisodeEvent.PLAY));
			}
		} );
		record.setOnAction( (e) -> {
			final OnDemandEpisode onDemandFile = getSelectionModel().getSelectedItem().getModel();
			fireEvent(new OnDemandEpisodeEvent(onDemandFile, OnDemandEpisodeEvent.RECORD));
		} );

		// Service is looked up and cast once, then captured by the menu listener.
		final Radiru2 radiru2 = (Radiru2) model.getRadio().getService(BroadcasterType.radiru2);
		contextMenuListener = (observable,oldValue,newValue) -> {
			// Only the transition to showing matters; hiding the menu leaves the items unchanged.
			if( Objects.isNull(newValue) || oldValue == newValue ) return;
			if( newValue == false ) return;
			
			final OnDemandEpisodeProperty item = getSelectionModel().getSelectedItem();
			// Without a selection both items are disabled and the label is reset to play.
			if ( Objects.isNull(item) ) {
				playOrStop.setText("再生");
				playOrStop.setDisable(true);
				record.setDisable(true);
				return;
			}
			// Recording needs service support for on-demand recording and a trial that has not
			// expired.
			record.setDisable( ! radiru2.isRecordableOnDemand() || model.getActivation().isExpiredTrial() );
			
			// Stop is always allowed for a playing episode; play depends on the service's
			// on-demand playability.
			if( item.getModel().isPlaying() ) {
				playOrStop.setText("停止");
				playOrStop.setDisable(false);
			}else {
				playOrStop.setText("再生");
				playOrStop.setDisable( ! radiru2.isPlayableOnDemand() );
			}
			};
		contextMenu.showingProperty().addListener(contextMenuListener);
		}
	
	@Override
	public void dispose() {
		// Removes exactly the two listeners added in the constructor.
		getSelectionModel().selectedItemProperty().removeListener(selectedItemListener);
		contextMenu.showingProperty().removeListener(contextMenuListener);
		getColumns().clear();
		getSortOrder().clear();
	}

}
