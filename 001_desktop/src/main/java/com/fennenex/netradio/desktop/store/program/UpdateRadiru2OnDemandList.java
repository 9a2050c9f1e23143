/*
 * Loads the radiru2 on-demand list in the background and replaces the model's list on the FX
 * thread. exec cancels an unfinished earlier task, then runs a new FutureTask on its own executor
 * and sets the updating flag. Task casts the radiru2 service to Radiru2 and returns its list.
 * done() publishes the result, shuts the executor down and clears the flag, but only while this
 * task is still the current one.
 */
package com.fennenex.netradio.desktop.store.program;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class UpdateRadiru2OnDemandList {

  private static final Logger log = LoggerFactory.getLogger(UpdateRadiru2OnDemandList.class);

  @AllArgsConstructor
  protected static class Task implements Callable<List<OnDemand>> {

    @NonNull private final ProgramModel model;

    @Override
    public List<OnDemand> call() throws Exception {

      log.trace("start update radiru2OnDemandMap");
      // The cast requires the service registered for radiru2 to be a Radiru2; otherwise call()
      // throws and done() logs the error.
      Radiru2 radiru2 = (Radiru2) model.getRadio().getService(BroadcasterType.radiru2);
      List<OnDemand> ondemandList = radiru2.getOnDemandList();

      log.trace("finish update radiru2OnDemandMap");

      return ondemandList;
    }
  }

  @NonNull private final ProgramModel model;
  @NonNull private final ExecutorServiceFactory factory;
  /**
   * Latest task, used both for cancelling and for the current-task check in done().
   */
  private FutureTask task = null;

  protected void exec() {

    // cancel if it is running
    if (Objects.nonNull(task) && !task.isDone()) task.cancel(true);

    ExecutorService executor = factory.newCachedThreadPool();

    task =
        new FutureTask<List<OnDemand>>(new Task(model)) {
          @Override
          protected void done() {
            if (this.isDone() && !this.isCancelled()) {
              try {
                // update radiru2OnDemandList
                List<OnDemand> radiru2OnDemandList = get();
                // Unlike the program list, an empty result is published as is and clears the shown
                // list.
                Platform.runLater(() -> {
                  model.getRadiru2OnDemandList().clear();
                  model.getRadiru2OnDemandList().addAll(radiru2OnDemandList);
                });

              } catch (Exception e) {
                // Errors from the service arrive wrapped by get() and leave the list untouched.
                log.error(e.getMessage(), e);
              }
            }

            // shutdown executor
            executor.shutdown();

            // Runs for every outcome, including cancel and error, so the flag goes back to false, on
            // the FX thread, unless a newer task has replaced this one and will clear it itself.
            Platform.runLater(() -> {
              if (task == this) model.setUpdating(false);
            });
          }
        };

    // Raised before execute so done() cannot run first and leave the flag set.
    model.setUpdating(true);
    executor.execute(task);
  }
}
