/*
 * Editable text field with a browse button on its right. The button opens a directory chooser that
 * starts at the folder typed in the field, or at the document folder from Util when that path does
 * not exist. It then writes the chosen folder back into the field, which callers read through the
 * getters.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.util.Util;

import java.io.File;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

import lombok.Getter;

public class FolderChooserField extends BorderPane {

    @Getter
    private final TextFieldFlat field;

    @Getter
    private final ButtonFlat button;

    public FolderChooserField() {

        field = new TextFieldFlat();
        field.setEditable(true);

        button = new ButtonFlat("参照");
        button.setOnAction(e -> {

            // フォルダ
            File folder = Paths.get(field.getText()).toFile();
            // Example: a field holding a folder that was deleted falls back to the document
            // folder, so the chooser always gets an existing starting directory.
            if (!folder.exists()) {
                folder = Util.getDocumentPath().toFile();
            }

            // 参照ダイアログ
            DirectoryChooser dc = new DirectoryChooser();
            dc.setInitialDirectory(folder);
            File result = dc.showDialog(getScene().getWindow());

            // メインフィールドの更新
            if (Objects.nonNull(result)) {
                field.setText(result.toPath().toString());
            }
        });

        // 参照ボタンにマージン追加
        BorderPane.setMargin(button, new Insets(0, 0, 0, 5));

        // 画面レイアウトを構築
        setCenter(field);
        // The 5 pixel left margin set above separates the button from the field.
        setRight(button);
    }
}
