/*
 * Builds the tag and file-name tab of the record dialog. Six text pickers share one
 * BasicTagConverter built from the model's recordable item. Each picker is filled with a bracketed
 * placeholder template and then bound both ways to the matching model property, so the model's
 * toRecord reads what the user edits. An image selector feeds the model's artwork in the same way.
 * A listener on the model's weekly flag toggles the converter and refreshes every preview, and
 * dispose removes that listener and the bindings.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.RecordableItem;
import com.fennenex.netradio.desktop.model.tagconverter.BasicTagConverter;
import com.fennenex.netradio.desktop.ui.common.ImageSelector;
import com.fennenex.netradio.desktop.ui.common.textpicker.TextPickerFlat;
import com.fennenex.netradio.desktop.util.Util;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class TagAndFileName extends Tab implements Disposeable {

    private final RecordDialogModel model;
    /**
     * Shared by all six pickers, so changing its disabled state in the listener affects every
     * field at once.
     */
    private final BasicTagConverter converter;

    private final TextPickerFlat title;
    private final TextPickerFlat artist;
    private final TextPickerFlat album;
    private final TextPickerFlat genre;
    private final VBox leftColumn;
    private final ImageSelector artwork;
    private final HBox rowMiddle;
    private final TextPickerFlat comment;
    private final TextPickerFlat fileName;
    private final VBox content;

    private final ChangeListener<Boolean> listener;


    public TagAndFileName(RecordDialogModel model) {
        this.model = model;
        // Built from the same recordable item the model holds.
        this.converter = new BasicTagConverter(model.getRecordableItem());

        this.title = new TextPickerFlat(this.converter);
        this.artist = new TextPickerFlat(this.converter);
        this.album = new TextPickerFlat(this.converter);
        this.genre = new TextPickerFlat(this.converter);

        // Stacks artist, album and genre in the column to the left of the artwork.
        this.leftColumn = new VBox(
                new VBox(5, new Label("アーティスト"), artist),
                new VBox(5, new Label("アルバム"), album),
                new VBox(5, new Label("ジャンル"), genre)
        );

        this.artwork = new ImageSelector("アートワーク");

        this.rowMiddle = new HBox(
                30,
                leftColumn,
                this.artwork
        );

        this.comment = new TextPickerFlat(this.converter);
        this.fileName = new TextPickerFlat(this.converter);

        this.content = new VBox(
                new VBox(5, new Label("タイトル"), this.title),
                rowMiddle,
                new VBox(5, new Label("コメント"), this.comment),
                new VBox(new Label("ファイル名"), this.fileName)
        );

        this.setText("タグ・ファイル名");
        this.setClosable(false);
        this.content.setSpacing(20);

        // leftColumn
        HBox.setHgrow(this.leftColumn, Priority.ALWAYS);
        // 20-pixel gaps between the three labelled fields, matching the spacing of content.
        this.leftColumn.setSpacing(20);
        // The column uses its computed width while still growing horizontally.
        this.leftColumn.setPrefWidth(Region.USE_COMPUTED_SIZE);

        // artwork
        this.artwork.getField().setPrefSize(169, 169);

        // atom tags for programs
        final RecordableItem program = model.getRecordableItem();


        // On-demand titles add the subtitle placeholder; the other type gets the date-and-program
        // template.
        if (model.getRecordDialogType().equals(RecordDialogType.RADIRU2_ON_DEMAND)) {
            this.title.setText("[放送日(例:2019年12月31日)]放送 [番組名] [副題]");
        } else {
            this.title.setText("[放送日(例:2019年12月31日)]放送 [番組名]");
        }
        // bindBidirectional first copies the field's text into the model property. Because of
        // that, each template set just before a binding becomes the model's initial value.
        model.titleProperty().bindBidirectional(this.title.textProperty());

        this.artist.setText("[出演者]");
        model.artistProperty().bindBidirectional(this.artist.textProperty());

        this.album.setText("[番組名]");
        model.albumProperty().bindBidirectional(this.album.textProperty());

        this.genre.setText("[チャンネル名]（[放送局名]）");
        model.genreProperty().bindBidirectional(this.genre.textProperty());

        // The preview is scaled to 160 wide inside the 169-square field.
        this.artwork.getView().fitWidthProperty().set(160);
        model.artworkProperty().bindBidirectional(this.artwork.getImageProperty());
        // The thumbnail loads only when a URL is present. Through the binding above, it also
        // becomes the model's artwork.
        if (!Util.isNullOrEmpty(program.getThumbnailUrl())) {
            this.artwork.setImage(program.getThumbnailUrl());
        }

        this.comment.setText("[番組詳細]");
        model.commentProperty().bindBidirectional(this.comment.textProperty());

        // Each file-name template ends in .m4a. A name reduced to just that extension is rejected
        // by the model's toRecord.
        switch (model.getRecordDialogType()) {
            case PROGRAM_LIST:
                this.fileName.setText("[番組名] [放送局名コード] [地域コード] [チャンネルコード] [放送日(例:2019-12-31)] [開始時刻(例:2300)].m4a");
                break;
            case RADIRU2_ON_DEMAND:
                this.fileName.setText("[番組名] [副題] [放送局名コード] ondemand [放送日(例:2019-12-31)].m4a");
                break;
            // A type without a template stops construction here.
            default:
                throw new IllegalArgumentException("不正な RecordDialogType です");
        }

        // Bound only after the type-specific template is set, so the model starts with that
        // template.
        model.fileNameProperty().bindBidirectional(this.fileName.textProperty());

        // Weekly recordings disable the tag converter; refresh the converted previews
        this.listener = (observable, oldVal, newVal) -> {
            // Ignores a null value and a notification whose value did not change. The new flag
            // itself becomes the converter's disabled state.
            if (Objects.nonNull(newVal) && oldVal != newVal) {
                this.converter.setDisabled(newVal);
                this.title.updateConvertedText();
                this.artist.updateConvertedText();
                this.album.updateConvertedText();
                this.genre.updateConvertedText();
                this.comment.updateConvertedText();
                this.fileName.updateConvertedText();
            }
        };

        // The lambda captures this tab, so the model keeps the tab reachable until dispose removes
        // the listener.
        model.isWeeklyProperty().addListener(listener);


        this.setContent(this.content);
    }


    /**
     * Disposes each child control, then removes the weekly listener and undoes every bidirectional
     * binding set in the constructor. Afterwards the model keeps its last values but no longer
     * follows the fields.
     */
    @Override
    public void dispose() {
        this.title.dispose();
        this.artist.dispose();
        this.album.dispose();
        this.genre.dispose();
        this.artwork.dispose();
        this.comment.dispose();
        this.fileName.dispose();
        this.model.isWeeklyProperty().removeListener(this.listener);
        this.model.titleProperty().unbindBidirectional(this.title.textProperty());
        this.model.artistProperty().unbindBidirectional(this.artist.textProperty());
        this.model.albumProperty().unbindBidirectional(this.album.textProperty());
        this.model.genreProperty().unbindBidirectional(this.genre.textProperty());
        this.model.artworkProperty().unbindBidirectional(this.artwork.getImageProperty());
        this.model.commentProperty().unbindBidirectional(this.comment.textProperty());
        this.model.fileNameProperty().unbindBidirectional(this.fileName.textProperty());
    }
}
