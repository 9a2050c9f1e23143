/*
 * Holds the editable state of the record dialog as JavaFX properties and turns that state into a
 * Record. The constructor converts the given item to a RecordableItem once and copies its channel
 * name and its start and finish times. For an expired trial it also shortens the finish time.
 * Dialog tabs then bind their controls to these properties. toRecord validates the fields and uses
 * the dialog type and the one-day flag to pick one of five Record builder calls: a one-time
 * reservation, time-free, now on air, weekly, or on-demand. When validation fails, it throws
 * IllegalArgumentException with a Japanese message meant for the user.
 */
package com.fennenex.netradio.desktop.ui.dialogs.record;

import com.fennenex.netradio.desktop.model.ConvertibleToRecordableItem;
import com.fennenex.netradio.desktop.model.RecordableItem;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.util.Util;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordDialogModel {

    /**
     * Longest recording, in minutes, allowed under an expired trial. The constructor pulls any
     * later finish time back to the start time plus this value.
     */
    public static int MAX_RECORDING_MINUTES_WHEN_EXPIRED = 15;
    /**
     * Computed once when the class initialises, so it holds 15 * 60 = 900 and does not follow
     * later assignments to the minute field.
     */
    public static int MAX_RECORDING_SECONDS_WHEN_EXPIRED = MAX_RECORDING_MINUTES_WHEN_EXPIRED * 60;

    /**
     * Chooses which branch of toRecord builds the Record, and stays fixed for the life of the
     * model.
     */
    @Getter private final RecordDialogType recordDialogType;
    /**
     * Converted once in the constructor. Channel, area and broadcaster codes, as well as the
     * on-demand date and m3u8 URL, are read from this item rather than from the editable
     * properties.
     */
    @Getter private final RecordableItem recordableItem;
    /**
     * Read only in the constructor, to detect an expired trial.
     */
    @Getter private final Activation activation;
    @Getter private final Setting setting;


    /**
     * The properties below are the dialog's editable state. Every getter and setter goes through
     * the property object, so bound controls and code calling the accessors see the same value.
     */
    private final StringProperty recordName = new SimpleStringProperty();
    private final StringProperty channelName = new SimpleStringProperty();
    private final ObjectProperty<LocalTime> startTime = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalTime> finishTime = new SimpleObjectProperty<>();
    /**
     * True by default. toRecord reads this flag, not isWeekly, to choose between a one-day
     * recording and a weekly one.
     */
    private final BooleanProperty isOneDay = new SimpleBooleanProperty(true);
    private final BooleanProperty isWeekly = new SimpleBooleanProperty(false);
    private final ObjectProperty<LocalDate> date = new SimpleObjectProperty<>();
    private final BooleanProperty isSunday = new SimpleBooleanProperty(false);
    private final BooleanProperty isMonday = new SimpleBooleanProperty(false);
    private final BooleanProperty isTuesday = new SimpleBooleanProperty(false);
    private final BooleanProperty isWednesday = new SimpleBooleanProperty(false);
    private final BooleanProperty isThursday = new SimpleBooleanProperty(false);
    private final BooleanProperty isFriday = new SimpleBooleanProperty(false);
    private final BooleanProperty isSaturday = new SimpleBooleanProperty(false);
    /**
     * The weekly period defaults to today through ten years from today, both read from the clock
     * when the model is built.
     */
    private final ObjectProperty<LocalDate> from = new SimpleObjectProperty<>(LocalDate.now());
    private final ObjectProperty<LocalDate> to = new SimpleObjectProperty<>(LocalDate.now().plusYears(10));

    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty artist = new SimpleStringProperty();
    private final StringProperty album = new SimpleStringProperty();
    private final StringProperty genre = new SimpleStringProperty();
    private final ObjectProperty<BufferedImage> artwork = new SimpleObjectProperty<>();
    private final StringProperty comment = new SimpleStringProperty();
    private final StringProperty fileName = new SimpleStringProperty();
    /**
     * Starts as NOTHING, so toRecord has an action to pass on unless a caller sets one explicitly.
     */
    private final ObjectProperty<RunWhenCompleteRecording> runWhenCompleteRecording = new SimpleObjectProperty<>(RunWhenCompleteRecording.NOTHING);


    /**
     * Lombok's NonNull checks reject null arguments before any field is assigned.
     */
    public RecordDialogModel(
            @NonNull RecordDialogType recordDialogType,
            @NonNull ConvertibleToRecordableItem item,
            @NonNull Activation activation,
            @NonNull Setting setting
    ) {
        this.recordDialogType = recordDialogType;
        // The conversion happens only here; every later read of item data goes through this stored
        // RecordableItem.
        this.recordableItem = item.toRecordableItem();
        this.activation = activation;
        this.setting = setting;

        this.setChannelName(recordableItem.getChannelName());

        // A missing start or finish time leaves the property null, which toRecord rejects for
        // program-list recordings.
        Optional<LocalTime> startTime = recordableItem.getStartTime();

        if (startTime.isPresent()) {
            this.setStartTime(startTime.get());
        } else {
            this.setStartTime(null);
        }

        Optional<LocalTime> finishTime = recordableItem.getFinishTime();

        if (finishTime.isPresent()) {
            LocalTime time = finishTime.get();
            // Under an expired trial, a finish more than the cap past the start is pulled back.
            // Example: start 10:00 with finish 11:00 becomes 10:15, while finish 10:10 is kept.
            // The cap applies only when a start time exists.
            if (this.activation.getStatus().equals(Activation.State.EXPIRED_TRIAL) &&
                startTime.isPresent() && time.isAfter(startTime.get().plusMinutes(MAX_RECORDING_MINUTES_WHEN_EXPIRED))) {
                // Reads the start back from the property set just above, which holds the same
                // value as the Optional.
                time = this.getStartTime().plusMinutes(MAX_RECORDING_MINUTES_WHEN_EXPIRED);
            }
            this.setFinishTime(time);
        } else {
            this.setFinishTime((null));
        }
    }


    public StringProperty recordNameProperty() { return this.recordName;}
    public String getRecordName() { return this.recordNameProperty().get(); }
    public void setRecordName(final String recordName) {
        this.recordNameProperty().set(recordName);
    }

    public StringProperty channelNameProperty() { return this.channelName;}
    public String getChannelName() { return this.channelNameProperty().get(); }
    public void setChannelName(final String channelName) {
        this.channelNameProperty().set(channelName);
    }

    public ObjectProperty<LocalTime> startTimeProperty() { return this.startTime;}
    public LocalTime getStartTime() { return this.startTimeProperty().get(); }
    public void setStartTime(final LocalTime time) { this.startTimeProperty().set(time); }

    public ObjectProperty<LocalTime> finishTimeProperty() { return this.finishTime;}
    public LocalTime getFinishTime() { return this.finishTimeProperty().get(); }
    public void setFinishTime(final LocalTime time) { this.finishTimeProperty().set(time); }

    public BooleanProperty isOneDayProperty() { return this.isOneDay;}
    /**
     * Returns the property's primitive value boxed, so the result is never null.
     */
    public Boolean getIsOneDay() { return this.isOneDayProperty().get(); }
    public void setIsOneDay(final Boolean isOneDay) {
        this.isOneDayProperty().set(isOneDay);
    }

    public BooleanProperty isWeeklyProperty() { return this.isWeekly;}
    public Boolean getIsWeekly() { return this.isWeeklyProperty().get(); }
    public void setIsWeekly(final Boolean isWeekly) {
        this.isWeeklyProperty().set(isWeekly);
    }

    public ObjectProperty<LocalDate> dateProperty() { return this.date;}
    public LocalDate getDate() { return this.dateProperty().get(); }
    public void setDate(final LocalDate date) { this.dateProperty().set(date); }

    public BooleanProperty isSundayProperty() { return this.isSunday;}
    public Boolean getIsSunday() { return this.isSundayProperty().get(); }
    public void setIsSunday(final Boolean isSunday) {
        this.isSundayProperty().set(isSunday);
    }

    public BooleanProperty isMondayProperty() { return this.isMonday;}
    public Boolean getIsMonday() { return this.isMondayProperty().get(); }
    public void setIsMonday(final Boolean isMonday) {
        this.isMondayProperty().set(isMonday);
    }

    public BooleanProperty isTuesdayProperty() { return this.isTuesday;}
    public Boolean getIsTuesday() { return this.isTuesdayProperty().get(); }
    public void setIsTuesday(final Boolean isTuesday) {
        this.isTuesdayProperty().set(isTuesday);
    }

    public BooleanProperty isWednesdayProperty() { return this.isWednesday;}
    public Boolean getIsWednesday() { return this.isWednesdayProperty().get(); }
    public void setIsWednesday(final Boolean isWednesday) {
        this.isWednesdayProperty().set(isWednesday);
    }

    public BooleanProperty isThursdayProperty() { return this.isThursday;}
    public Boolean getIsThursday() { return this.isThursdayProperty().get(); }
    public void setIsThursday(final Boolean isThursday) {
        this.isThursdayProperty().set(isThursday);
    }

    public BooleanProperty isFridayProperty() { return this.isFriday;}
    public Boolean getIsFriday() { return this.isFridayProperty().get(); }
    public void setIsFriday(final Boolean isFriday) {
        this.isFridayProperty().set(isFriday);
    }

    public BooleanProperty isSaturdayProperty() { return this.isSaturday;}
    public Boolean getIsSaturday() { return this.isSaturdayProperty().get(); }
    public void setIsSaturday(final Boolean isSaturday) {
        this.isSaturdayProperty().set(isSaturday);
    }

    public ObjectProperty<LocalDate> fromProperty() { return this.from;}
    public LocalDate getFrom() { return this.fromProperty().get(); }
    public void setFrom(final LocalDate from) { this.fromProperty().set(from); }

    public ObjectProperty<LocalDate> toProperty() { return this.to;}
    public LocalDate getTo() { return this.toProperty().get(); }
    public void setTo(final LocalDate to) { this.toProperty().set(to); }

    public StringProperty titleProperty() { return this.title;}
    public String getTitle() { return this.titleProperty().get(); }
    public void setTitle(final String title) {
        this.titleProperty().set(title);
    }

    public StringProperty artistProperty() { return this.artist;}
    public String getArtist() { return this.artistProperty().get(); }
    public void setArtist(final String artist) {
        this.artistProperty().set(artist);
    }

    public StringProperty albumProperty() { return this.album;}
    public String getAlbum() { return this.albumProperty().get(); }
    public void setAlbum(final String album) {
        this.albumProperty().set(album);
    }

    public StringProperty genreProperty() { return this.genre;}
    public String getGenre() { return this.genreProperty().get(); }
    public void setGenre(final String genre) {
        this.genreProperty().set(genre);
    }

    public ObjectProperty<BufferedImage> artworkProperty() { return this.artwork;}
    public BufferedImage getArtwork() { return this.artworkProperty().get(); }
    public void setArtwork(final BufferedImage artwork) {
        this.artworkProperty().set(artwork);
    }

    public StringProperty commentProperty() { return this.comment;}
    public String getComment() { return this.commentProperty().get(); }
    public void setComment(final String comment) {
        this.commentProperty().set(comment);
    }

    public StringProperty fileNameProperty() { return this.fileName;}
    public String getFileName() { return this.fileNameProperty().get(); }
    public void setFileName(final String fileName) {
        this.fileNameProperty().set(fileName);
    }

    public ObjectProperty<RunWhenCompleteRecording> runWhenCompleteRecordingProperty() {
        return this.runWhenCompleteRecording;
    }

    public RunWhenCompleteRecording getRunWhenCompleteRecording() {
        return this.runWhenCompleteRecordingProperty().get();
    }

    /**
     * Writes the runWhenCompleteRecording property, which toRecord passes to every builder.
     */
    public void setFinishedAction(final RunWhenCompleteRecording finishedAction) {
        this.runWhenCompleteRecordingProperty().set(finishedAction);
    }

    /**
     * Reads the state without changing it. It validates in a fixed order: record name, then file
     * name, then the fields specific to the dialog type. It throws at the first failure, so the
     * user sees one message at a time.
     */
    public Record toRecord() throws IllegalArgumentException {
        // The builders receive artwork as bytes, or null when no image is set.
        byte[] artwork = null;
        if (Objects.nonNull(this.getArtwork())) {
            artwork = Util.bufferedImageToByteArray(this.getArtwork());
        }

        // Channel, area and broadcaster codes come from the recordable item. The channel name here
        // is also the item's, not the channelName property.
        String channelCode = getRecordableItem().getChannelCode();
        String channelName = getRecordableItem().getChannelName();
        String areaCode = getRecordableItem().getAreaCode();
        String broadcasterCode = getRecordableItem().getBroadcasterCode();
        Record record = null;

        if (Util.isNullOrEmpty(this.getRecordName())) {
            throw new IllegalArgumentException("録音名は空にできません。再入力してください。");
        }

        final String file = this.getFileName();
        // A name that is only the extension, such as ".m4a" or ".M4A", counts as empty, because
        // the file-name templates end with that extension.
        if (Util.isNullOrEmpty(file) ||
            file.equalsIgnoreCase(".m4a")) {
            throw new IllegalArgumentException("ファイル名は空にできません。再入力してください。");
        }

        // Each case either assigns record or throws, with no fall-through, so exactly one builder
        // runs.
        switch (this.recordDialogType) {
            case PROGRAM_LIST:

                // Both times are required for every program-list recording, whether one-day or
                // weekly.
                if (Objects.isNull(this.getStartTime()) || Objects.isNull(this.getFinishTime())) {
                    throw new IllegalArgumentException("時刻に誤りがあります。再入力してください。");
                } else if (this.getIsOneDay()) {
                    // A one-day recording needs a date to place the start and finish times on.
                    if (Objects.isNull(this.getDate())) {
                        throw new IllegalArgumentException("日付は空にできません。再入力してください。");
                    }

                    // The clock is read once, so the three-way comparison below uses a single
                    // instant.
                    LocalDateTime now = LocalDateTime.now();
                    // A finish not after the start (a show crossing midnight) falls on the next
                    // day, as in Record.
                    LocalDateTime start = LocalDateTime.of(this.getDate(), this.getStartTime());
                    LocalDateTime finish = LocalDateTime.of(this.getDate(), this.getFinishTime());
                    if (!finish.isAfter(start)) {
                        // Example: on date D, start 23:00 and finish 01:00 give start D 23:00 and
                        // finish D+1 01:00. Equal start and finish times give a 24-hour span.
                        finish = finish.plusDays(1);
                    }

                    // A start still ahead picks a reservation, a finish already past picks
                    // time-free, and anything else (now between start and finish, both ends
                    // included) records now. Example with start 10:00 and finish 11:00 today: at
                    // 09:00 reserveOnce, at 12:00 radikoTimeFree, at 10:30 nowOnAir. The reserve
                    // call passes the raw finish, start and date; the now-on-air call passes only
                    // the finish time.
                    if (start.isAfter(now)) {
                        // 予約録音
                        record =  Record.builder.reserveOnce(
                                null,
                                this.getRecordName(),
                                this.getTitle(),
                                this.getArtist(),
                                this.getAlbum(),
                                this.getGenre(),
                                this.getComment(),
                                artwork,
                                this.getFinishTime(),
                                this.getStartTime(),
                                this.getDate(),
                                channelCode,
                                channelName,
                                areaCode,
                                broadcasterCode,
                                this.getFileName(),
                                this.getRunWhenCompleteRecording()
                        );
                    } else if (finish.isBefore(now)) {
                        // タイムフリー
                        record = Record.builder.radikoTimeFree(
                                null,
                                this.getRecordName(),
                                this.getTitle(),
                                this.getArtist(),
                                this.getAlbum(),
                                this.getGenre(),
                                this.getComment(),
                                artwork,
                                finish.toLocalTime(),
                                start.toLocalTime(),
                                start.toLocalDate(),
                                channelCode,
                                channelName,
                                areaCode,
                                broadcasterCode,
                                this.getFileName(),
                                this.getRunWhenCompleteRecording()
                        );
                    } else {
                        // 今すぐ録音
                        record = Record.builder.nowOnAir(
                                null,
                                this.getRecordName(),
                                this.getTitle(),
                                this.getArtist(),
                                this.getAlbum(),
                                this.getGenre(),
                                this.getComment(),
                                artwork,
                                channelCode,
                                channelName,
                                areaCode,
                                broadcasterCode,
                                this.getFinishTime(),
                                this.getFileName(),
                                this.getRunWhenCompleteRecording()
                        );
                    }
                } else {
                    // A weekly recording needs at least one weekday ticked. This check runs before
                    // the period check, so its message wins when both fail.
                    if (
                            !this.getIsSunday() &&
                            !this.getIsMonday() &&
                            !this.getIsTuesday() &&
                            !this.getIsWednesday() &&
                            !this.getIsThursday() &&
                            !this.getIsFriday() &&
                            !this.getIsSaturday()
                    ) {
                        throw new IllegalArgumentException("曜日が1つも選択されていません。再入力してください。");
                    } else if (Objects.isNull(this.getFrom()) || Objects.isNull(this.getTo())) {
                        // from and to start with defaults, so this check fails only after one of
                        // them has been set to null.
                        throw new IllegalArgumentException("期間は空にできません。再入力してください。");
                    }

                    // 毎週録音
                    record = Record.builder.reserveEveryWeek(
                            null,
                            this.getRecordName(),
                            this.getTitle(),
                            this.getArtist(),
                            this.getAlbum(),
                            this.getGenre(),
                            this.getComment(),
                            artwork,
                            this.getFinishTime(),
                            this.getStartTime(),
                            this.getFileName(),
                            this.getIsSunday(),
                            this.getIsMonday(),
                            this.getIsTuesday(),
                            this.getIsWednesday(),
                            this.getIsThursday(),
                            this.getIsFriday(),
                            this.getIsSaturday(),
                            this.getFrom(),
                            this.getTo(),
                            channelCode,
                            channelName,
                            areaCode,
                            broadcasterCode,
                            this.getRunWhenCompleteRecording()
                    );
                }
                // Ends the program-list case; record is assigned on every path that reaches this
                // line.
                break;
            // On-demand recordings ignore the time, one-day date and weekday properties. The
            // broadcast date and m3u8 URL must come from the recordable item.
            case RADIRU2_ON_DEMAND:
                Optional<LocalDate> date = this.getRecordableItem().getDate();
                Optional<String> m3u8 = this.getRecordableItem().getM3u8();

                // The date is checked before the URL, so an item missing both reports the date.
                if (!date.isPresent()) {
                    throw new IllegalArgumentException("放送日が空です");
                } else if (!m3u8.isPresent()) {
                    throw new IllegalArgumentException("m3u8 ファイルの URL が空です");
                }

                record = Record.builder.radiru2OnDemand(
                        null,
                        this.getRecordName(),
                        this.getTitle(),
                        this.getArtist(),
                        this.getAlbum(),
                        this.getGenre(),
                        this.getComment(),
                        artwork,
                        date.get(),
                        channelCode,
                        channelName,
                        areaCode,
                        broadcasterCode,
                        m3u8.get(),
                        this.getFileName(),
                        this.getRunWhenCompleteRecording()
                );
                break;
            // Reached only by a RecordDialogType value without a case above; both current values
            // have one.
            default:
                throw new IllegalArgumentException("不正な RecordDialogType です");
        }

        // Every reachable path either assigned record or threw, so the result is not null.
        return record;
    }
}
