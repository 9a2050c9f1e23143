package com.fennenex.netradio.desktop.util;

import com.fennenex.netradio.desktop.Config;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jsoup.nodes.Element;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * 共通の処理をまとめたクラス
 * <p>
 * Desktop.main calls it before logging is configured, so it holds no logger of its own.
 */
public final class Util {

    /**
     * name() lowercased gives the program name, e.g. FFPLAY becomes ffplay.
     */
    public enum FFType { FFMPEG, FFPLAY }

    /**
     * encrypt/decrypt の鍵。Built into the program, so values decrypt in later runs too.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(DigestUtils.sha256(Config.ID + Config.IDv2), "AES");

    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the text of the first descendant with that tag, or "" when there is none
     */
    public static String getInnerTextByTag(Element el, String tag) {
        return Optional.ofNullable(el.getElementsByTag(tag).first()).map(Element::text).orElse("");
    }

    /**
     * True only on Windows whose os.version is at least major.minor.build; missing parts count
     * as 0.
     */
    public static boolean greaterThanOrEqualToWindowsVersion(int major, int minor, int build) {
        return Platform.isWindows() && isOSVersionAtLeast(major, minor, build);
    }

    /**
     * True only on macOS whose os.version is at least major.minor.patch; missing parts count as 0.
     */
    public static boolean greaterThanOrEqualToMacOSVersion(int major, int minor, int patch) {
        return Platform.isMac() && isOSVersionAtLeast(major, minor, patch);
    }

    private static boolean isOSVersionAtLeast(int... least) {
        // "10.0.22631" gives [10, 0, 22631]. Empty pieces from a leading non-digit are dropped,
        // and at most three parts are kept.
        final var version = Arrays.stream(System.getProperty("os.version").split("\\D+"))
                .filter(s -> !s.isEmpty()).limit(3).mapToInt(Integer::parseInt).toArray();
        // copyOf pads missing parts with 0, so "14.2" becomes [14, 2, 0]. Arrays.compare compares
        // part by part, so [10, 0, 22631] is at least [10, 0, 22000].
        return Arrays.compare(Arrays.copyOf(version, 3), least) >= 0;
    }

