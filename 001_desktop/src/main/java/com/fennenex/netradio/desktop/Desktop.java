/*
 * Starts the desktop recorder. main exits at once if another instance holds a JUnique lock. It
 * then builds a Log4j configuration in code, may block sleep for a scheduled recording, starts a
 * separate JVM that shows a splash image, and hands control to JavaFX. start() shows one-time
 * macOS notices, makes sure the save folder exists, subscribes to update info, and initializes the
 * shared Service and Store. It then kills the splash, may show activation, and opens the FXML
 * window sized from saved preferences. changed() runs initialize() again once a watched Boolean
 * turns true, and stop() disposes everything and exits the JVM.
 */
package com.fennenex.netradio.desktop;

import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.Updater;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.activation.ActivationDialog;
import com.fennenex.netradio.desktop.ui.dialogs.updateinfo.UpdateInfoDialog;
import com.fennenex.netradio.desktop.util.PreventSleep;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

/**
 * JavaFX entry class that is also a Boolean listener, so the same instance can retry
 * initialization when the internet connected property turns true.
 */
public class Desktop extends Application implements ChangeListener<Boolean> {

    private static final String LOGIN_PAGE_URL = "https://radiko.jp/member/login";
    /**
     * Minimum window size, 814 wide on Windows and 800 elsewhere by 600 high; it is also the
     * fallback when a saved size is larger than the screen.
     */
    private static final double MIN_WIDTH;
    private static final double MIN_HEIGHT;

    static {
        MIN_WIDTH = Platform.isWindows() ? 814.0 : 800.0;
        MIN_HEIGHT = 600.0;
    }

    /**
     * Set in init(), which JavaFX calls before start(), so start, changed and stop all use the
     * same singleton instances.
     */
    private Service service;
    private Store store;
    private Stage stage;
    /**
     * Resolved early in start() because each call to initialize() passes it to service.init.
     */
    private Path ffPlayPath;
    private ChangeListener<Updater.Model> updaterListener;
    private ChangeListener<Boolean> showingListener;
    /**
     * Static because main() starts the splash before JavaFX creates this instance; start() reads
     * it to end the splash.
     */
    private static Process splashProcess;

    @Override
    public void init() throws Exception {

        service = Service.INSTANCE;
        store = Store.INSTANCE;
    }

    @Override
    public void start(Stage stage) {    // NOSONAR

        final var log = LogManager.getLogger();

        this.stage = stage;
        try {

            log.trace("start Application init");

            // Must be set before this.initialize() below, which hands it to the service.
            ffPlayPath = Util.getFFPath(Util.FFType.FFPLAY);

            // Sleep prevention starts only on Windows 10 or later with the force wakeup setting
            // on; stop() undoes it through PreventSleep.dispose.
            if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)
                && service.getPreference().getSetting().getForceWakeup().getEnable()) {
                PreventSleep.start();
            }

            // On macOS 10.15 or later this modal notice is shown once, and the preference flag set
            // afterwards stops it from appearing on later launches.
            if (Util.greaterThanOrEqualToMacOSVersion(10, 15, 0) && !service.getPreference().getIsNoticedInputMonitoring()) {
                final var alert = SimpleAlertDialog
                    .of(
                        Alert.AlertType.INFORMATION,
                        """
                        お使いの OS によっては、以下のメッセージが表示されることがあります。

                        "NETRadio Rokuon X" で任意のアプリケーションからキー操作を受け取ろうとしています。

                        本ソフトウェアでは該当する機能を利用していないので "拒否" を選択して、このメッセージを閉じてください。""");
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.showAndWait();
                service.getPreference().setIsNoticedInputMonitoring(true);
            }

