/*
 * Process-wide singleton holding the import wizard's shared state: the imported flag, the list of
 * rows the user checked and the target folder. Each value can be read and written from any step.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.model;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.Setter;

public enum ImportStore {
    INSTANCE;

    /**
     * Starts false, and Lombok generates getIsImported and setIsImported for it.
     */
    @Getter
    @Setter
    private Boolean isImported = false;
    /**
     * No initial list is given, so getCheckedItems returns null until setCheckedItems is called.
     */
    private final ListProperty<ImportModel> checkedItems = new SimpleListProperty<>();
    private final ObjectProperty<Path> targetFolder = new SimpleObjectProperty<>();

    public ListProperty<ImportModel> checkedItemsProperty() {
        return this.checkedItems;
    }

    public List<ImportModel> getCheckedItems() {
        return this.checkedItems.get();
    }

    public void setCheckedItems(ObservableList<ImportModel> list) {
        this.checkedItems.set(list);
    }

    public ObjectProperty<Path> targetFolderProperty() {
        return this.targetFolder;
    }

    public Path getTargetFolder() {
        return this.targetFolder.get();
    }

    public void setTargetFolder(Path value) {
        this.targetFolder.set(value);
    }

}
