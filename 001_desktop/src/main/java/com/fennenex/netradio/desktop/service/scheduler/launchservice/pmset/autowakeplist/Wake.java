/*
 * Turns a property-list array of wake entries into a list of Item objects, each read from one
 * dictionary, and lets an Item render its time in the month/day/two-digit-year form that
 * getPmsetCliTime builds.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.autowakeplist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NonNull;

public class Wake extends ArrayList<Wake.Item> {

    protected Wake() {

    }

    public static Wake of(@NonNull NSArray array) {
        var wake = new Wake();
        // Elements that are not NSDictionary are skipped, so the list can be shorter than the
        // source array and its indexes need not match.
        Arrays.stream(array.getArray())
                .forEach(dic -> {
                    if (dic instanceof NSDictionary) {
                        var item = Item.of((NSDictionary) dic);
                        wake.add(item);
                    }
                });
        return wake;
    }

    @Data
    public static class Item {
        Integer appPID;
        String eventType;
        String scheduledBy;
        LocalDateTime time;

        protected Item() {

        }

        /**
         * Every key is optional and a missing one leaves its field null; the plist keys
         * "eventtype" and "scheduledby" are all lower case, unlike the field names.
         */
        public static Item of(@NonNull NSDictionary dic) {
            var item = new Item();
            if (dic.containsKey("appPID")) {
                // The value is read through its string form, so text that is not an integer makes
                // parseInt throw NumberFormatException.
                item.setAppPID(Integer.parseInt(dic.get("appPID").toString()));
            }
            if (dic.containsKey("eventtype")) {
                item.setEventType(dic.get("eventtype").toString());
            }
            if (dic.containsKey("scheduledby")) {
                item.setScheduledBy(dic.get("scheduledby").toString());
            }
            if (dic.containsKey("time")) {
                var time = dic.get("time");
                if (time instanceof NSDate) {
                    var date = (NSDate) time;
                    // Converted to local time in the JVM's default zone; a "time" value of any
                    // other type leaves the field null.
                    item.setTime(LocalDateTime.ofInstant(date.getDate().toInstant(), ZoneId.systemDefault()));
                }
            }
            return item;
        }

        public Optional<String> getPmsetCliTime() {
            if (Objects.isNull(time)) {
                return Optional.empty();
            }
            // 例：07/06/24 08:40:00
            return Optional.of(time.format(DateTimeFormatter.ofPattern("MM/dd/uu HH:mm:ss")));
        }
    }
}
