/*
 * Fills a bottom menu with the details and actions of one selected library item and keeps its play
 * and stop buttons in step with the shared player. init must be called once after the FXML has
 * loaded. It stores the item, sets the title, subtitle and thumbnail, and wires each button to
 * fire an event upward from that button. Last, it registers this controller on the player's
 * playing property. changed then flips the visible play or stop group, and dispose removes the
 * listener again.
 */
package com.fennenex.netradio.desktop.ui.library.mainpane.contentpane;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Library;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.library.LibraryModel;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BottomMenuController implements ChangeListener<Boolean>, Disposeable {

    /**
     * Shared by every instance and read once, when the class is loaded, from the store singleton.
     * It supplies the save folder and the player.
     */
    private static final LibraryModel model = Store.INSTANCE.getLibraryModel();
    /**
     * Year, month and day with Japanese unit characters, followed by 24-hour hours and minutes.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm");
    /**
     * Stays null until init runs. changed reads it, which is why the listener is added only at the
     * end of init.
     */
    private Library library = null;

    /**
     * SVG path data of the failure icon.
     */
    private static final String failedIconPath =
            "M3.62930156,31.980467 C3.44971576,31.9528284 3.23559423,31.8906415 3.14580134,31.8491836 C2.8695155,31.704081 0.320778633,29.1406008 0.161914275,28.8434859 C-0.038392958,28.4772744 -0.045300104,27.6481164 0.141192837,27.2888146 C0.210264297,27.1575313 2.75209402,24.5595029 5.7843311,21.5192569 L11.3031407,15.9915369 L5.80505254,10.4983652 C2.6139511,7.30610693 0.251707173,4.88772944 0.161914275,4.72880749 C-0.0660215419,4.30040919 -0.0522072499,3.51961875 0.196450005,3.10503975 C0.465828698,2.64900285 2.91786552,0.244444662 3.24940853,0.106251663 C3.58785868,-0.0319413363 4.29929472,-0.0388509862 4.64465201,0.106251663 C4.84495925,0.182257813 6.40597424,1.7023808 10.4604689,5.75143568 L16,11.292975 L21.5464382,5.75143568 C25.5940258,1.7023808 27.1550408,0.182257813 27.355348,0.106251663 C27.7007053,-0.0388509862 28.4121413,-0.0319413363 28.7505915,0.106251663 C29.0821345,0.244444662 31.5341713,2.64900285 31.80355,3.10503975 C32.0522072,3.51961875 32.0660215,4.30040919 31.8380857,4.72880749 C31.7482928,4.88772944 29.3860489,7.30610693 26.1949475,10.4983652 L20.6968593,15.9915369 L26.2156689,21.5192569 C29.247906,24.5595029 31.7897357,27.1575313 31.8588072,27.2888146 C32.0453001,27.6481164 32.038393,28.4772744 31.8380857,28.8434859 C31.6170571,29.2511552 29.0821345,31.7455389 28.7436843,31.8906415 C28.3914199,32.0357442 27.7214267,32.0357442 27.3622551,31.8837319 C27.1550408,31.8008161 25.6423758,30.3290606 21.5464382,26.2316382 L16,20.6900989 L10.4604689,26.2316382 C7.25555319,29.4377158 4.82423781,31.8077257 4.70681633,31.8560933 C4.38218047,31.9873766 3.97465885,32.0288345 3.62930156,31.980467 Z";

    @FXML
    private StackPane left;

    @FXML
    private ImageView thumbnail;

    @FXML
    private ProgressIndicator loading;

    @FXML
    private Label title;

    @FXML
    private Label subTitle;

    @FXML
    private Button edit;

    @FXML
    private VBox stopWithLabel;

    @FXML
    private Button stop;

    @FXML
    private VBox playWithLabel;

    @FXML
    private Button play;

    @FXML
    private Button remove;

    @FXML
    private Button exportToFile;

    @FXML
    private Button exportToITunes;

    @FXML
    private Label exportToITunesLabel;

    public void init(Library library) {
        this.library = library;

        title.setText(library.getTitle());

        subTitle.setText(createSubTitle(library));

        // Artwork is looked up relative to the configured save folder. A null result falls back to
        // the bundled 96x96 image that sits beside this class.
        BufferedImage bufferedImage = library.getArtwork(model.getSetting().getSaveFolderPath());
        final Image image;
        if (Objects.nonNull(bufferedImage)) {
            image = new Image(Util.bufferedImageToInputStream(bufferedImage));
        } else {
            image = new Image(BottomMenuController.class.getResourceAsStream("artwork_96x96.png"));
        }
        Image trimmed = Util.trimImageToSquare(image);
        this.thumbnail.setImage(trimmed);
        // The loading indicator gives way to the thumbnail only once an image has been set.
        this.loading.setVisible(false);
        this.thumbnail.setVisible(true);

        // Each event is fired on the button itself, so JavaFX dispatch carries it up through the
        // parent nodes to any handlers registered on them.
        this.edit.setOnAction(event -> {
            this.edit.fireEvent(new LibraryRowEvent(library, LibraryRowEvent.EDIT));
        });

        this.play.setOnAction(event -> {
            this.play.fireEvent(new LibraryRowEvent(library, LibraryRowEvent.PLAY));
        });
        this.stop.setOnAction(event -> {
            this.stop.fireEvent(new LibraryRowEvent(library, LibraryRowEvent.STOP));
        });

        // Single-item actions reuse the table-level event types by wrapping this one item in a
        // one-element list.
        this.remove.setOnAction(event -> {
            this.remove.fireEvent(new LibraryTableEvent(Arrays.asList(library), LibraryTableEvent.REMOVE));
        });

        this.exportToFile.setOnAction(event -> {
            this.exportToFile.fireEvent(new LibraryTableEvent(Arrays.asList(library), LibraryTableEvent.EXPORT_TO_FILE));
        });
        this.exportToITunes.setOnAction(event -> {
            this.exportToITunes.fireEvent(new LibraryTableEvent(Arrays.asList(library), LibraryTableEvent.EXPORT_TO_ITUNES));
        });
        this.exportToITunesLabel.setText(Util.iTunesAppName() + "へエクスポート");

        // The buttons start from the current state, since an item already playing when selected
        // brings no change of the playing flag.
        boolean playing = model.getPlayer().isPlayingAndSameItemId(library.getId());
        this.playWithLabel.setVisible(!playing);
        this.stopWithLabel.setVisible(playing);

        // Each init adds one registration on the player's property, and dispose removes it. Until
        // then the player keeps a reference to this controller.
        model.getPlayer().playingProperty().addListener(this);
    }

    /**
     * Segments for artist and genre are added only when non-null and non-empty. For example,
     * artist "A" with an empty genre gives the date followed by " / A".
     */
    protected String createSubTitle(Library library) {
        // "yyyy年MM月dd日 HH:mm" / artist / genre
        String subTitle = library.getFileCreatedAt().format(formatter);
        String artist = library.getArtist();
        if (!Util.isNullOrEmpty(artist)) {
            subTitle += " / " + artist;
        }
        String genre = library.getGenre();
        if (!Util.isNullOrEmpty(genre)) {
            subTitle += " / " + genre;
        }
        return subTitle;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (oldValue != newValue) {
            // The new value is not used here. The player is queried again, so the stop group shows
            // only when this item is the one playing.
            if (model.getPlayer().isPlayingAndSameItemId(this.library.getId())) {
                // stop
                this.playWithLabel.setVisible(false);
                this.stopWithLabel.setVisible(true);
            } else {
                // play
                this.playWithLabel.setVisible(true);
                this.stopWithLabel.setVisible(false);
            }
        }
    }

    @Override
    public void dispose() {
        // Must run before the menu is dropped, or the player goes on calling changed on a
        // controller that is no longer shown.
        model.getPlayer().playingProperty().removeListener(this);
    }
}
