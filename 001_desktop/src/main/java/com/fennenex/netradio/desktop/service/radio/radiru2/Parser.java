/*
 * Turns radiru2 data into the desktop model: an area from an element's tag text, a channel from a
 * service id and that area, and a program from one JSON object. The program JSON comes in two
 * shapes, told apart by whether it has a non-null title or a non-null name, and each shape reads
 * its fields from different keys. All methods are static and share no state, but a program needs
 * the channel it belongs to, so callers build the area and channel first.
 */
package com.fennenex.netradio.desktop.service.radio.radiru2;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.ServiceId;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.jsoup.nodes.Element;

@Slf4j
public class Parser {
    /**
     * Constructor
     */
    public Parser() {
    }

    /**
     * get Area
     *
     * @param el Element
     * @return Area
     */
    public static Area area(@NonNull Element el) {
        // The area id comes from the inner text of the area tag, and the display name comes from
        // the areajp tag.
        String id = Util.getInnerTextByTag(el, "area");
        String name = Util.getInnerTextByTag(el, "areajp");

        return new Area(id, name, BroadcasterType.radiru2);
    }

    /**
     * @param id   ServiceId
     * @param area Area
     * @return Channel
     */
    public static Channel channel(@NonNull ServiceId id, @NonNull Area area) {
        // The channel id is the enum constant's name, and the area id ties the channel back to the
        // area it was built from.
        return new Channel(id.name(), id.toChannelName(), area.getId());
    }

    /**
     * @param obj JSONObject
     * @return Program
     */
    public static Program program(@NonNull JSONObject obj, @NonNull Channel channel) throws IOException {
        String webSite = "";
        String thumbnailUrl = "";
        String description = "";
        String name = "";
        String subTitle = "";
        String castMember = "";
        // With org.json, getString throws a JSONException when the key is absent, so an object
        // with no id fails before either shape is tried.
        String id = obj.getString("id");


        // The title shape is checked first, so an object that has both a title and a name is read
        // only as this shape.
        if (!obj.isNull("title")) {
            name = obj.getString("title");

            if (!obj.isNull("act")) {
                castMember = obj.getString("act");
            }

            if (!obj.isNull("url")) {
                if (!obj.getJSONObject("url").isNull("pc")) {
                    webSite = obj.getJSONObject("url").getString("pc");
                }
            }

            if (!obj.isNull("images")) {
                if (!obj.getJSONObject("images").isNull("logo_l")) {
                    if (!obj.getJSONObject("images").getJSONObject("logo_l").isNull("url")) {
                        thumbnailUrl = obj.getJSONObject("images").getJSONObject("logo_l").getString("url");
                    }
                }
            }

            if (!obj.isNull("content")) {
                description = obj.getString("content");
            }

            // Times are parsed as ISO offset date-times, and toLocalDateTime later drops the
            // offset rather than converting it, so a start at 05:00+09:00 is stored as 05:00.
            OffsetDateTime start = OffsetDateTime.parse(obj.getString("start_time"));
            OffsetDateTime finish = OffsetDateTime.parse(obj.getString("end_time"));

            // This shape carries no subtitle, so it is passed as null, while any other missing
            // field stays an empty string.
            return new Program(id, channel.getId(), channel.getName(), name, null, castMember, webSite, thumbnailUrl, description, start.toLocalDateTime(), finish.toLocalDateTime(), null);
        }

        if (!obj.isNull("name")) {
            name = obj.getString("name");
            OffsetDateTime start = OffsetDateTime.parse(obj.getString("startDate"));
            OffsetDateTime finish = OffsetDateTime.parse(obj.getString("endDate"));

            if (!obj.isNull("description")) {
                description = obj.getString("description");
            }

            ArrayList<String> castMembers = new ArrayList<String>();
            if (!obj.isNull("misc") &&
                    !obj.getJSONObject("misc").isNull("actList") &&
                    !obj.getJSONObject("misc").getJSONArray("actList").isEmpty()) {
                // Entries that are not JSON objects are skipped, and each object needs a name or
                // getString throws; an entry with title Host and name Aki becomes "Host Aki".
                for(Object item : obj.getJSONObject("misc").getJSONArray("actList")){
                    String cm = "";
                    if (item instanceof JSONObject) {
                        if (!((JSONObject) item).isNull("title")) {
                            cm += ((JSONObject) item).getString("title") + ' ';
                        }

                        cm += ((JSONObject) item).getString("name");

                        castMembers.add(cm);
                    }
                }
            }
            // The collected names are joined with a comma and a space, and an empty list gives an
            // empty string.
            castMember = String.join(", ", castMembers);

            if (!obj.isNull("about") &&
                    !obj.getJSONObject("about").isNull("partOfSeries")) {
                // Subtitle, website and thumbnail are only filled in from the series data, and a
                // series description overrides the program's own description.
                JSONObject partOfSeries = obj.getJSONObject("about").getJSONObject("partOfSeries");

                if (!partOfSeries.isNull("detailedCatch")) {
                    subTitle = partOfSeries.getString("detailedCatch");
                }

                if (!partOfSeries.isNull("canonical")) {
                    webSite = partOfSeries.getString("canonical");
                }

                // A series without logo.main.url keeps the empty thumbnail.
                if (!partOfSeries.isNull("logo")
                        && !partOfSeries.getJSONObject("logo").isNull("main")
                        && !partOfSeries.getJSONObject("logo").getJSONObject("main").isNull("url")) {
                    thumbnailUrl = partOfSeries.getJSONObject("logo").getJSONObject("main").getString("url");
                }


                if (!partOfSeries.isNull("desription")) {
                    description = partOfSeries.getString("desription");
                }

                return new Program(id, channel.getId(), channel.getName(), name, subTitle, castMember, webSite, thumbnailUrl, description, start.toLocalDateTime(), finish.toLocalDateTime(), null);
            }

            // Without series data, the website and thumbnail are empty and the subtitle is null.
            return new Program(id, channel.getId(), channel.getName(), name, null, castMember, "", "", description, start.toLocalDateTime(), finish.toLocalDateTime(), null);
        }

        // This is reached when the object has neither a non-null title nor a non-null name.
        throw new IllegalArgumentException("Invalid program json");
    }
}
