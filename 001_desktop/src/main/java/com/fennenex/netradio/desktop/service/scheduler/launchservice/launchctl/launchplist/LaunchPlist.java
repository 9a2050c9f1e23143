package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.NonNull;

/**
 * LaunchPlist launchdCtl Property List
 */
@SuppressWarnings("SpellCheckingInspection")
@Data
public class LaunchPlist {
    private final String label;
    private String program;

    private List<String> programArguments;

    private Map<String, String> environmentVariables;

    private String standardInPath;
    private String standardOutPath;
    private String standardErrorPath;

    private String workingDirectory;

    private Map<String, Integer> softResourceLimits;
    private Map<String, Integer> hardResourceLimits;

    private Boolean runAtLoad;

    private Integer startInterval;

    private StartCalendarInterval startCalendarInterval;

    private Boolean startOnMount;

    /**
     * This option starts the job when the filesystem changes.
     * <br /> Defines a list of paths to be watched.
     * <br /> The paths provided must be absolute file paths.
     * <br /> If any path is changed (file renamed, file modification date changed, ...),
     * <br /> the job will be started.
     */
    private List<String> watchPaths;

    /**
     * Start the job when the supplied directories are not empty.
     * <br /> The paths must be absolute.
     * <br /> Unlike WatchPaths, the job will not be started if one of the paths is modified.
     */
    private List<String> queueDirectories;

    /**
     * This optional key is used to control whether your job is to be kept continuously running or to let demand
     * <br /> and conditions control the invocation.
     * <br /> The default is false and therefore only demand will start the job.
     * <br /> The value may be set to true to unconditionally keep the job alive.
     */
    private NSObject keepAlive;

    /**
     * This deprecated key tells launchd to launch your job once without waiting for demand to trigger it.
     * <br /> It is read by {@link #of(NSDictionary)} but not written by {@link #toNSObject()}.
     */
    private NSObject afterInitialDemand;

    /**
     * This optional key specifies the user to run the job as.
     */
    private String userName;

    /**
     * This optional key specifies the group to run the job as. If UserName is set and GroupName is not set,
     * <br /> then the group will be set to the default group for that user.
     */
    private String groupName;

    /**
     * This optional key specifies whether the supplementary group IDs should be initialized via a call to
     * <br /> initgroups(3) or that the existing group set for the process should be retained.
     */
    private Boolean initGroups;

    /**
     * This optional key causes the umask for the process to be set to this value prior to executing the
     * <br /> job, just as umask(1) would.
     * <br /> The value accepted is an integer. If the value '022' (OCTAL) is to be used, then '18' (DECIMAL)
     * <br /> is what is to be specified.
     */
    private Integer umask;

    /**
     * This optional key causes launchd to chroot() to the directory before running the job.
     */
    private String rootDirectory;

    /**
     * Normally, when a job dies, any child processes it might have left behind are killed via a SIGTERM,
     * <br /> followed shortly thereafter by a SIGKILL. You can disable the sending of these signals to those leftover
     * <br /> processes by setting this to true.
     */
    private Boolean abandonProcessGroup;

    /**
     * The number of seconds launchd waits between sending SIGTERM and SIGKILL when the job is stopped.
     * <br /> When the key is missing, {@link #of(NSDictionary)} sets it to 310 seconds.
     */
    private Integer exitTimeOut;

    /**
     * Value of the TimeOut key, in seconds.
     */
    private Integer timeOut;

    /**
     * This key lets one override the default throttling policy imposed on jobs by launchd.
     * <br /> The value is in seconds.
     */
    private Integer throttleInterval;

    /**
     * Value of the LegacyTimers key.
     */
    private Boolean legacyTimers;

    /**
     * This key specifies what nice(3) value should be applied to the daemon.
     */
    private Integer nice;

    /**
     * label is the only final field, so Lombok's Data generates no setter for it, and it is the
     * only constructor argument. All other fields start null.
     */
    public LaunchPlist(String label) {
        this.label = label;
    }