    /**
     * AES-GCM with a key built into the program and a random IV in front, Base64 encoded, so the
     * result decrypts in later runs too.
     *
     * @return "" for null, never null
     */
    public static String encrypt(String plain) {
        if (plain == null) {
            return "";
        }
        try {
            final var bytes = plain.getBytes(StandardCharsets.UTF_8);
            // GCM needs a new IV for every message under the same key, so each call draws one, and
            // the same text encrypts differently every time.
            final var iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            // The IV is copied to the front and the room after it takes the ciphertext plus the
            // 16-byte tag. A 5-byte text gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            final var out = Arrays.copyOf(iv, iv.length + cipher.getOutputSize(bytes.length));
            cipher.doFinal(bytes, 0, bytes.length, out, iv.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // AES-GCM is part of every JDK
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null for null, "" and anything encrypt did not make; never throws
     */
    public static String decrypt(String encrypted) {
        if (isNullOrEmpty(encrypted)) {
            return null;
        }
        try {
            // Bad Base64 and input shorter than the 12-byte IV throw RuntimeExceptions, which are
            // caught below.
            final var bytes = Base64.getDecoder().decode(encrypted);
            final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Reads the IV from the first 12 bytes, matching the layout encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, bytes, 0, 12));
            // A changed byte or a different key fails the tag check with a
            // GeneralSecurityException, which becomes null.
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /**
     * macOS 10.15 以降は Music、それ以外は iTunes
     */
    public static String iTunesAppName() {
        return greaterThanOrEqualToMacOSVersion(10, 15, 0) ? "Music" : "iTunes";
    }

    /**
     * Creates an empty temporary file; every writer overwrites it.
     */
    public static Path createTempFilePath(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix);
    }

    public static String removeExtension(String fileName) {
        return FilenameUtils.removeExtension(fileName);
    }

    /**
     * @return the extension without the dot, "" when there is none
     */
    public static String getExtension(String fileName) {
        return Objects.toString(FilenameUtils.getExtension(fileName), "");
    }

    /**
     * Deletes : * ? " < > | and control characters on every OS. '/' and '\' stay, because the
     * caller drops directories with FilenameUtils.getBaseName afterwards.
     */
    public static String removeProhibitedCharactersOfFileName(String fileName) {
        // "a:b?.mp3" becomes "ab.mp3"; null stays null.
        return fileName == null ? null : fileName.replaceAll("[:*?\"<>|\\x00-\\x1F]", "");
    }

    /**
     * ドキュメントフォルダ。Windows は既知フォルダ、Linux は XDG のドキュメントフォルダ、それ以外は
     * ~/Documents。存在しなければホームフォルダ
     */
    public static Path getDocumentPath() {
        final var home = Paths.get(System.getProperty("user.home"));
        var documents = home.resolve("Documents");
        try {
            if (Platform.isWindows()) {
                // The known Windows folder follows a moved Documents folder, which
                // user.home/Documents would not.
                documents = Paths.get(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Documents));
            } else if (!Platform.isMac()) {
                // The 3-second timeout keeps a hanging xdg-user-dir from blocking the caller.
                documents = Paths.get(new ProcessExecutor("xdg-user-dir", "DOCUMENTS").readOutput(true)
                        .timeout(3, TimeUnit.SECONDS).execute().outputUTF8().trim());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; documents keeps its earlier value.
            Thread.currentThread().interrupt();
        } catch (IOException | TimeoutException | RuntimeException e) {
            // ~/Documents のまま
        }
        // A folder that does not exist falls back to the home folder.
        return Files.isDirectory(documents) ? documents : home;
    }

    /**
     * The default save folder; it may not exist yet.
     */
    public static Path getDefaultSaveFolderPath() {
        return getDocumentPath().resolve(Config.APP_NAME);
    }

    /**
     * Windows: %AppData%\ASCII_APP_NAME, otherwise ~/Library/Application Support/ASCII_APP_NAME
     * (the same folder as the repair tool). The folder is created; never throws.
     */
    public static Path getAppDataPath() {
        final var home = System.getProperty("user.home");
        final var base = Platform.isWindows()
                ? Objects.toString(System.getenv("AppData"), home + "\\AppData\\Roaming")
                : home + "/Library/Application Support";
        final var path = Paths.get(base, Config.ASCII_APP_NAME);
        try {
            Files.createDirectories(path);
        } catch (IOException | RuntimeException e) {
            // the callers report a missing folder themselves
        }
        return path;
    }

    /**
     * The save folder of the older recorder, under the documents folder. It may not exist.
     */
    public static Path getNetRadioRecorderPath() {
        return getDocumentPath().resolve(Config.PLAYLIST_NAME);
    }

    /**
     * The file beside the program (the folder of this code source). When it is missing there, a
     * resource of that name beside Util is copied to a temporary file; failing that, the path
     * beside the program is returned as is.
     */
    public static Path getFilePath(String name) {
        Path path;
        try {
            final var location = Paths.get(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The code source is either a classes folder or a jar; for a jar, its folder is used.
            path = (Files.isDirectory(location) ? location : location.getParent()).resolve(name);
        } catch (URISyntaxException | RuntimeException e) {
            // Falls back to the working folder when the code source cannot be turned into a path.
            path = Paths.get(System.getProperty("user.dir"), name);
        }
        if (Files.exists(path)) {
            return path;
        }
        try (var in = Util.class.getResourceAsStream(name)) {
            if (Objects.nonNull(in)) {
                // Each call makes a new temporary copy. The suffix "-" + name keeps the original
                // file name, and so its extension, at the end.
                final var copy = createTempFilePath("", "-" + name);
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
                return copy;
            }
        } catch (IOException e) {
            // the path beside the program
        }
        return path;
    }

    /**
     * The program that starts this application: the jpackage launcher, else this process's
     * command, else java. Always present.
     */
    public static Optional<Path> getAppLauncherPath() {
        return Optional.ofNullable(System.getProperty("jpackage.app-path"))
                .or(() -> ProcessHandle.current().info().command())
                .or(() -> Optional.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()))
                .map(Paths::get);
    }

    /**
     * ffmpeg / ffplay beside the program, else on PATH, else the bare name. Never throws.
     */
    public static Path getFFPath(FFType type) {
        // Locale.ROOT keeps the lowercase name independent of the user's locale.
        final var name = type.name().toLowerCase(Locale.ROOT) + (Platform.isWindows() ? ".exe" : "");
        return findBinary(name).orElse(Paths.get(name));
    }

    /**
     * yt-dlp beside the program, else on PATH.
     *
     * @throws FileNotFoundException when it is in neither
     */
    public static Path getYTDlpPath() throws FileNotFoundException {
        final var name = Platform.isWindows() ? "yt-dlp.exe" : "yt-dlp";
        return findBinary(name).orElseThrow(() -> new FileNotFoundException(name + " not found"));
    }

    /**
     * The executable beside the program, else the first one on PATH.
     */
    private static Optional<Path> findBinary(String name) {
        // The file beside the program comes first, then the PATH entries in order; only existing
        // executable files count.
        return Stream.concat(Stream.of(getFilePath(name).toFile()),
                        Stream.of(Objects.toString(System.getenv("PATH"), "").split(File.pathSeparator))
                                .filter(dir -> !dir.isEmpty()).map(dir -> new File(dir, name)))
                .filter(file -> file.isFile() && file.canExecute()).findFirst()
                .map(File::toPath);
    }

    public static boolean isExistsFile(File f) {
        return f != null && f.isFile();
    }

    /**
     * 環境変数 NRRX2_ENV が空なら本番
     */
    public static boolean isProduction() {
        return isNullOrEmpty(System.getenv("NRRX2_ENV"));
    }

    /**
     * PNG として読み出す
     */
    public static InputStream bufferedImageToInputStream(BufferedImage img) {
        return new ByteArrayInputStream(bufferedImageToByteArray(img));
    }

    /**
     * @return the image as PNG bytes
     */
    public static byte[] bufferedImageToByteArray(BufferedImage img) {
        final var out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, Config.DEFAULT_IMAGE_EXTENSION, out);
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * @return the image as PNG bytes, or null when it cannot be read
     */
    public static byte[] imageToByteArray(Image img) {
        final var image = Objects.isNull(img) ? null : SwingFXUtils.fromFXImage(img, null);
        return Objects.isNull(image) ? null : bufferedImageToByteArray(image);
    }

    /**
     * Crops the centre square; an image that cannot be read comes back as it is.
     */
    public static Image trimImageToSquare(Image img) {
        final var reader = Objects.isNull(img) ? null : img.getPixelReader();
        // A null reader or a size below 1 would leave no square to copy, so the image is returned
        // unchanged.
        if (Objects.isNull(reader) || img.getWidth() < 1 || img.getHeight() < 1) {
            return img;
        }
        // The sizes are truncated to whole pixels.
        final int width = (int) img.getWidth();
        final int height = (int) img.getHeight();
        final int size = Math.min(width, height);
        // 600x400 starts the copy at x 100, y 0 and takes 400x400.
        return new WritableImage(reader, (width - size) / 2, (height - size) / 2, size, size);
    }

    /**
     * Crops the centre square, e.g. 600x400 becomes 400x400.
     */
    public static BufferedImage trimBufferedImageToSquare(BufferedImage img) {
        final int size = Math.min(img.getWidth(), img.getHeight());
        // 600x400 takes the region from x 100, y 0.
        return img.getSubimage((img.getWidth() - size) / 2, (img.getHeight() - size) / 2, size, size);
    }

    /**
     * Runs the command with sudo, giving the password on standard input. A non-zero exit raises
     * InvalidExitValueException.
     *
     * @throws IOException on Windows, where there is no sudo
     */
    public static ProcessResult sudoExec(List<String> command, long timeoutMillis, OutputStream out, String password)
            throws IOException, InterruptedException, TimeoutException {
        if (Platform.isWindows()) {
            throw new IOException("sudo unsupported");
        }
        // -S makes sudo read the password from standard input instead of the terminal, and -p
        // replaces its prompt text, so out gets only the command's output.
        final var sudo = new ArrayList<>(List.of("sudo", "-S", "-p", ""));
        sudo.addAll(command);
        // The newline ends the password line sudo reads; a null password is sent as an empty line.
        final var input = (Objects.toString(password, "") + "\n").getBytes(StandardCharsets.UTF_8);
        return new ProcessExecutor(sudo)
                .redirectInput(new ByteArrayInputStream(input))
                .redirectOutput(out)
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .exitValue(0)
                .execute();
    }

    /**
     * sudo -k で資格情報のキャッシュを使わずにパスワードを確認する
     */
    public static boolean isSudoSuccess(String password) {
        if (isNullOrEmpty(password) || Platform.isWindows()) {
            return false;
        }
        try {
            // The command true does nothing and exits 0, so the result depends only on whether
            // sudo accepts the password. A rejected password exits non-zero, which raises
            // InvalidExitValueException.
            sudoExec(List.of("-k", "true"), 3000L, NullOutputStream.INSTANCE, password);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | TimeoutException | RuntimeException e) {
            return false;
        }
    }

    /**
     * macOS: the user is in the admin group. Other OSes: false.
     */
    public static boolean isAdmin() {
        if (!Platform.isMac()) {
            return false;
        }
        try {
            // id -Gn prints the user's group names separated by spaces.
            final var groups = new ProcessExecutor("id", "-Gn").readOutput(true)
                    .timeout(3, TimeUnit.SECONDS).execute().outputUTF8().trim().split("\\s+");
            return Arrays.asList(groups).contains("admin");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | TimeoutException | RuntimeException e) {
            return false;
        }
    }

    /**
     * 例:2019年12月31日
     */
    public static String localDateToLongString(LocalDate date) {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
    }

    /**
     * 例:2019-12-31
     */
    public static String localDateToMiddleString(LocalDate date) {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * 例:12月31日
     */
    public static String localDateToShortString(LocalDate date) {
        return date == null ? "" : date.format(DateTimeFormatter.ofPattern("MM月dd日"));
    }

    /**
     * 例:午前12時00分
     */
    public static String localTimeToLongString(LocalTime time) {
        // hh is the 12-hour clock with Japanese 午前/午後, so noon is 午後12時00分.
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern("ahh時mm分", Locale.JAPAN));
    }

    /**
     * 例:23時00分
     */
    public static String localTimeToMiddleString(LocalTime time) {
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern("HH時mm分"));
    }

    /**
     * 例:AM1200
     */
    public static String localTimeToShortString(LocalTime time) {
        // Locale.US gives AM/PM; 13:05 becomes PM0105.
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern("ahhmm", Locale.US));
    }

