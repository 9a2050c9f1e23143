/*
 * Backs a JavaFX window whose two buttons rebuild the application's embedded H2 database,
 * DB.mv.db, in the folder from getAppDataPath. A click locks the contents, shows the loading pane
 * and runs repairOperation or compactOperation on a background thread. Both operations write a SQL
 * script, replay it into DB_restored.mv.db and move that over DB.mv.db. Every dialog is shown
 * through Platform.runLater on the FX thread. Success ends the process; a failure that does not
 * end in deletion unlocks the window for another try.
 */
package com.fennenex.netradio.desktop.repairdb;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.h2.tools.Recover;
import org.h2.tools.RunScript;

public class Controller {

    @FXML
    protected VBox contents;
    @FXML
    protected BorderPane loading;
    @FXML
    protected Button repair;
    @FXML
    protected Button compact;

    /**
     * The FXML loader calls this once the fields are injected. The window stays locked until an
     * operation exits the process or its failure dialog unlocks it.
     */
    @FXML
    protected void initialize() {
        repair.setOnMouseClicked((event) -> {
            contents.setDisable(true);
            loading.setVisible(true);
            CompletableFuture.runAsync(() -> repairOperation());
        });

        compact.setOnMouseClicked((event) -> {
            contents.setDisable(true);
            loading.setVisible(true);
            CompletableFuture.runAsync(() -> compactOperation());
        });
    }

    /**
     * データベース破損からの修復処理
     */
    protected void repairOperation() {
        var appData = getAppDataPath();
        var target = Paths.get(appData.toString(), "DB.mv.db").toFile();
        // Without the database there is nothing to recover, so the dialog ends the process with
        // status 1. The return keeps this background thread from going on while the dialog waits.
        if (!target.exists()) {
            Platform.runLater(() -> {
                var alert = new Alert(Alert.AlertType.ERROR);
                // Negative infinity is Region.USE_PREF_SIZE, so the pane's minimum height follows
                // its preferred height and multi-line text is not cut off.
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                alert.setHeaderText("データベースが見つかりません");
                alert.setContentText("データベースが見つからないため修復を行えません。\n処理を中断します。");
                alert.showAndWait();
                System.exit(1);
            });
            return;
        }

        try {
            // Recover reads the database named DB in that folder and writes its output into the
            // same folder; the script it writes (DB.h2.sql) rebuilds the database, which then
            // replaces the damaged one.
            Recover.execute(appData.toString(), "DB");
            // The script stages each table in a table O_n whose columns are VARCHAR unless the
            // first row read holds a LOB stored apart; the record table's staging table takes its
            // artwork (the ninth column, C8) as a BLOB, so every image comes back byte for byte.
            var script = Paths.get(appData.toString(), "DB.h2.sql");
            var sql = Files.readString(script, Charset.forName("UTF-8"));
            // Finds the staging table the script copies into RECORD. For a line ending SELECT *
            // FROM O_12; group 1 is O_12. With no match, the script stays as Recover wrote it.
            var staging = Pattern.compile("INSERT INTO \"PUBLIC\"\\.\"RECORD\" SELECT \\* FROM (O_\\d+);").matcher(sql);
            if (staging.find()) {
                // Changes only the first CREATE TABLE of that staging table, turning its C8
                // VARCHAR into C8 BLOB. The bracket in the pattern keeps O_1 from matching O_12.
                // The dot does not cross line breaks, so C8 must be on the same line as the CREATE
                // TABLE.
                Files.writeString(script, sql.replaceFirst("(CREATE TABLE " + staging.group(1) + "\\(.*? C8 )VARCHAR", "$1BLOB"), Charset.forName("UTF-8"));
            }
            var restoreTo = Paths.get(appData.toString(), "DB_restored.mv.db");
            // Removed first so the script is replayed into a new, empty database.
            Files.deleteIfExists(restoreTo);
            // The final false makes the first failing statement throw, so a partly rebuilt
            // database never reaches the move below.
            RunScript.execute("jdbc:h2:" + appData + File.separator + "DB_restored", "appuser", "YOUR_DB_PASSWORD",
                    script.toString(), Charset.forName("UTF-8"), false);
            Files.move(restoreTo, target.toPath(), StandardCopyOption.REPLACE_EXISTING);

            Platform.runLater(() -> {
                var information = new Alert(Alert.AlertType.INFORMATION);
                information.setHeaderText("データべースの修復が完了しました");
                information.setContentText("ネットラジオ録音 Xを実行し、正常に起動することを確認してください。");
                information.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                information.showAndWait();
                System.exit(0);
            });
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            Platform.runLater(() -> {
                var message = new StringBuilder("正常な状態に復帰するには破損したデータベースを削除し、初期の状態に復元する必要があります。\n");
                message.append("※登録済みの予約録音とお気に入りの内容は失われます\n\n");
                message.append("「OK」をクリックすると初期の状態に復元します。\n");
                message.append("「キャンセル」をクリックすると処理を中止します。");
                var ok = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                var cancel = new ButtonType("キャンセル", ButtonBar.ButtonData.CANCEL_CLOSE);
                var alert = new Alert(Alert.AlertType.ERROR, message.toString(), ok, cancel);
                alert.setHeaderText("破損の状態が深刻なためデータベースの修復が失敗しました");
                alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                var result = alert.showAndWait();
                // An empty result or the cancel button keeps the file and unlocks the window. Only
                // the OK button deletes it.
                if (result.isPresent() && !result.get().getButtonData().isCancelButton()) {
                    target.delete();
                    var information = new Alert(Alert.AlertType.INFORMATION);
                    information.setHeaderText("破損したデータべースを削除しました");
                    information.setContentText("ネットラジオ録音 Xを実行し、正常に起動することを確認してください。");
                    information.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    information.showAndWait();
                    System.exit(0);
                } else {
                    contents.setDisable(false);
                    loading.setVisible(false);
                }
            });
        }
    }

