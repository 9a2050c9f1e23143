/*
 * Holds the observable state that the library view binds to: the loading flag, the full list with
 * its filtered view, the selection model, the three tree groupings and the button-disable flags.
 * After `init`, a listener on the list rebuilds the date, genre and album groupings from the whole
 * list on every change. `dispose` removes that listener. Subclasses fill the list and change the
 * loading flag through the protected members.
 */
package com.fennenex.netradio.desktop.store.library;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;

public class LibraryModelBase implements Disposeable {
  protected final ReadOnlyObjectProperty<Tab> selectedTab;
  /**
   * Starts true, so the loading indicator shows until the first scan clears it.
   */
  protected final BooleanProperty visibleLoading = new SimpleBooleanProperty(true);

  /**
   * A list property, so replacing the inner list through `setLibraryList` notifies listeners the
   * same way an in-place change does.
   */
  protected final ListProperty<Library> libraryList = new SimpleListProperty<>(
      FXCollections.observableArrayList(new ArrayList<>())
  );

  /**
   * Filters the property rather than a fixed list, so it follows a replaced list. Its predicate is
   * set through `LibraryModel.updateCondition`.
   */
  protected final FilteredList<Library> filteredLibraryList = new FilteredList<>(libraryList);

  /**
   * Holds the table's selection model once the view supplies it; empty until then.
   */
  protected final ObjectProperty<TableView.TableViewSelectionModel<Library>> selectionModel = new SimpleObjectProperty<>();

  protected final ListProperty<String> treeItemsByDate = new SimpleListProperty<>(
      FXCollections.observableList(new ArrayList<String>())
  );
  protected final ListProperty<String> treeItemsByGenre = new SimpleListProperty<>(
      FXCollections.observableList(new ArrayList<String>())
  );
  protected final ListProperty<String> treeItemsByAlbum = new SimpleListProperty<>(
      FXCollections.observableList(new ArrayList<String>())
  );

  /**
   * All action buttons start enabled; the controller sets these flags.
   */
  protected final BooleanProperty disabledPlayOrStop = new SimpleBooleanProperty(false);
  protected final BooleanProperty disabledEdit = new SimpleBooleanProperty(false);
  protected final BooleanProperty disabledExportToFile = new SimpleBooleanProperty(false);
  protected final BooleanProperty disabledExportToITunes = new SimpleBooleanProperty(false);
  protected final BooleanProperty disabledRemove = new SimpleBooleanProperty(false);

  protected LibraryModelBase(ReadOnlyObjectProperty<Tab> selectedTab) {
    this.selectedTab = selectedTab;
  }

  public ReadOnlyObjectProperty<Tab> selectedTabProperty() {
    return selectedTab;
  }

  public ReadOnlyBooleanProperty visibleLoadingProperty() {
    return visibleLoading;
  }

  public Boolean isVisibleLoading() {
    return visibleLoading.get();
  }

  protected void setVisibleLoading(Boolean value) {
    visibleLoading.setValue(value);
  }

  public ReadOnlyListProperty<Library> libraryListProperty() {
    return libraryList;
  }

  public List<Library> getLibraryList() {
    return libraryList.get();
  }

  /**
   * Swaps the whole backing list, which fires one change that rebuilds the trees and refilters the
   * view.
   */
  protected synchronized void setLibraryList(ObservableList<Library> list) {
    libraryList.setValue(list);
  }

  public FilteredList<Library> filteredLibraryListProperty() {
    return filteredLibraryList;
  }

  public ObjectProperty<TableView.TableViewSelectionModel<Library>> selectionModelProperty() {
    return selectionModel;
  }

  public TableView.TableViewSelectionModel<Library> getSelectionModel() {
    return selectionModel.get();
  }

  public void setSelectionModel(TableView.TableViewSelectionModel<Library> value) {
    selectionModel.set(value);
  }

  public ReadOnlyListProperty<String> treeItemsByDateProperty() {
    return treeItemsByDate;
  }

