/*
 * Colours each record table row by its record's last status through CSS style classes. updateItem
 * runs whenever a row is bound to a record or left empty, and updateStateClass leaves at most one
 * of the names running, failed or completed on the row while removing the other two; WAITING,
 * empty rows and any other state remove all three.
 */
package com.fennenex.netradio.desktop.ui.record.mainpane;

import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;
import com.fennenex.netradio.desktop.ui.common.AbstractTableRowWithContextMenu;

import java.util.Collections;
import java.util.Objects;

import javafx.scene.control.ContextMenu;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordTableRow extends AbstractTableRowWithContextMenu<RecordRowModel> {


    public RecordTableRow(ContextMenu contextMenu) {
        super(contextMenu);
    }

    @Override
    protected void updateItem(RecordRowModel recordProperty, boolean empty) {
        // The base update runs first so the row's item and empty state are current.
        super.updateItem(recordProperty, empty);
        if (!Objects.isNull(recordProperty) && !empty) {
            updateStateClass(recordProperty.getRecord().getLastStatus());
        } else {
            // Rows are reused, so an empty row or one with no record must lose any status class
            // left from the record it showed before.
            this.getStyleClass().removeAll(Collections.singleton("running"));
            this.getStyleClass().removeAll(Collections.singleton("failed"));
            this.getStyleClass().removeAll(Collections.singleton("completed"));
        }
    }

    protected void updateStateClass(RecordState state) {
        switch (state) {
            case WAITING:
                // removeAll with a singleton drops every copy of a name, whereas add can put a
                // second copy on when a RUNNING row is updated again. Example: two updates as
                // RUNNING, then one as FINISHED, leave no "running" at all.
                this.getStyleClass().removeAll(Collections.singleton("running"));
                this.getStyleClass().removeAll(Collections.singleton("failed"));
                this.getStyleClass().removeAll(Collections.singleton("completed"));
                break;
            case RUNNING:
                this.getStyleClass().add("running");
                this.getStyleClass().removeAll(Collections.singleton("failed"));
                this.getStyleClass().removeAll(Collections.singleton("completed"));
                break;
            case FAILED:
                this.getStyleClass().removeAll(Collections.singleton("running"));
                this.getStyleClass().add("failed");
                this.getStyleClass().removeAll(Collections.singleton("completed"));
                break;
            case FINISHED:
                this.getStyleClass().removeAll(Collections.singleton("running"));
                this.getStyleClass().removeAll(Collections.singleton("failed"));
                this.getStyleClass().add("completed");
                break;
            default:
                this.getStyleClass().removeAll(Collections.singleton("running"));
                this.getStyleClass().removeAll(Collections.singleton("failed"));
                this.getStyleClass().removeAll(Collections.singleton("completed"));
                break;
        }
    }
}
