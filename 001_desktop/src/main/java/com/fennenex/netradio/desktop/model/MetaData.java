/*
 * Holds the five text tags and the cover image of an audio file as JavaFX properties so views can
 * bind to them, and copies them between those properties and the file through the jaudiotagger
 * library. The key-to-property map drives both read and write, so a text field moves in either
 * direction only if it is listed there, while cover art is handled in its own step. Instances come
 * from the factory methods, filled from a library entry, an import model or a file on disk. Write
 * then stores whatever non-null values they hold back into a file.
 */
package com.fennenex.netradio.desktop.model;

import static java.util.Map.entry;

import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;

/**
 * The no-argument constructor leaves every property null; read, the setters or the factory methods
 * fill them later.
 */
@Slf4j
@NoArgsConstructor
public class MetaData {

    /**
     * 演奏者
     */
    private final StringProperty artist = new SimpleStringProperty();

    /**
     * アルバム名
     */
    private final StringProperty album = new SimpleStringProperty();

    /**
     * コメント
     */
    private final StringProperty comment = new SimpleStringProperty();

    /**
     * カバーアート
     */
    private final ObjectProperty<BufferedImage> coverArt = new SimpleObjectProperty<>();

    /**
     * ジャンル
     */
    private final StringProperty genre = new SimpleStringProperty();

    /**
     * タイトル
     */
    private final StringProperty title = new SimpleStringProperty();

    /**
     * FieldKeyとStringPropertyの紐づき用
     */
    private final Map<FieldKey, StringProperty> map = Map.ofEntries(
            entry(FieldKey.ARTIST, artist),
            entry(FieldKey.ALBUM, album),
            entry(FieldKey.COMMENT, comment),
            entry(FieldKey.GENRE, genre),
            entry(FieldKey.TITLE, title)
    );

    /**
     * Returns the live property itself, so a binding made on it follows later changes from read or
     * setArtist; the other property accessors work the same way.
     */
    public StringProperty artistProperty() {
        return this.artist;
    }

    public String getArtist () {
        return this.artistProperty().get();
    }

    public void setArtist (String value) {
        this.artistProperty().set(value);
    }

    public StringProperty albumProperty() {
        return this.album;
    }

    public String getAlbum () {
        return this.albumProperty().get();
    }

    public void setAlbum (String value) {
        this.albumProperty().set(value);
    }

    public StringProperty commentProperty() {
        return this.comment;
    }

    public String getComment () {
        return this.commentProperty().get();
    }

    public void setComment (String value) {
        this.commentProperty().set(value);
    }

    /**
     * Cover art is not in the key-to-property map, so read and write copy it in separate steps as
     * an image, not as a string.
     */
    public ObjectProperty<BufferedImage> coverArtProperty() {
        return this.coverArt;
    }

    public BufferedImage getCoverArt () {
        return this.coverArtProperty().get();
    }

    public void setCoverArt (BufferedImage value) {
        this.coverArtProperty().set(value);
    }

    public StringProperty genreProperty() {
        return this.genre;
    }

    public String getGenre () {
        return this.genreProperty().get();
    }

    public void setGenre (String value) {
        this.genreProperty().set(value);
    }

    public StringProperty titleProperty() {
        return this.title;
    }

    public String getTitle () {
        return this.titleProperty().get();
    }

    public void setTitle (String value) {
        this.titleProperty().set(value);
    }

    /**
     * ファイルからメタデータを読み込みます。
     *
     * @param target 操作対象のファイルパス
     * @return 操作完了の場合はtrue,操作失敗の場合はfalse
     */
    public Boolean read(@NonNull Path target) {
        // Delegates with withoutArtwork false, so the cover image is decoded as well as the text
        // tags.
        return read(target, false);
    }

