/*
 * Base for the recorders: it holds the shared services and one MetaData instance, which
 * setMetaData fills during start and finishing writes into the temporary file on completion.
 * Subclasses report the end of a run through accept, which forwards to the optional Callback.
 * calculateOutputPath and finishing both produce legal, length-limited file names; finishing also
 * avoids existing names by adding numbered suffixes. of picks YTDlpRecorder for on-demand records
 * and FFmpegRecorder otherwise.
 */
package com.fennenex.netradio.desktop.service.radio.recorder;

import com.fennenex.netradio.desktop.Config;
import com.fennenex.netradio.desktop.model.MetaData;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.tagconverter.BasicTagConverter;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public abstract class Recorder implements Consumer<Boolean> {
    public interface Callback {
        void done(boolean isSuccess);
    }

    final Setting setting;
    final Activation activation;
    final Records records;
    /**
     * One instance per recorder; its setters are called only for non-empty tags, so a value set by
     * an earlier call is kept when a later tag is empty.
     */
    final MetaData metaData = new MetaData();

    @Setter
    Callback callback = null;


    protected Recorder(Setting setting, Activation activation, Records records) {
        this.setting = setting;
        this.activation = activation;
        this.records = records;
    }

    public abstract Record getRecord();

    public abstract Path getOutput();

    public abstract Boolean isRecording();

    public abstract Boolean isCancelled();

    public abstract void start(@NonNull final Record target, @NonNull final URI uri, Map<String, String> headers, final Program program);

    public abstract Boolean stop();

    @Override
    public void accept(Boolean isSuccess) {
        if (Objects.nonNull(callback)) {
            callback.done(isSuccess);
        }
    }

    protected void setMetaData(@NonNull final Record record, Program program) {
        String title = record.getTitle();
        String artist = record.getArtist();
        String album = record.getAlbum();
        String genre = record.getGenre();
        String comment = record.getComment();

        // With a program, each tag and (in calculateOutputPath) the file name are passed through a
        // BasicTagConverter built from the program's recordable item.
        if (Objects.nonNull(program)) {
            BasicTagConverter converter = new BasicTagConverter(program.toRecordableItem());

            title = converter.toString(title);
            artist = converter.toString(artist);
            album = converter.toString(album);
            genre = converter.toString(genre);
            comment = converter.toString(comment);
        }

        if (!Util.isNullOrEmpty(title)) {
            metaData.setTitle(title);
        }
        if (!Util.isNullOrEmpty(artist)) {
            metaData.setArtist(artist);
        }
        if (!Util.isNullOrEmpty(album)) {
            metaData.setAlbum(album);
        }
        if (!Util.isNullOrEmpty(genre)) {
            metaData.setGenre(genre);
        }
        if (!Util.isNullOrEmpty(comment)) {
            metaData.setComment(comment);
        }

        try {
            byte[] artwork = record.getArtwork();
            if (Objects.nonNull(artwork)) {
                // ImageIO.read returns null for a format it cannot decode, which leaves cover art
                // unset just like the IOException path.
                metaData.setCoverArt(ImageIO.read(new ByteArrayInputStream(record.getArtwork())));
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            metaData.setCoverArt(null);
        }
    }

    protected Path calculateOutputPath(@NonNull final Record record, Program program) {
        String fileName = record.getFileName();

        if (Objects.nonNull(program)) {
            BasicTagConverter converter = new BasicTagConverter(program.toRecordableItem());
            fileName = converter.toString(fileName);
        }

        org.apache.commons.io.FileSystem fileSystem = org.apache.commons.io.FileSystem.getCurrent();
        // Characters illegal on the current file system are replaced with '_'.
        fileName = fileSystem.toLegalFileName(fileName, '_');
        if (fileName.length() > Config.MAX_FILENAME_LENGTH) {
            String extension = FilenameUtils.getExtension(fileName);
            // 200 characters - ".{extension}" - length
            fileName = fileName.substring(0, Config.MAX_FILENAME_LENGTH - (extension.length() + 1)) + "." + extension;
        }

        return Paths.get(setting.getSaveFolderPath(), fileName);
    }

    protected Path finishing(URI temp, LocalDateTime onAirDateTime, Path outputPath) throws IOException {
        Path path = Paths.get(temp);
        // Tags are written before the move; on failure nothing is moved and the temporary file
        // stays where it is.
        if (!metaData.write(path)) {
            throw new IOException("write metadata failed");
        }

        Path parent = outputPath.getParent();
        if (parent != null && !parent.toFile().exists()) {
            Files.createDirectories(parent);
        }

        org.apache.commons.io.FileSystem fileSystem = org.apache.commons.io.FileSystem.getCurrent();

        // Only the last name component is sanitized; the folder part is taken as given.
        String fileName = fileSystem.toLegalFileName(FilenameUtils.getName(outputPath.toString()), '_');

        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        String outputFolder = FilenameUtils.getFullPath(outputPath.toString());

        // コピー先に同名のファイルがある場合の処理
        // 同じファイル名がある場合、ファイル名の末尾に適切な番号を付加する
        Charset charset = Platform.isWindows() ? Charset.forName("SJIS") : StandardCharsets.UTF_8;

        // ファイル名のByte数が200を超えないように桁制御
        int index = 2;
        int extLength = ext.getBytes(charset).length;
        int minLength = 1 + extLength;
        int i = baseName.getBytes(charset).length + minLength;
        // Trims one character at a time until base + "." + extension fits; for "m4a", minLength is
        // 4, so the base may use at most 196 bytes.
        while (i > 200) {
            baseName = baseName.substring(0, baseName.length() - 1);
            i = baseName.getBytes(charset).length + minLength;
        }

        Path copyPath;
        copyPath = Paths.get(outputFolder, baseName + "." + ext);

        // Tries "show 2.m4a", then "show 3.m4a", and so on; the suffix already contains the dot,
        // and the base is trimmed again because the suffix is longer, with trimming carried over
        // between tries.
        while (copyPath.toFile().exists()) {
            String suffix = String.format(" %d.", index++);
            minLength = suffix.getBytes(charset).length + extLength;

            i = baseName.getBytes(charset).length + minLength;
            while (i > 200) {
                baseName = baseName.substring(0, baseName.length() - 1);
                i = baseName.getBytes(charset).length + minLength;
            }

            copyPath = Paths.get(outputFolder, baseName + suffix + ext);
        }

        Files.move(Paths.get(temp), copyPath, StandardCopyOption.REPLACE_EXISTING);
        // The on-air time is read at a fixed UTC+9 offset, whatever the system time zone is.
        copyPath.toFile().setLastModified(onAirDateTime.toInstant(ZoneOffset.ofHours(9)).toEpochMilli());

        // if windows
        if(Platform.isWindows()){
            // The creation-time attribute is set only on Windows; elsewhere only the modification
            // time changes.
            Files.setAttribute(copyPath, "creationTime", FileTime.from(onAirDateTime.toInstant(ZoneOffset.ofHours(9))));
        }

        return copyPath;
    }

    public static Recorder of(Setting setting, Activation activation, Records records, RecordType type) {
        // Only the on-demand type maps to YTDlpRecorder; every other type, including any added
        // later, falls through to FFmpegRecorder.
        switch (type) {
            case RECORD_RADIRU2_ON_DEMAND:
                return new YTDlpRecorder(setting, activation, records);
        }

        return new FFmpegRecorder(setting, activation, records);
    }

}
