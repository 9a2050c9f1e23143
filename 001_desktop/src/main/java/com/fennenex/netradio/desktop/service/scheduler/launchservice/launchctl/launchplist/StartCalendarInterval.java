/*
 * Holds the StartCalendarInterval value of a launch plist as a list of `Calender` entries. Reading
 * accepts either a single dictionary or an array of dictionaries. Writing gives back a bare
 * dictionary for one entry and an array for several. `addNotExistsCalenderToList` merges new
 * entries by value equality, and `removeAllCalender` empties the list.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.launchctl.launchplist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.val;

@Getter
@NoArgsConstructor
public class StartCalendarInterval {
  
  /**
   * The getter exposes this mutable list directly, and `toNSObject` needs it to hold at least one
   * entry.
   */
  private List<Calender> list = new ArrayList<>();

  public static StartCalendarInterval of(NSObject obj) {
    val sci = new StartCalendarInterval();
    if (obj instanceof NSArray) {
      val array = (NSArray) obj;
      for (val item : array.getArray()) {
        // Array items that are not dictionaries are skipped, so an array holding only such items
        // gives an empty list.
        if (item instanceof NSDictionary) {
          sci.list.add(Calender.of(item));
        }
      }
    } else if (obj instanceof NSDictionary) {
      sci.list.add(Calender.of(obj));
    } else {
      // Any other plist type, and also null, is rejected here.
      throw new IllegalArgumentException();
    }
    return sci;
  }

  public NSObject toNSObject() {
    // An empty list has no output form here, so writing it throws until at least one entry has
    // been added.
    if (list.size() == 0) {
      throw new IllegalArgumentException();
    }
    if (list.size() == 1) {
      return list.get(0).toNSObject();
    }
    val array = new NSArray(list.size());
    for (int i = 0; i < list.size(); i++) {
      array.setValue(i, list.get(i).toNSObject());
    }
    return array;
  }

  /**
   * 不足しているCalenderオブジェクトを件数を追加して件数を返す
   * 
   * @param calenders　追加対象 Calender リスト
   * @return 追加した件数
   */
  public int addNotExistsCalenderToList(@NonNull List<Calender> calenders) {
    // Each incoming entry is checked against the list as it grows, so a duplicate inside
    // `calenders` is added only once: existing [A] plus [A, B, B] adds B once and returns 1.
    int count = 0;
    for (val calender : calenders) {
      var isRegisterd = false;
      for (val registered : list) {
        if (registered.equals(calender)) {
          isRegisterd = true;
          break;
        }
      }
      if (!isRegisterd) {
        list.add(calender);
        count++;
      }
    }
    return count;
  }

  public void removeAllCalender() {
    if (list.size() > 0) {
      list.clear();
    }
  }
}
