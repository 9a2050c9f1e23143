package com.fennenex.netradio.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.news.NewsModel;
import com.fennenex.netradio.desktop.store.news.UpdateNews;
import com.fennenex.netradio.desktop.ui.dialogs.about.AboutDialog;
import com.fennenex.netradio.desktop.ui.dialogs.about.DependencyModel;
import com.fennenex.netradio.desktop.ui.dialogs.checkforupdates.CheckForUpdatesDialog;
import com.fennenex.netradio.desktop.ui.dialogs.news.NewsDialog;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.time.Duration;
import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The menu's "check for updates" and "about" dialogs and the news pane's dialog, against the stand-in.
 */
class MenuDialogsTest {

    @BeforeAll
    static void start() throws Exception {
        Fx.startToolkit();
    }

    @Test
    void checkForUpdatesClosesWhenTheCheckEndsAndOffersNoSameVersion() throws Exception {
        var updater = Service.INSTANCE.getUpdater();
        var dialog = Fx.call(() -> {
            var d = new CheckForUpdatesDialog(updater);
            d.show();
            return d;
        });
        Fx.waitFor(Duration.ofSeconds(30), () -> updater.isChecked() && !call(dialog::isShowing));
        // The stand-in's (or the bundled) info.json names 2.0.0, the version running here.
        assertNull(updater.getInfo());
        Fx.run(dialog::dispose);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aboutListsTheBundledDependencies() throws Exception {
        var modules = Fx.call(() -> {
            var table = (TableView<DependencyModel>) new AboutDialog().getDialogPane().lookup(".table-view");
            return table.getItems().stream().map(d -> ((Pair<String, ?>) d.moduleProperty().get()).getKey()).toList();
        });
        assertEquals("ffmpeg 4.2.1", modules.get(0));
        assertTrue(modules.stream().anyMatch(m -> m.startsWith("org.openjfx:javafx-controls")), modules.toString());
        assertTrue(modules.stream().noneMatch(m -> m.startsWith("com.fennenex:iitunes")));
    }

    @Test
    void theNewsFeedFillsTheNewsDialog() throws Exception {
        new UpdateNews(Store.INSTANCE, new ExecutorServiceFactory()).check();
        Fx.waitFor(Duration.ofSeconds(30), () -> Objects.nonNull(Store.INSTANCE.getNews()));
        var news = Store.INSTANCE.getNews();
        assertTrue(news.isExist());
        assertEquals("スタンドインからのお知らせ", news.getTitle());
        var texts = Fx.call(() -> new NewsDialog(news).getDialogPane().lookupAll(".label").stream()
            .map(l -> ((Label) l).getText()).toList());
        assertTrue(texts.contains(news.getTitle()) && texts.contains(news.getMessage()), texts.toString());

        // A second check while the first fetch still runs cancels and replaces it.
        var updateNews = new UpdateNews(Store.INSTANCE, new ExecutorServiceFactory());
        updateNews.check();
        updateNews.check();
    }

    @Test
    void aNewsImageThatCannotBeLoadedShowsTheFailureIcon() throws Exception {
        var pane = Fx.call(() -> new NewsDialog(new NewsModel(true, "お知らせ", "本文", "", null)).getDialogPane());
        var icon = pane.lookup("#failedIcon");
        Fx.waitFor(Duration.ofSeconds(10), icon::isVisible);
        assertFalse(Fx.call(() -> pane.lookup("#progress").isVisible()));
    }

    private static boolean call(java.util.concurrent.Callable<Boolean> callable) {
        try {
            return Fx.call(callable);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
