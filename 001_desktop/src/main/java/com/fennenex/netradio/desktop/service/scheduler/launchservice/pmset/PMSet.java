/*
 * Runs the pmset command through sudo with an administrator password to add and cancel wake
 * schedules tagged NETRadioRokuonX. It reads the current schedules back from the system auto-wake
 * plist through `AutoWakePlistUtil`. Instances come only from `of`. Every command goes through
 * `exec`, which turns any caught failure into false. `isExistWakeSchedule` matches a requested
 * time by formatting it and comparing the string with each item's `getPmsetCliTime` value, so both
 * sides must use the same layout.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset;

import com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.autowakeplist.AutoWakePlist;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.autowakeplist.Wake;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
public class PMSet {

  /**
   * Passed to `Util.sudoExec` on every `exec` call for the lifetime of the object.
   */
  private final String password;

  /**
   * Constructs PMSet object.
   * 
   * @param password administorator password
   */
  private PMSet(@NonNull String password) {
    this.password = password;
  }

  /**
   * Refuses to build outside macOS or without admin rights, so callers get null.
   */
  public static PMSet of(@NonNull String password) {
    if (!(Platform.isMac() && Util.isAdmin())) {
      return null;
    }
    return new PMSet(password);
  }

  /**
   * Adds wake schedule.
   * 
   * @param dateTime LocalDateTime to wake.
   * @return true: success
   */
  public Boolean setWakeSchedule(@NonNull LocalDateTime dateTime) {
    {
      // The pattern uses a two-digit year and always writes seconds, so the minute-aligned times
      // from `getWakeDateTimes` come out ending in :00. The last argument is the tag that
      // `cancelAllSchedule` and `updateWakeSchedule` look for.
      val formatter = DateTimeFormatter.ofPattern("MM/dd/uu HH:mm:ss");
      val list = new ArrayList<>(Arrays.asList("pmset", "schedule", "wake", dateTime.format(formatter), "NETRadioRokuonX"));
      return exec(list);
    }
  }

  /**
   * Returns wake schedule.
   * 
   * @return wake schedule.
   */
  public Optional<Wake> getWakeSchedule() {
    // Rereads the system plist on every call, so the result also reflects schedules changed
    // outside this class. A missing file, a failed read or a missing wake entry each logs a
    // warning and gives empty.
    val util = new AutoWakePlistUtil(
        Paths.get("/Library", "Preferences", "SystemConfiguration", "com.apple.AutoWake.plist"));
    if (!util.isExist()) {
      log.warn("auto wake plist util is not exists.");
      return Optional.empty();
    }
    Optional<AutoWakePlist> result = util.read();
    if (!result.isPresent()) {
      log.warn("auto wake plist read failed.");
      return Optional.empty();
    }
    AutoWakePlist plist = result.get();

    if (Objects.isNull(plist.getWake())) {
      log.warn("auto wake plist read failed.");
      return Optional.empty();
    }
    return Optional.of(plist.getWake());
  }

  /**
   * Checks the wake schedule.
   * 
   * @param dateTime LocalDateTime
   * @return true: exists.
   */
  public Boolean isExistWakeSchedule(@NonNull LocalDateTime dateTime) {
    Optional<Wake> wake = getWakeSchedule();
    // A missing or empty schedule counts as not existing, so `add` will go on to set the wake.
    if (!wake.isPresent() || wake.get().size() == 0) {
      log.warn("wake schedule not exists.");
      return false;
    }
    {
      val formatter = DateTimeFormatter.ofPattern("MM/dd/uu HH:mm:ss");
      val target = dateTime.format(formatter);
      for (val item : wake.get()) {
        val cliTime = item.getPmsetCliTime();
        // Items without a CLI time string cannot be matched and are skipped.
        if (!cliTime.isPresent()) {
          continue;
        }
        val cli = cliTime.get();
        // The match is a string comparison that ignores case, so seconds count and both strings
        // need the MM/dd/uu HH:mm:ss layout.
        if (cli.equalsIgnoreCase(target)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Cancels the item of the wake schedule.
   */
  public Boolean cancelWakeSchedule(@NonNull Wake.Item item) {
    val time = item.getPmsetCliTime();
    if (!time.isPresent()) {
      log.warn("time is empty");
      return false;
    }
    // Items already in the past are not sent to pmset and report false. This check uses `getTime`,
    // not the string form.
    if (item.getTime().isBefore(LocalDateTime.now())) {
      log.warn("Already past wake schedule: " + time.get());
      return false;
    }
    {
      // Passes the item's own CLI time string as read from the plist, so the cancel names exactly
      // the scheduled time.
      val list = new ArrayList<>(
          Arrays.asList("pmset", "schedule", "cancel", "wake", time.get(), "NETRadioRokuonX"));
      return exec(list);
    }
  }

  /**
   * Cancels each item whose `scheduledBy` contains the tag and ignores the result of each cancel.
   * It returns true even when a cancel fails or no schedule could be read.
   */
  public Boolean cancelAllSchedule() {
    Optional<Wake> wake = getWakeSchedule();
    if (wake.isEmpty()) {
      return true;
    }
    List<String> filter = Arrays.asList("NETRadioRokuonX", "pmset");
    for (Wake.Item item : wake.get()) {
      String scheduledBy = item.getScheduledBy();
      if (!Util.isNullOrEmpty(scheduledBy) && scheduledBy.contains("NETRadioRokuonX")) {
        // Cancel.
        cancelWakeSchedule(item);
      }
    }
    return true;
  }

  protected Boolean exec(@NonNull ArrayList<String> commands) {
    try {
      // A timeout, an I/O error, an interruption or an invalid exit value is logged and reported
      // as false instead of being thrown.
      Util.sudoExec(commands, 3000L, Slf4jStream.of(Util.class).asInfo(), password);
      return true;
    } catch (IOException | InterruptedException | InvalidExitValueException | TimeoutException e) {
      log.error(e.getMessage(), e);
      return false;
    }
  }
}
