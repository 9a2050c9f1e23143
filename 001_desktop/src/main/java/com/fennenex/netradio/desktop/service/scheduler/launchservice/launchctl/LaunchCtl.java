/*
 * Manages macOS launchd property-list files and loads or unloads them with the launchctl command.
 * getFilePath maps a Type and a service name to a .plist in the user's or the system Library
 * folder, and read, save, delete, load and unload all find their file through it. Files for the
 * two global types are written and removed through sudo with a password, while user agent files
 * are handled directly. Apart from an empty name, which getFilePath rejects with
 * IllegalArgumentException, most failures are logged and reported as false or an empty Optional
 * rather than thrown.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist.LaunchPlist;
import com.fennenex.netradio.desktop.util.ProcessExecutorFactory;
import com.fennenex.netradio.desktop.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.xml.sax.SAXException;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

@Slf4j
@RequiredArgsConstructor
public class LaunchCtl
{
    /**
     * The lower-cased name of each constant is used as the launchctl subcommand, so LOAD runs
     * launchctl load.
     */
    protected enum Operation
    {
        LOAD,
        UNLOAD
    }

    private final ProcessExecutorFactory factory;

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    private static final Path USER_AGENTS_PATH =
            Paths.get(System.getProperty("user.home"), "Library", "LaunchAgents");

    private static final Path GLOBAL_AGENTS_PATH =
            Paths.get("/", "Library", "LaunchAgents");

    private static final Path GLOBAL_DAEMONS_PATH =
            Paths.get("/", "Library", "LaunchDaemons");

    public enum Type
    {
        USER_AGENTS,
        GLOBAL_AGENTS,
        GLOBAL_DAEMONS
    }

    /**
     * Appends name plus ".plist" to the folder for type, using name as given, so a label such as
     * a.b becomes a.b.plist in that folder. An empty name throws IllegalArgumentException.
     */
    public Path getFilePath(@NonNull final Type type, @NonNull final String name)
    {
        if (name.isEmpty())
        {
            throw new IllegalArgumentException("サービス名が空になっています");
        }

        return switch (type)
        {
            case USER_AGENTS:
                yield Paths.get(USER_AGENTS_PATH.toString(), name + ".plist");
            case GLOBAL_AGENTS:
                yield Paths.get(GLOBAL_AGENTS_PATH.toString(), name + ".plist");
            case GLOBAL_DAEMONS:
                yield Paths.get(GLOBAL_DAEMONS_PATH.toString(), name + ".plist");
        };
    }

    public Boolean isExistsFile(@NonNull final Type type, @NonNull final String name)
    {
        return Util.isExistsFile(this.getFilePath(type, name).toFile());
    }

    /**
     * Runs launchctl list with the label and treats exit code 0 as loaded. A non-zero exit raises
     * InvalidExitValueException, which is caught, logged and turned into false, as are I/O,
     * interruption and timeout failures.
     */
    public Boolean isLoadedService(@NonNull final String label)
    {
        try
        {
            factory.newInstance().command("launchctl", "list", label)
                    .redirectOutput(Slf4jStream.of(Util.class).asInfo())
                    .redirectError(Slf4jStream.of(Util.class).asError())
                    .exitValue(0).execute();

            return true;
        }
        catch (InvalidExitValueException | IOException | InterruptedException | TimeoutException e)
        {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Parses the file with the dd-plist parser and wraps the root object as a LaunchPlist, casting
     * it to NSDictionary. A missing file, a null parse result or any caught parse error gives an
     * empty Optional.
     */
    public Optional<LaunchPlist> read(@NonNull final Type type, @NonNull final String name)
    {
        final var file = this.getFilePath(type, name).toFile();
        if (!Util.isExistsFile(file))
        {
            log.error(".plist ファイルが見つかりません: " + file.toPath().toString());
            return Optional.empty();
        }

        try
        {
            final var dic = PropertyListParser.parse(file);
            if (Objects.isNull(dic))
            {
                log.error(".plist ファイルのパースに失敗しました");
                return Optional.empty();
            }

            return Optional.of(LaunchPlist.of((NSDictionary) dic));
        }
        catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException |
               SAXException e)
        {
            log.error(".plist ファイルの読み込みに失敗しました: " + e.toString());
            return Optional.empty();
        }
    }

    /**
     * The target path comes from the plist's label, not from a separate name. For USER_AGENTS the
     * XML goes straight to its final path. Other types need a non-empty password: the XML is
     * written to a temporary file and then copied into place with sudo cp -f, with a 3000 ms
     * limit. A missing password or any caught failure returns false, and for a global type the
     * temporary file is deleted.
     */
    public Boolean save(@NonNull final Type type, @NonNull final LaunchPlist launchPlist, final String password)
    {
        File file = null;
        try
        {
            if (type == Type.USER_AGENTS)
            {
                file = this.getFilePath(type, launchPlist.getLabel()).toFile();
            }
            else
            {
                if (Objects.nonNull(password) && !password.isEmpty())
                {
                    file = Util.createTempFilePath("launch", ".plist").toFile();
                }
                else
                {
                    log.error("この種類の .plist ファイルの保存にはパスワードが必要です: " + type.name());
                    return false;
                }
            }

            // Must happen before the copy below, which reads this file.
            PropertyListParser.saveAsXML(launchPlist.toNSObject(), file);

            if (type != Type.USER_AGENTS)
            {
                final var toPath = this.getFilePath(type, launchPlist.getLabel()).toString();

                Util.sudoExec(Arrays.asList("cp", "-f", file.toPath().toString(), toPath),
                        3000L,
                        Slf4jStream.of(Util.class).asError(),
                        password
                );
            }

            return true;
        }
        catch (IOException | InterruptedException | TimeoutException | InvalidExitValueException e)
        {
            log.error(e.getMessage(), e);

            if (type != Type.USER_AGENTS)
            {
                if (file.exists())
                {
                    file.delete();
                }
            }
            return false;
        }
    }

    /**
     * With no password, only USER_AGENTS can succeed; the other types log an error and return
     * false.
     */
    public Boolean save(@NonNull final Type type, @NonNull final LaunchPlist launchPlist)
    {
        return this.save(type, launchPlist, null);
    }

    /**
     * The password is checked first, so a global type without one fails before any file lookup. A
     * user agent file is removed with File.delete. A global one is removed with sudo rm, with a
     * 3000 ms limit. A missing file returns false.
     */
    public Boolean delete(@NonNull final Type type, @NonNull final String name, final String password)
    {
        if (type != Type.USER_AGENTS)
        {
            if (Objects.isNull(password) || password.isEmpty())
            {
                log.error("この種類の .plist ファイルの削除にはパスワードが必要です: " + type.name());
                return false;
            }
        }

        final var file = this.getFilePath(type, name).toFile();
        if (!Objects.isNull(file) && file.exists())
        {
            if (type == Type.USER_AGENTS)
            {
                return file.delete();
            }
            else
            {
                try
                {
                    Util.sudoExec(Arrays.asList("rm", file.toPath().toString()),
                            3000L,
                            Slf4jStream.of(Util.class).asError(),
                            password
                    );

                    return true;
                }
                catch (IOException | InterruptedException | TimeoutException | InvalidExitValueException e)
                {
                    log.error(e.getMessage(), e);
                    return false;
                }
            }
        }
        else
        {
            log.error(".plist ファイルが見つかりません: " + file.toPath().toString());
            return false;
        }
    }

    public Boolean delete(@NonNull final Type type, @NonNull final String name)
    {
        return this.delete(type, name, null);
    }

    public Boolean load(@NonNull final Type type, @NonNull final String name)
    {
        return this.loadOrUnloadPlist(Operation.LOAD, type, name);
    }

    public Boolean unload(@NonNull final Type type, @NonNull final String name)
    {
        return this.loadOrUnloadPlist(Operation.UNLOAD, type, name);
    }

    /**
     * Shared by load and unload. It checks that the plist exists, then runs launchctl with the
     * lower-cased operation name and the full file path. It succeeds only when the exit code is 0
     * and nothing was written to stderr.
     */
    Boolean loadOrUnloadPlist(
            @NonNull final Operation operation,
            @NonNull final Type type,
            @NonNull final String name)
    {
        final var plistPath = this.getFilePath(type, name);
        if (!plistPath.toFile().exists())
        {
            log.error("サービスが見つかりません: " + plistPath.toString());
            return false;
        }

        try
        {
            final var service = plistPath.toString();
            final var stderrByteArray = new ByteArrayOutputStream();

            // The result is decided from stderr as well as the exit code, because launchctl load
            // and unload can print an error and still exit with 0.
            factory.newInstance().command("launchctl", operation.name().toLowerCase(), service)
                    .redirectOutput(Slf4jStream.of(Util.class).asInfo())
                    .redirectError(stderrByteArray)
                    .exitValue(0).execute();

            // Decoded with the platform default charset.
            final var stderr = stderrByteArray.toString();
            // Any stderr text counts as failure even when the exit code was 0, and is logged with
            // a message for the operation.
            if (!stderr.isEmpty())
            {
                switch (operation)
                {
                    case LOAD:
                        log.error("サービスのロードが失敗しました: " + stderr);
                        break;
                    case UNLOAD:
                        log.error("サービスのアンロードが失敗しました: " + stderr);
                        break;
                }

                return false;
            }

            return true;
        }
        catch (IOException | InterruptedException | TimeoutException | InvalidExitValueException e)
        {
            log.error(e.getMessage(), e);
            return false;
        }
    }
}
