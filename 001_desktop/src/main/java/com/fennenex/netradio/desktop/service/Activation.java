/*
 * Tracks whether the application runs in a trial, an expired trial or is activated, keeping a
 * trial start date and product key as one encrypted "date,key" string under the "data" preference
 * key. The constructor reads and decrypts that string, falls back to an already-expired trial
 * start when the string is rejected, and retries any stored key through exec. updateStatus treats
 * any non-empty productKey as ACTIVATED; otherwise the trial start decides. exec checks a key with
 * a platform-specific hash type and, on success, saves and refreshes the status.
 */
package com.fennenex.netradio.desktop.service;

import com.fennenex.netradio.desktop.util.Util;
import com.fennenex.netradio.productkey.Constants;
import com.fennenex.netradio.productkey.ProductKey;
import com.sun.jna.Platform;

import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * アクティベーションを管理します.
 */
@Slf4j
public class Activation {
    public static final Duration TRIAL_PERIOD = Duration.ofDays(3);
    private final Preferences node;
    @Getter
    private LocalDate trialStart = LocalDate.now();
    @Getter
    private String productKey = "";

    /**
     * アクティベーションのステータスを表す.
     */
    public static enum State {
        TRIAL, ACTIVATED, EXPIRED_TRIAL
    }

    private final ObjectProperty<State> status = new SimpleObjectProperty<State>();

    /**
     * アクティベーションのステータスのプロパティを返します.
     *
     * @return アクティベーションのステータスのプロパティ
     */
    public ReadOnlyObjectProperty<State> statusProperty() {
        return status;
    }

    /**
     * アクティベーションのステータスを返します.
     *
     * @return アクティベーションのステータス
     */
    public State getStatus() {
        // Recomputes before reading, so a trial that expires while the app runs is reported on the
        // next call, and statusProperty listeners see the change only then.
        updateStatus();
        return status.get();
    }

    /**
     * アクティベーションを作成します.
     *
     * @param node アクティベーションデータを保存するノード
     */
    protected Activation(Preferences node) {
        this.node = node;

        // read encrypted data from preference
        String encrypted = node.get("data", null);

        // ensure data
        if (Util.isNullOrEmpty(encrypted)) {
            // First run: stores today as the trial start with an empty key.
            save();
            status.set(State.TRIAL);
            return;
        }

        String key = "";

        // extract data from preference
        // if value is invalid, expire trial period.
        try {
            String decrypted = Util.decrypt(encrypted);
            if (Util.isNullOrEmpty(decrypted)) {
                throw new IllegalArgumentException("不正な data です");
            }
            String[] data = decrypted.split(",");
            // One field means no key was stored; three or more fields are rejected.
            if (Objects.isNull(data) || data.length > 2) {
                throw new IllegalArgumentException("不正な data です");
            }

            trialStart = LocalDate.parse(data[0]);

            key = data.length >= 2 ? data[1] : "";
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
            // Backdating by the full trial length makes updateStatus report EXPIRED_TRIAL at once:
            // with 3 days, start is today minus 3, and today is after start plus 2.
            trialStart = LocalDate.now().minusDays(Activation.TRIAL_PERIOD.toDays());
            save();
        }

        // exec calls updateStatus itself on success, so the call here covers only a missing or
        // rejected key.
        if (Util.isNullOrEmpty(key) || !exec(key)) {
            updateStatus();
        }
    }

    /**
     * トライアル有効期限が切れたかどうかを返します.
     *
     * @return true:期限切れ, false:期限内
     */
    public Boolean isExpiredTrial() {
        return getStatus().equals(State.EXPIRED_TRIAL);
    }

    /**
     * ステータスを更新します.
     */
    public void updateStatus() {
        if (!Util.isNullOrEmpty(productKey)) {
            status.set(State.ACTIVATED);
            return;
        }

        // The trial counts its start day: starting on day 1 with 3 days, days 1 to 3 give TRIAL
        // and day 4 is after day 1 plus 2, giving EXPIRED_TRIAL.
        if (LocalDate.now().isAfter(trialStart.plusDays(TRIAL_PERIOD.toDays() - 1))) {
            // has expired trial
            status.set(State.EXPIRED_TRIAL);
            return;
        }
        status.set(State.TRIAL);
    }

    /**
     * アクティベーションデータを保存します.
     */
    protected void save() {
        // An empty key leaves a trailing comma; split drops trailing empty strings, so reading it
        // back yields one field and an empty key.
        String target = String.format("%s,%s", trialStart.toString(), productKey);

        // encrypt
        String encrypted = Util.encrypt(target);

        // save
        node.put("data", encrypted);
    }

    /**
     * アクティベーションを試します.
     *
     * @param key アクティベーションに使うプロダクトキー
     */
    public Boolean exec(String key) {
        if (Util.isNullOrEmpty(key)) {
            return false;
        }

        try {
            ProductKey productKeyValidator;
            // Every platform other than Windows uses the macOS hash type.
            if(Platform.isWindows()){
                productKeyValidator = new ProductKey(Constants.V2_WINDOWS_HASH_TYPE);
            }else{
                productKeyValidator = new ProductKey(Constants.V2_MAC_OS_HASH_TYPE);
            }

            if(!productKeyValidator.isValid(key)){
                return false;
            }

            this.productKey = key;
            save();
            updateStatus();
            return true;
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }

        return false;
    }
}
