/*
 * Checks in the background whether a newer release exists and exposes the result as JavaFX
 * properties. check clears checked and fetches a JSON document holding a version and a url. It
 * compares that semantic version with the running one and sets info to a Model only when the
 * remote version is newer, otherwise to null. checked turns true only after info is set, so
 * listeners on checked can read info.
 */
package com.fennenex.netradio.desktop.service;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

@Slf4j
public class Updater {
  private static final String target = "https://updates.example/update/v2/info.json";

  @Data
  public class Model {
    private final Version version;
    private final URI uri;
  }

  private ObjectProperty<Model> info = new SimpleObjectProperty<Model>(null);

  public ReadOnlyObjectProperty<Model> infoProperty() {
    return this.info;
  }

  public Model getInfo() {
    return this.info.get();
  }

  public void clearInfo() {
    this.info.set(null);
  }

  private BooleanProperty checked = new SimpleBooleanProperty(false);

  public ReadOnlyBooleanProperty checkedProperty() {
    return this.checked;
  }

  public Boolean isChecked() {
    return this.checked.get();
  }

  public void check() {
    log.trace("start check updater");

    // Reset before the async work so observers can tell an earlier result from this run's result.
    checked.set(false);

    // supplyAsync without an executor runs on the common fork-join pool, so info and checked are
    // set off the JavaFX thread. Failures caught below become null; an exception not caught there
    // skips both later stages, and checked stays false.
    CompletableFuture.supplyAsync(() -> {
      try {
        JSONObject json = null;

        // Outside production, the bundled info.json resource beside this class is read instead of
        // the network.
        if (!Util.isProduction()) {
          json = new JSONObject(IOUtils.toString(Updater.class.getResourceAsStream("info.json"),
              "UTF-8"));
        } else {
          final var res = Jsoup.connect(target).ignoreContentType(true)
              .method(Connection.Method.GET).timeout(Config.DEFAULT_TIMEOUT_MILLI_SECOND).execute();
          json = new JSONObject(res.body());
        }

        if (!(json.has("version") && json.has("url"))) {
          return null;
        }

        final var version = Version.valueOf(json.getString("version"));

        // Taken from the package manifest's Implementation-Version; when that is null or empty,
        // 2.0.0 is assumed.
        var classVersion = this.getClass().getPackage().getImplementationVersion();
        if (Util.isNullOrEmpty(classVersion)) {
          classVersion = "2.0.0";
        }

        final var localVersion = Version.valueOf(classVersion);

        // Only a strictly newer version counts: remote 2.1.0 against local 2.0.0 yields a Model,
        // while 2.0.0 against 2.0.0 yields null.
        if (!version.greaterThan(localVersion)) {
          return null;
        }

        final var uri = new URI(json.getString("url"));
        return new Model(version, uri);
      } catch (HttpStatusException e) {
        log.warn(e.getMessage(), e);
        return null;
      } catch (IOException | URISyntaxException | JSONException | ParseException
          | IllegalArgumentException e) {
        log.error(e.getMessage(), e);
        return null;
      }
    }).thenAccept(r -> {
      info.set(r);
    }).thenRun(() -> {
      checked.set(true);
      log.trace("finish CheckTask");
    });
  }
}
