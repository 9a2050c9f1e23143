/*
 * A predicate that selects record rows by their record's last status: ALL accepts every row, and
 * each other type accepts only rows whose last status equals the RecordState of the same name.
 * RecordModel installs it on its filtered list.
 */
package com.fennenex.netradio.desktop.store.record;

import com.fennenex.netradio.desktop.model.record.RecordState;

import java.util.function.Predicate;

public class RecordCondition implements Predicate<RecordRowModel> {

  public static enum Type {
    ALL,
    WAITING,
    FAILED,
    FINISHED,
  }

  private final Type type;

  public RecordCondition(Type type) {
    this.type = type;
  }

  @Override
  public boolean test(RecordRowModel model) {

    switch (type) {
      case ALL:
        return true;
      case WAITING:
        // equals is called on getLastStatus(), so the record's last status must not be null for
        // the non-ALL types.
        return model.getRecord().getLastStatus().equals(RecordState.WAITING);
      case FAILED:
        return model.getRecord().getLastStatus().equals(RecordState.FAILED);
      case FINISHED:
        return model.getRecord().getLastStatus().equals(RecordState.FINISHED);
      default:
        throw new IllegalArgumentException();
    }
  }
}
