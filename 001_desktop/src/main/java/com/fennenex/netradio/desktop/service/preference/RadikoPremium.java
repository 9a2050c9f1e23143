/*
 * Holds an enable flag, email and encrypted password for a premium login, read from a Preferences
 * node with false and empty-string defaults and written back by save.
 */
package com.fennenex.netradio.desktop.service.preference;

import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.NonNull;

public class RadikoPremium {
    @Getter
    private Boolean enable;
    @Getter
    private String email;
    @Getter
    private String encryptedPassword;

    protected RadikoPremium(@NonNull Preferences pref) {
        this.enable = pref.getBoolean("radikoEnable", false);
        this.email = pref.get("radikoEmail", "");
        this.encryptedPassword = pref.get("radioEncryptedPassword", "");
    }

    public RadikoPremium(@NonNull Boolean enable, String email, String encryptedPassword) {
        this.enable = enable;
        this.email = email;
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * email and encryptedPassword must be non-null here, because Preferences.put rejects null
     * values.
     */
    protected void save(@NonNull Preferences pref) {
        pref.putBoolean("radikoEnable", this.enable);
        pref.put("radikoEmail", this.email);
        pref.put("radioEncryptedPassword", this.encryptedPassword);
    }

}
