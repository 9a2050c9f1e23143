/*
 * Validates and commits the edits made in the settings dialog. Each isUpdated method compares an
 * edited property from the base class with the value held in the Setting it was built from. Each
 * isValid method checks an edited value; for radiko it tries a real login. save() runs every check
 * first and throws a ValidationException on the first failure, so a rejected save leaves the
 * Setting untouched. Only after all checks pass does it write each changed group back as a new
 * preference object, encrypting passwords on the way.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting.model;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.AutoExport;
import com.fennenex.netradio.desktop.service.preference.ForceWakeup;
import com.fennenex.netradio.desktop.service.preference.RadikoPremium;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.util.PreventSleep;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.nio.file.Paths;
import java.util.Objects;

import javax.xml.bind.ValidationException;

import lombok.NonNull;

public class SettingDialogModel extends SettingDialogModelBase {

    public SettingDialogModel(@NonNull Radio radio, @NonNull Setting setting) {
        super(radio, setting);
    }

    /**
     * Passwords are compared in plain text because the stored one is decrypted first, so
     * re-entering the saved password does not count as a change.
     */
    public Boolean isUpdatedRadiko() {
        return !Objects.equals(getEnableRadikoPremium(),        getSetting().getRadikoPremium().getEnable()) ||
               !Objects.equals(getRadikoEmail(),                getSetting().getRadikoPremium().getEmail()) ||
               !Objects.equals(getRadikoPassword(),             Util.decrypt(getSetting().getRadikoPremium().getEncryptedPassword()));
    }

    /**
     * When premium is disabled this passes without contacting radiko. Otherwise it logs in with
     * the entered email and password and returns whether that worked, logging out again after a
     * successful test.
     */
    public Boolean isValidRadiko() {
        if (!getEnableRadikoPremium()) {
            return true;
        }

        // The cast assumes the service registered in Radio for the radiko broadcaster is a Radiko
        // instance.
        Radiko radiko = (Radiko) getRadio().getService(BroadcasterType.radiko);

        // When no session exists, the entered account is tested and, on success, logged out again,
        // so no test session is left open.
        if (!radiko.isLoggedIn()) {
            Boolean result = radiko.login(getRadikoEmail(), getRadikoPassword());
            if (result) {
                radiko.logout();
            }
            return result;
        }

        // test the entered account, then restore the saved login
        radiko.logout();

        Boolean result = radiko.login(getRadikoEmail(), getRadikoPassword());

        if (result) {
            radiko.logout();
        }

        // Logs back in with the saved account even when the test failed. The result of this login
        // is not checked, so the return value reflects only the entered account.
        radiko.login(
                getSetting().getRadikoPremium().getEmail(),
                Util.decrypt(getSetting().getRadikoPremium().getEncryptedPassword())
        );

        return result;
    }

    /**
     * With auto export off, only the on/off flag matters and edits to the path, format and bitrate
     * are ignored. For example, saved true and edited false gives true, while both false gives
     * false whatever the path holds.
     */
    public Boolean isUpdatedAutoExport() {
        if (!getEnableAutoExport()) {
            return !Objects.equals(getEnableAutoExport(), getSetting().getEnableAutoExport());
        }

        AutoExport autoExport = getSetting().getAutoExport();

        // If export is enabled and no AutoExport is saved, this counts as a change, so save()
        // creates one.
        return Objects.isNull(autoExport) ||
               !Objects.equals(getEnableAutoExport(), getSetting().getEnableAutoExport()) ||
               !Objects.equals(getExportTo(),         autoExport.getPath()) ||
               !Objects.equals(getConvertMethod(),    autoExport.getConvertMethod()) ||
               !Objects.equals(getBitrate(),          autoExport.getBitrate());
    }

    public Boolean isValidAutoExport() {
        if (!getEnableAutoExport()) {
            return true;
        }

        return Paths.get(getExportTo()).toFile().exists();
    }

    public Boolean isValidRadikoAdjust() {
        return Objects.nonNull(getRadikoStartSeconds());
    }

    public Boolean isValidRadiru2Adjust() {
        return Objects.nonNull(getRadiru2StartSeconds());
    }

    public Boolean isUpdateForceWakeUp() {
        return !Objects.equals(isForceWakeUp(), getSetting().getForceWakeup().getEnable());
    }

    public Boolean isUpdateSuDoPassword() {
        return !Objects.equals(getSuDoPassword(), Util.decrypt(getSetting().getForceWakeup().getEncryptedSuDoPassword()));
    }

    /**
     * A working sudo password is needed only on macOS with wake-up enabled. On other platforms, or
     * with the switch off, this check passes.
     */
    public Boolean isValidForceWakeUp() {
        if (Platform.isMac() && isForceWakeUp()) {
            String password = getSuDoPassword();

            return (!Util.isNullOrEmpty(password) && Util.isSudoSuccess(password));
        }

        return true;
    }

    public void save() throws ValidationException {
        // Every check precedes the first write to the Setting, so a thrown exception leaves the
        // Setting unchanged.
        if (isUpdatedSavePath() && !isValidSavePath()) {
            throw new ValidationException("録音したファイルの保存先に誤りがあります");
        }

        // This uses the tested-account flag held in the base class rather than logging in here, so
        // it passes only while that flag is true.
        if (isUpdatedRadiko() && getEnableRadikoPremium() && !isValidRadikoPremiumAccount()) {
            throw new ValidationException("radiko プレミアムの接続テストが完了していません");
        }

        if (isUpdatedAutoExport() && !isValidAutoExport()) {
            throw new ValidationException("エクスポート先の設定に誤りがあります");
        }

        if (!isValidRadikoAdjust()) {
            throw new ValidationException("radiko の予約録音開始・終了時間の調整に誤りがあります");
        }

        if (!isValidRadiru2Adjust()) {
            throw new ValidationException("らじる★らじるの予約録音開始・終了時間の調整に誤りがあります");
        }

        if (!isValidForceWakeUp()) {
            throw new ValidationException("管理者ユーザーのパスワードに誤りがあります");
        }

        Setting setting = getSetting();

        if (isUpdatedSavePath()) {
            setting.setSaveFolderPath(getSavePath());
        }

        if (isUpdatedRadiko()) {
            if (getEnableRadikoPremium()) {
                setting.setRadikoPremium(new RadikoPremium(
                        true,
                        getRadikoEmail(),
                        Util.encrypt(getRadikoPassword())));
            } else {
                // Disabling premium clears the stored email and password.
                setting.setRadikoPremium(new RadikoPremium(false, "", ""));
            }
        }

        if (isUpdatedAutoExport()) {
            setting.setEnableAutoExport(getEnableAutoExport());
            // The AutoExport is rebuilt from the edited fields even when export was just switched
            // off, so the last path, format and bitrate stay stored.
            setting.setAutoExport(new AutoExport(getExportTo(), getConvertMethod(), getBitrate()));
        }

        if (isUpdatedEnableAutoExportITunes()){
            setting.setEnableAutoExportITunes(getEnableAutoExportITunes());
        }

        // The four adjustment values are saved as one group: a change in any one of them replaces
        // the whole AdjustRecording.
        AdjustRecording adjust = setting.getAdjustRecording();
        if (!Objects.equals(getRadikoStartSeconds(), adjust.getRadikoStartSeconds()) ||
            !Objects.equals(getRadiru2StartSeconds(), adjust.getRadiru2StartSeconds()) ||
            !Objects.equals(getRadikoExtendedSeconds(), adjust.getRadikoExtendedSeconds()) ||
            !Objects.equals(getRadiru2ExtendedSeconds(), adjust.getRadiru2ExtendedSeconds())) {
            setting.setAdjustRecording(new AdjustRecording(
                    getRadikoStartSeconds(),
                    getRadikoExtendedSeconds(),
                    getRadiru2StartSeconds(),
                    getRadiru2ExtendedSeconds()
            ));
        }

        if (isUpdateForceWakeUp()) {
            if (isForceWakeUp()) {
                setting.setForceWakeup(new ForceWakeup(true, Util.encrypt(getSuDoPassword())));
            } else {
                setting.setForceWakeup(new ForceWakeup(false, ""));
            }

            // On Windows 10 or later, sleep prevention is started or stopped at once to match the
            // new switch.
            if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
                if (isForceWakeUp()) {
                    PreventSleep.start();
                } else {
                    PreventSleep.end();
                }
            }
        } else if (isUpdateSuDoPassword()) {
            setting.setForceWakeup(new ForceWakeup(true, Util.encrypt(getSuDoPassword())));
        }
    }

}
