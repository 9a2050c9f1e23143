/*
 * Offers a platform-specific option to keep the machine from sleeping so scheduled recordings run.
 * On Windows 10 or later it is a single checkbox. On a Mac the checkbox comes with an
 * administrator-password row and a test button. On a Mac without administrator rights, the whole
 * section is shown disabled and nothing is bound to the model. On any other platform the pane
 * stays empty. Because of this, dispose() checks for null on each piece that only some branches
 * create.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.CheckBoxFlat;
import com.fennenex.netradio.desktop.ui.common.InfoGlyph;
import com.fennenex.netradio.desktop.ui.common.PasswordFieldFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ForceWakeUp extends VBox implements Disposeable {
    private final SettingDialogModel model;
    /**
     * This stays null unless one of the init methods runs. password is created only on a Mac, and
     * listener is set only in the Mac administrator case.
     */
    private CheckBoxFlat forceWakeUp;
    private PasswordFieldFlat password = null;
    private ChangeListener<Boolean> listener;
    private final InfoGlyph infoGlyph = new InfoGlyph(78);
    private final HBox firstRow = new HBox();
    private final GridPane secondRow = new GridPane();

    public ForceWakeUp(@NonNull final SettingDialogModel model) {
        super();
        this.model = model;
        this.setSpacing(5);

        // The Windows check is tried first, and the Mac branch runs only if it is false.
        if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
            initWindows10Later();
        } else if (Platform.isMac()) {
            initMac();
        }
    }

    /**
     * Windows shows just the checkbox and the info glyph, with the checkbox bound to the model's
     * forceWakeUp.
     */
    protected void initWindows10Later() {
        forceWakeUp = new CheckBoxFlat("本ソフトウェア起動時はスリープをブロックする");

        firstRow.getChildren().addAll(forceWakeUp, infoGlyph);
        firstRow.setAlignment(Pos.CENTER_LEFT);
        firstRow.setSpacing(5.0);

        forceWakeUp.setSelected(model.isForceWakeUp());
        forceWakeUp.selectedProperty().bindBidirectional(model.forceWakeUpProperty());

        infoGlyph.setPopupMessage("""
                スリープや休止状態により予約録音がうまく行えない場合は、
                このオプションを有効にして、本ソフトウェアを終了しないでください。
                ※電源断やログオフに対しては効果がありません。
                """);

        this.getChildren().addAll(firstRow);
    }

    protected void initMac() {
        forceWakeUp = new CheckBoxFlat("スリープの解除やシャットダウンを行う（要管理者パスワード）");
        final var label = new Label("管理者ユーザーのパスワード");
        final var button = new ButtonFlat("テスト");
        password = new PasswordFieldFlat();

        firstRow.getChildren().addAll(forceWakeUp, infoGlyph);
        firstRow.setAlignment(Pos.CENTER_LEFT);
        secondRow.setAlignment(Pos.CENTER_LEFT);

        secondRow.setVgap(5.0);
        secondRow.setHgap(5.0);
        // Column 0 is a 20-pixel empty indent, so the password row sits under the checkbox text.
        // Columns 1 to 3 hold the label, the field and the button.
        secondRow.add(label, 1, 0);
        secondRow.add(password, 2, 0);
        secondRow.add(button, 3, 0);

        final var column0 = new ColumnConstraints(20);
        final var column1 = new ColumnConstraints(195);
        final var column2 = new ColumnConstraints(214);
        final var column3 = new ColumnConstraints(60);

        secondRow.getColumnConstraints().addAll(column0, column1, column2, column3);

        // The checkbox and password are bound to the model only when Util.isAdmin() is true.
        // Otherwise the model is left untouched.
        if (Util.isAdmin()) {
            infoGlyph.setPopupMessage("""
                    録音完了時にパソコンのシャットダウンや、次の予約録音の開始5分前に
                    スリープを解除します。（パスワードを暗号化して保存されます）
                    ※ 電源断やログオフに対しては効果がありません。"""
            );

            forceWakeUp.setSelected(model.isForceWakeUp());
            forceWakeUp.selectedProperty().bindBidirectional(model.forceWakeUpProperty());

            password.setText(model.getSuDoPassword());
            // The password field and the model's suDoPassword mirror each other.
            password.textProperty().bindBidirectional(model.suDoPasswordProperty());

            // The test button checks the typed password with Util.isSudoSuccess and reports the
            // result in an alert owned by this pane's window. showAndWait blocks until the alert
            // is closed, and nothing is saved here.
            button.setOnAction((event) -> {
                if (Util.isSudoSuccess(password.getText())) {
                    final var dialog = SimpleAlertDialog.of(Alert.AlertType.INFORMATION, "パスワードの確認が成功しました");

                    dialog.initOwner(getScene().getWindow());
                    dialog.showAndWait();
                } else {
                    final var dialog = SimpleAlertDialog.of(Alert.AlertType.ERROR, """
                            パスワードの確認が失敗しました
                            再度入力してください""");

                    dialog.initOwner(getScene().getWindow());
                    dialog.showAndWait();
                }
            });

            // The password row is enabled only while the checkbox is checked. The state is set
            // here for the current value, and the listener handles later toggles.
            secondRow.setDisable(!forceWakeUp.isSelected());
            listener = (objectProperty, oldBool, newBool) -> {
                if (Objects.nonNull(newBool)) {
                    if (oldBool != newBool) {
                        secondRow.setDisable(!newBool);
                    }
                }
            };
            forceWakeUp.selectedProperty().addListener(listener);
        } else {
            // Without administrator rights, the rows are still added below but the whole section
            // is disabled.
            this.setDisable(true);
        }

        this.getChildren().addAll(firstRow, secondRow);
    }

    @Override
    public void dispose() {
        if (Objects.nonNull(listener)) {
            forceWakeUp.selectedProperty().removeListener(listener);
        }
        // forceWakeUp only exists when one of the two init branches ran.
        if (Objects.nonNull(forceWakeUp)) {
            forceWakeUp.selectedProperty().unbindBidirectional(model.forceWakeUpProperty());
        }

        if (Objects.nonNull(password)) {
            password.textProperty().unbindBidirectional(model.suDoPasswordProperty());
            password.dispose();
        }
        // The info glyph is created with the pane, so it is disposed whatever branch ran.
        infoGlyph.dispose();

        // Clearing these is harmless even when a branch never filled them.
        secondRow.getColumnConstraints().clear();
        secondRow.getChildren().clear();
        firstRow.getChildren().clear();
        this.getChildren().clear();
    }
}
