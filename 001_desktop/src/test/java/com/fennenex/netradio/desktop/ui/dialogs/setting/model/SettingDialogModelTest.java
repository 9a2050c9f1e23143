/*
 * Runs SettingDialogModel.save against the real user Preferences node, backing up every key first
 * and restoring them afterwards. It builds its own Radio so the connection test's login stays
 * separate from the shared services. It steps through each group that blocks a save: a missing
 * save folder, an unverified radiko premium account, a missing export folder. A rejected save must
 * leave the setting's save folder as it was. Then a valid save is read back by a new Preference,
 * and an older single fileType key is checked to migrate and stay.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.xml.bind.ValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings dialog's model: every group is checked before anything is written, the radiko premium
 * account needs a passed connection test (against the stand-in), and what OK saved is read back by the
 * next start's Preference.
 */
class SettingDialogModelTest {

    @TempDir
    Path folder;

    @Test
    void settingsAreCheckedSavedAndReadBackAfterARestart() throws Exception {
        // Copies every key and value, so the finally block can put the node back as it was.
        var node = Preferences.userRoot().node(Config.ASCII_APP_NAME);
        var saved = new HashMap<String, String>();
        for (var key : node.keys()) {
            saved.put(key, node.get(key, null));
        }
        try {
            var setting = new Preference().getSetting();
            // Its own radio, so the connection test logs in no radiko session that other tests use.
            var radio = new Radio(setting, Service.INSTANCE.getActivation(), Service.INSTANCE.getRecords(), Service.INSTANCE.getInternet());
            var radiko = (Radiko) radio.getService(BroadcasterType.radiko);
            var model = new SettingDialogModel(radio, setting);
            // Used later to show that a save rejected by a different group wrote nothing.
            var before = setting.getSaveFolderPath();

            model.setSavePath(folder.resolve("missing").toString());
            // A save folder that does not exist fails validation.
            assertThrows(ValidationException.class, model::save);
            model.setSavePath(folder.toString());

            model.setEnableRadikoPremium(true);
            model.setRadikoEmail("premium@example.com");
            model.setRadikoPassword("wrong-pass");
            // The dialog's connection test: RadikoPremium sets the flag from radiko.login.
            model.setValidRadikoPremiumAccount(radiko.login(model.getRadikoEmail(), model.getRadikoPassword()));
            // A wrong password leaves the account unverified.
            assertFalse(model.isValidRadikoPremiumAccount());
            // Premium enabled but unverified blocks the save.
            assertThrows(ValidationException.class, model::save);
            model.setRadikoPassword("premium-pass");
            // The right password marks the account verified.
            model.setValidRadikoPremiumAccount(radiko.login(model.getRadikoEmail(), model.getRadikoPassword()));

            model.setEnableAutoExport(true);
            model.setExportTo(folder.resolve("missing").toString());
            model.setConvertMethod(ConvertMethod.MP3);
            model.setBitrate(Bitrate.VBR);
            // Now only the export folder is missing, and that alone rejects the save.
            assertThrows(ValidationException.class, model::save);
            // Although the save-folder group was valid, nothing was written, so every group is
            // checked before writing.
            assertEquals(before, setting.getSaveFolderPath());
            var exportTo = Files.createDirectory(folder.resolve("export")).toString();
            model.setExportTo(exportTo);

            // A negative start adjustment and a sixty-second extension both pass validation.
            model.setRadikoStartSeconds(-1L);
            model.setRadiru2ExtendedSeconds(60L);
            model.save();

            // A new Preference reads the node again, as the next start of the program would.
            var restarted = new Preference().getSetting();
            assertEquals(folder.toString(), restarted.getSaveFolderPath());
            assertTrue(restarted.getRadikoPremium().getEnable());
            assertEquals("premium@example.com", restarted.getRadikoPremium().getEmail());
            // The password is stored encrypted; decrypting it gives the text that was entered.
            assertEquals("premium-pass", Util.decrypt(restarted.getRadikoPremium().getEncryptedPassword()));
            assertTrue(restarted.getEnableAutoExport());
            assertEquals(exportTo, restarted.getAutoExport().getPath());
            assertEquals(ConvertMethod.MP3, restarted.getAutoExport().getConvertMethod());
            assertEquals(Bitrate.VBR, restarted.getAutoExport().getBitrate());
            assertEquals(-1L, restarted.getAdjustRecording().getRadikoStartSeconds());
            assertEquals(60L, restarted.getAdjustRecording().getRadiru2ExtendedSeconds());

            // An older version's single fileType setting is taken over at one start and kept at the next.
            node.put("fileType", "flac");
            // The first Preference takes over the old fileType key; the second shows the result is
            // kept.
            new Preference();
            assertEquals(ConvertMethod.FLAC, new Preference().getSetting().getAutoExport().getConvertMethod());
        } finally {
            // Clears everything the test wrote, puts the backed-up keys back and flushes them to
            // the store.
            node.clear();
            saved.forEach(node::put);
            node.flush();
        }
    }
}
