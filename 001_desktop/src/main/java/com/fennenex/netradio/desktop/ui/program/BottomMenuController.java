/*
 * Makes the cancel button reset the shared program model's keyword to an empty string, which the
 * keyword listeners on that model then react to.
 */
package com.fennenex.netradio.desktop.ui.program;

import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.ProgramModel;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

public class BottomMenuController {

    // store
    private final ProgramModel model = Store.INSTANCE.getProgramModel();

    // component
    @FXML private Button cancel;

    @FXML
    protected void initialize() {
        cancel.setOnAction(e -> model.setKeyword(""));
    }

}
