/*
 * Keeps the observable library list in step with the `.m4a` files in the configured save folder. A
 * full rescan replaces the whole list, and single-file loads insert, replace or remove one entry.
 * Files are read on a pool thread, and list changes are posted to the FX thread while holding the
 * list's lock. A LibraryWatcher on the same pool drives add, update and remove per file, and runs
 * a full rescan on overflow. When the save-folder setting changes, the folder is rescanned and the
 * watcher is replaced.
 */
package com.fennenex.netradio.desktop.store.library;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.player.Player;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;
import com.fennenex.netradio.desktop.util.Util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.Tab;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;

@Slf4j
public class LibraryModel extends LibraryModelBase implements Disposeable {
  /**
   * Scans the whole save folder and builds an entry for each readable `.m4a` file, using the
   * folder path captured when the task is created.
   */
  class GetAllLibraryTask implements Callable<List<Library>>, GetLibraryItemByFileNameMixin {
    @Getter
    private final String saveFolderPath;

    @Getter
    private final Logger logger;

    public GetAllLibraryTask() {
      this.saveFolderPath = setting.getSaveFolderPath();
      this.logger = log;
    }

    @Override
    public List<Library> call() throws Exception {
      // The loading flag is a JavaFX property, so it is changed on the FX thread.
      Platform.runLater(() -> setVisibleLoading(true));
      Path path = Paths.get(saveFolderPath);
      File dir = path.toFile();
      // Creating a missing folder lets `list()` return an empty array rather than fail on a fresh
      // setup.
      if (!dir.exists()) {
        dir.mkdirs();
      }
      List<String> fileNameList = Arrays.asList(dir.list());
      ArrayList<Library> list = new ArrayList<>();
      for (String fileName : fileNameList) {
        // Only names ending in `m4a`, in any case, are loaded; for example `a.M4A` passes and
        // `a.mp3` is skipped.
        if (!Util.getExtension(fileName).equalsIgnoreCase("m4a")) {
          continue;
        }
        Library library = getLibraryItemByFileName(fileName);
        if (Objects.nonNull(library)) {
          list.add(library);
        }
      }
      Platform.runLater(() -> setVisibleLoading(false));
      return list;
    }
  }

  /**
   * Loads a single file's entry; the result is null when the file is missing, empty or cannot be
   * read.
   */
  class GetLibraryTask implements Callable<Library>, GetLibraryItemByFileNameMixin {
    @Getter
    private final String saveFolderPath;

    @Getter
    private final Logger logger;

    private final String fileName;

    public GetLibraryTask(String fileName) {
      this.saveFolderPath = setting.getSaveFolderPath();
      this.logger = log;
      this.fileName = fileName;
    }

    @Override
    public Library call() throws Exception {
      Library library = getLibraryItemByFileName(fileName);
      return library;
    }
  }

  @Getter
  private final Setting setting;
  @Getter
  private final Activation activation;
  @Getter
  private final Radio radio;
  @Getter
  private final Player player;

  /**
   * Cached pool that runs the long-lived watcher as well as the short load tasks.
   */
  private final ExecutorService executorService;
  private LibraryWatcher watcher;
  private ChangeListener<String> saveFolderPathListener;

  public LibraryModel(
      @NonNull Setting setting,
      @NonNull Radio radio,
      @NonNull Activation activation,
      @NonNull Player player,
      @NonNull ReadOnlyObjectProperty<Tab> selectedTab,
      @NonNull ExecutorServiceFactory executorServiceFactory
  ) {
    super(selectedTab);
    this.setting = setting;
    this.radio = radio;
    this.activation = activation;
    this.player = player;
    executorService = executorServiceFactory.newCachedThreadPool();
  }

  /**
   * Maps watcher events to list operations: create goes to add, modify to update, delete to
   * remove, and overflow to a full rescan.
   */
  protected LibraryWatcher createWatcher(String path) {
    return new LibraryWatcher(
        Paths.get(path),
        this::add,
        this::update,
        this::remove,
        this::updateAll
    );
  }

  @Override
  public void init() {
    log.trace("start init");
    super.init();
    // On a new folder, the list is reloaded and the old watcher is cancelled before a watcher for
    // the new path starts.
    saveFolderPathListener = (observable, oldValue, newValue) -> {
      if (Objects.nonNull(newValue) && oldValue != newValue) {
        updateAll();

        if (Objects.nonNull(watcher)) {
          watcher.cancel();
        }
        watcher = createWatcher(newValue);
        executorService.execute(watcher);
      }
    };
    setting.saveFolderPathProperty().addListener(saveFolderPathListener);
    // The initial load and watcher follow `super.init()`, so the tree listener is already
    // registered when the first list arrives.
    updateAll();
    watcher = createWatcher(setting.getSaveFolderPath());
    executorService.execute(watcher);
    log.trace("finish init");
  }

