package com.fennenex.netradio.desktop.service.radio;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.player.RadioPlayer;
import com.fennenex.netradio.desktop.service.preference.Setting;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * 放送局（radiko・らじる★らじる）の共通部分。<br>
 * The area and channel lists are replaced by init on one thread while the UI reads them on
 * another, so they are copy-on-write lists.
 */
public abstract class Broadcaster {

    protected final BroadcasterType type;
    protected final Activation activation;
    protected final Setting setting;
    protected final RecordService recordService;
    protected final List<Area> areaList = new CopyOnWriteArrayList<>();
    protected final List<Channel> channelList = new CopyOnWriteArrayList<>();

    protected Broadcaster(@NonNull BroadcasterType type, @NonNull Activation activation,
                          @NonNull Setting setting, @NonNull RecordService recordService) {
        this.type = type;
        this.activation = activation;
        this.setting = setting;
        this.recordService = recordService;
    }

    /**
     * エリアとチャンネルを取得する
     */
    public abstract void init() throws IOException, URISyntaxException;

    public abstract Optional<Area> getDefaultArea();

    /**
     * 1日分（05:00〜翌05:00）の番組
     */
    public abstract List<Program> getProgramListOfOneDay(Channel channel, LocalDate date) throws IOException;

    /**
     * 前後1週間分の番組
     */
    public abstract List<Program> getProgramListOfTwoWeeks(Channel channel) throws IOException;

    public abstract Boolean isPlayable(Channel channel);

    public abstract Boolean isPlayable(Program program);

    public abstract Boolean isRecordable(Program program);

    public abstract RadioPlayer.Params getRadioPlayerParams(PlayableItem playableItem) throws IOException, URISyntaxException;

    public abstract void record(Record record) throws IOException, URISyntaxException;

    /**
     * A copy, so callers get a fixed snapshot and cannot change the list.
     */
    public List<Area> getAreaList() {
        return List.copyOf(areaList);
    }

    public List<Channel> getChannelList() {
        return List.copyOf(channelList);
    }

    public List<Channel> getChannelListByAreaId(String areaId) {
        // Returns a new list, which is empty for an unknown or null areaId.
        return channelList.stream().filter(c -> c.getAreaId().equals(areaId)).collect(Collectors.toList());
    }

    public Optional<Area> getAreaById(String id) {
        // Empty for a null id, and also before init has filled the list.
        return areaList.stream().filter(a -> a.getId().equals(id)).findFirst();
    }

    public Optional<Channel> getChannelById(String id) {
        return channelList.stream().filter(c -> c.getId().equals(id)).findFirst();
    }

    protected void updateAreaList(@NonNull Collection<Area> list) {
        // Clearing and refilling are two separate steps, so a concurrent reader may briefly see an
        // empty list.
        areaList.clear();
        areaList.addAll(list);
    }

    protected void updateChannelList(@NonNull Collection<Channel> list) {
        channelList.clear();
        channelList.addAll(list);
    }

    /**
     * 毎週録音が今回録音する番組（タグやファイル名の置換に使う）: the programme on air at this week's
     * start of the reservation.
     */
    public Optional<Program> getProgramByRecord(@NonNull Record record) throws IOException {
        // The occurrence on air now, or the next one: a timer may fire a few seconds before a
        // 00:00 start, on the previous day.
        final var start = record.getNearStart(LocalDateTime.now().minus(record.getDuration()));
        // A programme starting before 05:00 belongs to the previous broadcast day.
        final LocalDate day = start.minusHours(5).toLocalDate();
        // Matched by area code and channel code, because the record holds codes and not ids. The
        // first match wins.
        final Optional<Channel> channel = channelList.stream()
            .filter(c -> Area.getCodeFromId(c.getAreaId()).orElse("").equals(record.getAreaCode())
                && c.getCode().equals(record.getChannelCode()))
            .findFirst();
        // Empty when no channel matches, including before init has loaded the channels.
        if (channel.isEmpty()) {
            return Optional.empty();
        }
        // Picks the programme containing start, with start inclusive and finish exclusive. For
        // example, a 00:00 start on the 11th is looked up in the 10th's list.
        return getProgramListOfOneDay(channel.get(), day).stream()
            .filter(p -> !p.getStart().isAfter(start) && p.getFinish().isAfter(start))
            .findFirst();
    }
}
