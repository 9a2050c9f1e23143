/*
 * Shows the library pane in a real window over a temporary save folder of ffmpeg-generated audio,
 * then checks what the shared LibraryModel lists as files are moved in, edited, removed and
 * played. New files are written in a separate sources folder and then moved into the save folder,
 * so the save folder only receives finished files. The model and folder are shared by every test,
 * so each test waits for its own file by name. Reads and writes of UI state go through the FX
 * thread via Fx.run and Fx.call.
 */
package com.fennenex.netradio.desktop.ui.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.library.LibraryModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library tab (ライブラリ) as the program shows it: the save folder's m4a files, the side-pane
 * filters, files copied in, editing tags with renaming, deleting.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryPaneTest {

    /**
     * Shared by every test; its files accumulate across the class.
     */
    @TempDir
    static Path saveFolder;
    /**
     * Files are created here first, outside the folder the library reads.
     */
    @TempDir
    static Path sources;

    private static final LibraryModel model = Store.INSTANCE.getLibraryModel();
    /**
     * Set once in start and used for every node lookup.
     */
    private static Parent pane;

    @BeforeAll
    static void start() throws Exception {
        // One tagged m4a, an mp3 and an empty m4a: the initial listing must show only a.m4a.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=A", "-metadata", "genre=Jazz",
            saveFolder.resolve("a.m4a").toString());
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", saveFolder.resolve("b.mp3").toString());
        Files.createFile(saveFolder.resolve("empty.m4a"));
        // Must come before Fx.startServices so the library scans this folder.
        Service.INSTANCE.getPreference().getSetting().setSaveFolderPath(saveFolder.toString());
        Fx.startServices();
        // Initialises the model, loads the pane and shows it at 1000×700, so layout and lookups
        // work.
        pane = Fx.call(() -> {
            model.init();
            var root = (Parent) FXMLLoader.load(LibraryPaneController.class.getResource("LibraryPane.fxml"));
            var stage = new Stage();
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
            return root;
        });
        // Waits until the date tree can be found before any test runs.
        Fx.waitFor(Duration.ofSeconds(20), () -> call(() -> pane.lookup("#dateTree") != null));
    }

    /**
     * The only ordered test, so it runs before the others add files and still sees the initial
     * listing.
     */
    @Test
    @Order(1)
    void listsTheM4aFilesAndFiltersThemBySidePane() throws Exception {
        // The first scan lists m4a files with content only.
        assertEquals(List.of("a.m4a"), call(() -> names(model.getLibraryList())));
        // A date selected in the side pane while a file arrives: the shown list stays whole.
        Fx.run(() -> tree("#dateTree").getSelectionModel().select(1));
        // Moves a file in while that date is selected.
        moveIn("d.m4a", "genre=News");
        // The filtered list must match the full list, including the new file.
        assertEquals(call(() -> names(model.getLibraryList())), call(() -> names(model.filteredLibraryListProperty())));

        // The genre tree's second row narrows the list to a.m4a.
        Fx.run(() -> tree("#genreTree").getSelectionModel().select(1));
        assertEquals(List.of("a.m4a"), call(() -> names(model.filteredLibraryListProperty())));
        // Row 0 is selected again so later tests start unfiltered.
        Fx.run(() -> tree("#genreTree").getSelectionModel().select(0));
    }

    @Test
    void listsAFileWhoseCoverArtDecodesToACustomImageType() throws Exception {
        // A 16-bit RGBA PNG decodes to a BufferedImage of TYPE_CUSTOM.
        var cover = sources.resolve("cover.png");
        // One 40×30 red frame saved as a 16-bit RGBA PNG.
        Fx.ffmpeg("-f", "lavfi", "-i", "color=red:s=40x30", "-frames:v", "1", "-pix_fmt", "rgba64be", cover.toString());
        // The cover is copied without re-encoding as an attached picture, so the file keeps the
        // 16-bit image.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-i", cover.toString(), "-map", "0", "-map", "1", "-c:v", "copy",
            "-disposition:v", "attached_pic", sources.resolve("art.m4a").toString());
        Files.move(sources.resolve("art.m4a"), saveFolder.resolve("art.m4a"));
        // Being listed within the wait is the assertion.
        Fx.waitFor(Duration.ofSeconds(10), () -> call(() -> names(model.getLibraryList())).contains("art.m4a"));
    }

    @Test
    void editWritesTheTagsAndRenamesTheFile() throws Exception {
        select(moveIn("e.m4a", "title=E"));
        // Fired with Platform.runLater, so the test does not wait on the button's handler; the
        // dialog is then found by polling.
        Platform.runLater(() -> ((Button) pane.lookup("#edit")).fire());
        var dialog = dialog();
        Fx.run(() -> {
            // In lookup order, field 0 holds the file name and field 4 the genre.
            var fields = dialog.lookupAll(".text-field").stream().map(TextField.class::cast).toList();
            fields.get(0).setText("renamed.m4a");
            fields.get(4).setText("Talk");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        var renamed = saveFolder.resolve("renamed.m4a");
        // Waits for the renamed file, then checks the old name is gone.
        Fx.waitFor(Duration.ofSeconds(10), () -> Files.exists(renamed));
        assertFalse(Files.exists(saveFolder.resolve("e.m4a")));
        var meta = MetaData.of(renamed).orElseThrow();
        // The title is kept and the genre is rewritten.
        assertEquals(List.of("E", "Talk"), List.of(meta.getTitle(), meta.getGenre()));
    }

    @Test
    void removeDeletesTheFileAfterConfirmation() throws Exception {
        select(moveIn("f.m4a", "title=F"));
        // Fired with runLater for the same reason as the edit button.
        Platform.runLater(() -> ((Button) pane.lookup("#remove")).fire());
        var dialog = dialog();
        Fx.run(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        // The file must leave the list and the disk.
        Fx.waitFor(Duration.ofSeconds(10), () -> !call(() -> names(model.getLibraryList())).contains("f.m4a"));
        assertFalse(Files.exists(saveFolder.resolve("f.m4a")));
    }

    @Test
    void aRescanShowsTheTableAgain() throws Exception {
        // The table node before the rescan; afterwards a different node must be found.
        var before = call(() -> pane.lookup("#table"));
        Fx.run(model::updateAll);
        Fx.waitFor(Duration.ofSeconds(10), () -> call(() -> pane.lookup("#table") != null && pane.lookup("#table") != before));
    }

    @Test
    void aNewFileReportedTwiceIsListedOnce() throws Exception {
        // A new file reported twice before either load ends.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", sources.resolve("g.m4a").toString());
        Files.move(sources.resolve("g.m4a"), saveFolder.resolve("g.m4a"));
        // Both calls come before either load finishes.
        model.add("g.m4a");
        model.add("g.m4a");
        Fx.waitFor(Duration.ofSeconds(10), () -> call(() -> names(model.getLibraryList())).contains("g.m4a"));
        // Gives a second load time to end before the count.
        Thread.sleep(1500);
        // Counted by name, so a duplicate entry would show as 2.
        assertEquals(1, Collections.frequency(call(() -> names(model.getLibraryList())), "g.m4a"));
    }

    @Test
    void theMenuOfAPlayingItemShowsStop() throws Exception {
        // Thirty seconds, so it is still playing when the menu is checked.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=30", sources.resolve("p.m4a").toString());
        Files.move(sources.resolve("p.m4a"), saveFolder.resolve("p.m4a"));
        Fx.waitFor(Duration.ofSeconds(10), () -> call(() -> names(model.getLibraryList())).contains("p.m4a"));
        var player = model.getPlayer();
        Fx.run(() -> player.play(model.getLibraryList().stream().filter(l -> l.getFileName().equals("p.m4a")).findFirst().orElseThrow()));
        try {
            Fx.waitFor(Duration.ofSeconds(10), player::isPlaying);
            select("p.m4a");
            // A playing item's menu shows the stop entry.
            assertTrue(call(() -> pane.lookup("#stopWithLabel").isVisible()));
        } finally {
            // Stops playback in finally and waits for it to end, so later tests find no player
            // running.
            Fx.run(player::stop);
            Fx.waitFor(Duration.ofSeconds(10), () -> !player.isPlaying());
        }
    }

    /** Moves a new m4a into the save folder and waits for the watcher to list it. */
    private static String moveIn(String name, String tag) throws Exception {
        // Tagged with the given metadata, then moved in whole.
        Fx.ffmpeg("-f", "lavfi", "-i", "sine=d=1", "-metadata", tag, sources.resolve(name).toString());
        Files.move(sources.resolve(name), saveFolder.resolve(name));
        // Returns only after the model lists the file.
        Fx.waitFor(Duration.ofSeconds(10), () -> call(() -> names(model.getLibraryList())).contains(name));
        return name;
    }

    @SuppressWarnings("unchecked")
    private static void select(String name) throws Exception {
        Fx.run(() -> {
            // Row 0 of the date tree clears any filter, so the file is in the table.
            tree("#dateTree").getSelectionModel().select(0);
            var table = (TableView<Library>) pane.lookup("#table");
            // Cleared first so only the named file ends up selected; if the name is absent,
            // nothing is selected.
            table.getSelectionModel().clearSelection();
            table.getItems().stream().filter(l -> l.getFileName().equals(name)).findFirst()
                .ifPresent(table.getSelectionModel()::select);
        });
    }

    @SuppressWarnings("unchecked")
    private static TreeView<String> tree(String id) {
        return (TreeView<String>) pane.lookup(id);
    }

    private static List<String> names(List<Library> list) {
        // Sorted, so comparisons do not depend on listing order.
        return list.stream().map(Library::getFileName).sorted().toList();
    }

    private static DialogPane dialog() throws Exception {
        // Finds the first showing window that contains a dialog pane, or null before one opens.
        Callable<DialogPane> find = () -> Window.getWindows().stream().filter(Window::isShowing)
            .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane")).filter(Objects::nonNull)
            .findFirst().orElse(null);
        // Polls until the dialog appears, then returns it.
        Fx.waitFor(Duration.ofSeconds(10), () -> call(find) != null);
        return Fx.call(find);
    }

    /**
     * Wraps checked exceptions as AssertionError so the helper can be used inside lambdas and
     * waitFor conditions.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            return Fx.call(callable);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