  /**
   * Replacing the predicate refilters the view only; `libraryList` itself keeps every entry.
   */
  public void updateCondition(LibraryCondition.Type type, String keyword) {
    LibraryCondition condition = new LibraryCondition(type, keyword);
    filteredLibraryList.setPredicate(condition);
  }

  public void updateAll() {
    // `done()` runs on the pool thread once the task finishes. An exception in `call` surfaces
    // from `get()` as an ExecutionException and is only logged.
    executorService.execute(new FutureTask<List<Library>>(new GetAllLibraryTask()) {
      @Override
      protected void done() {
        if (isDone() && !isCancelled()) {
          try {
            List<Library> list = get();
            if (Objects.nonNull(list)) {
              // The whole list is replaced with a new one, so the previous entries are dropped.
              Platform.runLater(() -> setLibraryList(FXCollections.observableArrayList(list)));
            }
          } catch (InterruptedException | ExecutionException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    });
  }

  public void update(String fileName) {
    int index = getIndexByFileName(fileName);
    // A name that is not yet listed is loaded as a new entry instead.
    if (index == -1) {
      add(fileName);
      return;
    }
    executorService.execute(new FutureTask<Library>(new GetLibraryTask(fileName)) {
      @Override
      protected void done() {
        if (isDone() && !isCancelled()) {
          try {
            Library library = get();
            if (Objects.nonNull(library)) {
              // The index is looked up again on the FX thread, because the list may have changed
              // during the reload; an item removed meanwhile is not put back.
              Platform.runLater(() -> {
                synchronized (libraryList) {
                  int current = getIndexByFileName(fileName);
                  if (current != -1) {
                    libraryList.set(current, library);
                  }
                }
              });
            }
          } catch (InterruptedException | ExecutionException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    });
  }

  /**
   * Case-insensitive name match; returns the position of the first match, or -1 when there is
   * none.
   */
  public int getIndexByFileName(String fileName) {
    synchronized (libraryList) {
      Optional<Library> target = libraryList
          .stream()
          .filter(library -> library.getFileName().equalsIgnoreCase(fileName))
          .findFirst();
      if (target.isEmpty()) {
        return -1;
      }
      return libraryList.indexOf(target.get());
    }
  }

  public void add(String fileName) {
    // The check holds the list lock, but the load and insert run later, so the insert checks
    // again and replaces an item that another add for the same name has inserted meanwhile.
    synchronized (libraryList) {
      Optional<Library> target = libraryList
          .stream()
          .filter(library -> library.getFileName().equalsIgnoreCase(fileName)).findFirst();
      // A name that is already listed is reloaded in place rather than added twice.
      if (target.isPresent()) {
        update(fileName);
        return;
      }
    }
    executorService.execute(new FutureTask<Library>(new GetLibraryTask(fileName)) {
      @Override
      protected void done() {
        if (isDone() && !isCancelled()) {
          try {
            Library library = get();
            if (Objects.nonNull(library)) {
              Platform.runLater(() -> {
                synchronized (libraryList) {
                  int index = getIndexByFileName(fileName);
                  if (index == -1) {
                    libraryList.add(library);
                  } else {
                    libraryList.set(index, library);
                  }
                }
              });
            }
          } catch (InterruptedException | ExecutionException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    });
  }

  /**
   * Removal is posted to the FX thread, where it takes the lock again.
   */
  public void remove(String fileName) {
    // The lookup runs under the lock on the caller's thread; only the actual removal is deferred.
    synchronized (libraryList) {
      libraryList
          .stream()
          .filter(library -> library.getFileName().equalsIgnoreCase(fileName))
          .findFirst()
          .ifPresent(library -> Platform.runLater(() -> {
            synchronized (libraryList) {
              libraryList.remove(library);
            }
          }));
    }
  }

  /**
   * The base listener is removed first. The watcher stops within one 500 ms poll after being
   * cancelled, and `shutdown` lets queued tasks finish but accepts no new ones.
   */
  @Override
  public void dispose() {
    super.dispose();
    if (Objects.nonNull(watcher)) {
      watcher.cancel();
    }
    executorService.shutdown();

    if (Objects.nonNull(saveFolderPathListener)) {
      setting.saveFolderPathProperty().removeListener(saveFolderPathListener);
    }
  }
}
