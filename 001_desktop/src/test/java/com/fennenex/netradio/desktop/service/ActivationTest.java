package com.fennenex.netradio.desktop.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fennenex.netradio.desktop.service.Activation.State;
import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDate;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The 3-day trial as Activation keeps it in its preferences node: Util.encrypt("&lt;trial start&gt;,&lt;key&gt;").
 */
class ActivationTest {

    private final Preferences node = Preferences.userRoot().node("test-activation-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws Exception {
        node.removeNode();
    }

    @Test
    void theTrialLastsThreeDaysFromItsStoredStart() {
        assertEquals(State.TRIAL, new Activation(node).getStatus());
        assertEquals(LocalDate.now() + ",", stored());

        assertEquals(State.TRIAL, startedDaysAgo(2, "").getStatus());
        assertEquals(State.EXPIRED_TRIAL, startedDaysAgo(3, "").getStatus());
    }

    @Test
    void dataThatDoesNotDecryptEndsTheTrial() {
        node.put("data", "not encrypted data");
        assertEquals(State.EXPIRED_TRIAL, new Activation(node).getStatus());
        // Rewritten, so the next start finds the same expired trial.
        assertEquals(LocalDate.now().minusDays(3) + ",", stored());
    }

    @Test
    void aWrongKeyIsRefusedAndNeverStored() {
        var activation = startedDaysAgo(5, "");
        assertFalse(activation.exec("ABCD-EFGH-IJKL-MNOP"));
        assertFalse(activation.exec(""));
        assertEquals(State.EXPIRED_TRIAL, activation.getStatus());
        assertEquals(LocalDate.now().minusDays(5) + ",", stored());

        // A stored key is checked again at every start.
        assertEquals(State.EXPIRED_TRIAL, startedDaysAgo(5, "ABCD-EFGH-IJKL-MNOP").getStatus());
    }

    private Activation startedDaysAgo(int days, String key) {
        node.put("data", Util.encrypt(LocalDate.now().minusDays(days) + "," + key));
        return new Activation(node);
    }

    private String stored() {
        return Util.decrypt(node.get("data", null));
    }
}
