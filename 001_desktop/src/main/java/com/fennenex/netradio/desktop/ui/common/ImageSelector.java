/*
 * Labelled image picker: a label sits above a field that stacks a preview image with a small
 * picture-icon button in its bottom-right corner. The current image lives in imageProperty as a
 * BufferedImage. setImage fills it either by reading a URL or by taking an image directly. A
 * change listener turns each new non-null value into a JavaFX Image and shows it in the preview on
 * the FX thread. The button opens a file chooser limited to common image extensions and passes the
 * chosen file's URI to setImage. dispose detaches the listener and empties the layout.
 */
package com.fennenex.netradio.desktop.ui.common;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImageSelector extends VBox implements Disposeable {

    private final Label                                  label;
    @Getter
    private final StackPane                              field    = new StackPane();
    @Getter
    private final SimpleObjectProperty<BufferedImage>    imageProperty;
    @Getter
    private final ImageView                              view     = new ImageView();
    private final SVGPath                                icon     = new SVGPath();
    private final Button                                 button   = new Button("", icon);
    /**
     * Kept in a field so dispose can remove the same listener instance that the constructor
     * registered.
     */
    private final ChangeListener<BufferedImage>          listener;

    public ImageSelector(String label) {
        // With a null url no image is read and the preview starts empty.
        this(label, null);
    }

    public ImageSelector(String label, String url) {

        // デザイン定義
        setSpacing(5);
        getStyleClass().add("image-field-flat");
        getStylesheets().add(ImageSelector.class.getResource("ImageSelector.css").toExternalForm());

        // ボタンアイコン設定
        icon.setContent(
                "M16,3 L2,3 C0.8954305,3 2.22044605e-16,3.8954305 0,5 L0,15 C2.22044605e-16,16.1045695 0.8954305,17 2,17 L16,17 C17.1045695,17 18,16.1045695 18,15 L18,5 C18,3.8954305 17.1045695,3 16,3 Z M2,14 L5.5,9.5 L8,12.5 L11.5,8 L16,14 L2,14 Z M3,0 L15,0 C16.1045695,0 17,0.8954305 17,2 L1,2 C1,0.8954305 1.8954305,0 3,0 Z");
        icon.setFill(Color.web("#BFBFBF"));

        // サムネイル画像設定
        imageProperty = new SimpleObjectProperty<>();

        // ラベル名
        this.label = new Label(label);

        // コントロール初期化
        view.setPreserveRatio(true);
        icon.getStyleClass().add("icon");
        button.getStyleClass().add("button");
        field.getStyleClass().add("field");

        // ボタン配置
        StackPane.setAlignment(button, Pos.BOTTOM_RIGHT);

        // コントロール配置
        field.getChildren().addAll(view, button);
        getChildren().addAll(this.label, field);

        // ファイル選択画面
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            FileChooser fileChooser = new FileChooser();

            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Image Files", "*.bmp", "*.gif", "*.jpg", "*.jpeg", "*.png"));

            // The dialog owner is the parent's window, so the selector must be attached to a scene
            // when the button is clicked.
            File file = fileChooser.showOpenDialog(getParent().getScene().getWindow());
            if (Objects.nonNull(file)) {
                setImage(file.toURI().toString());
            }
        });

        // プロパティ変更リスナー設定
        listener = (observable, oldVal, newVal) -> {
            // Null values are ignored, so setting the property to null leaves the last preview on
            // screen.
            if (Objects.nonNull(newVal) && (oldVal != newVal)) {
                // The preview update is deferred with runLater, so setImage may be called off the
                // FX thread and the view still changes on it.
                Platform.runLater(() -> {
                    view.setImage(new Image(Util.bufferedImageToInputStream(newVal)));
                });
            }
        };

        // プロパティ変更リスナー登録
        imageProperty.addListener(listener);

        // 初期化処理
        setImage(url);
    }

    /**
     * 画像変更
     * @param url 画像URL
     */
    public void setImage(String url) {

        if (Objects.nonNull(url)) {
            try {
                // サムネイル画像設定
                BufferedImage image = ImageIO.read(new URL(url));
                imageProperty.set(image);
            } catch (IOException e) {
                // A malformed URL or read failure is only logged; imageProperty keeps its previous
                // value.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 画像変更
     * @param image 画像
     */
    public void setImage(@NonNull BufferedImage image) {
        // The same listener as for URLs updates the preview, also asynchronously.
        imageProperty.set(image);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {

        // Cleanup
        imageProperty.removeListener(listener);
        // The stack pane is emptied before this box, so the view and button are detached from the
        // field as well.
        field.getChildren().clear();
        getChildren().clear();
    }

}
