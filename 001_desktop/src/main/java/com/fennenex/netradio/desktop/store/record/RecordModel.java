/*
 * Presents the Records service as table rows for the UI and keeps them in sync. The constructor
 * binds updating to the service's flag and seeds the auto-remove setting from the preference. init
 * must run next: it builds rows from the current records and then rebuilds every row on each list
 * change. Rows are swapped in on the FX thread, and filteredRecordList follows the swaps through
 * the predicate that setCondition installs. dispose undoes the binding and the listeners.
 */
package com.fennenex.netradio.desktop.store.record;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.records.Records;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView.TableViewSelectionModel;

import lombok.Getter;
import lombok.NonNull;

public class RecordModel implements Disposeable {

  private final Records records;
  private final ReadOnlyObjectProperty<Tab> selectedTab;
  @Getter private final Activation activation;
  @Getter private final Preference preference;

  public ReadOnlyObjectProperty<Tab> selectedTabProperty() {
    return selectedTab;
  }

  /**
   * Replaced as a whole by updateRowList rather than edited in place.
   */
  private final ListProperty<RecordRowModel> recordRowList =
      new SimpleListProperty<>(FXCollections.observableArrayList(new ArrayList<>()));

  public ReadOnlyListProperty<RecordRowModel> recordRowListProperty() {
    return recordRowList;
  }

  public List<RecordRowModel> getRecordList() {
    return recordRowListProperty().get();
  }

  /**
   * The initial value is overwritten right away by the binding set in the constructor.
   */
  protected final BooleanProperty updating = new SimpleBooleanProperty(true);

  public ReadOnlyBooleanProperty updatingProperty() {
    return updating;
  }

  public Boolean isUpdating() {
    return this.updating.get();
  }

  /**
   * Wraps the list property itself, so replacing the property's value counts as a list change and
   * the filtered view follows each rebuild; until setCondition runs the predicate is null and
   * every row passes.
   */
  protected final FilteredList<RecordRowModel> filteredRecordList = new FilteredList<>(recordRowList);

  public FilteredList<RecordRowModel> filteredRecordListProperty() {
    return filteredRecordList;
  }

  protected final ObjectProperty<TableViewSelectionModel<RecordRowModel>> selectionModel =
      new SimpleObjectProperty<>();

  public ObjectProperty<TableViewSelectionModel<RecordRowModel>> selectionModelProperty() {
    return selectionModel;
  }

  public TableViewSelectionModel<RecordRowModel> getSelectionModel() {
    return selectionModelProperty().get();
  }

  public void setSelectionModel(TableViewSelectionModel<RecordRowModel> value) {
    this.selectionModelProperty().set(value);
  }

  /**
   * Ignores the details of the change and rebuilds all rows from the changed list.
   */
  private final ListChangeListener<Record> listener = (c -> updateRowList(c.getList()));

  public final BooleanProperty autoRemoveCompletedRecording;
  private final ChangeListener<Boolean> autoRemoveStateListener =
      (observable, oldValue, newValue) -> {
        // Only non-null new values reach the preference, so changes go from this property to the
        // preference and never back.
        if (oldValue != newValue && Objects.nonNull(newValue)) {
          getPreference().setAutoRemoveCompletedRecording(newValue);
        }
      };

  public RecordModel(
      @NonNull Records records,
      @NonNull final ReadOnlyObjectProperty<Tab> selectedTab,
      @NonNull final Activation activation,
      @NonNull final Preference preference) {
    this.records = records;
    this.selectedTab = selectedTab;
    this.activation = activation;
    this.preference = preference;

    // Read once here; later changes to the preference are not reflected in this property.
    this.autoRemoveCompletedRecording =
        new SimpleBooleanProperty(preference.isAutoRemoveCompletedRecording);

    // Being bound, updating cannot be set directly until dispose unbinds it.
    updating.bind(records.updatingProperty());
  }

  public void init() {
    // Building rows before adding the listener shows the records that exist at init.
    updateRowList(records.listProperty());
    records.listProperty().addListener(listener);
    autoRemoveCompletedRecording.addListener(autoRemoveStateListener);
  }

  /**
   * Every call creates new RecordRowModels, which attach new progress listeners to running
   * records; only the swap of the whole list is posted to the FX thread.
   */
  protected void updateRowList(ObservableList<? extends Record> newList) {
    List<RecordRowModel> list =
        newList.stream().map(x -> new RecordRowModel(x)).collect(Collectors.toList());
    Platform.runLater(() -> this.recordRowList.setValue(FXCollections.observableArrayList(list)));
  }

  public void removeItems(@NonNull List<RecordRowModel> items) {
    List<Record> list = items.stream().map(x -> x.getRecord()).collect(Collectors.toList());
    // An empty selection makes no call to records.
    if (list.size() > 0) {
      records.removes(list);
    }
  }

  /**
   * A new predicate makes the FilteredList evaluate every row again, e.g. FAILED keeps only rows
   * whose last status is FAILED.
   */
  public void setCondition(RecordCondition.Type type) {
    RecordCondition condition = new RecordCondition(type);
    this.filteredRecordList.setPredicate(condition);
  }

  /**
   * Undoes the binding from the constructor and the listeners added by init.
   */
  @Override
  public void dispose() {
    // unbind
    updating.unbind();

    // remove listener
    records.listProperty().removeListener(listener);
    autoRemoveCompletedRecording.removeListener(autoRemoveStateListener);
  }
}
