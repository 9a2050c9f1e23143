// Network stand-in for development/tests, NOT the real services: one local server answering for www.google.com,
// www.nhk.or.jp, radiko.jp, updates.example, news-feed.example and localhost (images, HLS streams), computing every
// answer from the request and data.json. Usage: StandInServer <folder holding data.json and server.p12>
package com.fennenex.netradio.standin;

import com.sun.net.httpserver.*;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {
    static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    static final String KEY = "bcd151073c03b352e1ef2fd66c32209da9ca0afa"; // radiko web player's public key
    static final char[] PASSWORD = "changeit".toCharArray();              // of server.p12 and truststore.p12
    static final String WEEK = "月火水木金土日", LOCAL = "http://localhost";
    static final int SEGMENT = 20;                                        // seconds in the finite streams' one segment
    static final DateTimeFormatter YMDHMS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
            ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"),
            JP = DateTimeFormatter.ofPattern("uuuu年M月d日(E)ah:mm", Locale.JAPANESE);

    record Reply(int code, String type, byte[] body) {}
    record Prog(LocalDateTime start, LocalDateTime end, JSONObject e) {}
    static class Token { int offset, length; String area; boolean authed, areaFree; }

    final JSONObject data, radiko, nhk;
    final Path tmp;
    final Map<String, JSONObject> stations = new LinkedHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final SecureRandom random = new SecureRandom();
    final byte[] png;

    StandInServer(Path dir, Path tmp) throws IOException {
        data = new JSONObject(Files.readString(dir.resolve("data.json")));
        radiko = data.getJSONObject("radiko");
        nhk = data.getJSONObject("nhk");
        for (JSONObject r : each(radiko.getJSONArray("regions")))
            for (JSONObject s : each(r.getJSONArray("stations"))) stations.put(s.getString("id"), s);
        this.tmp = tmp;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every image address, whether logo or thumbnail, gets this one blank 64 by 64 PNG,
        // whereas the real services serve each station's or series' own picture.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath(), tmp = Files.createTempDirectory("standin-");
        // one 20 s AAC segment (32 kHz: exactly 625 frames) that the finite playlists list again and again
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:sample_rate=32000", "-frames:a", "625", "-ac", "1",
                "-c:a", "aac", "-b:a", "16k", "-f", "adts", tmp.resolve("seg.aac").toString()).waitFor();
        // Every NHK and radiko live channel plays this same endless 440 Hz tone instead of its
        // broadcast. ffmpeg writes the tone as 2-second HLS segments and keeps only the newest
        // six.
        Process live = ffmpeg("-re", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-c:a", "aac", "-b:a", "48k",
                "-f", "hls", "-hls_time", "2", "-hls_list_size", "6", "-hls_flags", "delete_segments", tmp.resolve("live.m3u8").toString());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { // stop ffmpeg and remove its files
            try {
                live.destroy();
                live.waitFor();
                for (File f : Objects.requireNonNull(tmp.toFile().listFiles())) f.delete();
                Files.delete(tmp);
            } catch (Exception ignored) { }
        }));
        for (int i = 0; i < 100 && !Files.exists(tmp.resolve("live.m3u8")); i++) Thread.sleep(100);

        StandInServer handler = new StandInServer(dir, tmp);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https)) {
            s.createContext("/", handler);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("network stand-in ready on 127.0.0.1:80 and :443 (data " + dir.resolve("data.json") + ", streams in " + tmp + ")");
        Thread.currentThread().join();
    }

    static Process ffmpeg(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "localhost").replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Reply r;
            try {
                r = switch (host) {
                    // Any path here gets the same small page with status 200, unlike the real
                    // site, which answers each path with its own content.
                    case "www.google.com" -> text(200, "text/html", "<html><body>ok</body></html>");
                    case "www.nhk.or.jp" -> nhk(path, q);
                    case "radiko.jp" -> radiko(ex, path);
                    case "updates.example" -> path.equals("/update/v2/info.json") ? json(data.getJSONObject("update")) : null;
                    case "news-feed.example" -> path.equals("/update/v2/news.json") ? json(data.getJSONObject("news")) : null;
                    case "localhost", "127.0.0.1" -> local(ex, path, q);
                    default -> null;
                };
                if (r == null) r = text(404, "text/plain", "not found");
            } catch (Exception e) {
                e.printStackTrace();
                r = text(500, "text/plain", String.valueOf(e));
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        }
    }

    // www.nhk.or.jp

    Reply nhk(String path, Map<String, String> q) {
        if (path.equals("/radio/config/config_web.xml")) {
            StringBuilder x = new StringBuilder("<radiru_config>\n<stream_url>\n");
            for (JSONObject a : each(nhk.getJSONArray("areas"))) {
                String live = LOCAL + "/live/nhk/" + a.getString("area") + "/";
                x.append("<data>").append(tag("areajp", a.getString("areajp"))).append(tag("area", a.getString("area")))
                        .append(tag("areakey", a.getString("areakey"))).append(tag("r1hls", live + "r1.m3u8"))
                        .append(tag("r2hls", live + "r2.m3u8")).append(tag("fmhls", live + "fm.m3u8")).append("</data>\n");
            }
            // Programme-list addresses point at /radio/standin/ paths that only this server
            // answers, not at the real NHK programme API.
            String base = "//www.nhk.or.jp/radio/standin/";
            return xml(x.append("</stream_url>\n").append(tag("url_program_noa", base + "noa/{area}.json"))
                    .append(tag("url_program_day", base + "day/{area}/{service}/[YYYY-MM-DD].json"))
                    .append(tag("url_program_detail", base + "detail/{area}/{service}/[ID].json")).append("\n</radiru_config>"));
        }
        Matcher m = Pattern.compile("/radio/standin/day/(\\w+)/(r[123])/(\\d{4}-\\d{2}-\\d{2})\\.json").matcher(path);
        if (m.matches()) {
            if (each(nhk.getJSONArray("areas")).stream().noneMatch(a -> a.getString("areakey").equals(m.group(1)))) return null;
            JSONArray list = new JSONArray();
            for (Prog p : day(m.group(2), LocalDate.parse(m.group(3))))
                list.put(new JSONObject().put("id", m.group(1) + "-" + m.group(2) + "-" + p.start.format(YMDHMS))
                        .put("title", p.e.getString("title")).put("start_time", iso(p.start)).put("end_time", iso(p.end))
                        .put("act", p.e.optString("pfm")).put("content", desc(p)).put("url", new JSONObject().put("pc", "https://www.nhk.or.jp/radio/"))
                        .put("images", new JSONObject().put("logo_l", new JSONObject().put("url", LOCAL + "/img/nhk-" + m.group(2) + ".png"))));
            return json(new JSONObject().put("list", new JSONObject().put(m.group(2), list)));
        }
        if (!path.equals("/radio-api/app/v1/web/ondemand/series")) return null;
        JSONArray list = new JSONArray();
        for (JSONObject s : each(nhk.getJSONArray("ondemand"))) {
            if (s.getString("kana").equals(q.get("kana")))
                list.put(series(s).put("link_url", "").put("series_site_id", s.getString("site")).put("corner_site_id", s.getString("cornerSite")));
            if (s.getString("site").equals(q.get("site_id")) && s.getString("cornerSite").equals(q.get("corner_site_id"))) return json(detail(s));
        }
        return q.containsKey("kana") ? json(new JSONObject().put("series", list)) : null;
    }

    JSONObject series(JSONObject s) {
        return new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title")).put("corner_name", s.getString("corner"))
                .put("radio_broadcast", Map.of("r1", "R1", "r2", "R2", "r3", "FM").get(s.getString("service")))
                .put("thumbnail_url", LOCAL + "/img/ondemand-" + s.getInt("id") + ".png");
    }

    /** A series with its episodes: its airings in its service's schedule during the last 14 days, newest first. */
    JSONObject detail(JSONObject s) {
        String service = s.getString("service"), url = "https://www.nhk.or.jp/radio/ondemand/" + s.getString("site"), schedule = "";
        LocalDateTime now = LocalDateTime.now(JST);
        JSONArray episodes = new JSONArray();
        for (int back = 0; back <= 15; back++) {
            LocalDate date = now.toLocalDate().minusDays(back);
            for (Prog p : day(service, date)) {
                if (!p.e.getString("title").equals(s.getString("title"))) continue;
                schedule = p.e.optString("days", "毎日") + " " + p.start.toLocalTime();
                if (p.end.isAfter(now) || p.start.isBefore(now.minusDays(14))) continue;
                long id = s.getInt("id") * 100000L + date.toEpochDay();
                episodes.put(new JSONObject().put("id", id).put("program_title", s.getString("title"))
                        .put("program_sub_title", p.start.format(DateTimeFormatter.ofPattern("M月d日(E)", Locale.JAPANESE)) + "放送")
                        .put("onair_date", p.start.format(JP) + "放送").put("closed_at", p.start.plusDays(15).format(JP) + "配信終了")
                        .put("stream_url", LOCAL + "/vod/" + id + "_" + Duration.between(p.start, p.end).toSeconds() + ".m3u8")
                        .put("aa_contents_id", "standin" + id + ";radiru;" + service + ",001;vod;" + iso(p.start) + "_" + iso(p.end)));
            }
        }
        return series(s).put("schedule", schedule).put("series_description", s.getString("description")).put("series_url", url)
                .put("share_text_title", s.getString("title")).put("share_text_url", url)
                .put("share_text_description", s.getString("description")).put("episodes", episodes);
    }

    // radiko.jp

    Reply radiko(HttpExchange ex, String path) throws IOException {
        Headers in = ex.getRequestHeaders(), out = ex.getResponseHeaders();
        JSONObject areas = radiko.getJSONObject("areas"), user = radiko.getJSONObject("premium");
        switch (path) {
            case "/v2/api/auth1" -> {
                Token t = new Token();
                t.length = 8 + random.nextInt(9);
                t.offset = random.nextInt(KEY.length() - t.length + 1);
                String id = UUID.randomUUID().toString().replace("-", "");
                tokens.put(id, t);
                out.set("X-Radiko-AuthToken", id);
                out.set("X-Radiko-KeyOffset", String.valueOf(t.offset));
                out.set("X-Radiko-KeyLength", String.valueOf(t.length));
                return text(200, "text/plain", "OK");
            }
            case "/v2/api/auth2" -> {
                Token t = tokens.get(String.valueOf(in.getFirst("X-Radiko-AuthToken")));
                if (t == null || !Base64.getEncoder().encodeToString(KEY.substring(t.offset, t.offset + t.length).getBytes(UTF_8))
                        .equals(in.getFirst("X-Radiko-PartialKey"))) return text(401, "text/plain", "auth failed");
                t.authed = true;
                // Every token gets the area that defaultArea names in data.json, wherever the
                // request comes from, whereas real radiko decides the area from the client's
                // location.
                t.area = radiko.getString("defaultArea");
                t.areaFree = sessions.contains(cookie(ex));
                JSONObject a = areas.getJSONObject(t.area);
                return text(200, "text/plain; charset=UTF-8", t.area + "," + a.getString("name") + "," + a.getString("en"));
            }
            case "/v3/station/region/full.xml" -> {
                StringBuilder x = new StringBuilder("<region>\n");
                for (JSONObject r : each(radiko.getJSONArray("regions"))) {
                    x.append("<stations region_id=\"").append(r.getString("id")).append("\" region_name=\"").append(r.getString("name"))
                            .append("\" ascii_name=\"").append(r.getString("ascii")).append("\">\n");
                    for (JSONObject st : each(r.getJSONArray("stations")))
                        x.append("<station>").append(tag("id", st.getString("id"))).append(tag("name", st.getString("name")))
                                .append(tag("area_id", st.getString("area"))).append(tag("logo", LOCAL + "/img/" + st.getString("id") + ".png")).append("</station>\n");
                    x.append("</stations>\n");
                }
                return xml(x.append("</region>"));
            }
            case "/ap/member/login/login" -> {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                // Only the one account in data.json's premium entry can log in, and any other mail
                // or password gets the error page with status 200.
                if (!"POST".equals(ex.getRequestMethod()) || !user.getString("mail").equals(f.get("mail")) || !user.getString("pass").equals(f.get("pass")))
                    return text(200, "text/html; charset=UTF-8", "<html><body><p class=\"error\">メールアドレスまたはパスワードが違います</p></body></html>");
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                out.add("Set-Cookie", "radiko_session=" + session + "; Path=/");
                out.set("Location", "https://radiko.jp/");
                return text(302, null, "");
            }
            case "/ap/member/webapi/member/login/check" -> {
                // Any session this server logged in is reported as a paid, area-free member,
                // whereas the real check reports the member's own plan.
                return sessions.contains(cookie(ex))
                        ? json(new JSONObject().put("areafree", "1").put("paid_member", "1").put("member_ukey", user.getString("ukey")))
                        : text(400, "application/json", "{\"message\":\"not logged in\"}");
            }
            case "/ap/member/webapi/member/logout" -> {
                sessions.remove(cookie(ex));
                out.add("Set-Cookie", "radiko_session=; Path=/; Max-Age=0");
                return json(new JSONObject());
            }
            case "/" -> { // where a successful login redirects to
                return text(200, "text/html; charset=UTF-8", "<html><body>radiko network stand-in</body></html>");
            }
        }
        Matcher m = Pattern.compile("/v3/station/list/(\\w+)\\.xml").matcher(path);
        if (m.matches() && areas.has(m.group(1))) {
            JSONObject a = areas.getJSONObject(m.group(1));
            StringBuilder x = new StringBuilder("<stations area_id=\"" + m.group(1) + "\" area_name=\"" + a.getString("en").toUpperCase() + "\">\n");
            for (Object s : a.getJSONArray("hears"))
                x.append("<station>").append(tag("id", (String) s)).append(tag("name", stations.get(s).getString("name"))).append("</station>\n");
            return xml(x.append("</stations>"));
        }
        m = Pattern.compile("/v3/program/station/date/(\\d{8})/(\\w+)\\.xml").matcher(path);
        if (m.matches() && stations.containsKey(m.group(2))) {
            JSONObject st = stations.get(m.group(2));
            String id = st.getString("id");
            StringBuilder x = new StringBuilder("<radiko><stations><station id=\"" + id + "\">" + tag("name", st.getString("name")) + "\n<progs>" + tag("date", m.group(1)) + "\n");
            for (Prog p : day(st.getString("schedule"), LocalDate.parse(m.group(1), DateTimeFormatter.BASIC_ISO_DATE))) {
                String ft = p.start.format(YMDHMS), to = p.end.format(YMDHMS);
                x.append("<prog id=\"").append(id).append('-').append(ft).append("\" ft=\"").append(ft).append("\" to=\"").append(to)
                        .append("\" ftl=\"").append(ft, 8, 12).append("\" tol=\"").append(to, 8, 12)
                        .append("\" dur=\"").append(Duration.between(p.start, p.end).toSeconds()).append("\">")
                        .append(tag("title", p.e.getString("title"))).append(tag("url", "https://radiko.jp/#!/ts/" + id + "/" + ft))
                        .append(tag("desc", desc(p))).append(tag("info", desc(p))).append(tag("pfm", p.e.optString("pfm")))
                        .append(tag("img", LOCAL + "/img/" + id + ".png")).append("</prog>\n");
            }
            return xml(x.append("</progs></station></stations></radiko>"));
        }
        m = Pattern.compile("/v3/station/stream/pc_html5/(\\w+)\\.xml").matcher(path);
        if (!m.matches() || !stations.containsKey(m.group(1))) return null;
        String live = tag("playlist_create_url", LOCAL + "/radiko/live/playlist.m3u8"), tf = tag("playlist_create_url", LOCAL + "/radiko/tf/playlist.m3u8");
        return xml("<urls>\n<url areafree=\"0\" timefree=\"0\">" + live + "</url>\n<url areafree=\"1\" timefree=\"0\">" + live
                + "</url>\n<url areafree=\"0\" timefree=\"1\">" + tf + "</url>\n</urls>");
    }

    /** 403 unless the request's token passed auth2 and may hear the station (its area lists it, or it is area-free). */
    Reply refuse(HttpExchange ex, String station) {
        Token t = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Radiko-AuthToken")));
        if (t == null || !t.authed || !stations.containsKey(station)) return text(403, "text/plain", "forbidden");
        boolean hears = radiko.getJSONObject("areas").getJSONObject(t.area).getJSONArray("hears").toList().contains(station);
        return t.areaFree || hears ? null : text(403, "text/plain", "forbidden: out of area");
    }

    // localhost: images and streams

    Reply local(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/img/")) return new Reply(200, "image/png", png);
        if (path.matches("/live/[\\w/]+\\.m3u8")) return live();
        if (path.matches("/hls/[\\w.]+") && Files.exists(tmp.resolve(path.substring(5))))
            return new Reply(200, path.endsWith(".ts") ? "video/mp2t" : "audio/aac", Files.readAllBytes(tmp.resolve(path.substring(5))));
        String station = q.get("station_id"), ft = q.getOrDefault("ft", ""), to = q.getOrDefault("to", "");
        if (path.equals("/radiko/live/playlist.m3u8")) return Objects.requireNonNullElse(refuse(ex, station), live());
        if (path.equals("/radiko/tf/playlist.m3u8")) {
            Reply no = refuse(ex, station);
            if (no != null) return no;
            if (!ft.matches("\\d{14}") || !to.matches("\\d{14}")) return text(400, "text/plain", "ft/to missing");
            LocalDateTime start = LocalDateTime.parse(ft, YMDHMS), end = LocalDateTime.parse(to, YMDHMS), now = LocalDateTime.now(JST);
            if (end.isAfter(now) || start.isBefore(now.minusDays(7))) return text(400, "text/plain", "not in the time-free window");
            for (Prog p : day(stations.get(station).getString("schedule"), start.minusHours(5).toLocalDate()))
                if (p.start.equals(start) && p.end.equals(end)) return finite(Duration.between(start, end).toSeconds());
            return text(404, "text/plain", "no such programme");
        }
        Matcher m = Pattern.compile("/vod/\\d+_(\\d+)\\.m3u8").matcher(path);
        return m.matches() ? finite(Long.parseLong(m.group(1))) : null;
    }

    /** ffmpeg's live playlist, with absolute segment addresses. */
    Reply live() throws IOException {
        Path p = tmp.resolve("live.m3u8");
        if (!Files.exists(p)) return text(503, "text/plain", "live stream not ready");
        StringBuilder s = new StringBuilder();
        for (String line : Files.readAllLines(p)) s.append(line.isEmpty() || line.startsWith("#") ? line : LOCAL + "/hls/" + line).append('\n');
        return text(200, "application/vnd.apple.mpegurl", s.toString());
    }

    /** A finished playlist listing the one segment until the segments add up to the duration. */
    static Reply finite(long seconds) {
        // For example, 3610 s gives 180 entries of 20 s and a last one of 10 s. Real time-free and
        // on-demand playlists list the broadcast's own recorded segments instead.
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long left = seconds; left > 0; left -= SEGMENT)
            s.append("#EXTINF:").append(Math.min(left, SEGMENT)).append(".000,\n" + LOCAL + "/hls/seg.aac\n");
        return text(200, "application/vnd.apple.mpegurl", s.append("#EXT-X-ENDLIST\n").toString());
    }

    // schedules and helpers

    /** One broadcast day (05:00 to 29:00) of a weekly schedule: each entry runs until the next, the last until 29:00. */
    List<Prog> day(String schedule, LocalDate date) {
        // Entries depend only on the weekday, so every week yields identical programmes, whereas
        // the real guides are made date by date.
        String weekday = String.valueOf(WEEK.charAt(date.getDayOfWeek().getValue() - 1));
        List<JSONObject> entries = new ArrayList<>(each(data.getJSONObject("schedules").getJSONArray(schedule)));
        entries.removeIf(e -> !e.optString("days", weekday).contains(weekday));
        entries.sort(Comparator.comparing(e -> e.getString("at")));
        List<Prog> progs = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++)
            progs.add(new Prog(at(date, entries.get(i).getString("at")), at(date, i + 1 < entries.size() ? entries.get(i + 1).getString("at") : "2900"), entries.get(i)));
        return progs;
    }

    static LocalDateTime at(LocalDate date, String hhmm) {
        return date.atStartOfDay().plusHours(Integer.parseInt(hhmm.substring(0, 2))).plusMinutes(Integer.parseInt(hhmm.substring(2)));
    }

    /**
     * Every description is the title followed by one fixed sentence, unlike the real schedules,
     * which carry each programme's own text.
     */
    static String desc(Prog p) { return p.e.getString("title") + "をお送りします。"; }

    static String iso(LocalDateTime t) { return t.atZone(JST).format(ISO); }

    static List<JSONObject> each(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    static String cookie(HttpExchange ex) {
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : c.split(";"))
                if (part.trim().startsWith("radiko_session=")) return part.trim().substring("radiko_session=".length());
        return "";
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static Reply text(int code, String type, String body) { return new Reply(code, type, body.getBytes(UTF_8)); }

    static Reply xml(CharSequence body) { return text(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n"); }

    static Reply json(JSONObject o) { return text(200, "application/json; charset=UTF-8", o.toString()); }
}
