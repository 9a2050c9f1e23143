package com.fennenex.netradio.desktop.service.radio.radiko;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.player.FFplay;
import com.fennenex.netradio.desktop.service.player.RadioPlayer;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.service.radio.RecordService;
import com.fennenex.netradio.desktop.service.radio.radiko.model.RadikoPremiumLoginException;
import com.fennenex.netradio.desktop.util.JsoupSession;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * radiko.jp。<br>
 * Areas are the regions of the station list and channels their stations. The caller's area comes
 * from the authentication; a station is playable when that area may hear it, or when the
 * area-free plan (radiko premium) is enabled and logged in. Every stream request carries the one
 * header X-Radiko-AuthToken.
 */
@Slf4j
public class Radiko extends Broadcaster {

    private static final String AUTH1_URL = "https://radiko.jp/v2/api/auth1";
    private static final String AUTH2_URL = "https://radiko.jp/v2/api/auth2";
    /**
     * auth1 returns an offset and a length into this key. That slice, Base64-encoded, goes back to
     * auth2 as the partial key.
     */
    private static final String AUTH_KEY = "bcd5fb7e82b2546d6e3d769e6a25d3cd888f5c3f";
    private static final String REGION_URL = "https://radiko.jp/v3/station/region/full.xml";
    /**
     * The placeholder is the caller's area id taken from auth2.
     */
    private static final String STATION_LIST_URL = "https://radiko.jp/v3/station/list/%s.xml";
    /**
     * The placeholders are the date in DATE_FORMAT and the station id, which is the channel code.
     */
    private static final String PROGRAM_URL = "https://radiko.jp/v3/program/station/date/%s/%s.xml";
    private static final String STREAM_URL = "https://radiko.jp/v3/station/stream/pc_html5/%s.xml";
    private static final String LOGIN_URL = "https://radiko.jp/ap/member/login/login";
    private static final String LOGIN_CHECK_URL = "https://radiko.jp/ap/member/webapi/member/login/check";
    private static final String LOGOUT_URL = "https://radiko.jp/ap/member/webapi/member/logout";
    private static final String TOKEN_HEADER = "X-Radiko-AuthToken";
    /**
     * The programme API takes days in this format. The ft/to attributes and the time-free query
     * use DATE_TIME_FORMAT.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** タイムフリーで聴ける日数 */
    private static final long TIME_FREE_DAYS = 7;

    /**
     * Shared by every request, so login cookies also reach auth1 and auth2. logout clears them.
     */
    private final JsoupSession session = new JsoupSession();
    /**
     * True for the whole of init and reset in finally, even when init fails.
     */
    private final ReadOnlyBooleanWrapper initializing = new ReadOnlyBooleanWrapper(false);
    /** 利用者のエリアで聴ける放送局 */
    private final Set<String> hearableStationIds = new HashSet<>();
    /**
     * Volatile because login, logout and readers may run on different threads.
     */
    private volatile boolean loggedIn = false;
    /**
     * Stays null until init finds a station in the caller's area, and getDefaultArea is empty
     * until then. A later init with no match keeps the previous value.
     */
    private volatile String defaultAreaId;

    public Radiko(@NonNull Activation activation,
                  @NonNull Setting setting,
                  @NonNull RecordService recordService) {
        super(BroadcasterType.radiko, activation, setting, recordService);
    }

    public ReadOnlyBooleanProperty initializingProperty() {
        return initializing.getReadOnlyProperty();
    }

    public boolean isInitializing() {
        return initializing.get();
    }

