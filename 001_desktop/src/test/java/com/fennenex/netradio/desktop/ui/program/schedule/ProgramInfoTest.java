/*
 * Builds ProgramInfo for a programme already on air and for one two hours ahead, then checks the
 * labels in order and which buttons are disabled. A second test gives LazyImagePane an image name
 * it cannot load and checks that its center becomes an SVG icon, with every change made on the
 * JavaFX thread. The first test starts the services because it needs the program model; the second
 * starts only the toolkit.
 */
package com.fennenex.netradio.desktop.ui.program.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.ProgramModelTest;
import com.fennenex.netradio.desktop.ui.common.LazyImagePane;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import org.junit.jupiter.api.Test;

/** A programme's details as the guide shows them when it is selected. */
class ProgramInfoTest {

    @Test
    void aProgrammeShowsItsDetailsAndCanBePlayedOnlyWhileOnAir() throws Exception {
        Fx.startServices();
        var tbs = ProgramModelTest.channel(BroadcasterType.radiko, "TBS");
        // Cut to whole seconds, so the generated id and the times carry no fractional part.
        var now = LocalDateTime.now().withNano(0);
        // Ten minutes ago is on air and two hours ahead is not, which flips the expected state of
        // the play button.
        for (var start : List.of(now.minusMinutes(10), now.plusHours(2))) {
            var program = new Program("P" + start, tbs.getId(), tbs.getName(), "番組名", "副題", "出演者",
                "https://radiko.jp/", null, "<p>説明<br>続き</p>", start, start.plusHours(1), null);
            var content = (VBox) Fx.call(() -> new ProgramInfo(Store.INSTANCE.getProgramModel(), program)).getContent();

            // Only Labeled children count, taken in their order in the VBox.
            var texts = content.getChildren().stream().filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText());
            assertEquals(List.of("番組名", program.getStartTimeString() + "〜" + program.getFinishTimeString(), "副題",
                "出演者", "https://radiko.jp/", "説明 続き"), texts.toList());
            // 再生 (play, stop) and 録音
            var buttons = content.lookupAll(".button").stream().map(Node::isDisable).toList();
            // Only the first button's disabled state depends on airing; the other two stay enabled
            // in both runs.
            assertEquals(List.of(!program.isOnAir(), false, false), buttons);
        }
    }

    @Test
    void aThumbnailThatCannotBeLoadedShowsTheFailureIconFromTheFxThread() throws Exception {
        Fx.startToolkit();
        var image = Fx.call(LazyImagePane::new);
        var onFxThread = new CopyOnWriteArrayList<Boolean>();
        // Records, for every change of the center, whether it happened on the FX thread.
        image.centerProperty().addListener((o, old, center) -> onFxThread.add(Platform.isFxApplicationThread()));
        // Called from the test thread with a name that is not a loadable URL, so loading fails.
        image.setImageFromUrl("番組画像.png");
        Fx.waitFor(Duration.ofSeconds(10), () -> image.getCenter() instanceof SVGPath);
        // The list is printed on failure to show which changes ran off the FX thread.
        assertTrue(onFxThread.stream().allMatch(b -> b), onFxThread.toString());
    }
}
