/*
 * Holds the side pane and content pane that FXML injects, together with their controllers, and
 * passes disposal on to both child controllers.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.library.mainpane.contentpane.ContentPaneController;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class MainPaneController implements Disposeable {

    @FXML
    private TabPane sidePane;

    @FXML
    private SidePaneController sidePaneController;

    @FXML
    private BorderPane contentPane;

    @FXML
    private ContentPaneController contentPaneController;

    @Override
    public void dispose() {
        // The side pane is disposed first and the content pane second, so a failure in the first
        // skips the second.
        this.sidePaneController.dispose();
        this.contentPaneController.dispose();
    }
}
