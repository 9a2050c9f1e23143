/*
 * Builds a modal editor for the tag data of one saved audio file. It loads the file's MetaData
 * from the save folder and hands that data, with an editable file name, to EditTagDialogPane. It
 * disposes that pane when the dialog is hidden. Callers read the edited values back through the
 * metaData and fileName getters.
 */
package com.fennenex.netradio.desktop.ui.dialogs.edittag;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;

import java.nio.file.Paths;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditTagDialog extends AbstractDialog<ButtonType> implements Disposeable {

    @Getter
    private final MetaData metaData;

    @Getter
    private final StringProperty fileName = new SimpleStringProperty();

    private final EditTagDialogPane dialogPane;

    public EditTagDialog(@NonNull Setting setting, @NonNull String target) {
        var file = Paths.get(setting.getSaveFolderPath(), target);
        // If no metadata can be read for the file, an empty MetaData is used so the dialog still
        // opens with blank fields.
        var res = MetaData.of(file);
        if (res.isPresent()) {
            this.metaData = res.get();
        } else {
            this.metaData = new MetaData();
        }

        fileName.set(target);

        dialogPane = new EditTagDialogPane(metaData, fileName, setting);
        setDialogPane(dialogPane);

        setTitle("編集");
        adjustButtonPositionToCenter(dialogPane);

        setOnHidden((DialogEvent e) -> {
            dialogPane.dispose();
        });
    }

    @Override
    public void dispose() {
        dialogPane.dispose();
    }

}
