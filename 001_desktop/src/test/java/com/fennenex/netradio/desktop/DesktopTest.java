package com.fennenex.netradio.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as a user starts it (its own JVM, against the network stand-in): it writes its
 * log to the app-data folder, creates the save folder and reaches the window start; a second start
 * with the same home exits at once with 0.
 */
class DesktopTest {

    @TempDir
    Path home;

    @Test
    void startsOnceWithItsLogAndSaveFolderAndASecondStartExits() throws Exception {
        var first = start();
        try {
            var log = home.resolve("Library/Application Support/" + Config.ASCII_APP_NAME + "/netradio.log");
            Fx.waitFor(Duration.ofSeconds(60), () -> first.isAlive() && Files.exists(log) && read(log).contains("start Application init")
                && saveFolderExists());

            var second = start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start should exit at once");
            assertEquals(0, second.exitValue());
            assertTrue(first.isAlive());
        } finally {
            first.descendants().forEach(ProcessHandle::destroyForcibly);
            first.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private boolean saveFolderExists() {
        // The default save folder is the documents folder (xdg-user-dir: HOME or HOME/Documents).
        return Files.isDirectory(home.resolve(Config.APP_NAME)) || Files.isDirectory(home.resolve("Documents").resolve(Config.APP_NAME));
    }

    private Process start() throws Exception {
        var classPath = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--module-path", classPath.stream().filter(p -> p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator)),
            "--add-modules", "javafx.controls,javafx.fxml,javafx.media,javafx.swing",
            "-Duser.home=" + home));
        for (var name : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "user.timezone")) {
            command.add("-D" + name + "=" + System.getProperty(name));
        }
        command.addAll(List.of("-cp", classPath.stream().filter(p -> !p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator)),
            Desktop.class.getCanonicalName()));
        var builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("out-" + System.nanoTime()).toFile());
        builder.environment().put("HOME", home.toString());
        builder.environment().put("NRRX2_ENV", "test");
        return builder.start();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
