/*
 * Builds the about pane from an icon, a label with the version and processor architecture, a
 * two-column table of bundled modules and their licenses, and on Windows an extra notice label.
 * The table first lists hard-coded native libraries, with six more on Windows. Entries from the
 * index.json resource follow: one module is dropped, two have their license and home fields
 * overwritten, and DependencyModel.of turns each of the rest into a row. Both columns render a
 * Pair of text and an optional URI through DependencyCellFactory, so entries that have a URI
 * become clickable. dispose empties the table, columns, content and buttons.
 */
package com.fennenex.netradio.desktop.ui.dialogs.about;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialogPane;
import com.fennenex.netradio.desktop.ui.common.TableViewFlat;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@Slf4j
public class AboutDialogPane extends AbstractDialogPane
  implements Disposeable {

  /**
   * Sizes are in pixels. The module and license widths add up to 190 + 150 = 340, which fits
   * inside the 360-pixel table, and the constrained resize policy spreads the leftover width
   * across the columns.
   */
  private static final double ABOUT_TABLE_VIEW_HEIGHT = 150.0;
  private static final double ABOUT_TABLE_VIEW_WIDTH = 360.0;
  private static final double ABOUT_TABLE_VIEW_MODULE_WIDTH = 190.0;
  private static final double ABOUT_TABLE_VIEW_LICENSE_WIDTH = 150.0;
  private static final double ABOUT_HEIGHT = 350.0;

  private final ImageView icon;
  private final Label label;
  private final TableViewFlat<DependencyModel> table = new TableViewFlat<DependencyModel>();
  private final TableColumn<DependencyModel, Pair<String, URI>> moduleColumn = new TableColumn<DependencyModel, Pair<String, URI>>();
  private final TableColumn<DependencyModel, Pair<String, URI>> licenseColumn = new TableColumn<DependencyModel, Pair<String, URI>>();
  private final VBox content = new VBox();

  public AboutDialogPane() {
    super();

    this.getStylesheets().add(AboutDialogPane.class.getResource("AboutDialogPane.css").toExternalForm());

    icon = new ImageView(new Image(AboutDialogPane.class.getResourceAsStream("icon.png")));

    // On Windows, JNA reports the word width. Elsewhere os.arch decides: a value containing x86_64
    // gives one label, and any other value, for example aarch64, gives the other.
    final String architecture = Platform.isWindows() ? (Platform.is64Bit() ? "64bit" : "32bit") : (System.getProperty("os.arch").contains("x86_64") ? "Intel" : "Apple Silicon");
    // The version number is the package's Implementation-Version attribute from the jar manifest.
    label = new Label("ネットラジオ録音 X2\nversion " + this.getClass().getPackage().getImplementationVersion() + " " + architecture);

    table.setMaxSize(ABOUT_TABLE_VIEW_WIDTH, ABOUT_TABLE_VIEW_HEIGHT);
    table.setMinSize(ABOUT_TABLE_VIEW_WIDTH, ABOUT_TABLE_VIEW_HEIGHT);
    table.setEditable(false);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

    moduleColumn.setMinWidth(ABOUT_TABLE_VIEW_MODULE_WIDTH);
    moduleColumn.setPrefWidth(ABOUT_TABLE_VIEW_MODULE_WIDTH);
    // Each column gets its own factory instance. PropertyValueFactory finds moduleProperty() on
    // DependencyModel by the name module and hands each cell a Pair of display text and link.
    moduleColumn.setCellFactory(new DependencyCellFactory());
    moduleColumn.setCellValueFactory(new PropertyValueFactory<>("module"));

    licenseColumn.setMinWidth(ABOUT_TABLE_VIEW_LICENSE_WIDTH);
    licenseColumn.setPrefWidth(ABOUT_TABLE_VIEW_LICENSE_WIDTH);
    licenseColumn.setCellFactory(new DependencyCellFactory());
    licenseColumn.setCellValueFactory(new PropertyValueFactory<>("license"));

    // 依存モジュール表の準備
    try {
      // The resource is read as UTF-8. An IOException here skips the rest of this block, so the
      // table ends up with no rows and no columns.
      final String text = IOUtils.toString(AboutDialogPane.class.getResourceAsStream("index.json"), "UTF-8");
      final JSONObject json = new JSONObject(text);
      final ArrayList<DependencyModel> list = new ArrayList<DependencyModel>();
      // 特殊対応(ffmpeg)
      list.add(new DependencyModel("ffmpeg 4.2.1", URI.create("https://www.ffmpeg.org/"), "LGPL, version 2.1", URI.create("http://www.gnu.org/licenses/licenses.html")));
      // 特殊対応(lame)
      list.add(new DependencyModel("lame 3.100", URI.create("http://lame.sourceforge.net/"), "LGPL, version 2", URI.create("http://www.gnu.org/licenses/licenses.html")));
      // 特殊対応(sdl)
      list.add(new DependencyModel("Simple DirectMedia Layer 2.0.4", URI.create("https://www.libsdl.org/"), "zlib License", URI.create("https://www.zlib.net/zlib_license.html")));
      // Windows環境用
      if (Platform.isWindows()) {
        // 特殊対応(jacob)
        list.add(new DependencyModel("jacob 1.19", URI.create("https://sourceforge.net/projects/jacob-project/"), "LGPL, version 2", URI.create("http://www.gnu.org/licenses/licenses.html")));
        // 特殊対応(libgcc)
        list.add(new DependencyModel("libgcc", URI.create("https://gcc.gnu.org/"), "GCC RLE v3.1", URI.create("https://www.gnu.org/licenses/gcc-exception-3.1.html")));
        // 特殊対応(libiconv)
        list.add(new DependencyModel("libiconv", URI.create("https://www.gnu.org/software/libiconv/"), "LGPL, version 2", URI.create("http://www.gnu.org/licenses/licenses.html")));
        // 特殊対応(pthreads)
        list.add(new DependencyModel("POSIX Threads for Windows", URI.create("https://sourceforge.net/projects/pthreads4w/"), "LGPL, version 2", URI.create("http://www.gnu.org/licenses/licenses.html")));
        // 特殊対応(openssl)
        list.add(new DependencyModel("OpenSSL 1.1.1d", URI.create("https://www.openssl.org/"), "Apache License, Version 2.0", URI.create("https://www.apache.org/licenses/LICENSE-2.0.txt")));    
        // 特殊対応(zlib)
        list.add(new DependencyModel("zlib", URI.create("https://www.zlib.net/"), "zlib License", URI.create("https://www.zlib.net/zlib_license.html")));
      }
      // Without a dependencies array, only the hard-coded native entries are listed.
      if (json.has("dependencies")) {
        final JSONArray array = json.getJSONArray("dependencies");
        final int size = array.length();
        for (int row = 0; row < size; row++) {
          final JSONObject item = array.getJSONObject(row);
          // Module names are compared ignoring case, and the matched module gets no row at all.
          if (item.has("moduleName") && item.getString("moduleName").equalsIgnoreCase("com.fennenex:iitunes")) {
            // com.fennenex:iitunesは明示的に除外する
          }
          else {
            // 特殊対応(junique)
            if (item.has("moduleName") && item.getString("moduleName").equalsIgnoreCase("sauronsoftware:junique")) {
              // These fields are overwritten before DependencyModel.of reads them, so this entry
              // gets a license even when its JSON has none, which of would otherwise reject.
              item.put("moduleLicense", "LGPL-2.1-or-later");
              item.put("moduleLicenseUrl", "https://www.gnu.org/licenses/old-licenses/lgpl-2.1");
              item.put("moduleUrl", "https://www.sauronsoftware.it/projects/junique/");
            }
            // 特殊対応(jackson)
            else if (item.has("moduleName") && item.getString("moduleName").equalsIgnoreCase("com.fasterxml.jackson:jackson-bom")) {
              item.put("moduleLicense", "Apache-2.0");
              item.put("moduleLicenseUrl", "https://www.apache.org/licenses/LICENSE-2.0.txt");
              item.put("moduleUrl", "https://github.com/FasterXML/jackson-bom");
            }
            // An entry missing moduleName or moduleLicense, or one with a URL that does not parse,
            // throws here. It is logged and skipped, and the loop goes on.
            try {
              list.add(DependencyModel.of(item));
            } catch (Exception e) {
              log.warn(e.getMessage(), e, item);
            }
          }
        }
      }
      // Rows keep insertion order: native libraries first, then JSON entries in file order.
      table.setItems(FXCollections.observableArrayList(list));
      table.getColumns().addAll(moduleColumn, licenseColumn);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }

    content.setAlignment(Pos.CENTER);
    content.setPadding(new Insets(20.0));
    content.setSpacing(18.0);
    // The extra 40 pixels cover the 20-pixel padding on each side, which leaves exactly the
    // table's 360-pixel width inside.
    content.setMaxWidth(ABOUT_TABLE_VIEW_WIDTH + 40.0);
    content.setMaxHeight(ABOUT_HEIGHT);
    content.getChildren().addAll(icon, label, table);
    // Windows環境用
    if (Platform.isWindows()) {
      // 特殊対応(openssl)
      final Label notice = new Label("本製品には、OpenSSL Toolkit で使用するために OpenSSL Project で開発されたソフトウェアが含まれています (https://www.openssl.org/)");
      notice.setStyle("-fx-font-size: 12px;");
      notice.setWrapText(true);
      // Capping the width at the table's width makes the long notice wrap onto several lines
      // instead of widening the dialog.
      notice.setMaxWidth(ABOUT_TABLE_VIEW_WIDTH);
      content.getChildren().add(notice);
    }

    this.getButtonTypes().add(ButtonType.OK);
    this.setContent(content);
  }

  @Override
  public void dispose() {
    // Leaves the pane with no children, rows, columns, buttons or content node.
    content.getChildren().clear();
    table.getItems().clear();
    table.getColumns().clear();
    moduleColumn.getColumns().clear();
    licenseColumn.getColumns().clear();
    content.getChildren().clear();
    this.getButtonTypes().clear();
    this.setContent(null);
  }

}