    /**
     * データベースサイズの縮小化を行う
     */
    protected void compactOperation() {
        // Appending _restored to this URL below makes RunScript create DB_restored.mv.db, the file
        // later moved over DB.mv.db.
        var jdbc_url = "jdbc:h2:" + getAppDataPath() + File.separator + "DB";
        var user = "appuser";
        var password = "YOUR_DB_PASSWORD";
        var backupTo = Paths.get(getAppDataPath().toString(), "backup.sql");
        try {
            // Under the default auto-commit, the deletion stays even if a later step fails. The
            // connection closes at the end of this block, before the restored file replaces
            // DB.mv.db.
            try (var c = DriverManager.getConnection(jdbc_url, user, password)) {
                try (var s = c.createStatement()) {
                    // ダウンロード完了している過去の録音を削除
                    s.execute("DELETE FROM record WHERE last_status = 'FINISHED'");
                }
                // バックアップ先に同じ名前のファイルが存在していたら消す
                if (backupTo.toFile().exists()) {
                    Files.delete(backupTo);
                }
                // DBのバックアップ（パス中の単一引用符はSQL文字列用にエスケープする）
                try (var s = c.createStatement()) {
                    // SCRIPT TO dumps schema and data as SQL. A folder named it's data appears as
                    // it''s data inside the quoted path.
                    s.execute("SCRIPT TO '" + backupTo.toString().replace("'", "''") + "'");
                }
            }
            // 復元先に同じ名前のファイルが存在していたら消す
            var restoreTo = Paths.get(getAppDataPath().toString(), "DB_restored.mv.db");
            if (restoreTo.toFile().exists()) {
                Files.delete(restoreTo);
            }
            // バックアップから復元
            RunScript.execute(jdbc_url + "_restored", user, password, backupTo.toString(), Charset.forName("UTF-8"), false);
            // 元のファイル名のデータベースはサイズが縮小されたものに取って代わる
            Files.move(restoreTo, Paths.get(getAppDataPath().toString(), "DB.mv.db"), StandardCopyOption.REPLACE_EXISTING);

            Platform.runLater(() -> {
                var information = new Alert(Alert.AlertType.INFORMATION);
                information.setHeaderText("データべースの縮小が完了しました");
                information.setContentText("ネットラジオ録音 Xを実行し、正常に起動することを確認してください。");
                information.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                information.showAndWait();
                System.exit(0);
            });
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            Platform.runLater(() -> {
                var information = new Alert(Alert.AlertType.ERROR);
                information.setHeaderText("データベースのサイズの縮小が失敗しました");
                information.setContentText("ネットラジオ録音 Xが終了していることを確認し、再度サイズの縮小をお試しください。\n\n何度サイズの縮小を行っても問題が改善しない場合は、サポートセンターまでご連絡ください。");
                information.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                information.showAndWait();
                contents.setDisable(false);
                loading.setVisible(false);
            });
        }
    }

    /**
     * 動作に必要なデータの格納先を取得する
     *
     * @return Windows：%AppData%配下、それ以外：~/Library/Application Support配下のアプリ名のフォルダ
     */
    protected static Path getAppDataPath() {
        // On Windows the folder is Config.APP_NAME under %AppData%. Elsewhere it sits under
        // ~/Library/Application Support, so a home of /Users/u gives /Users/u/Library/Application
        // Support/NETRadio Rokuon X. If AppData is unset, getenv returns null and Paths.get
        // throws.
        return Paths.get(System.getProperty("os.name").startsWith("Windows") ? System.getenv("AppData") : System.getProperty("user.home") + "/Library/Application Support", Config.APP_NAME);
    }
}
