/*
 * Lays out the tag editing form and keeps each field two-way bound to a MetaData property or to
 * the shared file name property, so edits land in those objects as they are typed. Pressing OK
 * runs handle first, and handle can stop the dialog from closing. dispose undoes every binding and
 * the OK filter, and must run once the form is no longer shown.
 */
package com.fennenex.netradio.desktop.ui.dialogs.edittag;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.ImageSelector;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.common.TextAreaFlat;
import com.fennenex.netradio.desktop.ui.common.TextFieldFlat;
import com.fennenex.netradio.desktop.ui.common.TextInputWithLabel;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import lombok.NonNull;

import org.apache.commons.io.FilenameUtils;

public class EditTagDialogPane extends AbstractDialogPane
        implements Disposeable, EventHandler<ActionEvent> {

    private final MetaData metaData;

    /**
     * Shared with EditTagDialog, which exposes it as its fileName, so the name typed here is read
     * from there.
     */
    private final StringProperty fileNameProperty;

    private final TextInputWithLabel fileName = new TextInputWithLabel("ファイル名",
            new TextFieldFlat());

    private final TextInputWithLabel title = new TextInputWithLabel("タイトル",
            new TextFieldFlat());

    private final TextInputWithLabel artist = new TextInputWithLabel("アーティスト",
            new TextFieldFlat());

    private final TextInputWithLabel album = new TextInputWithLabel("アルバム",
            new TextFieldFlat());

    private final TextInputWithLabel genre = new TextInputWithLabel("ジャンル",
            new TextFieldFlat());

    private final VBox leftColumn = new VBox(artist, album, genre);

    private final ImageSelector artwork = new ImageSelector("アートワーク");

    private final BorderPane rowMiddle = new BorderPane();

    private final TextInputWithLabel comment = new TextInputWithLabel("コメント",
            new TextAreaFlat());

    private final VBox content = new VBox(fileName, title, rowMiddle, comment);

    /**
     * The name at construction time, which handle uses to tell a rename apart from keeping the
     * same file.
     */
    private final String originalFileName;

    private final Setting setting;

    public EditTagDialogPane(@NonNull MetaData metaData, @NonNull StringProperty fileNameProperty,
            @NonNull Setting setting) {
        this.metaData = metaData;
        this.fileNameProperty = fileNameProperty;
        this.originalFileName = fileNameProperty.get();
        this.setting = setting;

        getStylesheets().add(EditTagDialogPane.class.getResource("EditTagDialog.css").toExternalForm());

        setMinWidth(564d);
        setMinHeight(504d);

        // These bindings are live, so metaData already holds the edits even when the dialog is
        // cancelled, and callers have to check which button closed it.
        title.getTextInput().textProperty().bindBidirectional(metaData.titleProperty());
        artist.getTextInput().textProperty().bindBidirectional(metaData.artistProperty());
        album.getTextInput().textProperty().bindBidirectional(metaData.albumProperty());
        genre.getTextInput().textProperty().bindBidirectional(metaData.genreProperty());
        artwork.getView().fitWidthProperty().set(154d);
        artwork.getImageProperty().bindBidirectional(metaData.coverArtProperty());
        comment.getTextInput().textProperty().bindBidirectional(metaData.commentProperty());
        fileName.getTextInput().textProperty().bindBidirectional(fileNameProperty);

        rowMiddle.setCenter(leftColumn);
        rowMiddle.setRight(artwork);

        leftColumn.setSpacing(18d);
        leftColumn.getStyleClass().add("left-column");

        ((TextArea) comment.getTextInput()).setPrefRowCount(3);
        ((TextArea) comment.getTextInput()).setWrapText(true);

        content.getStyleClass().add("content");
        content.setSpacing(18d);
        content.setPadding(new Insets(20d, 30d, 20d, 30d));
        setContent(content);

        getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The filter is attached on a later FX pulse, after construction has finished. Because it
        // is a filter rather than a handler, handle can consume the action before the dialog
        // reacts to OK.
        Platform.runLater(() -> {
            lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, this);
        });
    }

    /**
     * Validates the file name when OK is pressed. Each failing check shows a warning and consumes
     * the event so the dialog stays open, and a name that passes every check lets the event
     * through untouched.
     */
    @Override
    public void handle(ActionEvent e) {
        var name = fileName.getTextInput().getText();

        if (Util.isNullOrEmpty(name)) {
            SimpleAlertDialog.of(AlertType.WARNING, "ファイル名は空にできません").showAndWait();
            e.consume();
        } else {
            var extension = FilenameUtils.getExtension(name);
            // The extension is compared ignoring case, so "show.M4A" passes while "show.mp3" or
            // "show" (empty extension) is refused.
            if (Util.isNullOrEmpty(extension) || !extension.equalsIgnoreCase("m4a")) {
                SimpleAlertDialog.of(AlertType.WARNING, "拡張子は .m4a 以外に変更できません").showAndWait();
                e.consume();
            } else {
                // The existence check runs only when the name changed ignoring case, so changing
                // only case, for example "a.m4a" to "A.m4a", skips it.
                if (!originalFileName.equalsIgnoreCase(name)) {
                    var path = setting.getSaveFolderPath();
                    var file = Paths.get(path, name).toFile();
                    if (file.exists()) {
                        SimpleAlertDialog.of(AlertType.WARNING, "同じ名前のファイルが既に存在します。別の名前を指定してください。").showAndWait();
                        e.consume();
                    }
                }
            }
        }
    }

    /**
     * Runs from the dialog's hidden handler and from EditTagDialog.dispose, so it can run twice.
     * Each field is unbound from its model property before the field itself is disposed.
     */
    @Override
    public void dispose() {
        title.getTextInput().textProperty().unbindBidirectional(metaData.titleProperty());
        title.dispose();

        artist.getTextInput().textProperty().unbindBidirectional(metaData.artistProperty());
        artist.dispose();

        album.getTextInput().textProperty().unbindBidirectional(metaData.albumProperty());
        album.dispose();

        genre.getTextInput().textProperty().unbindBidirectional(metaData.genreProperty());
        genre.dispose();

        artwork.getImageProperty().unbindBidirectional(metaData.coverArtProperty());
        artwork.dispose();

        comment.getTextInput().textProperty().unbindBidirectional(metaData.commentProperty());
        comment.dispose();

        fileName.getTextInput().textProperty().unbindBidirectional(fileNameProperty);
        fileName.dispose();

        // After a first call clears the button types, lookupButton finds no OK button and returns
        // null, which is why the removal is guarded.
        var ok = lookupButton(ButtonType.OK);
        if (ok != null) {
            ok.removeEventFilter(ActionEvent.ACTION, this);
        }
        getButtonTypes().clear();
    }

}
