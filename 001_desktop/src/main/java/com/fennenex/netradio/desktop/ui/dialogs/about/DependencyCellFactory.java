/*
 * Creates a DependencyCell for a column, with padding and a wrapping width tied to that column's
 * width.
 */
package com.fennenex.netradio.desktop.ui.dialogs.about;

import java.net.URI;

import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;
import javafx.util.Pair;

public class DependencyCellFactory implements Callback<TableColumn<DependencyModel, Pair<String, URI>>, TableCell<DependencyModel, Pair<String, URI>>> {

  public DependencyCellFactory() {
    super();
  }

  @Override
  public TableCell<DependencyModel, Pair<String, URI>> call(TableColumn<DependencyModel, Pair<String, URI>> column) {
    final DependencyCell cell = new DependencyCell();
    cell.setPadding(new Insets(5.0, 10.0, 5.0, 10.0));
    // Subtracts the 10 + 10 pixels of horizontal padding, so a 190-pixel module column wraps its
    // text at 170 pixels and keeps following later resizes.
    cell.getWrapText().wrappingWidthProperty().bind(column.widthProperty().subtract(20));
    return cell;
  }

}
