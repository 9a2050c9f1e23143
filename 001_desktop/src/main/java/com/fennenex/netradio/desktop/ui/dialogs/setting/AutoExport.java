/*
 * Edits the automatic-export settings: an on/off checkbox, a destination folder, an output format
 * and a bitrate, each bidirectionally bound to SettingDialogModel. Two listeners on the model
 * manage enablement. One greys out the folder and format controls while export is off. The other
 * enables the bitrate controls only when the chosen format supports a bitrate, and supplies a VBR
 * default when none is set. dispose() removes both listeners and all bindings.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.CheckBoxFlat;
import com.fennenex.netradio.desktop.ui.common.ComboBoxFlat;
import com.fennenex.netradio.desktop.ui.common.FolderChooserField;
import com.fennenex.netradio.desktop.ui.common.InfoGlyph;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import lombok.NonNull;

public class AutoExport extends GridPane implements Disposeable {
    private final SettingDialogModel model;
    private final CheckBoxFlat enableAutoExport = new CheckBoxFlat("録音したファイルを自動的にエクスポートする");
    private final Label exportToLabel = new Label("エクスポート先");
    private final FolderChooserField exportToChooser = new FolderChooserField();
    private final Label convertMethodLabel = new Label("出力形式");
    private final ComboBoxFlat<ConvertMethod> convertMethodComboBox = new ComboBoxFlat<>();
    private final Label bitrateLabel = new Label("ビットレート");
    private final ComboBoxFlat<Bitrate> bitrateComboBox = new ComboBoxFlat<>();
    private final InfoGlyph infoGlyph = new InfoGlyph(48);

    /**
     * These listeners are kept in fields so that dispose() can remove the same instances.
     */
    private final ChangeListener<Boolean> listener;
    private final ChangeListener<ConvertMethod> convertMethodListener;

    public AutoExport(@NonNull final SettingDialogModel model) {
        super();
        this.model = model;

        this.setHgap(5);
        this.setVgap(5);

        // After bindBidirectional, the checkbox first takes the model's value, and then each side
        // mirrors the other.
        enableAutoExport.selectedProperty().bindBidirectional(model.enableAutoExportProperty());
        // The listener only reacts to later changes, so the enabled state for the current value is
        // applied here by hand.
        setAutoExportDisable(!model.getEnableAutoExport());
        // Null values are ignored, and the controls are only toggled when the value actually
        // differs.
        listener = (objectProperty, oldBool, newBool) -> {
            if (Objects.nonNull(newBool)) {
                if (oldBool != newBool) {
                    setAutoExportDisable(!newBool);
                }
            }
        };
        model.enableAutoExportProperty().addListener(listener);

        // 出力形式がビットレート指定に対応している場合のみビットレートを選択可能にする
        final var convertMethod = model.getConvertMethod();
        // Bitrate enablement depends only on the format, not on the checkbox. For example,
        // switching to a format whose isEnableBitrate() is true while the model bitrate is null
        // sets the bitrate to VBR, and through the binding VBR then appears in the combo box.
        final Consumer<ConvertMethod> updateBitrate = newConvertMethod -> {
            if (Objects.nonNull(newConvertMethod)) {
                bitrateLabel.setDisable(!newConvertMethod.isEnableBitrate());
                bitrateComboBox.setDisable(!newConvertMethod.isEnableBitrate());
                if (newConvertMethod.isEnableBitrate() && Objects.isNull(model.getBitrate())) {
                    model.setBitrate(Bitrate.VBR);
                }
            } else {
                // With no format chosen, the bitrate controls stay disabled.
                bitrateLabel.setDisable(true);
                bitrateComboBox.setDisable(true);
            }
        };
        convertMethodListener = (observable, oldValue, newValue) -> {
            if (oldValue != newValue) {
                updateBitrate.accept(newValue);
            }
        };
        // This runs once for the format already in the model, because the listener added next
        // fires only on later changes.
        updateBitrate.accept(convertMethod);

        model.convertMethodProperty().addListener(convertMethodListener);

        // The folder field's text and the model's export path mirror each other.
        exportToChooser.getField().textProperty().bindBidirectional(model.exportToProperty());

        // The format list holds every ConvertMethod constant, in declaration order.
        final var convertMethods = FXCollections.observableArrayList(ConvertMethod.values());
        convertMethodComboBox.getItems().addAll(convertMethods);
        convertMethodComboBox.valueProperty().bindBidirectional(model.convertMethodProperty());


        final var bitrates = FXCollections.observableArrayList(Bitrate.values());
        bitrateComboBox.getItems().addAll(bitrates);
        bitrateComboBox.valueProperty().bindBidirectional(model.bitrateProperty());

        infoGlyph.setPopupMessage("ビットレートは MP3 出力時のみ指定できます。");

        // The checkbox spans all four columns of row 0. Everything else starts at column 1, so the
        // 20-pixel column 0 indents the dependent controls beneath the checkbox.
        GridPane.setConstraints(enableAutoExport, 0, 0, 4, 1);
        GridPane.setConstraints(exportToLabel, 1, 1, 3, 1);
        GridPane.setConstraints(exportToChooser, 1, 2, 3, 1);
        GridPane.setConstraints(convertMethodLabel, 1, 3);
        GridPane.setConstraints(bitrateLabel, 2, 3);
        GridPane.setConstraints(convertMethodComboBox, 1, 4);
        GridPane.setConstraints(bitrateComboBox, 2, 4);
        GridPane.setConstraints(infoGlyph, 3, 4);

        // The fixed column widths are 20, 140, 110 and 220 pixels.
        final var column0 = new ColumnConstraints(20);
        final var column1 = new ColumnConstraints(140);
        final var column2 = new ColumnConstraints(110);
        final var column3 = new ColumnConstraints(220);

        this.getColumnConstraints().addAll(column0, column1, column2, column3);

        this.getChildren().addAll(
                enableAutoExport,
                exportToLabel,
                exportToChooser,
                convertMethodLabel,
                convertMethodComboBox,
                bitrateLabel,
                bitrateComboBox,
                infoGlyph);
    }

    /**
     * Only these four controls are touched here; the bitrate label and combo box stay under the
     * control of updateBitrate.
     */
    protected void setAutoExportDisable(@NonNull final Boolean isDisable) {
        exportToLabel.setDisable(isDisable);
        exportToChooser.setDisable(isDisable);
        convertMethodLabel.setDisable(isDisable);
        convertMethodComboBox.setDisable(isDisable);
    }

    @Override
    public void dispose() {
        // Removing the listeners and the bidirectional bindings leaves the model with no reference
        // back to this pane.
        model.enableAutoExportProperty().removeListener(listener);
        model.convertMethodProperty().removeListener(convertMethodListener);

        infoGlyph.dispose();

        enableAutoExport.selectedProperty().unbindBidirectional(model.enableAutoExportProperty());
        exportToChooser.getField().textProperty().unbindBidirectional(model.exportToProperty());
        convertMethodComboBox.valueProperty().unbindBidirectional(model.convertMethodProperty());
        convertMethodComboBox.getItems().clear();
        bitrateComboBox.valueProperty().unbindBidirectional(model.bitrateProperty());
        bitrateComboBox.getItems().clear();

        this.getColumnConstraints().clear();
        this.getChildren().clear();
    }
}
