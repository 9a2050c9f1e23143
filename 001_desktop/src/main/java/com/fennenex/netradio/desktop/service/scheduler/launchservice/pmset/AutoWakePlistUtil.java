/*
 * Reads the property-list file at the given path into an `AutoWakePlist`, returning empty when the
 * file is absent or when parsing fails.
 */
package com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.fennenex.netradio.desktop.service.scheduler.launchservice.pmset.autowakeplist.AutoWakePlist;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.xml.sax.SAXException;

@Slf4j
public class AutoWakePlistUtil {
  private final Path path;

  public AutoWakePlistUtil(Path path) {
    this.path = path;
  }

  public Boolean isExist() {
    return path.toFile().exists();
  }

  public Optional<AutoWakePlist> read() {
    // Checking existence first lets a missing file give an empty result without logging an error.
    if (!isExist()) {
      return Optional.empty();
    }
    try {
      val root = (NSDictionary) PropertyListParser.parse(this.path.toFile());
      val plist = AutoWakePlist.of(root);
      return Optional.of(plist);
    } catch (IOException | PropertyListFormatException | ParseException
        | ParserConfigurationException | SAXException e) {
      // Parse failures are logged and reported as empty, the same as a missing file, so callers
      // cannot tell the two apart.
      log.error(e.getMessage(), e);
      return Optional.empty();
    }
  }
}