            // On macOS 13.1 or later, while the preference is still DEFAULT, the user is asked
            // about running sfltool resetbtm. OK plus a successful run stores RESET, and any other
            // button stores NOT_RESET. If the command fails nothing is stored, so the state stays
            // DEFAULT and the question returns on the next launch.
            if (Util.greaterThanOrEqualToMacOSVersion(13, 1, 0) && service.getPreference().getResetBtmOnMacOS13().equals(Preference.ResetState.DEFAULT)) {
                final var alert = SimpleAlertDialog
                    .of(
                        Alert.AlertType.CONFIRMATION,
                        """
                        お使いの OS によっては予約録音を追加、変更した際に「バックグラウンド項目が追加されました」という通知が何度も表示されることがあります。

                        この通知を非表示にするには下の「OK」ボタンを押してパスワードを入力した後、念の為、再起動してください。
                        （この操作は後からメニューの「バックグラウンド項目追加の通知を抑制する」を選択しても行えます）
                        """);
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.showAndWait().ifPresent(button -> {

                    if (button.getButtonData().equals(ButtonBar.ButtonData.OK_DONE)) {
                        try {
                            // exitValue(0) turns any non-zero exit into InvalidExitValueException,
                            // which leads to the error alert; stdout and stderr both go to Util's
                            // logger at info level.
                            new ProcessExecutor(List.of("sfltool", "resetbtm"))
                                .redirectOutput(Slf4jStream.of(Util.class).asInfo())
                                .redirectError(Slf4jStream.of(Util.class).asInfo())
                                .exitValue(0)
                                .execute();
                            service.getPreference().setResetBtmOnMacOS13(Preference.ResetState.RESET);
                        } catch (TimeoutException | InterruptedException | IOException | InvalidExitValueException e) {
                            final var errorAlert = SimpleAlertDialog
                                .of(
                                    Alert.AlertType.ERROR,
                                    """
                                        バックグラウンド項目のリセットが失敗しました。
                                        しばらく時間を置いてから再度お試しください。
                                        """);
                            errorAlert.initModality(Modality.APPLICATION_MODAL);
                            errorAlert.showAndWait();
                            log.error(e.getMessage(), e);
                        }
                    } else {
                        service.getPreference().setResetBtmOnMacOS13(Preference.ResetState.NOT_RESET);
                    }
                });
            }

            // The save folder is created before the services start. mkdirs runs only when the path
            // is missing, so a false result here means creation really failed; that is only logged
            // and startup continues.
            final var path = Paths.get(service.getPreference().getSetting().getSaveFolderPath()).toFile();
            if (!path.exists()) {
                if (Util.greaterThanOrEqualToMacOSVersion(10, 15, 0)) {
                    final var alert = SimpleAlertDialog
                        .of(
                            Alert.AlertType.INFORMATION,
                            """
                            録音したファイルの保存先フォルダーを作成します。

                            お使いの OS によってはアクセスの許可が求められるので、画面の指示に従い許可してください。""",
                            "保存先フォルダーの作成");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.showAndWait();
                }
                if (!path.mkdirs()) {
                    log.error("保存先フォルダーの作成が失敗しました。");
                }
            }

            // Opens the update dialog whenever the updater's info changes to a different, non-null
            // model. runLater queues it as a separate FX event instead of opening it inside the
            // change notification.
            final var updaterListener = new ChangeListener<Updater.Model>() {

                @Override
                public void changed(ObservableValue<? extends Updater.Model> observable, Updater.Model oldValue, Updater.Model newValue) {

                    if (oldValue != newValue) {
                        if (Objects.nonNull(newValue)) {
                            javafx.application.Platform.runLater(() -> {
                                final var dialog = new UpdateInfoDialog(newValue);
                                dialog.initOwner(stage.getOwner());
                                dialog.showAndWait();
                                dialog.dispose();
                            });
                        }
                    }
                }
            };
            // Stored in a field so stop() can remove it from the updater's info property.
            this.updaterListener = updaterListener;
            service.getUpdater().infoProperty().addListener(updaterListener);

            // Runs while the splash is still up. If it fails, initialize() shows an error and
            // calls stop(), which exits the JVM before the code below runs.
            this.initialize();

            // The splash is destroyed only if it is still running; left alone, it ends by itself
            // after SplashScreenMain's sleep.
            if (Objects.nonNull(splashProcess)) {
                if (splashProcess.isAlive()) {
                    splashProcess.destroyForcibly();
                    splashProcess = null;
                }
            }

            // Any state other than ACTIVATED opens the modal activation dialog before the main
            // window exists, so it has no owner.
            if (!service.getActivation().getStatus().equals(Activation.State.ACTIVATED)) {
                final var dialog = new ActivationDialog(service.getActivation(), null);
                dialog.initOwner(null);
                dialog.showAndWait();
                dialog.dispose();
            }

