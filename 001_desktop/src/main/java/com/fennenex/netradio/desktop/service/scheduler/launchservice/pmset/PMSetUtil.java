/*
 * Keeps the system wake schedule in step with reserved recordings while force wakeup is enabled.
 * `init` registers a listener on the force-wakeup setting and syncs at once if the feature is on.
 * `getPMSet` builds a `PMSet` from the decrypted stored password only on a Mac with the feature
 * enabled. Each record's adjusted start time becomes one or more wake times ahead of it.
 * `updateWakeSchedule` adds the missing times and cancels tagged ones no longer wanted, while
 * `addWakeSchedule` only adds.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.preference.ForceWakeup;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public class PMSetUtil {

  private final Setting setting;
  private final Records records;

  public PMSetUtil(@NonNull Setting setting, @NonNull Records records) {
    this.setting = setting;
    this.records = records;
  }

  /**
   * Each call adds another listener, so this should run once per instance.
   */
  public void init() {
    setting.forceWakeupProperty()
        .addListener((ObservableValue<? extends ForceWakeup> observable, ForceWakeup oldValue,
            ForceWakeup newValue) -> {
          // Only a switch to enabled with a stored password triggers a sync, and only a switch
          // away from an enabled value that holds a password clears schedules. Other changes do
          // nothing, such as a new password while the feature stays enabled.
          if (Objects.nonNull(newValue) && oldValue != newValue) {
            if (newValue.getEnable() && !Util.isNullOrEmpty(newValue.getEncryptedSuDoPassword())
                && (Objects.isNull(oldValue) || oldValue.getEnable() == false)) {
              // setting was changed.
              // update wake schedule.
              updateWakeSchedule(records.getReservedList());
            } else if (newValue.getEnable() == false && Objects.nonNull(oldValue)
                && oldValue.getEnable()
                && !Util.isNullOrEmpty(oldValue.getEncryptedSuDoPassword())) {
              // setting was removed.
              // clear all wake schedule.
              PMSet pmset = PMSet.of(Util.decrypt(oldValue.getEncryptedSuDoPassword()));
              // PMSet.of returns null off macOS or for a non-admin user; nothing is cancelled then.
              if (Objects.isNull(pmset)) {
                return;
              }
              // The old value's password is used because `getPMSet` reads the current setting,
              // which is now disabled and would give no `PMSet`.
              pmset.cancelAllSchedule();
            }
          }
        });
    // Checks wake schedule.
    if (setting.getForceWakeup().getEnable()) {
      // This is the startup sync; changes made later arrive through the listener above.
      updateWakeSchedule(records.getReservedList());
    }

  }

  /**
   * Returns a PMSet.
   * 
   * @return PMSet
   */
  protected Optional<PMSet> getPMSet() {
    // A disabled feature, a platform other than Mac, an empty decrypted password or a null from
    // `PMSet.of` all give empty, so callers silently do nothing.
    if (!Platform.isMac() || !setting.getForceWakeup().getEnable()) {
      return Optional.empty();
    }
    val password = Util.decrypt(setting.getForceWakeup().getEncryptedSuDoPassword());
    if (Util.isNullOrEmpty(password)) {
      return Optional.empty();
    }
    PMSet pmset = PMSet.of(password);
    if (Objects.isNull(pmset)) {
      return Optional.empty();
    }
    return Optional.of(pmset);
  }

  /**
   * 予約にWake画を登録する
   * 
   * @param record 予約したRecord
   */
  public void addWakeSchedule(@NonNull Record record) {
    this.getPMSet().ifPresent(pmset -> {
      val target = getWakeDateTimes(record);
      add(pmset, target);
    });

  }

  /**
   * Times that `isExistWakeSchedule` already reports are skipped, so repeated calls do not
   * schedule them twice. Each check rereads the plist, and a failed set is only logged.
   */
  protected void add(@NonNull PMSet pmset, @NonNull List<LocalDateTime> targets) {
    for (LocalDateTime ldt : targets) {
      if (!pmset.isExistWakeSchedule(ldt)) {
        if (!pmset.setWakeSchedule(ldt)) {
          log.error("pmset schedule wake failed: {}", ldt);
        }
      }
    }
  }

  protected List<LocalDateTime> getWakeDateTimes(@NonNull Record record) {
    val adjustedRecord = new AdjustedRecord(setting.getAdjustRecording(), record);
    // An adjusted start of 21:00:30 is cut to 21:00:00 and then moved earlier by the buffer
    // minutes, which gives 20:57:00 for a buffer of 3.
    if (record.getType().equals(RecordType.RESERVE_ONCE)) {
      return Arrays.asList(adjustedRecord.getAdjustedStartDateTime().withSecond(0).withNano(0)
          .minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES));
    }
    else if (record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
      // Weekly records give one wake per element of `getAdjustedStartDateTimeTwoWeeks`, each cut
      // and shifted the same way.
      return adjustedRecord.getAdjustedStartDateTimeTwoWeeks().stream()
          .map(ldt -> ldt.withSecond(0).withNano(0).minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES))
          .collect(Collectors.toList());
    } else {
      // Any other record type throws, which also aborts a whole `updateWakeSchedule` run.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * 予約リストからWakeスケージュールを更新する
   * 
   * @param targets 予約リスト
   * 
   */
  public void updateWakeSchedule(@NonNull List<Record> targets) {
    this.getPMSet().ifPresent(pmset -> {
      val list = new ArrayList<LocalDateTime>();
      for (Record record : targets) {
        var l = getWakeDateTimes(record);
        list.addAll(l);
      }
      // Times shared by several records collapse to one, and the list is sorted in ascending order
      // before adding.
      val localDateTimes = list.stream().distinct().sorted().collect(Collectors.toList());
      add(pmset, localDateTimes);
      // After adding, the schedule is read again, and each tagged item whose time is not among the
      // wanted times is cancelled. `cancelWakeSchedule` itself refuses items already in the past.
      pmset.getWakeSchedule().ifPresent(schedule -> {
        schedule.stream().forEach(item -> {
          // An entry with no scheduledBy value is not this app's. The match here is the exact
          // tag, unlike the contains check in cancelAllSchedule.
          if ("NETRadioRokuonX".equalsIgnoreCase(item.getScheduledBy())) {
            val ldt = item.getTime();
            Optional<LocalDateTime> found =
                localDateTimes.stream().filter(l -> l.equals(ldt)).findFirst();
            if (!found.isPresent()) {
              pmset.cancelWakeSchedule(item);
            }
          }
        });
      });
    });
  }
}
