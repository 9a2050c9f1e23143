/*
 * Form for the wizard's first page. A radio group picks either a user-chosen folder or the
 * recorder's save location, and the folder row is enabled only while the folder option is
 * selected. The folder field is bound both ways to the shared target property. isValid checks the
 * chosen source and shows a warning dialog on failure, then writes the resolved path into that
 * property. dispose removes the listener and the binding.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.firststep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.FolderChooserField;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.NonNull;

public class FirstStepContent extends VBox implements Disposeable {

    @NonNull
    private final StringProperty targetProperty;
    private final RadioButton choiceFolder = new RadioButton("指定フォルダ内のファイルをインポート");
    private final Label label = new Label("フォルダー");
    private final FolderChooserField folderChooserField = new FolderChooserField();
    private final BorderPane secondRow = new BorderPane();
    private final VBox firstItem = new VBox(new Node[]{choiceFolder, secondRow});
    private final RadioButton netRadioRecorder = new RadioButton("ネットラジオレコーダー7/8");
    private final ToggleGroup group = new ToggleGroup();
    /**
     * Kept in a field so dispose can remove the same listener instance that was added.
     */
    private final ChangeListener<Boolean> listener;

    public FirstStepContent(@NonNull StringProperty targetProperty) {
        super();
        this.targetProperty = targetProperty;
        this.getStyleClass().add("content");
        this.setSpacing(10);
        this.firstItem.setSpacing(5);
        this.choiceFolder.setToggleGroup(group);
        this.netRadioRecorder.setToggleGroup(group);
        // Two-way binding: typing updates the shared property, and setting the property also
        // replaces the field's text, as isValid does for the recorder path.
        this.folderChooserField.getField().textProperty().bindBidirectional(targetProperty);
        BorderPane.setAlignment(this.label, Pos.CENTER_LEFT);
        this.secondRow.getStyleClass().add("secondstep-row");
        this.secondRow.setLeft(this.label);
        this.secondRow.setCenter(this.folderChooserField);
        // Selected before the listener is registered, so no change event fires here. The row
        // starts enabled by default, which already matches this selection.
        this.choiceFolder.setSelected(true);
        this.getChildren().addAll(new Node[]{firstItem, netRadioRecorder});
        // Toggles the folder row with the folder option. Deselecting it, for example by picking
        // the recorder option, disables the row, and reselecting it enables the row.
        this.listener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                if (oldValue != newValue) {
                    if (newValue) {
                        this.secondRow.setDisable(false);
                    } else {
                        this.secondRow.setDisable(true);
                    }
                }
            }
        };
        this.choiceFolder.selectedProperty().addListener(listener);
    }

    /**
     * Each failure shows a modal warning owned by this pane's window, so the pane must be in a
     * showing scene when this is called.
     */
    public Boolean isValid() {
        if (choiceFolder.isSelected()) {
            final String folder = folderChooserField.getField().getText();
            if (Util.isNullOrEmpty(folder)) {
                final SimpleAlertDialog dialog = SimpleAlertDialog.of(Alert.AlertType.WARNING, "次に進むには、先にフォルダーを指定してください。");
                dialog.initOwner(this.getScene().getWindow());
                dialog.showAndWait();
                return false;
            }
            // Only existence is checked, so a path to a regular file also passes here.
            if (!Paths.get(folder).toFile().exists()) {
                final SimpleAlertDialog dialog = SimpleAlertDialog.of(Alert.AlertType.WARNING, "指摘されたフォルダーが見つかりません。再度指定してください。");
                dialog.initOwner(this.getScene().getWindow());
                dialog.showAndWait();
                return false;
            }
            targetProperty.set(folder);
        } else {
            // The recorder option ignores the folder field and uses the fixed path from
            // Util.getNetRadioRecorderPath.
            final Path path = Util.getNetRadioRecorderPath();
            if (!path.toFile().exists()) {
                final SimpleAlertDialog dialog = SimpleAlertDialog.of(Alert.AlertType.WARNING, "ネットラジオレコーダーのファイル保存先が見つかりません。\n\n保存先を変更している場合は「指定フォルダ内のファイルをインポート」を選択して、フォルダーを直接選択してください。");
                dialog.initOwner(this.getScene().getWindow());
                dialog.showAndWait();
                return false;
            }
            targetProperty.set(path.toString());
        }
        return true;
    }

    @Override
    public void dispose() {
        this.choiceFolder.selectedProperty().removeListener(this.listener);
        this.folderChooserField.getField().textProperty().unbindBidirectional(targetProperty);
    }

}
