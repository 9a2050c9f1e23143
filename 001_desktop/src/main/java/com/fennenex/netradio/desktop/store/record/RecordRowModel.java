/*
 * Adapts one Record into observable values for a table row: name, channel, schedule, artwork and a
 * status string. set copies the simple fields and decodes the artwork bytes. It then picks the
 * status from the last state. A running record with a duration shows a percentage that follows its
 * progress, a running record without one shows cycling dots on each progress change, and any other
 * state shows that state's message. Progress listeners are registered weakly, so the record does
 * not keep the row alive.
 */
package com.fennenex.netradio.desktop.store.record;

import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordRowModel implements ChangeListener<Number> {

  @Getter private Record record;
  /**
   * Strong reference that keeps the weakly registered blinker from being collected while the row
   * exists.
   */
  private BlinkDotProgress blinkDotProgress;
  
  private final ObjectProperty<BufferedImage> artwork = new SimpleObjectProperty<>();
  
  public ObjectProperty<BufferedImage> artworkProperty() {
    return this.artwork;
  }
  
  private final StringProperty status = new SimpleStringProperty();
  
  public StringProperty statusProperty() {
    return this.status;
  }
  
  private final StringProperty schedule = new SimpleStringProperty();
  
  public StringProperty scheduleProperty() {
    return this.schedule;
  }

  private final StringProperty channelName = new SimpleStringProperty();
  
  public StringProperty channelNameProperty() {
    return this.channelName;
  }
  
  private final StringProperty recordName = new SimpleStringProperty();
  
  public StringProperty recordNameProperty() {
    return this.recordName;
  }
  
  public RecordRowModel(Record record) {
    set(record);
  }
  
  public void set(@NonNull Record record) {
    this.record = record;

    byte[] artworkByte = record.getArtwork();
    if (Objects.nonNull(artworkByte)) {
      try {
        // ImageIO.read returns null when no reader recognizes the bytes, so artwork stays unset;
        // an IOException is logged and also leaves it unset.
        this.artwork.set(ImageIO.read(new ByteArrayInputStream(artworkByte)));
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }

    this.recordName.set(record.getName());
    this.channelName.set(record.getChannelName());
    this.schedule.set(record.getSchedule());

    if (record.getLastStatus().equals(RecordState.RUNNING)) {
      if (record.hasDuration()) {
        setProgressToStatus(record.getProgress());
        // The row itself is the listener; wrapping it weakly stops the updates once the row is no
        // longer referenced elsewhere.
        record.progressProperty().addListener(new WeakChangeListener<>(this));
      } else {
        status.setValue("録音中...");
        blinkDotProgress = new BlinkDotProgress(status);
        // Progress values are used here only as ticks that advance the dots.
        record.progressProperty().addListener(new WeakChangeListener<>(blinkDotProgress));
      }
    } else {
      status.set(record.getLastStatus().getStateMessage());
    }
  }

  @Override
  public void changed(
      ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    // Any non-null new value is reformatted into the status.
    if (Objects.nonNull(newValue) && oldValue != newValue) {
      setProgressToStatus(newValue.doubleValue());
    }
  }

  protected void setProgressToStatus(Double progress) {
    // The value is printed as given with one decimal, so progress 12.34 shows 12.3%.
    status.setValue(String.format("録音中（%.1f%%）", progress));
  }

  protected static class BlinkDotProgress implements ChangeListener<Number> {

    private final StringProperty target;
    /**
     * Four frames of equal width, so the status text keeps one length while cycling.
     */
    private final List<String> dots = Arrays.asList("   ", ".  ", ".. ", "...");
    private int num = 0;

    protected BlinkDotProgress(StringProperty target) {
      this.target = target;
    }

    @Override
    public void changed(
        ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
      if (Objects.nonNull(newValue) && oldValue != newValue) {
        target.set("録音中" + dots.get(num));
        // num walks 0,1,2,3 and wraps to 0 after frame 3 is shown, so the dots repeat every four
        // ticks.
        if (num >= 3) num = 0;
        else num++;
      }
    }
  }
}