    /**
     * 例:2300
     */
    public static String localTimeToExtraShortString(LocalTime time) {
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern("HHmm"));
    }

    /**
     * HH:mm on the 29-hour broadcast clock: 01:30 is "25:30", 05:00 is "05:00".
     */
    public static String localDateTimeTo29HString(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Hours 0 to 4 get 24 added, so 00:00 is "24:00" and 04:59 is "28:59".
        final int hour = dateTime.getHour() < 5 ? dateTime.getHour() + 24 : dateTime.getHour();
        return String.format("%02d:%02d", hour, dateTime.getMinute());
    }

    /**
     * Minutes on the 29-hour clock. A time not after 05:00 belongs to the end of the broadcast
     * day, so 05:00 is 1740 and 05:01 is 301.
     */
    public static int localTimeTo29HMin(LocalTime time) {
        final int minutes = time.getHour() * 60 + time.getMinute();
        // 01:30 is 90 + 1440 = 1530, and 23:00 stays 1380.
        return time.isAfter(LocalTime.of(5, 0)) ? minutes : minutes + 1440;
    }

    /**
     * yyyy/MM/dd of the broadcast day, which runs from 05:00 to 05:00.
     */
    public static String toOnAirDateString(LocalDateTime start) {
        // Moving back 5 hours puts times before 05:00 on the previous day: 2019-12-31 03:00 gives
        // "2019/12/30", and 05:00 gives "2019/12/31".
        return start == null ? "" : start.minusHours(5).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }
}
