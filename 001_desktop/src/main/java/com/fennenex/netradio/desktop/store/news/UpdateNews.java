/*
 * Fetches a news JSON document on a background thread and publishes the outcome to the store as a
 * NewsModel. check() cancels any unfinished fetch and then starts a new FutureTask on a fresh
 * cached thread pool. The task's done() hook turns the result into a parsed model on success, an
 * empty model on network or parse failure, or no change at all when the task was cancelled. The
 * task field is shared between check() and the worker thread that runs done().
 */
package com.fennenex.netradio.desktop.store.news;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

@Slf4j
@RequiredArgsConstructor
public class UpdateNews {
    @NonNull private final Store store;
    @NonNull private final ExecutorServiceFactory factory;

    private FutureTask<Optional<JSONObject>> task;

    static class Task implements Callable<Optional<JSONObject>> {
        private static final String NEWS_URL = "https://news-feed.example/update/v2/news.json";

        @Override
        public Optional<JSONObject> call() {
            try{
                Connection.Response res = Jsoup.connect(NEWS_URL)
                        .ignoreContentType(true)
                        .method(Connection.Method.GET)
                        .timeout(Config.DEFAULT_TIMEOUT_MILLI_SECOND)
                        .execute();
                final JSONObject json = new JSONObject(res.body());
                return Optional.of(json);
            } catch (IOException e) {
                log.info(e.getMessage(), e);
                return Optional.empty();
            }
        }
    }

    public void check() {
        // Cancelling with interruption makes the old task's done() reach the CancellationException
        // branch, so a stale result cannot overwrite the newer fetch.
        if((Objects.nonNull(task))&&(! task.isDone())) {
            task.cancel(true);
        }
        // Each call gets its own executor. done() shuts it down however the task ends, including
        // on cancellation.
        final ExecutorService executor = factory.newCachedThreadPool();
        task = new FutureTask<Optional<JSONObject>>(new Task()) {
            @Override
            protected void done() {
                try {
                    // 処理が完了したら
                    final Optional<JSONObject> result = get();
                    if (result.isPresent()) {
                        final JSONObject json = result.get();
                        NewsModel newsModel = NewsModel.of(json);
                        store.setNews(newsModel);
                    } else {
                        store.setNews(new NewsModel(false, null, null, null, null));
                    }
                } catch (URISyntaxException | InterruptedException | ExecutionException | JSONException e) {
                    log.error(e.getMessage(), e);
                    store.setNews(new NewsModel(false, null, null, null, null));
                } catch (CancellationException e) {
                    // 新しい取得に置き換えられたので、お知らせは変更しない
                }
                executor.shutdown();
                // Clearing the field lets the next check() skip the cancel step.
                task = null;
            }
        };
        executor.execute(task);
    }
}
