/*
 * Swaps the bottom area of the content pane as the library table's selection changes. A selection
 * of exactly one item gets a newly loaded bottom menu, and any other count shows the default
 * bottom pane again. At most one menu and its controller are held at a time. The old controller is
 * disposed before a new one is built, so it stops listening to the player. The selection handler
 * is added in initialize and removed in dispose.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentPaneController implements EventHandler<LibraryTableEvent>, Disposeable {

    /**
     * Null while the default pane is showing. Otherwise it refers to the node that setBottom last
     * received.
     */
    private BorderPane bottomMenu = null;
    private BottomMenuController bottomMenuController = null;

    @FXML
    private BorderPane contentPane;

    @FXML
    private TableView<Library> table;

    @FXML
    private LibraryTableController tableController;

    @FXML
    private BorderPane bottomPane;

    @FXML
    protected void initialize() {
        this.table.addEventHandler(LibraryTableEvent.SELECTED, this);
    }

    @Override
    public void handle(LibraryTableEvent event) {
        if (event.getEventType() == LibraryTableEvent.SELECTED) {
            List<Library> items = event.getLibraryList();

            // remove the current bottom pane or menu before setting a new one
            if (this.contentPane.getChildren().contains(this.bottomPane)) {
                this.contentPane.getChildren().remove(this.bottomPane);
            }
            if (Objects.nonNull(this.bottomMenu)) {
                this.contentPane.getChildren().remove(this.bottomMenu);
                if (Objects.nonNull(this.bottomMenuController)) {
                    this.bottomMenuController.dispose();
                }
                this.bottomMenu = null;
                this.bottomMenuController = null;
            }

            // For example, zero items or three items both fall through to the default pane. Only a
            // count of exactly 1 builds a menu.
            switch (items.size()) {
                case 1:
                    this.bottomMenu = createBottomMenu(items.get(0));
                    this.contentPane.setBottom(this.bottomMenu);
                    break;
                default:
                    this.contentPane.setBottom(this.bottomPane);
            }
        }
    }

    /**
     * カレントのライブラリーをトリガにして新たなメニューを作成
     */
    protected BorderPane createBottomMenu(Library library) {
        try {
            // BottomMenu.fxml is resolved relative to the package of BottomMenuController.
            FXMLLoader loader = new FXMLLoader(BottomMenuController.class.getResource("BottomMenu.fxml"));
            BorderPane borderPane = loader.load();
            // The controller is stored in a field before init runs, so the next selection can
            // dispose it.
            this.bottomMenuController = loader.getController();
            this.bottomMenuController.init(library);

            return borderPane;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // On load failure the default pane is returned and bottomMenu then refers to it, so
            // the next selection removes that pane; there is no controller to dispose then.
            return this.bottomPane;
        }
    }

    @Override
    public void dispose() {
        // The table controller is disposed first, and then this handler is detached from the
        // table.
        this.tableController.dispose();
        this.table.removeEventHandler(LibraryTableEvent.SELECTED, this);
    }
}
