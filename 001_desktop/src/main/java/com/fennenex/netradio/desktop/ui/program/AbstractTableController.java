/*
 * Base class for the program-list table controllers. init copies a supplied list into a
 * FilteredList, wraps that in a SortedList and shows it in the TableView. Subclasses narrow the
 * rows through setCondition on the shared filteredList, while column sorting stays with the view.
 * The model's keyword drives setCondition, and each subclass supplies its own row-selection
 * listener. dispose undoes what init registered, so init must run before it.
 */
package com.fennenex.netradio.desktop.ui.program;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.ProgramModel;

import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import lombok.NonNull;

/** 番組リスト部分共通メソッド  */
public abstract class AbstractTableController<S> implements Disposeable {

    // store
    protected final ProgramModel model = Store.INSTANCE.getProgramModel();

    // component
    private TableView<S> tableView;

    /** filter表示用リスト */
    protected FilteredList<S> filteredList;
    private SortedList sortedList;

    // listener
    private ChangeListener<String> keywordListener;
    private ChangeListener<S> selectedItemListener;

    /**
     * Returns the same FilteredList that subclasses filter; it is null before init and again after
     * dispose.
     */
    public FilteredList<S> filteredListProperty() {
        return filteredList;
    }

    /**
     * FXCollections.observableArrayList copies the argument into a new list, so later changes to
     * the caller's list do not reach the table.
     */
    protected void init(@NonNull TableView<S> tableView, @NonNull List<S> list) {
        this.tableView = tableView;

        Label placeholder = new Label("キーワードに該当する録音可能な番組が見つかりません");
        placeholder.setTextFill(Color.WHITE);
        tableView.setPlaceholder(placeholder);

        // データをセット
        filteredList = new FilteredList<>(FXCollections.observableArrayList(list));
        sortedList = new SortedList<>(filteredListProperty());
        // Binding to the table's comparator lets column-header clicks reorder sortedList without
        // disturbing the filter underneath it.
        sortedList.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedList);

        // Applies the keyword already held by the model before the listener exists, so a reopened
        // screen starts out filtered.
        setCondition(model.getKeyword());

        // listener
        keywordListener = (observable, oldValue, newValue) -> {
            // Strings are compared by reference here; a null new value is ignored and leaves the
            // last filter in place.
            if (oldValue != newValue && Objects.nonNull(newValue)) {
                setCondition(newValue);
            }
        };
        model.keywordProperty().addListener(keywordListener);

        //テーブル選択設定
        selectedItemListener = getSelectedItemListener();
        tableView.getSelectionModel().selectedItemProperty().addListener(selectedItemListener);
    }

    /** キーワードに該当する番組を検索 */
    protected abstract void setCondition(String keyword);

    protected abstract ChangeListener<S> getSelectedItemListener();

    @Override
    public void dispose() {
        // Both listeners are removed so the model and the table's selection model stop calling
        // into this controller.
        model.keywordProperty().removeListener(keywordListener);
        tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemListener);

        sortedList.comparatorProperty().unbind();
        filteredList = null;

        tableView = null;
    }
}
