/*
 * Drives the shared ProgramModel the way the program guide's controls do. Each test sets a
 * Condition on the FX thread, waits up to a minute for isUpdating to clear and reads a copy of the
 * program list. Broadcaster services come from Service.INSTANCE, so channel lists, favourites and
 * keyword results depend on the data those services return, and the H2 favourite table is checked
 * too. Condition's date clamping is tested on its own, without the model. The static helpers show,
 * channel and onAir are public so other test classes can reuse them.
 */
package com.fennenex.netradio.desktop.store.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennenex.netradio.desktop.Fx;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiru2.Parser;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.ui.program.ProgramPaneController;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramTableController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program guide as its channel bar, date controls, headers and search box drive the model. */
public class ProgramModelTest {

    /**
     * Both are application singletons, so every test starts from whatever condition, keyword and
     * list the previous test left.
     */
    private static final ProgramModel model = Store.INSTANCE.getProgramModel();
    private static final Radio radio = Service.INSTANCE.getRadio();

    /**
     * Services must run before any model or radio call; this is done once for the whole class.
     */
    @BeforeAll
    static void start() throws Exception {
        Fx.startServices();
    }

    @Test
    void anAreaShowsEachOfItsChannelsForTheChosenBroadcastDay() throws Exception {
        var day = LocalDate.now().plusDays(1);
        // Repeated for every broadcaster type, each with its service's default area.
        for (var type : BroadcasterType.values()) {
            var service = radio.getService(type);
            var area = service.getDefaultArea().orElseThrow();
            var programs = show(new Condition(ProgramType.PROGRAM_LIST, type, area, null, day, null));
            // Set equality: every channel of the area must appear in the list, and no channel from
            // elsewhere.
            assertEquals(service.getChannelListByAreaId(area.getId()).stream().map(Channel::getId).collect(Collectors.toSet()),
                channelIds(programs));
            // A broadcast day runs from 05:00 to 05:00 the next day. For tomorrow, each programme
            // must start no earlier than tomorrow 05:00 and finish no later than 05:00 the day
            // after. The type name labels a failure.
            assertTrue(programs.stream().allMatch(p -> !p.getStart().isBefore(day.atTime(5, 0))
                && !p.getFinish().isAfter(day.plusDays(1).atTime(5, 0))), type.name());
        }
    }

    @Test
    void favouritesAddedFromTheHeadersAreListedForOneDayUntilRemoved() throws Exception {
        var tbs = channel(BroadcasterType.radiko, "TBS");
        var r1 = channel(BroadcasterType.radiru2, "r1");
        var favorites = Service.INSTANCE.getFavorites();
        // Favourites change on the FX thread. The list is copied first because removing entries
        // while iterating the live list would break the iteration.
        Fx.run(() -> {
            new ArrayList<>(favorites.getList()).forEach(favorites::remove);
            favorites.add(tbs);
            favorites.add(r1);
        });
        var both = showFavourites();
        assertEquals(Set.of(tbs.getId(), r1.getId()), channelIds(both));
        // Favourites cover a single on-air date, whichever broadcasters they mix.
        assertEquals(1, both.stream().map(Program::getOnAirDate).distinct().count());
        // Two rows in the H2 favorite table show that adding also persisted each channel.
        assertEquals(2, Service.INSTANCE.getH2db().getFavoriteTable().getAll().orElseThrow().size());

        // After one removal, the reloaded favourites must hold only the remaining channel.
        Fx.run(() -> favorites.remove(r1));
        assertEquals(Set.of(tbs.getId()), channelIds(showFavourites()));
    }

