/*
 * Stores whether forced wake-up is on together with an encrypted sudo password, loading both from
 * and saving both to a Preferences node.
 */
package com.fennenex.netradio.desktop.service.preference;

import com.sun.jna.Platform;

import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.NonNull;

public class ForceWakeup {
    @Getter
    private Boolean enable;
    @Getter
    private String encryptedSuDoPassword;

    protected ForceWakeup(@NonNull Preferences pref) {
        this.enable = pref.getBoolean("forceWakeup", false);
        this.encryptedSuDoPassword = pref.get("encryptedSuDoPassword", "");
    }

    public ForceWakeup(@NonNull Boolean enable, String encryptedSuDoPassword) {
        this.enable = enable;
        this.encryptedSuDoPassword = encryptedSuDoPassword;
    }

    protected void save(@NonNull Preferences pref) {
        pref.putBoolean("forceWakeup", this.enable);
        // The password is kept only when enabled on macOS; otherwise an empty string overwrites
        // any stored one.
        if (enable && Platform.isMac()) {
            pref.put("encryptedSuDoPassword", this.encryptedSuDoPassword);
        } else {
            pref.put("encryptedSuDoPassword", "");
        }

    }
}
