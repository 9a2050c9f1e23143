/*
 * Maps one calendar entry of a launch plist between a property-list dictionary and five nullable
 * Integer fields. `of` reads only the keys that are present, and `toNSObject` writes only the
 * fields that are not null, so an absent key stays absent after a round trip.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.val;

/**
 * Value equality over all five fields lets `addNotExistsCalenderToList` in `StartCalendarInterval`
 * recognise an entry that is already registered.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Calender {
  
  /**
   * Null means the key is absent from the dictionary, not zero, and the same holds for the other
   * four fields.
   */
  private Integer month;

  private Integer day;

  private Integer weekday;

  private Integer hour;

  private Integer minute;

  /**
   * Anything other than a dictionary, including null, throws `IllegalArgumentException`, and a
   * present value that is not an Integer makes its cast throw `ClassCastException`.
   */
  public static Calender of(NSObject obj) {
    if (!(obj instanceof NSDictionary)) {
      throw new IllegalArgumentException();
    }
    val dic = (NSDictionary) obj;
    val cal = new Calender();
    if (dic.containsKey("Month")) {
      cal.month = (Integer) dic.get("Month").toJavaObject();
    }
    if (dic.containsKey("Day")) {
      cal.day = (Integer) dic.get("Day").toJavaObject();
    }
    if (dic.containsKey("Weekday")) {
      cal.weekday = (Integer) dic.get("Weekday").toJavaObject();
    }
    if (dic.containsKey("Hour")) {
      cal.hour = (Integer) dic.get("Hour").toJavaObject();
    }
    if (dic.containsKey("Minute")) {
      cal.minute = (Integer) dic.get("Minute").toJavaObject();
    }
    return cal;
  }

  /**
   * Builds a new dictionary on each call, and when every field is null the result is an empty
   * dictionary.
   */
  public NSObject toNSObject() {
    val dic = new NSDictionary();
    if (Objects.nonNull(month)) {
      dic.put("Month", new NSNumber(month));
    }
    if (Objects.nonNull(day)) {
      dic.put("Day", new NSNumber(day));
    }
    if (Objects.nonNull(weekday)) {
      dic.put("Weekday", new NSNumber(weekday));
    }
    if (Objects.nonNull(hour)) {
      dic.put("Hour", new NSNumber(hour));
    }
    if (Objects.nonNull(minute)) {
      dic.put("Minute", new NSNumber(minute));
    }
    return dic;
  }
}
