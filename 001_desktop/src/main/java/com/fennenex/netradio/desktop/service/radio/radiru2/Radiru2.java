/*
 * Implements a Broadcaster for the radiru2 service. init reads a station configuration document
 * from the client and fills the area-key and stream-URL maps. For each data element it builds one
 * area and three channels (r1, r2, r3), then hands the whole document to the shared UrlProgram.
 * The client is built with the same UrlProgram and area-key map instances, so both are empty until
 * init has run. Program lists are fetched one day at a time and clipped to a 05:00-to-05:00
 * window. Playback and recording take their stream URI from the config map for live items, or from
 * the episode or record for on-demand items.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.player.FFplay;
import com.fennenex.netradio.desktop.service.player.RadioPlayer;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.service.radio.RecordService;
import com.fennenex.netradio.desktop.service.radio.radiru2.client.Client;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandDetailWithEpisodes;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.ServiceId;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.UrlProgram;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class Radiru2 extends Broadcaster {

	private final Client client;
	
	/**
	 * The client holds this same instance, and init fills it only after all areas and channels are
	 * built.
	 */
	private final UrlProgram urlProgram = new UrlProgram();
	
	/** 放送局設定ファイルから取得したエリアキー<br> key: {areaCode} */
	private final Map<String, String> areaKeys = new HashMap<>();
	/** 放送局設定ファイルから取得したストリーミングURL <br> key: {areaCode}-{ServiceId} */
	private final Map<String, URI> streamUrls = new HashMap<>();
	
	/**
	 * This list is reused: getOnDemandList clears and refills it on every call and returns the
	 * same instance, so a caller holding an earlier result sees it change.
	 */
	private final List<OnDemand> onDemandList = new ArrayList<>();

	public Radiru2(@NonNull Activation activation,
			@NonNull Setting setting,
			@NonNull RecordService recordService) {
		super(BroadcasterType.radiru2, activation, setting, recordService);
		// Both the holder and the map are passed while still empty; init fills them in place
		// later.
		this.client = new Client(this.urlProgram, this.areaKeys);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws IOException, URISyntaxException {
		log.trace("start init");
		final Document doc = client.getConfig().get();
		final Elements dataList = doc.getElementsByTag("data");

		final var areaList = new ArrayList<Area>();
		final var channelList = new ArrayList<Channel>();
		
		for (final Element data: dataList) {
			
			// The area text is the key prefix for both maps, so an area of sapporo yields stream
			// keys sapporo-r1, sapporo-r2 and sapporo-r3.
			String id = Util.getInnerTextByTag(data, "area");
			
			/* ストリームURL */
			this.streamUrls.put(id + "-r1", new URI(Util.getInnerTextByTag(data, "r1hls")));
			this.streamUrls.put(id + "-r2", new URI(Util.getInnerTextByTag(data, "r2hls")));
			// The third service is read from the fmhls element, not from an element named after
			// r3.
			this.streamUrls.put(id + "-r3", new URI(Util.getInnerTextByTag(data, "fmhls")));
			/* エリア番組表等取得用キー */
			this.areaKeys.put(id, Util.getInnerTextByTag(data, "areakey"));
			
			final var area = Parser.area(data);
			areaList.add(area);
			channelList.add(Parser.channel(ServiceId.r1, area));
			channelList.add(Parser.channel(ServiceId.r2, area));
			channelList.add(Parser.channel(ServiceId.r3, area));
		}
		
		updateAreaList(areaList);

		updateChannelList(channelList);

		this.urlProgram.set(doc);

		log.trace("finish init");
	}
	
	@Override
	public Optional<Area> getDefaultArea() {
		// Returns an empty Optional if init has not run or if no area has the code sapporo.
		return getAreaList().stream()
				.filter(a -> a.getCode().equals("sapporo"))
				.findFirst();
	}

	@Override
	public List<Program> getProgramListOfOneDay(@NonNull Channel channel, @NonNull LocalDate date) throws IOException {

		final var programs = new ArrayList<Program>();
		final ServiceId serviceId = this.getServiceIdByChannel(channel);
		final JSONObject json = this.client.getPrograms().getJson(channel, serviceId, date);

		// The response comes in two shapes: a list object keyed by the lowercase service name, or
		// an object keyed by the service name that holds a publication array. Any other shape is
		// treated as a failed fetch.
		JSONArray array = null;
		if (!json.isNull("list")) {
			array = json.getJSONObject("list")
					.getJSONArray(this.getServiceIdByChannel(channel).name().toLowerCase());
		} else if (!json.isNull(serviceId.name()) && !json.getJSONObject(serviceId.name()).isNull("publication")) {
			array = json.getJSONObject(serviceId.name()).getJSONArray("publication");
		} else {
			throw new IOException("番組情報の取得が失敗しました");
		}

		// The broadcast day runs from 05:00 on date to 05:00 the next day, and programs that cross
		// either bound are clipped to it.
		final var firstProgramDateTime = LocalDateTime.of(date, LocalTime.of(5, 0, 0));
		final var lastProgramDateTime = LocalDateTime.of(date.plusDays(1), LocalTime.of(5, 0, 0));

		for (final var obj : array) {
			if (obj instanceof JSONObject) {
				
				try {
					var program = Parser.program((JSONObject) obj, channel);
					String name = program.getName();
					// Programs with an empty name, either of the two suspension titles, or zero
					// length are skipped.
					if(Util.isNullOrEmpty(name)
							|| name.equals("番組休止中")
							|| name.equals("放送休止中")
							|| program.getStart().equals(program.getFinish()))
						continue;
					
					// For example, a program from 04:30 to 05:30 becomes 05:00 to 05:30. A program
					// that starts before 05:00 is clipped only at its start, even if it also ends
					// after the next 05:00.
					if (program.getStart().isBefore(firstProgramDateTime)) {
						program = new Program(
								program.getCode(),
								program.getChannelId(),
								program.getChannelName(),
								program.getName(), program.getSubTitle(), program.getCastMember(), program.getWebSite(),
								program.getThumbnailUrl(), program.getDescription(),
								firstProgramDateTime,
								program.getFinish(), program.getM3u8());
						programs.add(program);
					} else if (program.getFinish().isAfter(lastProgramDateTime)) {
						program = new Program(
								program.getCode(),
								program.getChannelId(),
								program.getChannelName(),
								program.getName(), program.getSubTitle(), program.getCastMember(), program.getWebSite(),
								program.getThumbnailUrl(), program.getDescription(),
								program.getStart(),
								lastProgramDateTime,
								program.getM3u8());
						programs.add(program);
					} else {
						programs.add(program);
					}
				} catch (IOException e) {
					// A program that fails to parse is logged and dropped, and the rest of the day
					// is still returned.
					log.error(e.getMessage(), e);
				}
			}
		}

		return programs;
	}

	@Override
	public List<Program> getProgramListOfTwoWeeks(@NonNull Channel channel) throws IOException {
		// Uses the current time at UTC+9, so dates follow that calendar whatever the machine's
		// time zone.
		final var today = OffsetDateTime.now(ZoneOffset.ofHours(9)).toLocalDateTime();
		final var end = today.plusDays(7);

		final var programs = new ArrayList<Program>();
		// Runs from seven days back up to, but not including, seven days ahead: 14 one-day
		// requests. An IOException on any day aborts the whole call.
		for (var date = today.minusDays(7); date.isBefore(end); date = date.plusDays(1)) {
			final var list = this.getProgramListOfOneDay(channel, date.toLocalDate());
			if(Objects.isNull(list)) return null;
			programs.addAll(list);
		}
		return programs;
	}
	
	/**
	 * 指定した放送チャンネルのネットラジオサービスのIDを取得します。<br>
	 * サービスID(r1, r2, r3)の取得に使用できます。
	 * @param channel 放送チャンネル
	 */
	public ServiceId getServiceIdByChannel(@NonNull Channel channel) {
		final var code = channel.getCode();
		// Uses the last two characters of the channel code, so a code ending in R1 maps to r1. A
		// code shorter than two characters throws StringIndexOutOfBoundsException before the
		// switch is reached.
		var serviceSymbol = code.substring(code.length() - 2).toLowerCase();

		switch(serviceSymbol) {
		case "r1"	: return ServiceId.r1;
		case "r2"	: return ServiceId.r2;
		case "r3"	: return ServiceId.r3;
		default: throw new IllegalArgumentException("invalid code: " + code);
		}
	}
	
	@Override
	public Boolean isPlayable(Channel channel) {
		return true;
	}
	
	@Override
	public Boolean isPlayable(@NonNull Program program) {
		return program.isOnAir();
	}
	
	@Override
	public Boolean isRecordable(@NonNull Program program) {
		// Allows recording while a program is on air or before it starts; only finished programs
		// are refused.
		return !program.isAfterOnAir();
	}

	public List<OnDemand> getOnDemandList() {
		this.onDemandList.clear();
		this.onDemandList.addAll(client.getOnDemands().getList());
		return this.onDemandList;
	}

	/**
	 * 引数で指定した番組のオンデマンド詳細情報を取得します。
	 * @param onDemand radiru2オンデマンド番組
	 * @return radiru2オンデマンド番組詳細
	 */
	public Optional<OnDemandDetailWithEpisodes> getOnDemandDetail(OnDemand onDemand) {
		return client.getOnDemands().getEpisodeList(onDemand);
	}

	@Override
	public RadioPlayer.Params getRadioPlayerParams(PlayableItem playableItem) throws IOException, URISyntaxException {

		// オンデマンド(聴き逃し配信)
		if (playableItem instanceof OnDemandEpisode) {
			return this.getRadioPlayerParamsByOnDemandFile((OnDemandEpisode) playableItem);
		}
		// ライブ配信
		else if (playableItem instanceof Program) {
			var program = (Program) playableItem;

			if (!Objects.isNull(program) && program.isOnAir()) {
				final String channelId = program.getChannelId();
				// The display name comes from the channel whose id matches case-insensitively, and
				// falls back to the program's own name.
				Optional<Channel> channel = this.channelList.stream()
						.filter(c -> c.getId().equalsIgnoreCase(channelId))
						.findFirst();

				String name = channel.isPresent() ? channel.get().getName() : program.getName();

				// The stream URI is looked up with the same {area}-{service} key that init built
				// from the configuration.
				return new RadioPlayer.Params(
						FFplay.Params.of(this.streamUrls.get(program.getAreaCode() + "-" + program.getChannelCode()),
								null),
						"リアルタイム再生中: " + name);
			}
			else {
				throw new IllegalArgumentException("番組情報に誤りがあります: " + program.toString());
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * オンデマンド配信(ファイル)の再生用情報を取得します。
	 */
	protected RadioPlayer.Params getRadioPlayerParamsByOnDemandFile(@NonNull OnDemandEpisode episode) throws IOException, URISyntaxException {
		// Throws URISyntaxException if the episode's stream URL cannot be parsed.
		final URI uri = new URI(episode.getStreamUrl());
		
		final String programName = episode.getProgramTitle();
		final String subTitle = episode.getProgramSubTitle();
		
		return new RadioPlayer.Params(
				FFplay.Params.of(uri, null),
				String.format("聴き逃しサービス再生中: %s %s", programName, subTitle) );
	}
	@Override
	public void record(com.fennenex.netradio.desktop.model.record.Record record) throws IOException, URISyntaxException {

		URI uri;

		//　オンデマンド配信は別途録音用URIを取得する
		if (record.getType().equals(RecordType.RECORD_RADIRU2_ON_DEMAND)) {
			
			//　体験版の使用期限が過ぎていたら処理を実行しない
			if (this.activation.isExpiredTrial()) {
				// If you use up the trial period, you cannot record the program. 
				throw new IllegalArgumentException("体験版の使用期限が過ぎています。この放送は録音できません。");
			}

			// On-demand recordings take their URI from the record's m3u8 field and are refused
			// once the trial has expired.
			uri = new URI(record.getM3u8());
		} else {
			// Other record types use the live stream, keyed by area code and channel code as built
			// in init.
			uri = this.streamUrls.get(record.getAreaCode() + "-" + record.getChannelCode());
		}
		
		Program program = null;
		
		//　毎週予約の場合は予約時の番組詳細を取得する
    	if(record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
    		
			// Weekly reservations look up the program details for this record again; if none are
			// found, the call aborts before recording starts.
			Optional<Program> programOpt = getProgramByRecord(record);
			if (programOpt.isPresent()) {
				program = programOpt.get();
			} else {
				throw new IOException("番組情報の取得が失敗しました: " + record.toString());
			}
    	}
		
		// The program passed here is null unless the record is a weekly reservation.
		this.recordService.start(record, uri, null, program);
	}

	/**
	 * Both on-demand checks depend only on the trial state, not on any episode.
	 */
	public Boolean isPlayableOnDemand(){
		return !this.activation.isExpiredTrial();
	}

	public Boolean isRecordableOnDemand(){
		return  !this.activation.isExpiredTrial();
	}

}
