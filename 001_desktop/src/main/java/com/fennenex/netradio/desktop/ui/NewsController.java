/*
 * Connects the news panel in the FXML view to the shared store. On initialize, it uses the store's
 * current news model if one is already loaded. Otherwise it waits for the store's news property to
 * receive its first non-null value, and the listener then removes itself. initNews shows the panel
 * only when the model reports that news exists, and a click then opens a modal news dialog owned
 * by the panel's window, which is disposed once it closes.
 */
package com.fennenex.netradio.desktop.ui;

import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.news.NewsModel;
import com.fennenex.netradio.desktop.ui.dialogs.news.NewsDialog;

import java.io.IOException;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NewsController {

    private static final Store store = Store.INSTANCE;

    @FXML
    private StackPane news;

    private ChangeListener<NewsModel> newsListener;

    @FXML
    protected void initialize() {

        NewsModel newsModel = store.getNews();
        if (Objects.nonNull(newsModel)) {
            initNews(newsModel);
        } else {
            // The listener removes itself before calling initNews, so a later model published by
            // the store does not reach this controller.
            newsListener = (observable, oldValue, newValue) -> {
                if (oldValue != newValue && Objects.nonNull(newValue)) {
                    // クリーンアップ
                    store.newsProperty().removeListener(newsListener);

                    // 初期化処理
                    initNews(newValue);
                }
            };
            store.newsProperty().addListener(newsListener);
        }
    }

    protected void initNews(@NonNull NewsModel newsModel) {

        // Visibility is set before the early return, so a model without news hides the panel and
        // no click handler is installed.
        news.setVisible(newsModel.isExist());
        if (!newsModel.isExist()) {
            return;
        }

        news.setOnMouseClicked(e -> {
            try {
                NewsDialog dialog = new NewsDialog(newsModel);
                dialog.initOwner(news.getScene().getWindow());
                dialog.showAndWait();
                dialog.dispose();
            } catch (IOException err) {
                log.error(err.getMessage(), err);
            }
        });
    }
}
