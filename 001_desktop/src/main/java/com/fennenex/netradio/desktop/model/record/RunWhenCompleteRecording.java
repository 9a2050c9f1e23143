package com.fennenex.netradio.desktop.model.record;

import com.fennenex.netradio.desktop.service.preference.ForceWakeup;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

/**
 * 録音終了後の動作。Sleep and shutdown act on Windows and macOS only; on any other OS they throw
 * IOException, which the scheduler logs.
 */
public enum RunWhenCompleteRecording {
    NOTHING,
    SLEEP,
    SHUTDOWN;

    /**
     * Applies to each spawned command. On expiry, the TimeoutException is reported as IOException.
     */
    private static final long TIMEOUT_MILLI_SECOND = 10000L;

    /**
     * スリープ・シャットダウンを実行する（macOS のシャットダウンには管理者パスワードが必要なため
     * {@link #execute(ForceWakeup)} を使う）
     */
    public void execute() throws IOException {
        // With no ForceWakeup there is no password, so a macOS shutdown always fails with
        // IOException.
        execute(null);
    }

    public void execute(ForceWakeup forceWakeup) throws IOException {
        if (this == NOTHING) {
            return;
        }
        try {
            if (Platform.isWindows()) {
                run(this == SLEEP
                    ? List.of("rundll32.exe", "powrprof.dll,SetSuspendState", "0,1,0")
                    : List.of("shutdown", "/s", "/t", "0"));
            } else if (Platform.isMac()) {
                if (this == SLEEP) {
                    run(List.of("pmset", "sleepnow"));
                } else {
                    // A null ForceWakeup and a password that decrypts to empty are both rejected
                    // by the check below.
                    final String password = forceWakeup == null ? null : Util.decrypt(forceWakeup.getEncryptedSuDoPassword());
                    if (Util.isNullOrEmpty(password)) {
                        throw new IOException("シャットダウンに必要な管理者パスワードが設定されていません");
                    }
                    // A macOS shutdown needs root, so it runs through sudo with the stored
                    // password.
                    Util.sudoExec(List.of("shutdown", "-h", "now"), TIMEOUT_MILLI_SECOND,
                        Slf4jStream.of(RunWhenCompleteRecording.class).asInfo(), password);
                }
            } else {
                throw new IOException("このOSでは録音終了後の" + (this == SLEEP ? "スリープ" : "シャットダウン") + "に対応していません");
            }
        } catch (InterruptedException | TimeoutException e) {
            // Interrupts and timeouts reach callers as IOException, the only checked type this
            // method declares.
            throw new IOException(e);
        }
    }

    private static void run(List<String> command) throws IOException, InterruptedException, TimeoutException {
        // exitValue(0) makes any other exit code raise an exception. Output is sent to the log at
        // info level.
        new ProcessExecutor(command)
            .redirectOutput(Slf4jStream.of(RunWhenCompleteRecording.class).asInfo())
            .timeout(TIMEOUT_MILLI_SECOND, TimeUnit.MILLISECONDS)
            .exitValue(0)
            .execute();
    }
}
