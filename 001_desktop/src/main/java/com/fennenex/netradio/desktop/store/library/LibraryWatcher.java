/*
 * Watches one directory on its own thread and turns file events for supported extensions into
 * calls to the create, update and delete handlers. A burst of events for one file is debounced:
 * the first event starts a 500 ms timer, later events only overwrite the kind pending for that
 * file, and when the timer fires it passes the last kind to its handler. For example, CREATE at 0
 * ms then MODIFY at 100 ms produce one update call at about 500 ms. An overflow calls the rescan
 * handler at once. `cancel` sets a flag that the loop checks on each poll.
 */
package com.fennenex.netradio.desktop.store.library;

import com.fennenex.netradio.desktop.model.SupportedFileExtension;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LibraryWatcher implements Runnable {
  /**
   * Used both as the poll timeout and as the debounce delay.
   */
  private static final long MILLISECONDS_TO_WAIT = 500;
  /**
   * Written by the caller's thread and read by the watcher thread.
   */
  private volatile boolean cancelled = false;
  private final Watchable target;

  private final Consumer<String> createHandler;
  private final Consumer<String> updateHandler;
  private final Consumer<String> deleteHandler;
  private final Runnable overflowHandler;
  /**
   * Pending event kind per file name, shared by the watcher thread and the timer threads, so it is
   * accessed only under its own lock.
   */
  private final HashMap<Path, WatchEvent.Kind> events = new HashMap<>();

  public LibraryWatcher(
      Watchable target,
      Consumer<String> createHandler,
      Consumer<String> updateHandler,
      Consumer<String> deleteHandler,
      Runnable overflowHandler
  ) {
    this.target = target;
    this.createHandler = createHandler;
    this.updateHandler = updateHandler;
    this.deleteHandler = deleteHandler;
    this.overflowHandler = overflowHandler;
  }

  @Override
  public void run() {
    log.info("Strat LibraryWatcher");
    try (
        WatchService watchService = FileSystems.getDefault().newWatchService();
    ) {
      WatchKey watchKey = target.register(
          watchService,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE,
          StandardWatchEventKinds.OVERFLOW
      );

      // The loop ends once the key is no longer valid, for example after the cancel in the catch
      // below.
      while (watchKey.isValid()) {
        try {
          // A cancel or interrupt is noticed here, at most one poll timeout after it happens.
          if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          WatchKey detectedWatchKey = watchService.poll(MILLISECONDS_TO_WAIT, TimeUnit.MILLISECONDS);
          // A timeout only means nothing changed; the loop goes back to check the cancel flag.
          if (detectedWatchKey == null) {
            continue;
          }
          if (detectedWatchKey.equals(watchKey)) {
            for (WatchEvent<?> event : detectedWatchKey.pollEvents()) {
              // OVERFLOW carries no file name; it runs the full rescan at once.
              if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                overflowHandler.run();
                continue;
              }
              Path file = (Path) event.context();
              // The lowercased extension must equal a SupportedFileExtension constant name exactly
              // as it is declared.
              String ext = Util.getExtension(file.getFileName().toString()).toLowerCase();

              if (!ext.isEmpty() && Arrays.stream(SupportedFileExtension.values()).map(Enum::name).toList().contains(ext)) {
                // A pending file only gets its latest event kind; the already scheduled timer handles it.
                synchronized (events) {
                  WatchEvent.Kind<Path> type = (WatchEvent.Kind<Path>) event.kind();
                  if (events.containsKey(file)) {
                    events.replace(file, type);
                    continue;
                  }
                  events.put(file, type);
                }
                // Each timer is cancelled by its own task, so its thread ends after that one run.
                Timer timer = new Timer();
                timer.schedule(
                    new TimerTask() {
                      @Override
                      public void run() {
                        timer.cancel();
                        WatchEvent.Kind type;
                        synchronized (events) {
                          // Taking the entry out under the lock lets a later event for the same
                          // file start a new timer.
                          type = events.remove(file);
                        }
                        // OVERFLOW is handled above before any timer, so it does not reach
                        // here; the full rescan is the overflow handler.
                        if (type.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                          createHandler.accept(file.toString());
                        } else if (type.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                          updateHandler.accept(file.toString());
                        } else if (type.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
                          deleteHandler.accept(file.toString());
                        } else if (type.equals(StandardWatchEventKinds.OVERFLOW)) {
                          overflowHandler.run();
                        } else {
                          log.warn("Unknown event,", event);
                        }
                      }
                    },
                    MILLISECONDS_TO_WAIT
                );
              }
            }
          }
          // Without a reset the key would receive no further events.
          detectedWatchKey.reset();
        } catch (InterruptedException e) {
          log.info("Cancel LibraryWatcher");
          // Cancelling the key makes `isValid()` false, which ends the loop.
          watchKey.cancel();
        }
      }
    } catch (RuntimeException | IOException e) {
      // Failures to create or register the watch service are logged, and the thread then ends.
      log.error(e.getMessage(), e);
    }
    log.info("Finish LibraryWatcher");
  }

  /**
   * Only sets the flag; the loop stops on its next check.
   */
  public void cancel() {
    cancelled = true;
  }
}
