package com.fennenex.netradio.desktop.service.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiru2.Radiru2;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Live radiko and NHK channels and an NHK on-demand episode play in ffplay until stopped. */
class LivePlayTest {

    private static final Radio radio = Service.INSTANCE.getRadio();
    private static final Player player = Service.INSTANCE.getPlayer();

    @BeforeAll
    static void start() throws Exception {
        Fx.startServices();
    }

    @Test
    void aRadikoAndAnNhkChannelPlayLiveUntilStopped() throws Exception {
        playAndStop(ProgramModelTest.onAir(ProgramModelTest.channel(BroadcasterType.radiko, "TBS")), "X-Radiko-AuthToken");
        playAndStop(ProgramModelTest.onAir(ProgramModelTest.channel(BroadcasterType.radiru2, "r1")), "/r1.m3u8");
    }

    @Test
    void anNhkOnDemandEpisodePlaysUntilStopped() throws Exception {
        var radiru2 = (Radiru2) radio.getService(BroadcasterType.radiru2);
        var episode = radiru2.getOnDemandDetail(radiru2.getOnDemandList().get(0)).orElseThrow().getEpisodes().get(0);
        playAndStop(episode, episode.getStreamUrl());
    }

    private static void playAndStop(PlayableItem item, String inCommand) throws Exception {
        Fx.run(() -> player.play(item));
        Fx.waitFor(Duration.ofSeconds(10), () -> ffplay().isPresent());
        // ffplay ends at once, and playing turns false, when it cannot play the stream.
        Thread.sleep(3000);
        assertTrue(player.isPlayingAndSameItemId(item.getId()));
        assertTrue(ffplay().orElseThrow().contains(inCommand), ffplay().orElseThrow());

        Fx.run(player::stop);
        Fx.waitFor(Duration.ofSeconds(10), () -> ffplay().isEmpty() && !player.isPlaying());
    }

    private static Optional<String> ffplay() {
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
            .map(p -> p.info().commandLine().orElse("")).filter(c -> c.contains("ffplay")).findFirst();
    }
}
