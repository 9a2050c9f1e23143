/*
 * Each test builds a fresh H2 database from the desktop program's schema plus three records, loads
 * the tool's FXML on the JavaFX thread and fires one button's click handler there. It then waits
 * for the alert, checks its header, closes it and takes the recorded exit status before looking at
 * the database. The toolkit and the security manager are set up once for the class, so all tests
 * share the FX thread and the exit queue.
 */
package com.fennenex.netradio.desktop.repairdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.DriverManager;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs both buttons of the tool on a database made like the desktop program's, under a temporary
 * user.home. The tool ends with System.exit, which a security manager turns into a recorded status.
 */
class ControllerTest {

    /**
     * Statuses arrive in exit order, and each test polls for one with a 30-second limit, so a tool
     * that never exits gives null and fails the check instead of hanging.
     */
    private static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
    /**
     * A TreeMap keeps the ids sorted, which is the order the inserts run in and the order the
     * ORDER BY id queries read them back.
     */
    private static final Map<String, byte[]> ARTWORKS = new TreeMap<>();
    static {
        ARTWORKS.put("a", null);
        ARTWORKS.put("b", artwork(91));
        ARTWORKS.put("c", artwork(5000));
    }
    private static String userHome;

    @TempDir
    Path home;

    @BeforeAll
    static void startToolkit() throws Exception {
        userHome = System.getProperty("user.home");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing after recording keeps the tool's System.exit from ending the test JVM.
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        var started = new CountDownLatch(1);
        // Platform.startup can be called only once per JVM, hence @BeforeAll, and the latch holds
        // the tests back until the toolkit runs.
        Platform.startup(started::countDown);
        started.await();
        // Without this, hiding the alert, the last open window, would end the toolkit, and later
        // tests could run nothing on the FX thread.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void restore() {
        System.setSecurityManager(null);
        System.setProperty("user.home", userHome);
    }

    @BeforeEach
    void makeDatabase() throws Exception {
        // This is set before getAppDataPath is asked for, so each test's database sits in that
        // test's own temporary folder.
        System.setProperty("user.home", home.toString());
        var url = "jdbc:h2:" + Controller.getAppDataPath() + File.separator + "DB";
        try (var c = DriverManager.getConnection(url, "appuser", "YOUR_DB_PASSWORD"); var s = c.createStatement()) {
            // The desktop program's own schema, and records with no artwork, a small one kept inline and a large one
            // that H2 keeps apart as a LOB, in that order.
            s.execute(Files.readString(Path.of("../001_desktop/src/main/resources/db/h2db/V1__create_tables.sql")));
            var insert = c.prepareStatement("INSERT INTO record (id, type, last_status, artwork) VALUES (?, 'RESERVE_ONCE', ?, ?)");
            for (var id : ARTWORKS.keySet()) {
                insert.setString(1, id);
                // Only a is FINISHED, so compact is expected to drop it and keep b and c.
                insert.setString(2, id.equals("a") ? "FINISHED" : "WAITING");
                insert.setBytes(3, ARTWORKS.get(id));
                insert.execute();
            }
        }
    }