    /**
     * Builds a LaunchPlist from a parsed launchd dictionary. A null dictionary is rejected by
     * Lombok's NonNull check. Without Label, or without both Program and ProgramArguments, it
     * throws IllegalArgumentException. Keys that are absent leave their fields null, except
     * ExitTimeOut.
     */
    public static LaunchPlist of(@NonNull NSDictionary dic) {
        if (!dic.containsKey("Label") || (!dic.containsKey("Program") && !dic.containsKey("ProgramArguments")))
            throw new IllegalArgumentException();
        // Label is taken with toString, so a non-string Label is accepted as its text form.
        LaunchPlist agent = new LaunchPlist(dic.get("Label").toString());
        if (dic.containsKey("Program"))
            agent.program = dic.get("Program").toString();
        if (dic.containsKey("ProgramArguments"))
            agent.programArguments = nsArrayToStringList(dic.get("ProgramArguments"));
        // programArguments is still null here if ProgramArguments was absent or was not an
        // NSArray. In that case a Program value that is missing or an empty string is rejected.
        if (Objects.isNull(agent.programArguments) && (Objects.isNull(agent.program) || agent.program.isEmpty()))
            throw new IllegalArgumentException();
        if (dic.containsKey("EnvironmentVariables"))
            agent.environmentVariables = nsDictionaryToStringMap(dic.get("EnvironmentVariables"));
        if (dic.containsKey("StandardInPath"))
            agent.standardInPath = dic.get("StandardInPath").toString();
        if (dic.containsKey("StandardOutPath"))
            agent.standardOutPath = dic.get("StandardOutPath").toString();
        if (dic.containsKey("StandardErrorPath"))
            agent.standardErrorPath = dic.get("StandardErrorPath").toString();
        if (dic.containsKey("WorkingDirectory"))
            agent.workingDirectory = dic.get("WorkingDirectory").toString();
        if (dic.containsKey("SoftResourceLimits"))
            agent.softResourceLimits = nsDictionaryToIntegerMap(dic.get("SoftResourceLimits"));
        if (dic.containsKey("HardResourceLimits"))
            agent.hardResourceLimits = nsDictionaryToIntegerMap(dic.get("HardResourceLimits"));
        if (dic.containsKey("RunAtLoad"))
            agent.runAtLoad = (Boolean) dic.get("RunAtLoad").toJavaObject();
        if (dic.containsKey("StartInterval"))
            agent.startInterval = (Integer) dic.get("StartInterval").toJavaObject();
        // The raw object is handed to StartCalendarInterval.of, which decides how it handles a
        // dictionary or an array.
        if (dic.containsKey("StartCalendarInterval"))
            agent.startCalendarInterval = StartCalendarInterval.of(dic.get("StartCalendarInterval"));
        if (dic.containsKey("StartOnMount"))
            agent.startOnMount = (Boolean) dic.get("StartOnMount").toJavaObject();
        if (dic.containsKey("WatchPaths"))
            agent.watchPaths = nsArrayToStringList(dic.get("WatchPaths"));
        if (dic.containsKey("QueueDirectories"))
            agent.queueDirectories = nsArrayToStringList(dic.get("QueueDirectories"));
        if (dic.containsKey("KeepAlive"))
            agent.keepAlive = dic.get("KeepAlive");
        if (dic.containsKey("AfterInitialDemand"))
            agent.afterInitialDemand = dic.get("AfterInitialDemand");
        if (dic.containsKey("UserName"))
            agent.userName = dic.get("UserName").toString();
        if (dic.containsKey("GroupName"))
            agent.groupName = dic.get("GroupName").toString();
        if (dic.containsKey("InitGroups"))
            agent.initGroups = (Boolean) dic.get("InitGroups").toJavaObject();
        if (dic.containsKey("Umask"))
            agent.umask = (Integer) dic.get("Umask").toJavaObject();
        if (dic.containsKey("RootDirectory"))
            agent.rootDirectory = dic.get("RootDirectory").toString();
        if (dic.containsKey("AbandonProcessGroup"))
            agent.abandonProcessGroup = (Boolean) dic.get("AbandonProcessGroup").toJavaObject();
        // A missing ExitTimeOut becomes 310 rather than null. toNSObject then writes it out, so a
        // plist read and written again gains an ExitTimeOut key it did not have.
        if (dic.containsKey("ExitTimeOut"))
            agent.exitTimeOut = (Integer) dic.get("ExitTimeOut").toJavaObject();
        else
            agent.exitTimeOut = 310;
        if (dic.containsKey("TimeOut"))
            agent.timeOut = (Integer) dic.get("TimeOut").toJavaObject();
        if (dic.containsKey("ThrottleInterval"))
            agent.throttleInterval = (Integer) dic.get("ThrottleInterval").toJavaObject();
        if (dic.containsKey("LegacyTimers"))
            agent.legacyTimers = (Boolean) dic.get("LegacyTimers").toJavaObject();
        if (dic.containsKey("Nice"))
            agent.nice = (Integer) dic.get("Nice").toJavaObject();

        return agent;
    }

