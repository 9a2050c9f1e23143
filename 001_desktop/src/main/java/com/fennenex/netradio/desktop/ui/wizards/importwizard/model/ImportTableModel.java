/*
 * Observable list of import rows, filled from one folder in the background. The constructor starts
 * a single-thread scan that keeps files whose extension matches a SupportedFileExtension name and
 * builds an ImportModel for each. The scan then replaces the list contents and clears the loading
 * flag on the JavaFX thread. isExist is a quick synchronous check for whether a folder holds any
 * such file.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.model;

import com.fennenex.netradio.desktop.model.SupportedFileExtension;
import com.fennenex.netradio.desktop.util.Util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImportTableModel extends SimpleListProperty<ImportModel> {

    /**
     * Built from the enum constant names as declared. File extensions are lowercased before
     * lookup, so b.MP3 is checked as mp3.
     */
    private static final List<String> supportedExtensions = Arrays.stream(SupportedFileExtension.values())
            .map(SupportedFileExtension::name)
            .toList();
    /**
     * True from construction until the scan publishes its result, and until then the list value is
     * null.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty();

    public BooleanProperty loadingProperty() {
        return this.loading;
    }

    public ImportTableModel(@NonNull Path target) {
        final ExecutorService exec = Executors.newSingleThreadExecutor();
        final Task task = new Task(target);
        this.loading.set(true);
        exec.submit(task);
        // The single scan is the only task, so the thread ends once it is done.
        exec.shutdown();
    }

    protected class Task implements Runnable {

        @NonNull
        private final Path target;

        public Task(@NonNull Path target) {
            this.target = target;
        }

        @Override
        public void run() {
            log.trace("start find import file");
            // list gives bare names, so each is joined back to the folder before loading.
            final List<String> files = Arrays.asList(this.target.toFile().list());
            final ArrayList<ImportModel> list = new ArrayList<>();
            for (String file : files) {
                final String ext = Util.getExtension(file).toLowerCase();
                if (!supportedExtensions.contains(ext)) {
                    continue;
                }
                // Files that vanish between listing and loading produce an empty Optional and are
                // skipped.
                final Optional<ImportModel> model = ImportModel.of(Paths.get(target.toString(), file).toFile());
                if (model.isPresent()) {
                    list.add(model.get());
                }
            }
            // Published on the JavaFX thread, because the table view is bound to this list.
            Platform.runLater(() -> {
                ImportTableModel.this.set(FXCollections.observableArrayList(list));
                ImportTableModel.this.loading.set(false);
            });
            log.trace("finish find import file");
        }

    };

    /**
     * Returns true as soon as one entry has a supported extension. A regular file, an unreadable
     * or missing folder, or a folder without matches gives false.
     */
    public static Boolean isExist(@NonNull Path targetDirectory) {
        final File target = targetDirectory.toFile();
        if (target.isFile()) {
            return false;
        }
        final String[] names = target.list();
        // list() yields null when the directory does not exist or cannot be read
        if (names == null) {
            return false;
        }
        final List<String> files = Arrays.asList(names);
        final Optional<String> result = files.stream()
                .filter(file -> supportedExtensions.contains(Util.getExtension(file).toLowerCase()))
                .findFirst();
        if (result.isPresent()) {
            return true;
        }
        return false;
    }

}
