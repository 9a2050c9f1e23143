package com.fennenex.netradio.desktop.service.scheduler.libtaskservice;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * タスクスケジューラの追加・削除をライブラリ利用で行う
 **/
public interface LibTaskService extends Library {
    /**
     * Picks the DLL by JVM bitness, so a 64-bit JVM loads the 64-bit build. The path is relative,
     * so it resolves against the process working directory, and loading fails at class
     * initialisation if the file is absent there.
     */
    public static LibTaskService INSTANCE = Native.load(
            System.getProperty("sun.arch.data.model").contains("32") ? "./LibTaskService32.dll" : "./LibTaskService64.dll",
            LibTaskService.class);

    public static final int RESULT_OK = 0;

    /**
     * Day flags are single bits, so combine them with OR: MONDAY | FRIDAY = 2 | 32 = 34.
     */
    public static final short SUNDAY = 1;
    public static final short MONDAY = 1 << 1;
    public static final short TUESDAY = 1 << 2;
    public static final short WEDNESDAY = 1 << 3;
    public static final short THURSDAY = 1 << 4;
    public static final short FRIDAY = 1 << 5;
    public static final short SATURDAY = 1 << 6;

    int createTask(String taskName, String folderName, String exeName, long start, long end, boolean log);

    int createWeeklyTask(String taskName, String folderName, String exeName, long start, long end,
                         short daysOfWeek, boolean isEnabled);

    int deleteTask(String taskName, String folderName);

    /**
     * 指定されたフォルダ配下のタスクを削除する。
     *
     * @param folderName 対象とするタスクフォルダ名
     * @return 0=成功
     */
    int deleteAllTask(String folderName, String taskName);


    /**
     * 指定フォルダ配下のタスク名を取得
     *
     * @param folderName フォルダパス
     * @param buf        解放用に受け取る char* (Pointer)
     * @param bufLen     char* のバッファ長
     * @return 0=成功
     */
    int getTaskNames(String folderName, PointerByReference buf, IntByReference bufLen);

    /**
     * getTaskNames() で確保したバッファを解放
     *
     * @param buf    getTaskNames の buf
     * @param bufLen getTaskNames の bufLen
     * @return 0=成功, その他=失敗
     */
    int releaseTaskNames(Pointer buf, int bufLen);

    /**
     * JTask を取得
     *
     * @param folderName フォルダパス
     * @param taskName   対象タスク名
     * @return 取得したタスク構造体
     */
    JTask.ByReference getJTask(String folderName, String taskName);

    /**
     * getJTask() で確保した JTask を解放
     *
     * @param task getJTask で確保したタスク構造体のポインタ
     * @return 0=成功, その他=失敗
     */
    int releaseJTask(JTask.ByReference task);

    /**
     * Fields must match the native struct in type and order. getFieldOrder gives JNA that order,
     * so renaming a field here without updating the list breaks the mapping.
     */
    class JTask extends Structure {
        // JTaskのメンバと同じものを用意する。
        public static class ByReference extends JTask implements Structure.ByReference {
        }

        public String exeName;
        public boolean isWeekly;
        public long start, end;
        public short daysOfWeek;

        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "exeName",
                    "isWeekly",
                    "start",
                    "end",
                    "daysOfWeek");
        }
    }
}
