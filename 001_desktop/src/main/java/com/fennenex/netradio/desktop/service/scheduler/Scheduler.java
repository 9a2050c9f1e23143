/*
 * Drives reserved and immediate recordings. init picks an OS task registrar (the Windows task
 * library, or macOS launchctl plus pmset wake schedules), syncs existing tasks, starts a
 * PeriodicTask every five minutes on a one-thread executor, and then subscribes to record-list
 * events. Each added, removed or updated record is routed to Radio for immediate recording, to the
 * periodic task, or to LaunchService, and finished recordings may trigger sleep or shutdown.
 * Because the listener is added only at the end of a successful init, the handler uses
 * periodicTask and service without null checks.
 */
package com.fennenex.netradio.desktop.service.scheduler;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.service.records.RecordsEvent;
import com.fennenex.netradio.desktop.service.records.RecordsEventListener;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.LaunchService;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.LaunchCtl;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.LaunchCtlUtil;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.PMSetUtil;
import com.fennenex.netradio.desktop.service.scheduler.libtaskservice.LibTaskService;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;
import com.fennenex.netradio.desktop.util.ProcessExecutorFactory;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.EventType;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Scheduler implements RecordsEventListener {

  /**
   * Zero delay makes the first PeriodicTask run start as soon as init schedules it, rather than
   * five minutes later.
   */
  private static final long SCHEDULED_TASK_INITIAL_DELAY = 0L;

  private final Preference preference;
  private final Radio radio;
  private final Records records;

  /**
   * With a single thread, periodic runs never overlap; a run that overruns delays the next one.
   */
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
  private Stage stage;
  private PeriodicTask periodicTask;
  /**
   * Stays null when init returns early, and close checks it before cancelling.
   */
  private ScheduledFuture<?> scheduledFuture = null;

  // for libtask,launchctl
  private LaunchService service;
  // for launchctl
  private LaunchCtlUtil launchCtlUtil = null;
  /**
   * Both stay null except on macOS, so the UPDATE branch null-checks them before use.
   */
  private PMSetUtil pmSetUtil = null;

  public Scheduler(@NonNull Preference preference, @NonNull Radio radio,
                   @NonNull Records records) {
    this.preference = preference;
    this.radio = radio;
    this.records = records;

  }

  /**
   * Returns false when no launcher path exists, after storing the stage but before any task,
   * schedule or listener is set up. On macOS both utilities are initialised from the current
   * reserved list before LaunchService wraps them.
   */
  public Boolean init(@NonNull Stage stage) {

    log.trace("start init");

    this.stage = stage;

    Optional<Path> appPath = Util.getAppLauncherPath();
    if (appPath.isEmpty()) {
      log.error("Util.getAppLauncherPath() is empty");
      return false;
    }

    LibTaskUtil libTaskUtil = null;
    // On platforms other than Windows and macOS, both utilities stay null, and
    // LaunchService.addTask and removeTask do nothing.
    if (Platform.isWindows()) {
      libTaskUtil =
          new LibTaskUtil(LibTaskService.INSTANCE, appPath.get(),
              preference.getSetting());
    } else if (Platform.isMac()) {
      launchCtlUtil =
          new LaunchCtlUtil(new LaunchCtl(new ProcessExecutorFactory()),
              appPath.get(),
              preference.getSetting());
      launchCtlUtil.init(records.getReservedList());
      pmSetUtil = new PMSetUtil(preference.getSetting(), records);
      pmSetUtil.init();
    }
    service = new LaunchService(preference.getSetting(), records, libTaskUtil, launchCtlUtil,
        pmSetUtil);

    service.updateAllItems();

    // The periodic task exists before this object joins the listeners, so no event can reach a
    // null periodicTask.
    periodicTask =
        new PeriodicTask(preference, radio, records, new Recording.Builder(),
            new ExecutorServiceFactory());

    // The period is 5 minutes, or 300000 ms.
    scheduledFuture =
        executor.scheduleAtFixedRate(periodicTask, SCHEDULED_TASK_INITIAL_DELAY,
            Duration.ofMinutes(5).toMillis(), TimeUnit.MILLISECONDS);

    // listen records events
    records.getEventListeners().add(this);

    log.trace("finish init");

    return true;

  }

  @Override
  public void recordsEventHandler(@NonNull RecordsEvent event) {

    log.debug(event.toString());
    EventType<RecordsEvent> eventType = event.getEventType();
    if (eventType.equals(RecordsEvent.ADD)) {
      RecordsEvent.Add add = (RecordsEvent.Add) event;
      Record target = add.getItem();
      // Only records in WAITING state are acted on when added; records added in any other state
      // are ignored.
      if (target.getLastStatus().equals(RecordState.WAITING)) {
        final AdjustRecording adjust = preference.getSetting().getAdjustRecording();
        AdjustedRecord adjustedRecord = new AdjustedRecord(adjust, target);
        // 録音処理を登録する
        if (adjustedRecord.isOnAirAfterAdjusted() || !adjustedRecord.getRecord().getType()
            .isReserved()) {
          // 放送中または予約でない場合は即録音処理を行う
          try {
            // valueOf throws IllegalArgumentException for a code with no matching BroadcasterType,
            // and the catch below treats that like any other recording failure.
            radio.getService(BroadcasterType.valueOf(adjustedRecord.getRecord().getBroadcasterCode()))
                .record(adjustedRecord.getRecord());
          } catch (Exception e) {
            log.error(e.getMessage(), target, e);
            SimpleAlertDialog dialog = SimpleAlertDialog.of(Alert.AlertType.ERROR,
                "録音が失敗しました。\n\nインターネット接続に問題がないかご確認ください。\n\n" + e.getMessage(), "エラー");
            // show() returns at once, and Modality.NONE leaves the main window usable while the
            // error is displayed.
            dialog.initModality(Modality.NONE);
            dialog.initOwner(stage.getOwner());
            dialog.show();
          }
        } else {
          // 開始まで360秒以内に迫っている場合は定期タスクに追加する
          if (adjustedRecord.isAdjustedStartWithInRangeSeconds(360L)) {
            // The 360 s window exceeds the 300 s period. For example, a reservation whose adjusted
            // start is 200 s away is added, and one 600 s away is not added here.
            periodicTask.addTask(adjustedRecord.getRecord());
          }
        }

        // Reserved records are registered with the OS task service even when recording has already
        // started above.
        if (adjustedRecord.getRecord().getType().isReserved()) {
          service.addTask(adjustedRecord.getRecord());
        }
      }
    } else if (eventType.equals(RecordsEvent.REMOVES)) {
      RecordsEvent.Removes remove = (RecordsEvent.Removes) event;
      List<Record> removeItems = remove.getRemoveItems();
      for (Record target : removeItems) {
        // An in-progress recording is cancelled first; reserved records are also dropped from the
        // periodic task and the OS tasks.
        if (radio.isRecording(target)) {
          radio.cancelRecording(target);
        }
        if (target.getType().isReserved()) {
          periodicTask.removeTask(target);
          service.removeTask(target);
        }
      }
    } else if (eventType.equals(RecordsEvent.UPDATE)) {
      RecordsEvent.Update update = (RecordsEvent.Update) event;
      final Record newItem = update.getNewItem();

      // 毎週予約の録音完了の場合はlaunchctlのタスクを削除
      if (newItem.getType().equals(RecordType.RESERVE_EVERY_WEEK) && newItem.getLastStatus()
          .equals(RecordState.FINISHED)
          && Platform.isMac()) {
        // A finished weekly reservation has its launchctl job removed; the current reserved list
        // is passed along with it.
        final List<Record> list = this.records.getReservedList();
        if (Objects.nonNull(this.launchCtlUtil)) {
          this.launchCtlUtil.removeTask(newItem, list);
        }
      }

      Record oldItem = update.getOldItem();

      // 録音が終わったら
      // 　1. ステータスがFINISHED
      // 　2. 毎週予約の録音がRUNNINGからWAITINGに戻った
      if (newItem.getLastStatus().equals(RecordState.FINISHED) ||
          (newItem.getType().equals(RecordType.RESERVE_EVERY_WEEK)
              && oldItem.getLastStatus().equals(RecordState.RUNNING)
              && newItem.getLastStatus().equals(RecordState.WAITING))) {
        // A weekly reservation counts as finished when it moves from RUNNING back to WAITING,
        // since it never reaches FINISHED.
        final RunWhenCompleteRecording runWhenCompleteRecording =
            newItem.getRunWhenCompleteRecording();
        if (Platform.isMac() && Objects.nonNull(this.pmSetUtil)) {
          final List<Record> list = this.records.getReservedList();
          // The wake schedule is rebuilt from the whole reserved list, not adjusted for this
          // record alone.
          this.pmSetUtil.updateWakeSchedule(list);
        }
        try {
          if (runWhenCompleteRecording.equals(RunWhenCompleteRecording.SLEEP)) {
            final AdjustRecording adjust = preference.getSetting().getAdjustRecording();
            // Sleep goes ahead only when no reserved record's adjusted start is within 360 s. For
            // example, a next start 300 s away blocks it, and one 400 s away does not.
            final List<Record> targets = this.records.getReservedList()
                .stream().filter(r -> {
                  AdjustedRecord adjustedRecord = new AdjustedRecord(adjust, r);
                  return adjustedRecord.isAdjustedStartWithInRangeSeconds(360L);
                }).toList();
            if (targets.isEmpty()) {
              runWhenCompleteRecording.execute();
            }
          } else if (runWhenCompleteRecording.equals(RunWhenCompleteRecording.SHUTDOWN)) {
            // Shutdown is stricter: any reserved record still WAITING or RUNNING blocks it,
            // however far off its start is.
            final List<Record> targets = this.records.getReservedList()
                .stream().filter(r -> r.getLastStatus().equals(RecordState.WAITING) ||
                    r.getLastStatus().equals(RecordState.RUNNING)).toList();
            if (targets.isEmpty()) {
              // The forceWakeup setting is passed through to the shutdown action.
              runWhenCompleteRecording.execute(preference.getSetting().getForceWakeup());
            }
          }
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    }
  }


  /**
   * Cancels the periodic run with interruption and stops the executor, but only if init got as far
   * as scheduling; then closes the periodic task if it was created.
   */
  public void close() {
    if (Objects.nonNull(scheduledFuture)) {
      scheduledFuture.cancel(true);
      executor.shutdownNow();
    }
    if (Objects.nonNull(periodicTask)) {
      periodicTask.close();
    }
  }
}
