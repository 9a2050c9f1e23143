/*
 * Keeps a single user launch agent labelled NETRadioRokuonX in step with the recording
 * reservations, so that launchd starts a singleton.sh script next to the launcher ahead of each
 * reservation. createCalender turns a record into StartCalendarInterval entries timed
 * Config.SCHEDULED_TASK_BUFFER_MINUTES before its adjusted start, and createAllCalenders does this
 * for every record still active once that buffer has passed. init, addTask and removeTask read the
 * current plist through LaunchCtl, change what differs, and call savePlistAndReload, which saves
 * the file, unloads the agent if it is loaded and loads it again. init must run first because it
 * sets validArgs, which createDefaultPlist and the argument check use.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.model.record.AdjustedRecord;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.Calender;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.LaunchPlist;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.StartCalendarInterval;
import com.fennenex.netradio.desktop.util.Util;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class LaunchCtlUtil
{
    /**
     * Null until init runs; then it holds one entry, the singleton.sh path in the launcher's
     * parent directory.
     */
    private List<String> validArgs;
    private final String appDataPath = Util.getAppDataPath().toString();
    private final String standardOutPath = Paths.get(appDataPath, "launchd.log").toString();
    private final String standardErrorPath = Paths.get(appDataPath, "launchd.error.log").toString();
    /**
     * Stored as the plist TimeOut value, in seconds.
     */
    private final Integer timeoutSeconds = 310;

    private final LaunchCtl launchCtl;
    private final Path launcherPath;
    private final Setting setting;

    /**
     * Compares each managed key of the existing plist with its expected value and saves and
     * reloads only if at least one differs. Any exception sends it to the catch block, which
     * writes a fresh default plist holding every active record's calendars. This includes the
     * deliberate FileNotFoundException and NullPointerException for a missing or unreadable file,
     * and a null key that makes an equals call throw.
     */
    public void init(final List<Record> records)
    {
        var isUpdated = false;
        this.validArgs = List.of(Paths.get(launcherPath.getParent().toString(), "singleton.sh").toString());

        try
        {
            if (!this.launchCtl.isExistsFile(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX"))
            {
                throw new FileNotFoundException();
            }

            final var res = this.launchCtl.read(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX");
            if (res.isEmpty())
            {
                throw new NullPointerException();
            }

            final var plist = res.get();

            // ProgramArgumentsの更新
            final var arguments = plist.getProgramArguments();
            // Because validArgs has exactly one entry, a matching size and a matching first
            // element mean the lists are equal.
            if (Objects.isNull(arguments)
                    || arguments.size() != this.validArgs.size()
                    || !Objects.equals(arguments.get(0), this.validArgs.get(0)))
            {
                plist.setProgramArguments(this.validArgs);
                isUpdated = true;
            }

            // StandardOutPathの更新
            if (!plist.getStandardOutPath().equals(this.standardOutPath))
            {
                plist.setStandardOutPath(this.standardOutPath);
                isUpdated = true;
            }

            // StandardErrorPathの更新
            if (!plist.getStandardErrorPath().equals(this.standardErrorPath))
            {
                plist.setStandardErrorPath(this.standardErrorPath);
                isUpdated = true;
            }

            // TimeOutの更新
            if (!plist.getTimeOut().equals(this.timeoutSeconds))
            {
                plist.setTimeOut(this.timeoutSeconds);
                isUpdated = true;
            }

            // StartCalendarIntervalの更新
            final var calenders = createAllCalenders(records);
            // On any difference from the freshly built list, every existing entry is cleared
            // before the new ones are added, so stale triggers do not survive.
            if (!plist.getStartCalendarInterval().getList().equals(calenders))
            {
                plist.getStartCalendarInterval().removeAllCalender();
                plist.getStartCalendarInterval().addNotExistsCalenderToList(calenders);
                isUpdated = true;
            }

            if (isUpdated)
            {
                this.savePlistAndReload(plist);
            }
        }
        catch (Exception e)
        {
            final var plist = this.createDefaultPlist();
            plist.getStartCalendarInterval().addNotExistsCalenderToList(this.createAllCalenders(records));
            this.savePlistAndReload(plist);
        }
    }

    /**
     * Builds a plist with the fixed label, the expected arguments, log paths and timeout, and an
     * empty StartCalendarInterval for callers to fill.
     */
    protected LaunchPlist createDefaultPlist()
    {
        final var plist = new LaunchPlist("NETRadioRokuonX");
        plist.setProgramArguments(this.validArgs);
        plist.setStandardOutPath(this.standardOutPath);
        plist.setStandardErrorPath(this.standardErrorPath);
        plist.setTimeOut(this.timeoutSeconds);
        plist.setStartCalendarInterval(new StartCalendarInterval());

        return plist;
    }

    /**
     * The steps run in order: the file is saved, a loaded agent is unloaded so launchd drops the
     * old definition, and then the file is loaded again. A failing step logs and returns false
     * without running the later ones.
     */
    protected Boolean savePlistAndReload(final LaunchPlist plist)
    {
        if (!launchCtl.save(LaunchCtl.Type.USER_AGENTS, plist))
        {
            log.error("launchCtl save failed.");
            return false;
        }

        // Unload is skipped when launchctl list does not find the label, since the agent is then
        // not loaded.
        if (launchCtl.isLoadedService(plist.getLabel()))
        {
            if (!launchCtl.unload(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX"))
            {
                log.error("launchCtl unload failed.");
                return false;
            }
        }

        if (!launchCtl.load(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX"))
        {
            log.error("launchCtl reload failed.");
            return false;
        }

        return true;
    }

    /**
     * Adds only this record's calendars to the current plist, falling back to a default plist when
     * reading fails. If addNotExistsCalenderToList reports 0 added, the file is left as it is and
     * true is returned without a reload.
     */
    public Boolean addTask(@NonNull final Record record)
    {
        LaunchPlist plist;
        try
        {
            final var res = launchCtl.read(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX");
            if (res.isEmpty())
            {
                throw new NullPointerException();
            }

            plist = res.get();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            plist = this.createDefaultPlist();
        }

        final var calenders = this.createCalender(record);

        // plistに予約がなかった場合の対応
        if (Objects.isNull(plist.getStartCalendarInterval()))
        {
            plist.setStartCalendarInterval(new StartCalendarInterval());
        }

        if (plist.getStartCalendarInterval().addNotExistsCalenderToList(calenders) == 0)
        {
            return true;
        }

        return this.savePlistAndReload(plist);
    }

    /**
     * Works on a copy, so the caller's records list is not changed; List.remove drops only the
     * first element equal to record. The full calendar list is rebuilt from the remaining records,
     * and the plist is rewritten only if that list differs.
     */
    public void removeTask(final Record record, final List<Record> records)
    {
        final var newRecords = new ArrayList<>(records);
        newRecords.remove(record);

        try
        {
            final var targets = this.createAllCalenders(newRecords);

            final var res = launchCtl.read(LaunchCtl.Type.USER_AGENTS, "NETRadioRokuonX");
            if (res.isEmpty())
            {
                throw new NullPointerException();
            }

            final var plist = res.get();
            final var calenders = plist.getStartCalendarInterval().getList();

            if (targets.size() != calenders.size() || !targets.equals(calenders))
            {
                plist.getStartCalendarInterval().removeAllCalender();
                plist.getStartCalendarInterval().addNotExistsCalenderToList(targets);

                this.savePlistAndReload(plist);
            }
        }
        catch (Exception e)
        {
            // A read failure or a null StartCalendarInterval ends here, and the plist is rebuilt
            // from defaults with the remaining records.
            log.error(e.getMessage(), e);

            final var plist = this.createDefaultPlist();
            plist.getStartCalendarInterval().addNotExistsCalenderToList(this.createAllCalenders(newRecords));
            this.savePlistAndReload(plist);
        }
    }

    /**
     * Keeps the records that are still active after adjustment as of now plus the buffer, then
     * concatenates their calendars. A record whose createCalender throws IllegalArgumentException
     * is logged and skipped, so the other records still get scheduled.
     */
    protected List<Calender> createAllCalenders(final List<Record> records)
    {
        final var target = LocalDateTime.now().plusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES);
        final var adjust = this.setting.getAdjustRecording();
        final var targets = records.stream()
                .filter(r -> new AdjustedRecord(adjust, r).isActiveReserveAfterAdjusted(target))
                .toList();

        final var calenders = new ArrayList<Calender>();
        for (final var record : targets)
        {
            try
            {
                calenders.addAll(this.createCalender(record));
            }
            catch (IllegalArgumentException e)
            {
                log.error(e.getMessage(), e);
            }
        }

        return calenders;
    }

    /**
     * A weekly reservation gives one weekday entry per selected day, at the hour and minute of the
     * buffered start. Any other type gives a single entry with month, day, hour and minute, which
     * launchd matches only on that calendar date.
     */
    protected List<Calender> createCalender(@NonNull final Record record)
    {
        final var calenders = new ArrayList<Calender>();
        final var adjust = this.setting.getAdjustRecording();
        final var adjustedRecord = new AdjustedRecord(adjust, record);
        final var start = adjustedRecord.getAdjustedStartDateTime().minusMinutes(Config.SCHEDULED_TASK_BUFFER_MINUTES);

        if (adjustedRecord.getRecord().getType().equals(RecordType.RESERVE_EVERY_WEEK))
        {
            // Shift applied to every selected weekday when the adjusted start crosses midnight:
            // YESTERDAY moves each entry one day earlier, TOMORROW one day later, and any other
            // value leaves it unchanged. A trigger that the five-minute lead moves to the
            // previous day moves one day earlier as well.
            int adjustWeekday = 0;
            switch (adjustedRecord.getAdjustedDate())
            {
                case YESTERDAY:
                    adjustWeekday = -1;
                    break;
                case TOMORROW:
                    adjustWeekday = 1;

                    break;
            }
            // Example: with a 10-minute buffer and an adjusted date that is neither YESTERDAY nor
            // TOMORROW, an adjusted start of 00:05 gives a start of 23:55 on the previous date.
            // adjustWeekday becomes -1, so a Tuesday flag yields weekday 1 at 23:55.
            if (start.toLocalDate().isBefore(adjustedRecord.getAdjustedStartDateTime().toLocalDate()))
            {
                adjustWeekday--;
            }

            // Weekday numbers run from Monday 1 to Sunday 7, each shifted by adjustWeekday.
            if (adjustedRecord.getRecord().getIsMonday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        1 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsTuesday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        2 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsWednesday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        3 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsThursday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        4 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsFriday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        5 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsSaturday())
            {
                calenders.add(new Calender(
                        null,
                        null,
                        6 + adjustWeekday,
                        start.getHour(),
                        start.getMinute())
                );
            }
            if (adjustedRecord.getRecord().getIsSunday())
            {
                // Sunday shifted one day later would be 8, so it wraps to Monday, 1.
                if (adjustWeekday == 1)
                {
                    calenders.add(new Calender(
                            null,
                            null,
                            1,
                            start.getHour(),
                           start.getMinute())
                    );
                }
                else
                {
                    calenders.add(new Calender(
                            null,
                            null,
                            7 + adjustWeekday,
                            start.getHour(),
                            start.getMinute())
                    );
                }
            }
        }
        else
        {
            // All fields come from start, so the buffer can move a one-off entry onto the previous
            // day or month.
            calenders.add(new Calender(
                    start.getMonthValue(),
                    start.getDayOfMonth(),
                    null,
                    start.getHour(),
                    start.getMinute()
            ));
        }

        return calenders;
    }
}