    @Test
    void aKeywordNarrowsTheListUntilAnotherChoiceClearsIt() throws Exception {
        var area = radio.getService(BroadcasterType.radiko).getDefaultArea().orElseThrow();
        var programs = show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, null, null));
        // The keyword is set after the list has finished loading.
        Fx.run(() -> model.setKeyword("ニュース"));
        // Filters with the same predicate the programme table uses, built from the model's current
        // keyword.
        var found = programs.stream().filter(new ProgramTableController.Condition(radio, model.getKeyword())).toList();
        // The keyword must narrow the list: some programmes are found, but not all of them.
        assertTrue(!found.isEmpty() && found.size() < programs.size());
        assertTrue(found.stream().allMatch(p -> p.getName().contains("ニュース")));
        // A time-shaped keyword matches start times: "15:00" keeps only programmes whose start
        // string is exactly 15:00.
        assertTrue(programs.stream().filter(new ProgramTableController.Condition(radio, "15:00"))
            .allMatch(p -> p.getStartTimeString().equals("15:00")));

        // "更新" sets an equal condition, which reloads the list.
        show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, null, null));
        // Setting the condition again clears the keyword along with reloading.
        assertEquals("", model.getKeyword());
    }

    @Test
    void aChoiceMadeWhileTheListLoadsIsWaitedForAndShown() throws Exception {
        var area = radio.getService(BroadcasterType.radiko).getDefaultArea().orElseThrow();
        var today = LocalDate.now();
        // Today's list is loaded first, so the next pair starts from a finished list.
        show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, today, null));
        // Both are set in one FX task, so the second condition arrives while the first, equal
        // condition is still loading.
        Fx.run(() -> {
            model.setCondition(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, today, null));
            model.setCondition(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, today.plusDays(1), null));
        });
        // Only after all loading ends is the result checked: it must contain tomorrow's programmes
        // only, not today's.
        Fx.waitFor(Duration.ofSeconds(60), () -> !model.isUpdating());
        assertEquals(Set.of(today.plusDays(1)),
            Fx.call(() -> model.getProgramList().stream().map(Program::getOnAirDate).collect(Collectors.toSet())));
    }

    @Test
    void anNhkProgrammeWhoseSeriesHasNoLogoIsStillListed() throws Exception {
        // A series that carries a canonical web page but no image.
        var series = new JSONObject().put("partOfSeries", new JSONObject().put("canonical", "https://www.nhk.or.jp/radio/"));
        // Parser.program is called directly, so no network request is involved.
        var program = Parser.program(new JSONObject().put("id", "p1").put("name", "番組名")
            .put("startDate", "2024-01-05T10:00:00+09:00").put("endDate", "2024-01-05T11:00:00+09:00")
            .put("about", series), channel(BroadcasterType.radiru2, "r1"));
        assertEquals("https://www.nhk.or.jp/radio/", program.getWebSite());
        // A missing logo gives an empty thumbnail string, not null.
        assertEquals("", program.getThumbnailUrl());
    }

    @Test
    void aListWithNothingFoundLeavesNoMessageUnderTheNextList() throws Exception {
        // Loads the pane in a scene and applies CSS so lookups by id find its nodes.
        var pane = Fx.call(() -> {
            Parent root = FXMLLoader.load(ProgramPaneController.class.getResource("ProgramPane.fxml"));
            new Scene(root).getRoot().applyCss();
            return root;
        });
        // Messages are shown as Label children of centerPane, so counting Labels counts messages.
        var center = ((StackPane) pane.lookup("#centerPane")).getChildren();
        // Favourites with no channels find nothing, so exactly one message is shown.
        show(new Condition(ProgramType.FAVORITES, null, null, null, null, List.of()));
        assertEquals(1, Fx.call(() -> center.stream().filter(n -> n instanceof Label).count()));

        var area = radio.getService(BroadcasterType.radiko).getDefaultArea().orElseThrow();
        show(new Condition(ProgramType.PROGRAM_LIST, BroadcasterType.radiko, area, null, null, null));
        // The next non-empty list must remove that message rather than leave it under the table.
        assertEquals(0, Fx.call(() -> center.stream().filter(n -> n instanceof Label).count()));
    }

    @Test
    void aConditionKeepsItsDateWithinWhatItsBroadcastersServe() {
        var today = LocalDate.now();
        var old = LocalDate.of(2000, 1, 1);
        // No date means today.
        assertEquals(today, list(BroadcasterType.radiko, null));
        // radiko serves up to six days ahead, so today plus ten clamps to today plus six.
        assertEquals(today.plusDays(6), list(BroadcasterType.radiko, today.plusDays(10)));
        // Dates before radiko's fixed first day clamp to that day.
        assertEquals(LocalDate.of(2017, 9, 25), list(BroadcasterType.radiko, old));
        // radiru2 serves seven days ahead and one month back.
        assertEquals(today.plusDays(7), list(BroadcasterType.radiru2, today.plusDays(10)));
        assertEquals(today.minusMonths(1), list(BroadcasterType.radiru2, old));
        // Favourites mix both: radiru2's first day, radiko's last.
        assertEquals(today.minusMonths(1), new Condition(ProgramType.FAVORITES, null, null, null, old, List.of()).getDate());
        // Today plus seven is past radiko's last day, so favourites clamp it to today plus six.
        assertEquals(today.plusDays(6), new Condition(ProgramType.FAVORITES, null, null, null, today.plusDays(7), List.of()).getDate());
        // A programme list needs a broadcaster, and favourites need a channel list; either missing
        // throws.
        assertThrows(IllegalArgumentException.class, () -> list(null, today));
        assertThrows(IllegalArgumentException.class, () -> new Condition(ProgramType.FAVORITES, null, null, null, today, null));
    }

    /**
     * Returns the clamped date of a programme-list condition with no area.
     */
    private static LocalDate list(BroadcasterType type, LocalDate date) {
        return new Condition(ProgramType.PROGRAM_LIST, type, null, null, date, null).getDate();
    }

    private static List<Program> showFavourites() throws Exception {
        return show(new Condition(ProgramType.FAVORITES, null, null, null, null, Service.INSTANCE.getFavorites().getList()));
    }

    /** Sets the condition as the guide's controls do and waits for the list it loads. */
    public static List<Program> show(Condition condition) throws Exception {
        // The list is copied on the FX thread, so later model updates do not change what the
        // caller holds.
        Fx.run(() -> model.setCondition(condition));
        Fx.waitFor(Duration.ofSeconds(60), () -> !model.isUpdating());
        return Fx.call(() -> List.copyOf(model.getProgramList()));
    }

    public static Channel channel(BroadcasterType type, String code) {
        // Looks up the code in the service's default area only; a missing code throws
        // NoSuchElementException.
        var service = radio.getService(type);
        return service.getChannelListByAreaId(service.getDefaultArea().orElseThrow().getId()).stream()
            .filter(c -> c.getCode().equals(code)).findFirst().orElseThrow();
    }

    /** The channel's programme on air now, from the broadcast day's list (which begins at 05:00). */
    public static Program onAir(Channel channel) throws Exception {
        // Subtracting five hours maps early-morning times to the previous broadcast day: at 03:00
        // Tuesday this gives 22:00 Monday, so Monday's list is searched.
        var day = LocalDateTime.now().minusHours(5).toLocalDate();
        return radio.getService(channel.getBroadcasterType().orElseThrow()).getProgramListOfOneDay(channel, day)
            .stream().filter(Program::isOnAir).findFirst().orElseThrow();
    }

    /**
     * A set, so each channel counts once however many programmes it has.
     */
    private static Set<String> channelIds(List<Program> programs) {
        return programs.stream().map(Program::getChannelId).collect(Collectors.toSet());
    }
}
