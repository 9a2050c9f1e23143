/*
 * Row model for one candidate file in the import table. It exposes observable properties for a
 * checkbox state, the file name, tag fields, creation time and cover art, so table cells can bind
 * to them. The factory method of builds a model from a file. It fills in the file name, the
 * creation time from file attributes and, when MetaData can read the file, the tag values and
 * image.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.model;

import com.fennenex.netradio.desktop.model.MetaData;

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

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImportModel {

    /**
     * Starts false, so a freshly built row is not selected.
     */
    private final BooleanProperty checked = new SimpleBooleanProperty(false);
    private final StringProperty fileName = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty artist = new SimpleStringProperty();
    private final StringProperty album = new SimpleStringProperty();
    private final StringProperty genre = new SimpleStringProperty();
    /**
     * Null until of reads the file attributes.
     */
    private final ObjectProperty<LocalDateTime> createdAt = new SimpleObjectProperty<>();
    /**
     * Holds whatever image MetaData supplies, which may be null.
     */
    private final ObjectProperty<BufferedImage> coverArt = new SimpleObjectProperty<>();

    public BooleanProperty checkedProperty() {
        return this.checked;
    }

    public Boolean getChecked() {
        return this.checked.get();
    }

    public void setChecked(Boolean value) {
        this.checked.set(value);
    }

    public StringProperty fileNameProperty() {
        return this.fileName;
    }

    public String getFileName() {
        return this.fileName.get();
    }

    public void setFileName(String value) {
        this.fileName.set(value);
    }

    public StringProperty titleProperty() {
        return this.title;
    }

    public String getTitle() {
        return this.title.get();
    }

    public void setTitle(String value) {
        this.title.set(value);
    }

    public StringProperty artistProperty() {
        return this.artist;
    }

    public String getArtist() {
        return this.artist.get();
    }

    public void setArtist(String value) {
        this.artist.set(value);
    }

    public StringProperty albumProperty() {
        return this.album;
    }

    public String getAlbum() {
        return this.album.get();
    }

    public void setAlbum(String value) {
        this.album.set(value);
    }

    public StringProperty genreProperty() {
        return this.genre;
    }

    public String getGenre() {
        return this.genre.get();
    }

    public void setGenre(String value) {
        this.genre.set(value);
    }

    public ObjectProperty<LocalDateTime> createdAtProperty() {
        return this.createdAt;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt.get();
    }

    public void setCreatedAt(LocalDateTime value) {
        this.createdAt.set(value);
    }

    public ObjectProperty<BufferedImage> coverArtProperty() {
        return this.coverArt;
    }

    public BufferedImage getCoverArt() {
        return coverArt.get();
    }

    public void setCoverArt(BufferedImage value) {
        this.coverArt.set(value);
    }

    /**
     * Returns empty only when the file does not exist. Every other outcome yields a model,
     * possibly with just its file name.
     */
    public static Optional<ImportModel> of(@NonNull File file) {
        if (!file.exists()) {
            return Optional.empty();
        }
        final ImportModel model = new ImportModel();
        // Set before the try so the name survives a failure reading attributes or metadata.
        model.setFileName(file.getName());
        try {
            final BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // The creation instant is shown in the system default zone, so an instant at 00:00 UTC
            // becomes 09:00 in a UTC+9 zone.
            final LocalDateTime ldt = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
            model.setCreatedAt(ldt);
            // When no metadata is present, title, artist, album, genre and cover art stay null.
            MetaData.of(file.toPath())
                    .ifPresent(meta -> {
                        model.setTitle(meta.getTitle());
                        model.setArtist(meta.getArtist());
                        model.setAlbum(meta.getAlbum());
                        model.setGenre(meta.getGenre());
                        model.setCoverArt(meta.getCoverArt());
                    });
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return Optional.of(model);
    }

}
