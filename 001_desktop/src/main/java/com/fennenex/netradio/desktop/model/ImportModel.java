/*
 * Holds one row of a file-import list as observable JavaFX properties: a check flag, the file
 * name, tag fields, a creation time and cover art. The static of method fills a model from a file.
 * It takes the name from the file, the creation time from the file system, and the tags and
 * artwork from MetaData. Each property has the usual property, get and set trio, so table columns
 * can bind to the fields directly.
 */
package com.fennenex.netradio.desktop.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@Slf4j
@ToString
public class ImportModel {
    /**
     * Starts unchecked. setChecked takes a Boolean, so passing null unboxes it and throws
     * NullPointerException.
     */
    private final BooleanProperty checked = new SimpleBooleanProperty(false);
    public BooleanProperty checkedProperty() {
        return checked;
    }
    public Boolean getChecked() {
        return checked.get();
    }
    public void setChecked(Boolean value) {
        checked.set(value);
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
     * of fills this from the file's creation timestamp in the file system, not from any tag.
     */
    private final ObjectProperty<LocalDateTime> createdAt = new SimpleObjectProperty<>();
    public ObjectProperty<LocalDateTime> createdAtProperty() {
        return createdAt;
    }
    public LocalDateTime getCreatedAt() {
        return createdAt.get();
    }
    public void setCreatedAt(LocalDateTime value) {
        createdAt.set(value);
    }

    private final ObjectProperty<BufferedImage> coverArt = new SimpleObjectProperty<>();
    public ObjectProperty<BufferedImage> coverArtProperty() {
        return coverArt;
    }
    public BufferedImage getCoverArt() {
        return coverArt.get();
    }
    public void setCoverArt(BufferedImage value) {
        coverArt.set(value);
    }

    /**
     * Returns empty only when the file does not exist. Any other failure still yields a model that
     * carries at least the file name.
     */
    public static Optional<ImportModel> of(@NonNull final File file) {
        // ファイルがない場合は何もしない
        if (!file.exists()) {
            return Optional.empty();
        }

        // ImportModel の生成
        ImportModel property = new ImportModel();
        property.setFileName(file.getName());

        // ファイル属性の読み出し
        try {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // The creation time is converted in the system default zone, so the same file shows a
            // different local time on machines in other zones.
            LocalDateTime ldt = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
            property.setCreatedAt(ldt);

            // When MetaData finds nothing, the title, artist, album, genre and cover art stay
            // null.
            MetaData.of(file.toPath())
                    .ifPresent((meta) -> {
                        property.setTitle(meta.getTitle());
                        property.setArtist(meta.getArtist());
                        property.setAlbum(meta.getAlbum());
                        property.setGenre(meta.getGenre());
                        property.setCoverArt(meta.getCoverArt());
                    });
        } catch (IOException e){
            // When an IOException ends the try block, every step after the failing one is skipped.
            // If reading the attributes fails, for instance, neither the creation time nor the
            // tags are set, yet the model is still returned.
            log.error(e.getMessage(), e);
        }
        return Optional.of(property);
    }
}