            // requireNonNull fails when Desktop.fxml is missing, and the cast fails unless its
            // root is a StackPane; both errors reach the catch at the end of start().
            final var root = (StackPane) FXMLLoader.load(Objects.requireNonNull(Desktop.class.getResource("Desktop.fxml")));

            final var scene = new Scene(root);
            stage.setScene(scene);

            stage.setTitle("ネットラジオ録音 X2");
            stage.setMinWidth(MIN_WIDTH);
            stage.setMinHeight(MIN_HEIGHT);

            stage.setOnCloseRequest(event -> javafx.application.Platform.exit());

            // The saved size is rounded, and each side falls back to its minimum on its own when
            // it exceeds the primary screen. For example, a saved 2560 by 1000 on a 1920 by 1080
            // screen becomes 800 (814 on Windows) by 1000.
            final var screenBounds = Screen.getPrimary().getBounds();

            double width = Math.round(service.getPreference().getWindowWidth().doubleValue());
            if (width > screenBounds.getWidth()) {
                width = MIN_WIDTH;
            }

            double height = Math.round(service.getPreference().getWindowHeight().doubleValue());
            if (height > screenBounds.getHeight()) {
                height = MIN_HEIGHT;
            }

            stage.setWidth(width);
            stage.setHeight(height);

            stage.setOnCloseRequest(event -> javafx.application.Platform.exit());