    /**
     * The bytes start at 0x89 and step by 7, wrapping past 255, so bytes 0 and 1 are 0x89 and
     * 0x90. The uneven pattern makes a shifted or cut-off copy fail the byte-for-byte check.
     */
    private static byte[] artwork(int size) {
        var bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (0x89 + i * 7);
        }
        return bytes;
    }

    @Test
    void repairRecoversTheDatabaseAndExits() throws Exception {
        // A favourite saved later puts the newest chunk after the one that holds the records.
        var url = "jdbc:h2:" + Controller.getAppDataPath() + File.separator + "DB";
        try (var c = DriverManager.getConnection(url, "appuser", "YOUR_DB_PASSWORD")) {
            c.createStatement().execute("INSERT INTO favorite (id) VALUES ('f')");
        }
        // Damages the pages of the newest chunk, whose block the file header names: the database no longer opens.
        var file = Controller.getAppDataPath().resolve("DB.mv.db");
        // ISO-8859-1 maps each byte to one char, so the binary file can be searched as text, and
        // the first block: match gives the chunk's block number in hex.
        var block = Pattern.compile("block:(\\p{XDigit}+)").matcher(Files.readString(file, StandardCharsets.ISO_8859_1));
        assertTrue(block.find());
        try (var f = new RandomAccessFile(file.toFile(), "rw")) {
            // Blocks are 4096 bytes, so block 0x2 would start at byte 8192, and the zeros would
            // then cover bytes 8704 to 9727.
            f.seek(Long.parseLong(block.group(1), 16) * 4096 + 512);
            f.write(new byte[1024]);
        }
        var controller = load();
        // The handler runs on the FX thread as a real click would, with null passed for the mouse
        // event.
        Platform.runLater(() -> controller.repair.getOnMouseClicked().handle(null));

        assertEquals("データべースの修復が完了しました", closeAlert());
        assertEquals(0, exits.poll(30, TimeUnit.SECONDS));
        assertTrue(Files.exists(Controller.getAppDataPath().resolve("DB.h2.sql")));
        // The database rebuilt from the recovery script opens again, with every record and its artwork byte for byte.
        try (var c = DriverManager.getConnection(url, "appuser", "YOUR_DB_PASSWORD");
             var r = c.createStatement().executeQuery("SELECT id, artwork FROM record ORDER BY id")) {
            for (var id : ARTWORKS.keySet()) {
                assertTrue(r.next());
                assertEquals(id, r.getString(1));
                assertArrayEquals(ARTWORKS.get(id), r.getBytes(2));
            }
            assertFalse(r.next());
        }
    }

    @Test
    void compactDropsFinishedRecordsAndExits() throws Exception {
        var controller = load();
        Platform.runLater(() -> controller.compact.getOnMouseClicked().handle(null));

        assertEquals("データべースの縮小が完了しました", closeAlert());
        assertEquals(0, exits.poll(30, TimeUnit.SECONDS));
        var url = "jdbc:h2:" + Controller.getAppDataPath() + File.separator + "DB";
        try (var c = DriverManager.getConnection(url, "appuser", "YOUR_DB_PASSWORD");
             var r = c.createStatement().executeQuery("SELECT id FROM record ORDER BY id")) {
            assertTrue(r.next());
            assertEquals("b", r.getString(1));
            assertTrue(r.next());
            assertEquals("c", r.getString(1));
            assertTrue(!r.next());
        }
    }

    @Test
    void repairWithoutADatabaseExitsWithAnError() throws Exception {
        // Without DB.mv.db there is no database to repair, so the tool reports that and exits with
        // status 1 instead of 0.
        Files.delete(Controller.getAppDataPath().resolve("DB.mv.db"));
        var controller = load();
        Platform.runLater(() -> controller.repair.getOnMouseClicked().handle(null));

        assertEquals("データベースが見つかりません", closeAlert());
        assertEquals(1, exits.poll(30, TimeUnit.SECONDS));
    }

    private static Controller load() throws Exception {
        var loader = new FXMLLoader(RepairDB.class.getResource("RepairDB.fxml"));
        // FXMLLoader builds JavaFX controls, so loading runs on the FX thread, and the latch makes
        // the test thread wait for the controller.
        var done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                loader.load();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            done.countDown();
        });
        done.await();
        return loader.getController();
    }

    /**
     * Waits for the tool's alert, closes it, and gives its header text.
     */
    private static String closeAlert() throws Exception {
        // 300 tries 100 ms apart give the alert about 30 seconds to appear.
        for (int i = 0; i < 300; i++) {
            // A new queue on each try carries one answer from the FX thread: the header, or ""
            // while no dialog is open yet.
            var header = new LinkedBlockingQueue<String>();
            Platform.runLater(() -> Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .findFirst()
                .ifPresentOrElse(w -> {
                    header.add(((DialogPane) w.getScene().getRoot()).getHeaderText());
                    w.hide();
                }, () -> header.add("")));
            var text = header.take();
            if (!text.isEmpty()) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert was shown");
    }
}
