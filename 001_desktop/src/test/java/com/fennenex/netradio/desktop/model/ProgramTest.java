package com.fennenex.netradio.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ProgramTest {

    @Test
    void aProgramAnswersItsAreaChannelAndBroadcasterFromItsChannelIdAlone() {
        var area = new Area("hokuriku-koushinetsu", "北陸・甲信越", BroadcasterType.radiko);
        var channel = new Channel("HOUSOU-DAIGAKU", "放送大学", area.getId());
        var program = new Program("p1", channel.getId(), channel.getName(), "講義", null, "", "", "", "",
            LocalDateTime.of(2024, 1, 6, 1, 30), LocalDateTime.of(2024, 1, 6, 2, 0), null);

        assertEquals(Optional.of("hokuriku-koushinetsu"), Area.getCodeFromId(area.getId()));
        assertEquals(area.getId(), program.getAreaId());
        assertEquals("hokuriku-koushinetsu", program.getAreaCode());
        assertEquals("HOUSOU-DAIGAKU", program.getChannelCode());
        assertEquals(BroadcasterType.radiko, program.getBroadcasterType());
        assertEquals(Optional.of(BroadcasterType.radiko), channel.getBroadcasterType());
        assertTrue(Area.getCodeFromId("sapporo").isEmpty());

        // 01:30 belongs to the broadcast day that began at 05:00 the day before.
        assertEquals(LocalDate.of(2024, 1, 5), program.getOnAirDate());
        assertEquals("2024/01/05", program.getOnAirDateString());
        assertEquals("25:30", program.getStartTimeString());

        var item = program.toRecordableItem();
        assertEquals("radiko", item.getBroadcasterCode());
        assertEquals("hokuriku-koushinetsu", item.getAreaCode());
        assertEquals("HOUSOU-DAIGAKU", item.getChannelCode());
    }
}
