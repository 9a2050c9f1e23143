/*
 * Builds a wake-schedule holder from a property-list dictionary, reading only its "wake" key and
 * handing that array to Wake.of.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.autowakeplist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import lombok.Data;
import lombok.NonNull;

@Data
public class AutoWakePlist {

    /**
     * Stays null when the dictionary has no "wake" key or its value is not an NSArray.
     */
    private Wake wake = null;

    protected AutoWakePlist() {

    }

    public static AutoWakePlist of(@NonNull NSDictionary dic) {
        var plist = new AutoWakePlist();
        if (dic.containsKey("wake")) {
            var content = dic.get("wake");
            if (content instanceof NSArray) {
                plist.setWake(Wake.of((NSArray) content));
            }
        }
        return plist;
    }
}
