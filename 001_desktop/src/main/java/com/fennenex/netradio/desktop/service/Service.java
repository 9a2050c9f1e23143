/*
 * Builds every application service once, as an enum singleton, and wires each into the services
 * that depend on it. Startup happens in two steps: the constructor creates the objects, and init,
 * given the JavaFX stage, starts them. The scheduler is held back until records report that they
 * are no longer updating, and the service itself listens for that change. dispose tears down the
 * player, radio, database and internet, in that order.
 */
package com.fennenex.netradio.desktop.service;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.h2db.H2DB;
import com.fennenex.netradio.desktop.service.player.Player;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.service.scheduler.Scheduler;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.nio.file.Path;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Stage;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

@Getter
public enum Service implements ChangeListener<Boolean>, Disposeable {
  INSTANCE;

  private final Preference preference;

  private final MinutelyTaskManager minutelyTaskManager;

  private final Internet internet;

  private final Updater updater;

  private final Activation activation;

  private final H2DB h2db;

  private final Records records;
  private final Favorites favorites;

  private final Radio radio;
  private final Player player;

  private final Scheduler scheduler;

  @Getter(AccessLevel.NONE)
  private Stage stage;

  /**
   * Creation follows dependencies: h2db must exist before records and favorites, and radio before
   * player and scheduler.
   */
  Service() {
    preference = new Preference();

    minutelyTaskManager = new MinutelyTaskManager(new ExecutorServiceFactory());

    internet = new Internet(minutelyTaskManager);

    updater = new Updater();

    // Activation state lives in a fixed node under the user preferences root.
    final var node =
        Preferences.userRoot().node("/tmp/ca2807ee-ecf2-4c50-b73b-3bd9101a93fb");
    activation = new Activation(node);

    h2db = new H2DB();
    records = new Records(h2db);
    favorites = new Favorites(h2db);

    radio = new Radio(preference.getSetting(), activation, records, internet);

    player = new Player(radio, preference);

    scheduler = new Scheduler(preference, radio, records);
  }

  public void init(@NonNull Stage stage, @NonNull Path ffPlayPath) {
    this.stage = stage;

    updater.check();
    favorites.init();
    records.init();
    radio.init();
    player.init(ffPlayPath, stage);
    // If records are still updating, starting the scheduler is left to changed, which fires when
    // the updating flag turns false.
    if (!records.isUpdating()) {
      scheduler.init(stage);
    } else {
      records.updatingProperty().addListener(this);
    }
  }

  @Override
  public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
      Boolean newValue) {
    // start the scheduler once the records have finished updating
    if (Objects.nonNull(newValue)) {
      // Only a change to false starts the scheduler. The listener is removed first, so a later
      // update cycle cannot init the scheduler a second time.
      if (oldValue != newValue && !newValue) {
        records.updatingProperty().removeListener(this);
        scheduler.init(stage);
      }
    }
  }

  @Override
  public void dispose() {
    player.dispose();

    radio.dispose();

    h2db.dispose();

    internet.dispose();
  }
}