  public List<String> getTreeItemsByDate() {
    return treeItemsByDate.get();
  }

  public ReadOnlyListProperty<String> treeItemsByGenreProperty() {
    return treeItemsByGenre;
  }

  public List<String> getTreeItemsByGenre() {
    return treeItemsByGenre.get();
  }

  public ReadOnlyListProperty<String> treeItemsByAlbumProperty() {
    return treeItemsByAlbum;
  }

  public List<String> getTreeItemsByAlbum() {
    return treeItemsByAlbum.get();
  }

  public BooleanProperty disabledPlayOrStopProperty() {
    return disabledPlayOrStop;
  }

  public void setDisabledPlayOrStop(Boolean value) {
    disabledPlayOrStop.set(value);
  }

  public BooleanProperty disabledEditProperty() {
    return disabledEdit;
  }

  public void setDisabledEdit(Boolean value) {
    disabledEdit.set(value);
  }

  public BooleanProperty disabledExportToFileProperty() {
    return disabledExportToFile;
  }

  public void setDisabledExportToFile(Boolean value) {
    disabledExportToFile.set(value);
  }

  public BooleanProperty disabledExportToITunesProperty() {
    return disabledExportToITunes;
  }

  public void setDisabledExportToITunes(Boolean value) {
    disabledExportToITunes.set(value);
  }

  public BooleanProperty disabledRemoveProperty() {
    return disabledRemove;
  }

  public void setDisabledRemove(Boolean value) {
    disabledRemove.set(value);
  }


  /**
   * Rebuilds the date, genre and album tree items on every change of the list, keeping first-seen
   * order and dropping duplicates. A list-change listener runs after the filtered list has taken
   * the change, so a filter reset from the trees cannot refilter it halfway.
   */
  private ListChangeListener<Library> libraryListListener = c -> {
    // `getList()` is the whole current list, not only the changed part, so each change rescans
    // every entry.
    List<? extends Library> newValue = c.getList();
    if (Objects.nonNull(newValue) && newValue.size() > 0) {
      List<String> groupByDate = new ArrayList<>();
      List<String> groupByGenre = new ArrayList<>();
      List<String> groupByAlbum = new ArrayList<>();
      for (Library library : newValue) {
        String date = library.getFileCreateAtString();
        String genre = library.getGenre();
        String album = library.getAlbum();
        // Entries are deduplicated with exact, case-sensitive matching. For example, genres Rock,
        // null, Rock and Jazz give Rock and Jazz, while Rock and rock would both be kept.
        if (!groupByDate.contains(date)) {
          groupByDate.add(date);
        }
        if (!Util.isNullOrEmpty(genre) && !groupByGenre.contains(genre)) {
          groupByGenre.add(genre);
        }
        if (!Util.isNullOrEmpty(album) && !groupByAlbum.contains(album)) {
          groupByAlbum.add(album);
        }
      }
      // A grouping is replaced only when it found at least one value. If every genre or album is
      // empty, that tree keeps its previous items.
      if (groupByDate.size() > 0) {
        ObservableList<String> dates = FXCollections.observableList(groupByDate);
        treeItemsByDate.setValue(dates);
      }
      if (groupByGenre.size() > 0) {
        ObservableList<String> genres = FXCollections.observableList(groupByGenre);
        treeItemsByGenre.setValue(genres);
      }
      if (groupByAlbum.size() > 0) {
        ObservableList<String> albums = FXCollections.observableList(groupByAlbum);
        treeItemsByAlbum.setValue(albums);
      }
    } else {
      // An empty list clears all three groupings.
      treeItemsByDate.clear();
      treeItemsByGenre.clear();
      treeItemsByAlbum.clear();
    }
  };

  /**
   * Must be called before the list is filled, or the first load builds no tree items.
   */
  protected void init() {
    libraryListProperty().addListener(libraryListListener);
  }

  @Override
  public void dispose() {
    libraryListProperty().removeListener(libraryListListener);
  }
}
