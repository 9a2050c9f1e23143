package com.fennenex.netradio.desktop.service.scheduler.launchservice;

import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.service.scheduler.LibTaskUtil;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.LaunchCtlUtil;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.PMSetUtil;
import com.sun.jna.Platform;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * タスクの登録と削除だけを行うクラス
 */
@Slf4j
public class LaunchService {

  /**
   * The Windows utility is null on macOS, and the macOS utilities are null on Windows. Each method
   * touches only the ones for the current platform.
   */
  private final Setting setting;
  private final Records records;
  private final LibTaskUtil libTaskUtil;
  private final LaunchCtlUtil launchCtlUtil;
  private final PMSetUtil pmSetUtil;

  public LaunchService(Setting setting, Records records, LibTaskUtil libTaskUtil,
      LaunchCtlUtil launchCtlUtil, PMSetUtil pmSetUtil) {
    this.setting = setting;
    this.records = records;
    this.libTaskUtil = libTaskUtil;
    this.launchCtlUtil = launchCtlUtil;
    this.pmSetUtil = pmSetUtil;
  }

  /**
   * This does nothing outside Windows.
   */
  public void updateAllItems() {
    if (Platform.isWindows()) {
      libTaskUtil.updateAllTasks(records, setting);
    }
  }

  /**
   * On macOS this returns false when launchctl registration fails. In that case no wake schedule
   * is added. On other platforms it does nothing and returns false.
   */
  public Boolean addTask(@NonNull Record record) {
    record.getBroadcasterCode();
    if (Platform.isWindows()) {
      // Windowsの場合は録音処理のみ登録する
      return libTaskUtil.addTask(record);
    } else if (Platform.isMac()) {
      if (!launchCtlUtil.addTask(record)) {
        return false;
      }
      pmSetUtil.addWakeSchedule(record);
      return true;
    } else {
      return false;
    }
  }

  /**
   * On macOS the wake schedule is rebuilt from the whole reserved list instead of removing a
   * single entry. On other platforms it does nothing.
   */
  public void removeTask(@NonNull Record record) {
    if (Platform.isWindows()) {
      libTaskUtil.removeTask(record);
    } else if (Platform.isMac()) {
      launchCtlUtil.removeTask(record, this.records.getReservedList());
      pmSetUtil.updateWakeSchedule(this.records.getReservedList());
    }
  }
}
