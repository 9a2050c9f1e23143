/*
 * Builds and drives a library side pane: a TabPane holding three TreeViews whose trees list dates,
 * genres and albums from the shared LibraryModel. Each tree is two levels deep, with a root item
 * and one child per key in the model's list. initialize, called once FXML injection is done, fills
 * the trees and registers listeners. Model list changes rebuild a tree, tree selections push a
 * filter condition back into the model, and tab switches reset all three selections. dispose needs
 * initialize to have run, because it removes the stored listener instances and clears each tree's
 * root.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.library.LibraryCondition;
import com.fennenex.netradio.desktop.store.library.LibraryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.shape.SVGPath;

import lombok.NonNull;

public class SidePaneController implements Disposeable {

    /**
     * Shared model from the Store singleton; it supplies the keys for all three trees and receives
     * the filter conditions chosen in them.
     */
    private final LibraryModel model = Store.INSTANCE.getLibraryModel();

    /**
     * Every listener is kept in a field because removeListener in dispose needs the same instance
     * that was registered.
     */
    private ChangeListener<Tab> tabListener;

    private ChangeListener<List<String>> dateListener;
    private ChangeListener<List<String>> genreListener;
    private ChangeListener<List<String>> albumListener;

    /**
     * Selection listeners that turn a clicked tree item into a LibraryCondition update on the
     * model.
     */
    private ChangeListener<TreeItem<String>> selectedDateItemListener;
    private ChangeListener<TreeItem<String>> selectedGenreItemListener;
    private ChangeListener<TreeItem<String>> selectedAlbumItemListener;

    /**
     * SVG path data fed to SVGPath.setContent; homeSvg is the icon of every root item, and the
     * next three strings are the child icons of the date, genre and album trees.
     */
    private final String homeSvg = "M3.42549966,10.9438815 C3.42549966,10.9043908 3.43046175,10.8747727 3.44038594,10.8550273 L12,3.8355417 L20.5596141,10.8550273 C20.5596141,10.8649 20.5620951,10.879709 20.5670572,10.8994544 C20.5720193,10.9191998 20.5745003,10.9340088 20.5745003,10.9438815 L20.5745003,18.0522214 C20.5745003,18.3089114 20.4802205,18.531047 20.2916609,18.7186282 C20.1031013,18.9062094 19.879807,19 19.6217781,19 L13.9054445,19 L13.9054445,13.3133281 L10.0945555,13.3133281 L10.0945555,19 L4.37822192,19 C4.12019297,19 3.89689869,18.9062094 3.70833908,18.7186282 C3.51977946,18.531047 3.42549966,18.3089114 3.42549966,18.0522214 L3.42549966,10.9438815 Z M0.105858029,9.92205768 C0.0264645072,9.82333074 -0.00827015851,9.70732658 0.0016540317,9.57404521 C0.0115782219,9.44076383 0.0661612681,9.33463237 0.16540317,9.25565082 L3.42549966,6.5604053 L3.42549966,0.518316446 C3.42549966,0.380098727 3.47015851,0.266562744 3.55947622,0.177708496 C3.64879394,0.0888542479 3.76292212,0.0444271239 3.90186079,0.0444271239 L6.76002757,0.0444271239 C6.89896623,0.0444271239 7.01309442,0.0888542479 7.10241213,0.177708496 C7.19172984,0.266562744 7.2363887,0.380098727 7.2363887,0.518316446 L7.2363887,3.4060795 L10.8686423,0.385035074 C11.1862164,0.128345025 11.5633356,0 12,0 C12.4366644,0 12.8137836,0.128345025 13.1313577,0.385035074 L23.8345968,9.25565082 C23.9338387,9.33463237 23.9884218,9.44076383 23.998346,9.57404521 C24.0082702,9.70732658 23.9735355,9.82333074 23.894142,9.92205768 L22.9711923,11.0179267 C22.8917988,11.106781 22.7875948,11.1610808 22.6585803,11.1808262 C22.53949,11.1906989 22.4203997,11.1561445 22.3013094,11.0771629 L12,2.53234606 L1.69869056,11.0771629 C1.61929704,11.1462718 1.51509304,11.1808262 1.38607857,11.1808262 L1.34141971,11.1808262 C1.21240524,11.1610808 1.10820124,11.106781 1.02880772,11.0179267 L0.105858029,9.92205768 Z";
    private final String calendarSvg = "M6,7 L6,6 L7,6 L7,7 L6,7 Z M9,13 L9,12 L10,12 L10,13 L9,13 Z M12,7 L12,6 L13,6 L13,7 L12,7 Z M9,7 L9,6 L10,6 L10,7 L9,7 Z M6,9 L6,8 L7,8 L7,9 L6,9 Z M3,9 L3,8 L4,8 L4,9 L3,9 Z M12,9 L12,8 L13,8 L13,9 L12,9 Z M9,9 L9,8 L10,8 L10,9 L9,9 Z M6,11 L6,10 L7,10 L7,11 L6,11 Z M3,11 L3,10 L4,10 L4,11 L3,11 Z M12,11 L12,10 L13,10 L13,11 L12,11 Z M9,11 L9,10 L10,10 L10,11 L9,11 Z M6,13 L6,12 L7,12 L7,13 L6,13 Z M3,13 L3,12 L4,12 L4,13 L3,13 Z M13,1 L16,1 L16,15 L0,15 L0,1 L3,1 L3,0 L4,0 L4,1 L12,1 L12,0 L13,0 L13,1 Z M3,2 L1,2 L1,4 L15,4 L15,2 L13,2 L13,3 L12,3 L12,2 L4,2 L4,3 L3,3 L3,2 Z M1,14 L15,14 L15,5 L1,5 L1,14 Z";
    private final String genreSvg = "M9.35715625,15.2675937 C9.1964375,15.8616562 8.5893125,16 8,16 C7.41071875,16 6.8035625,15.8616562 6.642875,15.2675937 C6.40396875,14.3791875 6,12.1530625 6,11.1171875 C6,10.0185625 6.9731875,9.75 8,9.75 C9.0268125,9.75 10,10.0185625 10,11.1171875 C10,12.1468438 9.59778125,14.3727812 9.35715625,15.2675937 Z M5.90209375,9.0173125 C5.3179375,8.4451875 4.96590625,7.63690625 5.00259375,6.74859375 C5.06678125,5.19471875 6.3274375,3.93746875 7.88146875,3.8773125 C9.5894375,3.8111875 11,5.18146875 11,6.8749965 C11,7.71334375 10.65425,8.472375 10.0979375,9.01725 C10.0143438,9.099125 10.0229063,9.2355625 10.1175625,9.30434375 C10.4085625,9.51575 10.6319375,9.7838125 10.781125,10.0969375 C10.8355312,10.211125 10.9841562,10.2425625 11.0764062,10.1560313 C11.9772188,9.3109375 12.5311875,8.1003125 12.498625,6.763375 C12.4406562,4.3819375 10.5112812,2.444375 8.13009375,2.37684375 C5.58965625,2.30478125 3.5,4.35046875 3.5,6.8749965 C3.5,8.16753125 4.047875,9.334375 4.9234375,10.1559063 C5.01571875,10.2425 5.16440625,10.2112188 5.21884375,10.0969375 C5.36803125,9.78378125 5.5914375,9.51575 5.8824375,9.30434375 C5.97709375,9.23559375 5.9856875,9.09915625 5.90209375,9.0173125 L5.90209375,9.0173125 Z M8,0 C4.131375,0 1,3.13078125 1,7 C1,9.81225 2.6438125,12.1764687 4.92934375,13.294 C5.06475,13.3601875 5.2189375,13.24575 5.1960625,13.0968125 C5.121625,12.6120625 5.060375,12.12975 5.027125,11.7112187 C5.0225625,11.6538437 4.99121875,11.6022812 4.9434375,11.5702187 C3.4621875,10.5762812 2.4883125,8.88221875 2.50009375,6.965625 C2.51859375,3.95821875 4.97790625,1.507875 7.985375,1.50003125 C11.0247813,1.49209375 13.5,3.96240625 13.5,7 C13.5,8.935375 12.4950625,10.6403125 10.9796875,11.6208437 C10.9484687,12.0595 10.8837813,12.5767187 10.8039375,13.0967812 C10.7810625,13.24575 10.9352812,13.3601875 11.0706563,13.2939687 C13.3508437,12.1789687 15,9.81834375 15,7 C15,3.13140625 11.8692187,0 8,0 Z M8,5 C6.8954375,5 6,5.8954375 6,7 C6,8.1045625 6.8954375,9 8,9 C9.1045625,9 10,8.1045625 10,7 C10,5.8954375 9.1045625,5 8,5 Z";
    private final String albumSvg = "M1.01,-0.002 C0.449,-0.002 -0.002,0.449 -0.002,1.01 L-0.002,14.987 C-0.002,15.548 0.449,15.999 1.01,15.999 L14.987,15.999 C15.548,15.999 15.999,15.548 15.999,14.987 L15.999,1.01 C15.999,0.449 15.548,-0.002 14.987,-0.002 L1.01,-0.002 M10.903,3.299 C11.117,3.337 11.274,3.536 11.274,3.805 L11.256,10.795 C11.185,11.317 10.742,11.81 10.1,11.984 C9.295,12.203 8.501,11.839 8.329,11.185 C8.156,10.531 8.662,9.822 9.468,9.603 C9.914,9.482 10.344,9.556 10.679,9.74 L10.679,5.504 L6.503,6.676 L6.483,12.043 C6.412,12.564 5.969,13.06 5.327,13.234 C4.522,13.453 3.73,13.087 3.557,12.433 C3.384,11.779 3.888,11.072 4.694,10.853 C5.14,10.732 5.57,10.806 5.905,10.99 L5.905,5.308 C5.905,4.95 6.172,4.58 6.503,4.488 L10.903,3.299 Z";

    private final String dotSvg = "M3,0.5 C1.61928813,0.5 0.5,1.61928813 0.5,3 C0.5,4.38071187 1.61928813,5.5 3,5.5 C4.38071187,5.5 5.5,4.38071187 5.5,3 C5.5,1.61928813 4.38071187,0.5 3,0.5 Z";

    /**
     * These fields stay null until FXMLLoader injects them, which happens before initialize is
     * called.
     */
    @FXML
    private TabPane sidePane;
    @FXML
    private TreeView<String> dateTree;
    @FXML
    private TreeView<String> genreTree;
    @FXML
    private TreeView<String> albumTree;

    /**
     * Trees are built from the current model lists before the selection listeners are attached, so
     * this first build cannot send a condition to the model.
     */
    @FXML
    protected void initialize() {
        // reset the selected items if changing tabs
        tabListener = (observable, oldValue, newValue) -> {
            // newValue is null while no tab is selected, and that case is skipped; reselecting the
            // same tab does nothing.
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                // Row 0 is the root item, so selecting it fires the selection listener with a
                // one-element path and the model's condition goes back to ALL. If the root is
                // already selected, no change event fires and the model is not called. All three
                // trees are reset, not only the visible one.
                dateTree.getSelectionModel().select(0);
                genreTree.getSelectionModel().select(0);
                albumTree.getSelectionModel().select(0);
            }
        };
        sidePane.getSelectionModel().selectedItemProperty().addListener(tabListener);


        // Initial fill from the model's current value. Lombok's @NonNull on the update methods
        // throws NullPointerException if that value is null.
        updateDateTree(model.getTreeItemsByDate());
        // The null check keeps a cleared property from reaching the @NonNull check and throwing.
        dateListener = (observable, old, latest) -> { if (Objects.nonNull(latest)) updateDateTree(latest); };
        model.treeItemsByDateProperty().addListener(dateListener);

        updateGenreTree(model.getTreeItemsByGenre());
        genreListener = (observable, old, latest) -> { if (Objects.nonNull(latest)) updateGenreTree(latest); };
        model.treeItemsByGenreProperty().addListener(genreListener);

        updateAlbumTree(model.getTreeItemsByAlbum());
        albumListener = (observable, old, latest) -> { if (Objects.nonNull(latest)) updateAlbumTree(latest); };
        model.treeItemsByAlbumProperty().addListener(albumListener);

        // Collects the selected item's value followed by each ancestor's value. Because createRoot
        // builds only two levels, the list size tells which kind of item was clicked.
        selectedDateItemListener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // before ancestors are appended.
                List<String> list = new ArrayList<>(Arrays.asList(newValue.getValue()));

                TreeItem<String> parent = newValue.getParent();
                while (Objects.nonNull(parent)) {
                    list.add(parent.getValue());
                    parent = parent.getParent();
                }

                // Size 1 means the root was clicked and the filter is cleared. Size 2 means a
                // child was clicked and list.get(0) is its key. For example, child "2021-05" gives
                // ["2021-05", root label], so FILE_CREATED_AT is set to "2021-05". Any other size
                // changes nothing.
                switch (list.size()) {
                    case 1: model.updateCondition(LibraryCondition.Type.ALL, ""); break;
                    case 2: model.updateCondition(LibraryCondition.Type.FILE_CREATED_AT, list.get(0)); break;
                }
            }
        };
        dateTree.getSelectionModel().selectedItemProperty().addListener(selectedDateItemListener);

        // Same path walk as the date listener, but a child selection sets a GENRE condition. For
        // example, "Jazz" under the root gives a size of 2 and the key "Jazz".
        selectedGenreItemListener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                List<String> list = new ArrayList<>(Arrays.asList(newValue.getValue()));

                TreeItem<String> parent = newValue.getParent();
                while (Objects.nonNull(parent)) {
                    list.add(parent.getValue());
                    parent = parent.getParent();
                }

                switch (list.size()) {
                    case 1: model.updateCondition(LibraryCondition.Type.ALL, ""); break;
                    case 2: model.updateCondition(LibraryCondition.Type.GENRE, list.get(0)); break;
                }
            }
        };
        genreTree.getSelectionModel().selectedItemProperty().addListener(selectedGenreItemListener);

        // Same path walk again; a child selection sets an ALBUM condition with the album key.
        selectedAlbumItemListener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                List<String> list = new ArrayList<>(Arrays.asList(newValue.getValue()));

                TreeItem<String> parent = newValue.getParent();
                while (Objects.nonNull(parent)) {
                    list.add(parent.getValue());
                    parent = parent.getParent();
                }

                switch (list.size()) {
                    case 1: model.updateCondition(LibraryCondition.Type.ALL, ""); break;
                    case 2: model.updateCondition(LibraryCondition.Type.ALBUM, list.get(0)); break;
                }
            }
        };
        albumTree.getSelectionModel().selectedItemProperty().addListener(selectedAlbumItemListener);
    }

    /**
     * Returns a new, expanded root with one child per string. Children are sorted
     * case-insensitively, so ["b", "A", "c"] gives A, b, c. Duplicate strings give duplicate
     * children, and an empty list gives a root with no children. The caller's list is not
     * reordered.
     */
    protected TreeItem<String> createRoot(List<String> list, String iconSvg) {
        SVGPath rootIcon = new SVGPath();
        rootIcon.setContent(homeSvg);
        TreeItem<String> rootItem = new TreeItem<>("すべて", rootIcon);
        rootItem.setExpanded(true);

        list.stream().sorted((s1, s2) -> s1.compareToIgnoreCase(s2)).forEach(key -> {
            // Each item gets its own SVGPath because a JavaFX node can have only one parent, so a
            // shared icon would move from item to item.
            final SVGPath secondIcon = new SVGPath();
            secondIcon.setContent(iconSvg);
            TreeItem<String> secondItem = new TreeItem<>(key, secondIcon);
            rootItem.getChildren().add(secondItem);
        });
        return rootItem;
    }

    /**
     * Builds the replacement tree first, then empties the old root's children and installs the new
     * root, so no old child items stay attached to the discarded root.
     */
    public void updateDateTree(@NonNull List<String> groupByDate) {
        TreeItem<String> root = createRoot(groupByDate, calendarSvg);
        // clear old tree (if any)
        if (dateTree.getRoot() != null && !dateTree.getRoot().getChildren().isEmpty())
            dateTree.getRoot().getChildren().clear();
        dateTree.setRoot(root);
    }

    /**
     * Same rebuild as the date tree, using the genre icon for the children.
     */
    public void updateGenreTree(@NonNull List<String> groupByGenre) {
        TreeItem<String> root = createRoot(groupByGenre, genreSvg);
        root.getChildren().sorted();
        // clear old tree (if any)
        if (genreTree.getRoot() != null && !genreTree.getRoot().getChildren().isEmpty())
            genreTree.getRoot().getChildren().clear();
        genreTree.setRoot(root);
    }

    /**
     * Same rebuild as the date tree, using the album icon for the children.
     */
    public void updateAlbumTree(@NonNull List<String> groupByAlbum) {
        TreeItem<String> root = createRoot(groupByAlbum, albumSvg);
        // clear old tree (if any)
        if (albumTree.getRoot() != null && !albumTree.getRoot().getChildren().isEmpty())
            albumTree.getRoot().getChildren().clear();
        albumTree.setRoot(root);
    }

    /**
     * Removes every listener registered in initialize, then empties each tree. getRoot() is
     * non-null only after initialize has run the three update calls, so calling dispose before
     * that throws. A second call finds nothing to remove or clear.
     */
    @Override
    public void dispose() {
        // Detaches the tab listener first, so the selection listeners cannot be triggered by a tab
        // reset while teardown is in progress.
        sidePane.getSelectionModel().selectedItemProperty().removeListener(tabListener);

        model.treeItemsByDateProperty().removeListener(dateListener);
        model.treeItemsByGenreProperty().removeListener(genreListener);
        model.treeItemsByAlbumProperty().removeListener(albumListener);

        dateTree.getSelectionModel().selectedItemProperty().removeListener(selectedDateItemListener);
        // The tree's selection listener is removed before its children are cleared, so losing the
        // selection does not push a condition to the model during teardown.
        dateTree.getRoot().getChildren().clear();
        genreTree.getSelectionModel().selectedItemProperty().removeListener(selectedGenreItemListener);
        genreTree.getRoot().getChildren().clear();
        albumTree.getSelectionModel().selectedItemProperty().removeListener(selectedAlbumItemListener);
        albumTree.getRoot().getChildren().clear();
    }
}