    /**
     * ファイルからメタデータを読み込みます。
     *
     * @param target         操作対象のファイルパス
     * @param withoutArtwork カバーアート無し
     * @return 操作完了の場合はtrue,操作失敗の場合はfalse
     */
    public Boolean read(@NonNull Path target, @NonNull Boolean withoutArtwork) {
        try {
            final File file = target.toFile();

            // 対応している拡張子か確認
            final var fileType = SupportedFileExtension.ofFile(file);
            // Types that carry no metadata here, aac and wav, count as success and leave every
            // property unchanged. An extension outside the enum makes ofFile throw
            // IllegalArgumentException, which this method does not catch.
            if (!fileType.isMetadataSupported()) {
                return true;
            }

            // メタデータを読み込み
            final AudioFile audioFile = AudioFileIO.read(file);
            final Tag tag = audioFile.getTag();
            // Each listed key is copied with getFirst. A failure on one field, including a null
            // tag, is logged and skipped, so the loop goes on and read still returns true.
            map.entrySet().stream().forEach(item -> {
                try {
                    // 各項目を取り出して変数に格納
                    final String value = tag.getFirst(item.getKey());
                    // Sets the property unconditionally, replacing any value an earlier read or
                    // setter left there.
                    item.getValue().set(value);
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            });

            // Callers that need only text tags skip decoding the image, and coverArt then keeps
            // its previous value.
            if (!withoutArtwork) {
                // カバーアートを取り出して変数に格納
                try {
                    final Artwork artwork = tag.getFirstArtwork();
                    if (Objects.nonNull(artwork)) {
                        // カバーアートを取り出して変数に格納
                        final byte[] byteData = artwork.getBinaryData();
                        final InputStream inputStream = new ByteArrayInputStream(byteData);
                        // ImageIO.read returns null when no installed reader understands the
                        // bytes, which leaves coverArt null.
                        final BufferedImage bufferedImage = ImageIO.read(inputStream);
                        coverArt.set(bufferedImage);
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
            return true;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // Read and tag errors from the library become false; exceptions of any other type
            // propagate to the caller.
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * ファイルにメタデータを書き込みます。
     *
     * @param target 操作対象のファイルパス
     * @return 操作完了の場合はtrue,操作失敗の場合はfalse
     */
    public Boolean write(@NonNull Path target) {
        try {
            final File file = target.toFile();

            // 対応している拡張子か確認
            final var fileType = SupportedFileExtension.ofFile(file);
            // Unsupported metadata types succeed without opening the file, so nothing is written.
            if (!fileType.isMetadataSupported()) {
                return true;
            }

            // タグ付け準備
            // A file without a tag gets a new one of its format's default kind.
            final AudioFile audioFile = AudioFileIO.read(file);
            final Tag tag = audioFile.getTagOrCreateAndSetDefault();

            // Only non-null property values are written. A MetaData built by of(Library), whose
            // comment is null, therefore leaves the file's existing comment in place. A value the
            // tag format rejects is logged, and the remaining fields are still written.
            map.entrySet().stream().forEach(item -> {
                try {
                    // 各項目にライブラリ情報を追加
                    if (Objects.nonNull(item.getValue()) && Objects.nonNull(item.getValue().get())) {
                        tag.setField(item.getKey(), item.getValue().get());
                    }
                } catch (FieldDataInvalidException | UnsupportedOperationException e) {
                    log.warn(e.getMessage(), e);
                }
            });

            // カバーアートを追加
            if (Objects.nonNull(coverArt.get())) {
                // The image is turned into bytes by Util and stored as one artwork labelled
                // image/png with the default picture type.
                final byte[] byteArray = Util.bufferedImageToByteArray(coverArt.get());
                final Artwork artwork = ArtworkFactory.getNew();
                artwork.setBinaryData(byteArray);
                artwork.setMimeType("image/png");
                artwork.setPictureType(PictureTypes.DEFAULT_ID);
                tag.setField(artwork);
            }

            audioFile.setTag(tag);
            // Nothing on disk changes until commit writes the edited tag back to the same file.
            audioFile.commit();
            return true;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException
                | CannotWriteException e) {
            // Any read, tag or write failure is logged and returns false; an exception raised
            // before commit leaves the file as it was.
            log.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copies only title, artist, album and genre. Comment and cover art stay null, so a later
     * write keeps those tags as they already are in the file.
     */
    public static MetaData of(@NonNull Library library) {
        final MetaData meta = new MetaData();
        meta.title.set(library.getTitle());
        meta.artist.set(library.getArtist());
        meta.album.set(library.getAlbum());
        meta.genre.set(library.getGenre());
        return meta;
    }

    /**
     * Turns both a false result and any exception from read into an empty Optional. For example,
     * song.MP3 fails the case-sensitive enum lookup in ofFile, and the IllegalArgumentException
     * ends up here. An aac file yields a MetaData whose properties are all null, because read
     * succeeds without reading anything.
     */
    public static Optional<MetaData> of(@NonNull Path target) {
        try {
            final MetaData meta = new MetaData();
            if (meta.read(target)) {
                return Optional.of(meta);
            } else {
                return Optional.empty();
            }
        } catch (Exception e) {
            // A NullPointerException is logged together with the target path, other exceptions by
            // message only.
            if (e instanceof NullPointerException) {
                log.error("invalid file format: " + target.toString(), e.getMessage(), e);
            } else {
                log.error(e.getMessage(), e);
            }
            return Optional.empty();
        }
    }

    /**
     * Unlike the Library variant, this one also carries the cover art, so write puts artwork into
     * the file when the import model holds an image; comment still stays null.
     */
    public static MetaData of(@NonNull ImportModel importProperty) {
        final MetaData meta = new MetaData();
        meta.title.set(importProperty.getTitle());
        meta.artist.set(importProperty.getArtist());
        meta.album.set(importProperty.getAlbum());
        meta.genre.set(importProperty.getGenre());
        meta.coverArt.set(importProperty.getCoverArt());
        return meta;
    }
}
