/*
 * Represents an audio file in the user's library as a playable item, with observable properties
 * for its tags, file name and file creation time. The constructor shrinks any supplied artwork to
 * a 32-pixel square thumbnail for list display. getArtwork instead rereads the full-size cover art
 * from the file through MetaData each time it is called. getFileCreateAtString formats the
 * creation date for display, and getBroadcasterType is not supported for library items.
 */
package com.fennenex.netradio.desktop.model;

import com.fennenex.netradio.desktop.util.Util;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.ToString;

@ToString
public class Library extends PlayableItem {

    /**
     * Edge length in pixels of the square thumbnail built in the constructor.
     */
    private static final int THUMBNAIL_SIZE = 32;
    /**
     * Formats dates as year, month and day with Japanese suffixes and no time part.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy年MM月dd日");

    private final ObjectProperty<LocalDateTime> fileCreatedAt = new SimpleObjectProperty<>();
    public ObjectProperty<LocalDateTime> fileCreatedAtProperty() {
        return fileCreatedAt;
    }
    public LocalDateTime getFileCreatedAt() {
        return fileCreatedAt.get();
    }
    public void setFileCreatedAt(LocalDateTime value) {
        fileCreatedAt.set(value);
    }

    private final StringProperty title = new SimpleStringProperty();
    public StringProperty titleProperty() {
        return title;
    }
    public String getTitle() {
        return title.get();
    }
    public void setTitle(String value) {
        title.set(value);
    }

    private final StringProperty artist = new SimpleStringProperty();
    public StringProperty artistProperty() {
        return artist;
    }
    public String getArtist() {
        return artist.get();
    }
    public void setArtist(String value) {
        artist.set(value);
    }

    private final StringProperty album = new SimpleStringProperty();
    public StringProperty albumProperty() {
        return album;
    }
    public String getAlbum() {
        return album.get();
    }
    public void setAlbum(String value) {
        album.set(value);
    }

    private final StringProperty genre = new SimpleStringProperty();
    public StringProperty genreProperty() {
        return genre;
    }
    public String getGenre() {
        return genre.get();
    }
    public void setGenre(String value) {
        genre.set(value);
    }

    /**
     * Stays null when the constructor receives no artwork.
     */
    private final ObjectProperty<BufferedImage> thumbnail = new SimpleObjectProperty<>(null);
    public ObjectProperty thumbnailProperty() {
        return thumbnail;
    }
    public BufferedImage getThumbnail() {
        return thumbnail.get();
    }
    public void setThumbnail(BufferedImage value) {
        thumbnail.set(value);
    }

    private final StringProperty fileName = new SimpleStringProperty();
    public StringProperty fileNameProperty() {
        return fileName;
    }
    public String getFileName() {
        return fileName.get();
    }
    public void setFileName(String value) {
        fileName.set(value);
    }

    public Library(String fileName,
                   String title,
                   String artist,
                   String album,
                   String genre,
                   BufferedImage artwork,
                   LocalDateTime fileCreatedAt) {
        // The file name is also the value passed to PlayableItem, together with the LIBRARY type.
        super(fileName, PlayableItemType.LIBRARY);
        this.setFileName(fileName);
        this.setTitle(title);
        this.setArtist(artist);
        this.setAlbum(album);
        this.setGenre(genre);
        // With null artwork the thumbnail is left null, and the rest of the constructor still
        // runs.
        if (Objects.nonNull(artwork)) {
            // A custom image type (a 16-bit PNG, for example) can be neither created by type nor
            // scaled by the op, so such artwork is converted to ARGB first.
            if (artwork.getType() == BufferedImage.TYPE_CUSTOM) {
                artwork = new ColorConvertOp(null).filter(artwork, new BufferedImage(artwork.getWidth(), artwork.getHeight(), BufferedImage.TYPE_INT_ARGB));
            }
            // The thumbnail takes the artwork's image type, which is why custom-type images must
            // be converted to ARGB before this line.
            BufferedImage thumb = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, artwork.getType());
            BufferedImage trimmedImage = Util.trimBufferedImageToSquare(artwork);
            // Scales the square image so that each side becomes 32 pixels. A 600-pixel square gets
            // a factor of 32/600, about 0.053, on both axes. Width and height get separate
            // factors, computed from the trimmed image's width and height.
            AffineTransformOp ato = new AffineTransformOp(
                    AffineTransform.getScaleInstance(
                            ((double) THUMBNAIL_SIZE) / trimmedImage.getWidth(),
                            ((double) THUMBNAIL_SIZE) / trimmedImage.getHeight()),
                    null);
            ato.filter(trimmedImage, thumb);
            this.setThumbnail(thumb);
        }
        this.setFileCreatedAt(fileCreatedAt);
    }

    /**
     * Library items have no broadcaster, so asking for one throws UnsupportedOperationException.
     */
    @Override
    public BroadcasterType getBroadcasterType() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an empty string rather than null when no creation time is known, so display code can
     * use the result directly.
     */
    public String getFileCreateAtString() {
        if (Objects.nonNull(this.getFileCreatedAt())) {
            return this.getFileCreatedAt().format(FORMAT);
        } else {
            return "";
        }
    }

    /**
     * 外部に保存されていたカバーアートを読み出します。
     * サムネイルとは異なり、トリミング等の変換は行われていません。
     */
    public BufferedImage getArtwork(String libraryPath) {
        // Resolves the file name against the given library directory and reads its tags anew; the
        // stored thumbnail is not used.
        Path target = Paths.get(libraryPath, this.getFileName());
        MetaData meta = new MetaData();
        meta.read(target);
        return meta.getCoverArt();
    }
}