    @Override
    public void init() throws IOException, URISyntaxException {
        log.trace("start init");
        // Set before login so that the login is also covered.
        initializing.set(true);
        try {
            final var premium = setting.getRadikoPremium();
            // A failed login must not stop init. Errors are logged and init continues without
            // area-free access. A wrong password simply returns false.
            if (premium.getEnable() && !Util.isNullOrEmpty(premium.getEmail())) {
                try {
                    login(premium.getEmail(), Util.decrypt(premium.getEncryptedPassword()));
                } catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Runs after login so the authentication carries the member cookies.
            final String callerAreaId = authorize()[1];
            final var stations = parseXml(session.createConnection(String.format(STATION_LIST_URL, callerAreaId)).execute());
            // Cleared only after the station list has been fetched and parsed, so a failed request
            // keeps the old set.
            hearableStationIds.clear();
            stations.getElementsByTag("station").forEach(s -> hearableStationIds.add(Util.getInnerTextByTag(s, "id")));

            final var areas = new ArrayList<Area>();
            final var channels = new ArrayList<Channel>();
            // One "stations" element per region, and every region's stations are listed whether or
            // not they can be heard.
            for (Element region : parseXml(session.createConnection(REGION_URL).execute()).getElementsByTag("stations")) {
                final var area = new Area(region.attr("region_id"), region.attr("region_name"), BroadcasterType.radiko);
                areas.add(area);
                for (Element station : region.getElementsByTag("station")) {
                    channels.add(new Channel(Util.getInnerTextByTag(station, "id"), Util.getInnerTextByTag(station, "name"), area.getId()));
                    // The region holding a station in the caller's area becomes the default. If
                    // several regions match, the last one wins.
                    if (Util.getInnerTextByTag(station, "area_id").equals(callerAreaId)) {
                        defaultAreaId = area.getId();
                    }
                }
            }
            // The lists are replaced only after both downloads succeed. Any failure leaves the
            // previous lists in place.
            updateAreaList(areas);
            updateChannelList(channels);
        } finally {
            initializing.set(false);
        }
        log.trace("finish init");
    }

    /**
     * 利用者のエリアを含む地方
     */
    @Override
    public Optional<Area> getDefaultArea() {
        return getAreaById(defaultAreaId);
    }

    @Override
    public List<Program> getProgramListOfOneDay(@NonNull Channel channel, @NonNull LocalDate date) throws IOException {
        // The date selects a broadcast day, not a calendar day.
        final var doc = parseXml(session.createConnection(String.format(PROGRAM_URL, date.format(DATE_FORMAT), channel.getCode())).execute());
        final var programs = new ArrayList<Program>();
        for (Element prog : doc.getElementsByTag("prog")) {
            // An empty desc falls back to info.
            final String desc = Util.getInnerTextByTag(prog, "desc");
            // Sub-title and m3u8 are null here, because the stream URL is resolved at play or
            // record time. A malformed ft or to value throws and loses the whole day.
            programs.add(new Program(prog.attr("id"), channel.getId(), channel.getName(),
                Util.getInnerTextByTag(prog, "title"), null, Util.getInnerTextByTag(prog, "pfm"),
                Util.getInnerTextByTag(prog, "url"), Util.getInnerTextByTag(prog, "img"),
                desc.isEmpty() ? Util.getInnerTextByTag(prog, "info") : desc,
                LocalDateTime.parse(prog.attr("ft"), DATE_TIME_FORMAT),
                LocalDateTime.parse(prog.attr("to"), DATE_TIME_FORMAT), null));
        }
        return programs;
    }

    @Override
    public List<Program> getProgramListOfTwoWeeks(@NonNull Channel channel) throws IOException {
        final var today = LocalDate.now();
        final var programs = new ArrayList<Program>();
        // With today on the 10th, this covers the 3rd through the 16th, 14 days with one request
        // each.
        for (var date = today.minusDays(TIME_FREE_DAYS); date.isBefore(today.plusDays(TIME_FREE_DAYS)); date = date.plusDays(1)) {
            programs.addAll(getProgramListOfOneDay(channel, date));
        }
        return programs;
    }

    @Override
    public Boolean isPlayable(Channel channel) {
        // The area limit is lifted only when the premium setting is enabled and the session is
        // logged in.
        return hearableStationIds.contains(channel.getCode())
            || (setting.getRadikoPremium().getEnable() && isLoggedIn());
    }

    @Override
    public Boolean isPlayable(@NonNull Program program) {
        // Only programmes on air now can be played.
        return program.isOnAir() && isPlayableChannel(program);
    }

    /**
     * 7日前（タイムフリー）から未来の番組まで
     */
    @Override
    public Boolean isRecordable(@NonNull Program program) {
        // Strictly after: a programme that started exactly 7 days ago is excluded, while future
        // ones are included.
        return program.getStart().isAfter(LocalDateTime.now().minusDays(TIME_FREE_DAYS)) && isPlayableChannel(program);
    }

    @Override
    public RadioPlayer.Params getRadioPlayerParams(PlayableItem playableItem) throws IOException, URISyntaxException {
        // Anything other than an on-air Program throws IllegalArgumentException.
        if (!(playableItem instanceof Program program) || !program.isOnAir()) {
            throw new IllegalArgumentException("番組情報に誤りがあります: " + playableItem);
        }
        // A fresh token is fetched for every playback.
        final String token = authorize()[0];
        // Falls back to the programme name when the channel is not in the list.
        final String name = getChannelById(program.getChannelId()).map(Channel::getName).orElse(program.getName());
        return new RadioPlayer.Params(
            FFplay.Params.of(liveUri(program.getChannelCode()), Map.of(TOKEN_HEADER, token)),
            "リアルタイム再生中: " + name);
    }

    @Override
    public void record(Record record) throws IOException, URISyntaxException {
        final String token = authorize()[0];
        final String stationId = record.getChannelCode();
        final URI uri;
        if (record.getType().equals(RecordType.RECORD_RADIKO_TIME_FREE)) {
            // ft and to come from Record's date-time rules, so a finish past midnight lands on the
            // next day.
            uri = new URI(playlistCreateUrl(stationId, true) + "?station_id=" + stationId + "&l=15"
                + "&ft=" + record.getStartDateTime().format(DATE_TIME_FORMAT)
                + "&to=" + record.getFinishDateTime().format(DATE_TIME_FORMAT));
        } else {
            // Every other type records the live stream from the moment this runs.
            uri = liveUri(stationId);
        }

        Program program = null;
        // 毎週予約の場合は今回の番組情報を取得する
        if (record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
            // Looked up before the recording starts, so a missing programme means the recording
            // never begins.
            program = getProgramByRecord(record)
                .orElseThrow(() -> new IOException("番組情報の取得が失敗しました: " + record));
        }
        recordService.start(record, uri, Map.of(TOKEN_HEADER, token), program);
    }

    /**
     * エリアフリー会員としてログインする
     *
     * @return false: メールアドレスかパスワードが誤っている
     */
    public Boolean login(String email, String password) {
        // Redirects are not followed because success is recognised by the 302 itself. HTTP errors
        // return false instead of throwing. A null email or password is sent as empty.
        try {
            final var res = session.createConnection(LOGIN_URL)
                .data("mail", Util.isNullOrEmpty(email) ? "" : email)
                .data("pass", Util.isNullOrEmpty(password) ? "" : password)
                .method(Connection.Method.POST)
                .followRedirects(false)
                .ignoreHttpErrors(true)
                .execute();
            if (res.statusCode() != 302 || res.cookies().isEmpty()) {
                return false;
            }
            // The cookies are stored before the check so that it runs as the member.
            session.updateByResponse(res);
            final var check = session.createConnection(LOGIN_CHECK_URL).ignoreContentType(true).execute();
            // A member without area-free access is logged out before the exception, so the session
            // holds no member cookies. A body that is not JSON throws JSONException, and loggedIn
            // stays false.
            if (!"1".equals(new JSONObject(check.body()).optString("areafree"))) {
                logout();
                throw new RadikoPremiumLoginException("エリアフリープランの会員ではありません");
            }
            // Set only after both the 302 and the area-free check have passed.
            loggedIn = true;
            return true;
        } catch (IOException e) {
            // Network failures become the unchecked login exception, with the cause attached.
            throw new RadikoPremiumLoginException("radikoプレミアムに接続できませんでした\n\n" + e.getMessage(), e);
        }
    }

    public void logout() {
        try {
            // Failures are only logged. The cookies and loggedIn are reset either way.
            session.createConnection(LOGOUT_URL).ignoreContentType(true).ignoreHttpErrors(true).execute();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        session.clearCookie();
        loggedIn = false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    private boolean isPlayableChannel(Program program) {
        // A programme whose channel is not in the list is not playable.
        return getChannelById(program.getChannelId()).map(this::isPlayable).orElse(false);
    }

    /**
     * auth1・auth2 で認証する（ログイン中はセッションのクッキーも送る）
     *
     * @return [トークン, 利用者のエリアID]
     */
    private String[] authorize() throws IOException {
        // The token, key offset and key length come back as response headers. A missing number
        // header throws NumberFormatException.
        final var auth1 = session.createConnection(AUTH1_URL)
            .header("X-Radiko-App", "pc_html5")
            .header("X-Radiko-App-Version", "0.0.1")
            .header("X-Radiko-User", "dummy_user")
            .header("X-Radiko-Device", "pc")
            .ignoreContentType(true)
            .execute();
        final String token = auth1.header(TOKEN_HEADER);
        final int offset = Integer.parseInt(auth1.header("X-Radiko-KeyOffset"));
        final int length = Integer.parseInt(auth1.header("X-Radiko-KeyLength"));
        // With offset 4 and length 8, characters 4 to 11 of the key are sent. A slice past the
        // key's end throws StringIndexOutOfBoundsException.
        final String partialKey = Base64.getEncoder().encodeToString(
            AUTH_KEY.substring(offset, offset + length).getBytes(StandardCharsets.UTF_8));

        // auth2 confirms the token from auth1 and returns the caller's area at the start of the
        // body.
        final var auth2 = session.createConnection(AUTH2_URL)
            .header(TOKEN_HEADER, token)
            .header("X-Radiko-PartialKey", partialKey)
            .header("X-Radiko-User", "dummy_user")
            .header("X-Radiko-Device", "pc")
            .ignoreContentType(true)
            .execute();
        // "JP13,東京都,tokyo Japan"
        return new String[] {token, auth2.body().split(",")[0].trim()};
    }

    private URI liveUri(String stationId) throws IOException, URISyntaxException {
        // The live playlist uses the base URL for timefree=0. Time-free recording adds ft and to
        // instead.
        return new URI(playlistCreateUrl(stationId, false) + "?station_id=" + stationId + "&l=15&type=b");
    }

    private String playlistCreateUrl(String stationId, boolean timeFree) throws IOException {
        final var doc = parseXml(session.createConnection(String.format(STREAM_URL, stationId)).execute());
        // Takes the first url entry whose timefree attribute matches. If there is none, an
        // IOException is thrown.
        final Element url = doc.selectFirst("url[timefree=" + (timeFree ? "1" : "0") + "] > playlist_create_url");
        if (url == null) {
            throw new IOException("ストリームURLの取得が失敗しました: " + stationId);
        }
        return url.text();
    }

    private static Document parseXml(Connection.Response res) throws IOException {
        // Uses jsoup's XML parser so tags are kept as sent. The response URL is the base URI.
        return Parser.xmlParser().parseInput(res.body(), res.url().toString());
    }
}
