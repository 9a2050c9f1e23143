/*
 * Loads a program list on a background thread and publishes it into the ProgramModel list on the
 * FX thread. exec wraps a Task in a FutureTask, runs it on a new executor and marks the model as
 * updating. Task picks the broadcaster service named by the Condition, then either gathers one day
 * of programs for every channel in the area or two weeks for a single channel. The FutureTask's
 * done() publishes a non-empty result, shuts the executor down and clears the updating flag. A
 * later exec cancels a task that is still running.
 */
package com.fennenex.netradio.desktop.store.program;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class UpdateProgramList {

  private static final Logger log = LoggerFactory.getLogger(UpdateProgramList.class);

  /**
   * Performs the blocking service calls; any exception it throws reaches done() through get().
   */
  @AllArgsConstructor
  protected static class Task implements Callable<List<Program>> {

    @NonNull @Getter private final Radio radio;
    @NonNull private final Condition condition;

    @Override
    public List<Program> call() throws Exception {

      log.trace("start update programList");

      ArrayList<Program> list = new ArrayList<>();
      BroadcasterType broadcasterType = condition.getBroadcasterType();
      Broadcaster service = radio.getService(broadcasterType);

      // With no channel the query covers the whole area for one date; with a channel it asks for
      // that channel's two-week schedule and ignores area and date.
      if (Objects.isNull(condition.getChannel())) {

        Area area = condition.getArea();
        LocalDate date = condition.getDate();
        // Area ids are compared ignoring case, so ids that differ only in letter case still match.
        List<Channel> channels =
            service.getChannelList().stream()
                .filter(x -> x.getAreaId().equalsIgnoreCase(area.getId()))
                .collect(Collectors.toList());

        for (Channel channel : channels) {
          List<Program> programs = service.getProgramListOfOneDay(channel, date);
          // Null or empty results are skipped, so a channel without programs adds nothing; a
          // service exception still aborts the whole call.
          if (Objects.nonNull(programs) && programs.size() > 0) {
            list.addAll(programs);
          }
        }

      } else {

        Channel channel = condition.getChannel();
        List<Program> programs = service.getProgramListOfTwoWeeks(channel);
        if (Objects.nonNull(programs) && programs.size() > 0) {
          list.addAll(programs);
        }
      }

      log.trace("finish update programList");
      return list;
    }
  }

  private final ProgramModel model;
  private final ExecutorServiceFactory factory;
  /**
   * Holds the most recent FutureTask, which lets the next exec cancel it and lets done() tell
   * whether it is still the current task.
   */
  private FutureTask task = null;

  protected void exec(@NonNull Condition condition) {

    // cancel if it is running
    if (Objects.nonNull(task) && !task.isDone()) task.cancel(true);

    // Each call gets its own executor, which its task's done() shuts down.
    ExecutorService executor = this.factory.newCachedThreadPool();

    task =
        new FutureTask<List<Program>>(new Task(model.getRadio(), condition)) {
          @Override
          protected void done() {
            if (isDone() && !isCancelled()) {
              try {
                List<Program> list = get();
                // An empty result keeps the previously shown list rather than clearing it.
                if (!list.isEmpty()) {
                  Platform.runLater(() -> {
                    model.getProgramList().clear();
                    model.getProgramList().addAll(list);
                  });
                }
              } catch (Exception e) {
                // Failures from Task arrive here wrapped by get(); the list is left unchanged.
                log.error(e.getMessage(), e);
              }
            }

            // shutdown executor
            executor.shutdown();
            // done() runs on the worker thread, so the list and flag changes are handed to the FX
            // thread; it also runs after cancellation and failure, so the flag is cleared unless a
            // newer task has replaced this one and will clear it itself.
            Platform.runLater(() -> {
              if (task == this) model.setUpdating(false);
            });
          }
        };
    // The flag is set before execute, so done() can never clear it before it was raised.
    model.setUpdating(true);
    executor.execute(task);
  }
}
