/*
 * Loads and stores auto-export settings (target path, conversion method, optional bitrate) in a
 * Preferences node, and on load turns an older single "fileType" key into separate convertMethod
 * and bitrate keys.
 */
package com.fennenex.netradio.desktop.service.preference;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.model.SupportedFileExtension;
import com.fennenex.netradio.desktop.util.Util;

import java.util.Arrays;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AutoExport {
    @Getter
    private String path;
    @Getter
    private ConvertMethod convertMethod;
    @Getter
    private Bitrate bitrate = null;

    /**
     * Path defaults to the documents folder. When "fileType" exists, its SupportedFileExtension
     * supplies method and bitrate, these are saved under the new keys, and only then is the old
     * key removed, so later loads take the else branch. If listing keys fails, the error is logged
     * and convertMethod and bitrate stay null.
     */
    protected AutoExport(@NonNull Preferences pref) {
        this.path = pref.get("exportTo", Util.getDocumentPath().toString());
        try {
            if (Arrays.asList(pref.keys()).contains("fileType")) {
                var fileType = SupportedFileExtension.valueOf(pref.get("fileType", "mp3"));
                this.convertMethod = fileType.getConvertMethod();
                this.bitrate = fileType.getBitrate();
                this.save(pref);
                pref.remove("fileType");
            } else {
                this.convertMethod = ConvertMethod.valueOf(pref.get("convertMethod", "DO_NOT_CONVERT"));
                var value = pref.get("bitrate", "");
                // An empty stored bitrate means none, matching the "" that save writes for methods
                // without a bitrate.
                if (Objects.isNull(value) || value.isEmpty()) {
                    this.bitrate = null;
                } else {
                    this.bitrate = Bitrate.valueOf(value);
                }
            }
        } catch (BackingStoreException e) {
            log.error(e.getMessage(), e);
        }
    }

    public AutoExport(@NonNull String path, @NonNull ConvertMethod convertMethod, Bitrate bitrate) {
        this.path = path;
        this.convertMethod = convertMethod;
        this.bitrate = bitrate;
    }

    protected void save(@NonNull Preferences pref) {
        pref.put("exportTo", this.path);

        // save convertMethod & bitrate
        pref.put("convertMethod", convertMethod.name());
        // A bitrate-capable method with no bitrate chosen is stored as VBR, so it reloads as VBR
        // rather than null.
        if (convertMethod.isEnableBitrate()) {
            if (Objects.isNull(this.bitrate)) {
                pref.put("bitrate", Bitrate.VBR.name());
            } else {
                pref.put("bitrate", this.bitrate.name());
            }
        } else {
            pref.put("bitrate", "");
        }
    }
}
