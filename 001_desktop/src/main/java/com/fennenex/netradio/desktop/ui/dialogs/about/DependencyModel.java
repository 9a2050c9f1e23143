/*
 * Row model for the dependency table: a module Pair and a license Pair, each made of display text
 * and an optional URI, built directly or from one JSON entry by of.
 */
package com.fennenex.netradio.desktop.ui.dialogs.about;

import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Pair;

import lombok.Getter;
import lombok.NonNull;

import org.json.JSONObject;

@Getter
public class DependencyModel {

  private final ObjectProperty<Pair<String, URI>> module = new SimpleObjectProperty<Pair<String, URI>>();
  private final ObjectProperty<Pair<String, URI>> license = new SimpleObjectProperty<Pair<String, URI>>();

  /**
   * These accessors follow the moduleProperty and licenseProperty naming that PropertyValueFactory
   * looks up for module and license.
   */
  public ReadOnlyObjectProperty moduleProperty() {
    return module;
  }

  public ReadOnlyObjectProperty licenseProperty() {
    return license;
  }

  public DependencyModel(String module, URI moduleUrl, String license, URI licenseUrl) {
    this.module.set(new Pair<String, URI>(module, moduleUrl));
    this.license.set(new Pair<String, URI>(license, licenseUrl));
  }

  public static DependencyModel of(@NonNull JSONObject json) throws URISyntaxException {
    // moduleName and moduleLicense are required, otherwise IllegalArgumentException is thrown. A
    // missing URL stays null and shows as plain text, while a URL that does not parse throws
    // URISyntaxException.
    if (json.has("moduleName") && json.has("moduleLicense")) {
      String module = json.getString("moduleName");
      final URI moduleUrl = json.has("moduleUrl") ? new URI(json.getString("moduleUrl")) : null;
      // The version is appended after a space, so name abc with version 1.2 becomes abc 1.2.
      if (json.has("moduleVersion")) module += " " + json.getString("moduleVersion");
      final String license = json.getString("moduleLicense");
      final URI licenseUrl = json.has("moduleLicenseUrl") ? new URI(json.getString("moduleLicenseUrl")) : null;
      return new DependencyModel(module, moduleUrl, license, licenseUrl);
    } else {
      throw new IllegalArgumentException();
    }
  }

}