            // When the window goes from shown to hidden, this listener saves width, height and the
            // selected tab to preferences. It removes itself first, so the save happens only once.
            final var showingListener = new ChangeListener<Boolean>() {

                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

                    if (oldValue && !newValue) {
                        stage.showingProperty().removeListener(this);
                        service.getPreference().setWindowWidth(stage.getWidth());
                        service.getPreference().setWindowHeight(stage.getHeight());
                        service.getPreference().setSelectedTabIndex(store.getSelectedTabIndex());
                    }
                }
            };
            this.showingListener = showingListener;
            stage.showingProperty().addListener(showingListener);

            stage.show();

            log.trace("finish Application init");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            final var alert = SimpleAlertDialog
                .of(Alert.AlertType.ERROR, "エラーが発生しました: " + e.getMessage() + "\n\n本ソフトウェアを終了します");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();
        }
    }

    /**
     * Only a non-null change to true counts. The listener unsubscribes from the internet connected
     * property before calling initialize(), so a later reconnect does not initialize again.
     */
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (Objects.nonNull(newValue)) {
            if (oldValue != newValue) {
                if (newValue) {     // internetに接続した
                    service.getInternet().connectedProperty().removeListener(this);
                    this.initialize();
                }
            }
        }
    }

    /**
     * Initializes Service with the stage and ffplay path, then Store. Any exception from either is
     * logged and shown modally, then stop() disposes resources and exits the process.
     */
    protected void initialize() {
        try {
            service.init(stage, ffPlayPath);
            store.init();
        } catch (Exception e) {
            LogManager.getLogger().error(e.getMessage(), e);
            final var alert = SimpleAlertDialog
                .of(Alert.AlertType.ERROR, "初期化時にエラーが発生しました: " + e.getMessage() + "\n\n本ソフトウェアを終了します");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();
            this.stop();
        }
    }

    /**
     * JavaFX calls this after Platform.exit, which the close request triggers, and initialize()
     * calls it directly on failure. It removes the update listener, disposes service, store and
     * sleep prevention, then System.exit ends the JVM even if non-daemon threads are still
     * running.
     */
    @Override
    public void stop() {

        service.getUpdater().infoProperty().removeListener(updaterListener);
        service.dispose();
        store.dispose();
        PreventSleep.dispose();

        System.exit(0);
    }

    private static String getStandardJavaLauncher() {
        // Path to the java launcher of the JRE running this app, so the splash JVM uses the same
        // runtime.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Canonical path of the jar or class directory that holds SplashScreenMain, used as the splash
     * JVM's classpath; a code source URL that is not a valid URI throws.
     */
    private static String getCodeLocation() throws Exception {
        URL location = SplashScreenMain.class.getProtectionDomain().getCodeSource().getLocation();
        return Paths.get(location.toURI()).toFile().getCanonicalPath();
    }

    /**
     * Builds the child command so that -splash shows splash.jpg while SplashScreenMain runs. On
     * macOS the UIElement property is inserted at index 1 so it follows the launcher and comes
     * before -cp. inheritIO shares this console, and the Process is kept for start().
     */
    private static void launchSplash() throws Exception {
        ArrayList<String> command = new ArrayList<>(
            Arrays.asList(getStandardJavaLauncher(),
                "-splash:splash.jpg",
                "-cp",
                getCodeLocation(),
                SplashScreenMain.class.getCanonicalName()));
        if (Platform.isMac()) {
            command.add(1, "-Dapple.awt.UIElement=true");
        }
        ProcessBuilder builder = new ProcessBuilder(command)
            .inheritIO();
        splashProcess = builder.start();
    }

    public static void main(String[] args) {

        // A second instance exits here, before logging is set up or a splash starts.
        if (isRunning()) {
            System.exit(0);
        }

        // env comes from NRRX2_ENV, or from the first argument when no argument contains
        // blocksleep. For example, args ["dev"] sets env to dev, while args ["--blocksleep"] keeps
        // the variable's value. Util.isNullOrEmpty(env) selects WARN, anything else TRACE.
        var env = System.getenv("NRRX2_ENV");
        var isBlockSleepScheduledRecording = false;

        if (Objects.nonNull(args) && args.length > 0) {
            if (Arrays.stream(args).anyMatch(arg -> arg.contains("blocksleep"))) {
                isBlockSleepScheduledRecording = true;
            } else {
                env = args[0];
            }
        }

        // Logging is configured in code here, before anything logs: one pattern layout is shared
        // by a console appender and a rolling file in the app data folder.
        final var builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        final var pattern = "[%d{yyyy/MM/dd HH:mm:ss}] %-5p [%t] %l %m%n";
        final var path = Util.getAppDataPath().toString();
        final var fileName = path + File.separator + "netradio.log";
        final var filePattern = path + File.separator + "archive" + File.separator + "netradio-%d{yyyy-MM-dd}.log.gz";

        final var layout = builder.newLayout("PatternLayout")
            .addAttribute("pattern", pattern);

        // スクリーンにログ出力
        final var stdout = builder.newAppender("Stdout", "CONSOLE")
            .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
        stdout.add(layout);
        builder.add(stdout);

        // ファイルにログ出力
        final var rolling = builder.newAppender("rolling", "RollingFile");

        // The file rolls at midnight by the cron schedule or when it reaches 100 MB, whichever
        // comes first. Rolled files are written under archive with the date in the name, and the
        // .gz suffix makes Log4j compress them.
        var trigger = builder.newComponent("Policies")
            .addComponent(
                builder.newComponent("CronTriggeringPolicy")
                    .addAttribute("schedule", "0 0 0 * * ?"))
            .addComponent(
                builder.newComponent("SizeBasedTriggeringPolicy")
                    .addAttribute("size", "100M"));

        rolling.addAttribute("fileName", fileName)
            .addAttribute("filePattern", filePattern)
            .addComponent(trigger);

        rolling.add(layout);
        builder.add(rolling);

        final RootLoggerComponentBuilder rootLogger;
        if (Util.isNullOrEmpty(env)) {
            rootLogger = builder.newRootLogger(Level.WARN);
        } else {
            rootLogger = builder.newRootLogger(Level.TRACE);
        }

        rootLogger.add(builder.newAppenderRef("rolling"));
        rootLogger.add(builder.newAppenderRef("Stdout"));
        builder.add(rootLogger);

        // Must run before any LogManager.getLogger call, such as the one in start(), so that those
        // loggers use this configuration.
        Configurator.initialize(builder.build());

        // When started for a scheduled recording, sleep is blocked before the UI launches.
        if (isBlockSleepScheduledRecording) {
            PreventSleep.blockSleepForScheduledRecording();
        }

        // A failed splash launch is only printed and is not fatal. launch() then blocks until the
        // JavaFX application exits, calling init() and start() along the way.
        try {
            launchSplash();
        } catch (Exception e) {
            e.printStackTrace();
        }
        launch(args);
    }

    /**
     * Success takes a lock named after this class for the life of this JVM, so no other instance
     * holds it. AlreadyLockedException means one does. The message handler just returns null.
     */
    private static boolean isRunning() {
        try {
            JUnique.acquireLock(Desktop.class.getCanonicalName(), message -> null);
            return false;
        } catch (AlreadyLockedException e) {
            return true;
        }
    }
}