    /**
     * Writes the fields to a plist dictionary. Label is always written; every other key is written
     * only when its field is non-null. AfterInitialDemand is never written, so it is lost on a
     * round trip.
     */
    public NSObject toNSObject() {
        NSDictionary root = new NSDictionary();

        root.put("Label", new NSString(label));

        if (Objects.nonNull(program))
            root.put("Program", new NSString(program));

        if (Objects.nonNull(programArguments))
            root.put("ProgramArguments", stringListToNSArray(programArguments));

        if (Objects.nonNull(environmentVariables))
            root.put("EnvironmentVariables", stringMapToNSDictionary(environmentVariables));

        if (Objects.nonNull(standardInPath))
            root.put("StandardInPath", new NSString(standardInPath));

        if (Objects.nonNull(standardOutPath))
            root.put("StandardOutPath", new NSString(standardOutPath));

        if (Objects.nonNull(standardErrorPath))
            root.put("StandardErrorPath", new NSString(standardErrorPath));

        if (Objects.nonNull(workingDirectory))
            root.put("WorkingDirectory", new NSString(workingDirectory));

        if (Objects.nonNull(softResourceLimits))
            root.put("SoftResourceLimits", integerMapToNSDictionary(softResourceLimits));

        if (Objects.nonNull(hardResourceLimits))
            root.put("HardResourceLimits", integerMapToNSDictionary(hardResourceLimits));

        if (Objects.nonNull(runAtLoad))
            root.put("RunAtLoad", new NSNumber(runAtLoad));

        if (Objects.nonNull(startInterval))
            root.put("StartInterval", new NSNumber(startInterval));

        // A StartCalendarInterval whose list is empty is left out entirely, so reading that plist
        // back gives a null startCalendarInterval.
        if (Objects.nonNull(startCalendarInterval) && startCalendarInterval.getList().size() > 0)
            root.put("StartCalendarInterval", startCalendarInterval.toNSObject());

        if (Objects.nonNull(startOnMount))
            root.put("StartOnMount", new NSNumber(startOnMount));

        if (Objects.nonNull(watchPaths))
            root.put("WatchPaths", stringListToNSArray(watchPaths));

        if (Objects.nonNull(queueDirectories))
            root.put("QueueDirectories", stringListToNSArray(queueDirectories));

        // KeepAlive is passed through as the raw plist object, so a boolean or a dictionary of
        // conditions is written back unchanged.
        if (Objects.nonNull(keepAlive))
            root.put("KeepAlive", keepAlive);

        if (Objects.nonNull(userName))
            root.put("UserName", new NSString(userName));

        if (Objects.nonNull(groupName))
            root.put("GroupName", new NSString(groupName));

        if (Objects.nonNull(initGroups))
            root.put("InitGroups", new NSNumber(initGroups));

        if (Objects.nonNull(umask))
            root.put("Umask", new NSNumber(umask));

        if (Objects.nonNull(rootDirectory))
            root.put("RootDirectory", new NSString(rootDirectory));

        if (Objects.nonNull(abandonProcessGroup))
            root.put("AbandonProcessGroup", new NSNumber(abandonProcessGroup));

        if (Objects.nonNull(exitTimeOut))
            root.put("ExitTimeOut", new NSNumber(exitTimeOut));

        if (Objects.nonNull(timeOut))
            root.put("TimeOut", new NSNumber(timeOut));

        if (Objects.nonNull(throttleInterval))
            root.put("ThrottleInterval", new NSNumber(throttleInterval));

        if (Objects.nonNull(legacyTimers))
            root.put("LegacyTimers", new NSNumber(legacyTimers));

        if (Objects.nonNull(nice))
            root.put("Nice", new NSNumber(nice));

        return root;
    }

    /**
     * Converts an NSArray to a list of strings, using each item's Java value and its toString. Any
     * other plist type gives null rather than an exception. An empty array gives an empty list.
     */
    protected static List<String> nsArrayToStringList(NSObject obj) {
        if (obj instanceof NSArray array) {
            List<String> list = new ArrayList<>();
            for (NSObject item : array.getArray()) {
                list.add(item.toJavaObject().toString());
            }
            return list;
        }
        return null;
    }

    /**
     * The NSArray is created with the list's size and filled by index, so every slot is set. A
     * null list throws NullPointerException.
     */
    protected NSArray stringListToNSArray(List<String> list) {
        NSArray array = new NSArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            array.setValue(i, new NSString(list.get(i)));
        }
        return array;
    }

    /**
     * Converts an NSDictionary to a map of Integer values. A value that is not an Integer after
     * toJavaObject throws ClassCastException. A non-dictionary gives null.
     */
    protected static Map<String, Integer> nsDictionaryToIntegerMap(NSObject obj) {
        if (obj instanceof NSDictionary dic) {
            Map<String, Integer> map = new HashMap<>();
            for (Map.Entry<String, NSObject> item : dic.entrySet()) {
                map.put(item.getKey(), (Integer) item.getValue().toJavaObject());
            }
            return map;
        }
        return null;
    }

    /**
     * Each Integer is wrapped in an NSNumber. A null value in the map would fail on unboxing.
     */
    protected NSDictionary integerMapToNSDictionary(Map<String, Integer> map) {
        NSDictionary dic = new NSDictionary();
        for (Map.Entry<String, Integer> item : map.entrySet()) {
            dic.put(item.getKey(), new NSNumber(item.getValue()));
        }
        return dic;
    }

    /**
     * Converts an NSDictionary to a map of strings, using NSObject.toString rather than
     * toJavaObject. A non-dictionary gives null.
     */
    protected static Map<String, String> nsDictionaryToStringMap(NSObject obj) {
        if (obj instanceof NSDictionary dic) {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, NSObject> item : dic.entrySet()) {
                // A nested array or dictionary value is stored as its toString text, not as a
                // structure.
                map.put(item.getKey(), item.getValue().toString());
            }
            return map;
        }
        return null;
    }

    /**
     * Every value is written as an NSString, so numbers put into the map come back as strings.
     */
    protected NSDictionary stringMapToNSDictionary(Map<String, String> map) {
        NSDictionary dic = new NSDictionary();
        for (Map.Entry<String, String> item : map.entrySet()) {
            dic.put(item.getKey(), new NSString(item.getValue()));
        }

        return dic;
    }

}
