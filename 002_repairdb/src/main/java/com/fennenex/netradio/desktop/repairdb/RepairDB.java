package com.fennenex.netradio.desktop.repairdb;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start of the database repair tool: one window whose controller is {@link Controller}.
 */
public class RepairDB extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // getResource looks for RepairDB.fxml in this class's package. If the file is missing, the
        // URL is null and load throws.
        Parent root = FXMLLoader.load(RepairDB.class.getResource("RepairDB.fxml"));
        stage.setScene(new Scene(root));
        stage.setTitle("データベース修復ツール");
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
