/*
 * Holds an editable copy of a reserved recording as JavaFX properties that the dialog's tabs bind
 * to, and turns the edited values back into a Record. The constructor accepts only one-time and
 * weekly reservations. It replaces missing text with empty strings, missing weekday flags with
 * false and a missing post-recording action with NOTHING, while missing times and dates stay null.
 * toRecord reads the properties at the moment it is called and picks the builder by the current
 * type, so it should run once editing ends, as the dialog does on OK. Activation and Setting are
 * only stored and exposed through getters.
 */
package com.fennenex.netradio.desktop.ui.dialogs.editreserved;

import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.util.Util;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditReservedModel {

	@Getter
	private final Activation activation;

	@Getter
	private final Setting setting;


	private final StringProperty id = new SimpleStringProperty();
	private final ObjectProperty<RecordType> type = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty title = new SimpleStringProperty();
	private final StringProperty artist = new SimpleStringProperty();
	private final StringProperty album = new SimpleStringProperty();
	private final StringProperty genre = new SimpleStringProperty();
	private final StringProperty comment = new SimpleStringProperty();
	private final ObjectProperty<Image> artwork = new SimpleObjectProperty<>();
	private final ObjectProperty<RecordState> lastStatus = new SimpleObjectProperty<>();
	private final ObjectProperty<LocalTime> finishTime = new SimpleObjectProperty<>();
	private final ObjectProperty<LocalTime> startTime = new SimpleObjectProperty<>();
	private final ObjectProperty<LocalDate> recordingDate = new SimpleObjectProperty<>();
	private final StringProperty fileName = new SimpleStringProperty();
	/**
	 * Weekday flags start false and are reset to false by the constructor when the record has
	 * none; only the weekly builder reads them.
	 */
	private final BooleanProperty isSunday = new SimpleBooleanProperty(false);
	private final BooleanProperty isMonday = new SimpleBooleanProperty(false);
	private final BooleanProperty isTuesday = new SimpleBooleanProperty(false);
	private final BooleanProperty isWednesday = new SimpleBooleanProperty(false);
	private final BooleanProperty isThursday = new SimpleBooleanProperty(false);
	private final BooleanProperty isFriday = new SimpleBooleanProperty(false);
	private final BooleanProperty isSaturday = new SimpleBooleanProperty(false);
	/**
	 * The constructor overwrites these starting values for every record: a record without a
	 * commencement or period leaves the property null rather than today or a year ahead.
	 */
	private final ObjectProperty<LocalDate> commencement = new SimpleObjectProperty<>(LocalDate.now());
	private final ObjectProperty<LocalDate> period = new SimpleObjectProperty<>(LocalDate.now().plusYears(1));
	private final StringProperty channelCode = new SimpleStringProperty();
	private final StringProperty channelName = new SimpleStringProperty();
	private final StringProperty areaCode = new SimpleStringProperty();
	private final StringProperty broadcasterCode = new SimpleStringProperty();
	private final StringProperty m3u8 = new SimpleStringProperty();

	private final ObjectProperty<RunWhenCompleteRecording> runWhenCompleteRecording =
			new SimpleObjectProperty<>();

	/**
	 * Exposed read-only: the id loaded from the record is passed unchanged to the builder by
	 * toRecord.
	 */
	public ReadOnlyStringProperty idProperty() {
		return id;
	}

	public ObjectProperty<RecordType> typeProperty() {
		return type;
	}

	public StringProperty nameProperty() {
		return name;
	}

	public StringProperty titleProperty() {
		return title;
	}

	public StringProperty artistProperty() {
		return artist;
	}

	public StringProperty albumProperty() {
		return album;
	}

	public StringProperty genreProperty() {
		return genre;
	}

	public StringProperty commentProperty() {
		return comment;
	}

	public ObjectProperty<Image> artworkProperty() {
		return artwork;
	}

	/**
	 * Read-only and loaded from the record, but neither builder call in toRecord receives it, so
	 * the rebuilt Record gets no status from this model.
	 */
	public ReadOnlyObjectProperty<RecordState> lastStatusProperty() {
		return lastStatus;
	}

	public ObjectProperty<LocalTime> finishTimeProperty() {
		return finishTime;
	}

	public ObjectProperty<LocalTime> startTimeProperty() {
		return startTime;
	}

	public ObjectProperty<LocalDate> recordingDateProperty() {
		return recordingDate;
	}

	public StringProperty fileNameProperty() {
		return fileName;
	}

	public BooleanProperty isSundayProperty() {
		return isSunday;
	}

	public BooleanProperty isMondayProperty() {
		return isMonday;
	}

	public BooleanProperty isTuesdayProperty() {
		return isTuesday;
	}

	public BooleanProperty isWednesdayProperty() {
		return isWednesday;
	}

	public BooleanProperty isThursdayProperty() {
		return isThursday;
	}

	public BooleanProperty isFridayProperty() {
		return isFriday;
	}

	public BooleanProperty isSaturdayProperty() {
		return isSaturday;
	}

	public ObjectProperty<LocalDate> commencementProperty() {
		return commencement;
	}

	public ObjectProperty<LocalDate> periodProperty() {
		return period;
	}

	/**
	 * The channel and stream fields are read-only to callers; the values set by the constructor go
	 * back through toRecord unchanged.
	 */
	public final ReadOnlyStringProperty channelCodeProperty() {
		return channelCode;
	}

	public ReadOnlyStringProperty channelNameProperty() {
		return channelName;
	}

	public final ReadOnlyStringProperty areaCodeProperty() {
		return areaCode;
	}

	public final ReadOnlyStringProperty broadcasterCodeProperty() {
		return broadcasterCode;
	}

	public final ReadOnlyStringProperty m3u8Property() {
		return m3u8;
	}

	public ObjectProperty<RunWhenCompleteRecording> runWhenCompleteRecordingProperty() {
		return runWhenCompleteRecording;
	}

	/**
	 * Copies every field of the record into the properties; a null argument is rejected by Lombok
	 * with a NullPointerException before anything is set.
	 */
	public EditReservedModel(@NonNull Record record, @NonNull Activation activation,
			@NonNull Setting setting) {

		this.activation = activation;
		this.setting = setting;

		this.id.set(record.getId());

		// 必須項目
		if (record.getType().equals(RecordType.RESERVE_ONCE)
				|| record.getType().equals(RecordType.RESERVE_EVERY_WEEK)) {
			this.type.set(record.getType());
		} else {
			throw new IllegalArgumentException();
		}

		this.lastStatus.set(record.getLastStatus());

		// null許容項目
		Optional.ofNullable(record.getName()).ifPresentOrElse(this.name::set, () -> this.name.set(""));

		Optional.ofNullable(record.getTitle()).ifPresentOrElse(this.title::set, () -> this.title.set(""));

		Optional.ofNullable(record.getArtist()).ifPresentOrElse(this.artist::set, () -> this.artist.set(""));

		Optional.ofNullable(record.getAlbum()).ifPresentOrElse(this.album::set, () -> this.album.set(""));

		Optional.ofNullable(record.getGenre()).ifPresentOrElse(this.genre::set, () -> this.genre.set(""));

		Optional.ofNullable(record.getComment()).ifPresentOrElse(this.comment::set, () -> this.comment.set(""));

		// decode the stored artwork bytes into an image
		Optional.ofNullable(record.getArtwork())
				.ifPresentOrElse((artwork) -> this.artwork.set(new Image(new ByteArrayInputStream(artwork))),
						() -> this.artwork.set(null));

		// The times and the one-time recording date have no fallback and stay null when absent.
		Optional.ofNullable(record.getFinishLocalTime()).ifPresentOrElse(this.finishTime::set,
				() -> this.finishTime.set(null));

		Optional.ofNullable(record.getStartLocalTime()).ifPresentOrElse(this.startTime::set,
				() -> this.startTime.set(null));

		Optional.ofNullable(record.getRecordingLocalDate()).ifPresentOrElse(this.recordingDate::set,
				() -> this.recordingDate.set(null));

		Optional.ofNullable(record.getFileName()).ifPresentOrElse(this.fileName::set, () -> this.fileName.set(""));

		// For a record with only Monday set and the other six flags null, Monday becomes true and
		// the rest become false.
		Optional.ofNullable(record.getIsSunday()).ifPresentOrElse(this.isSunday::set,
				() -> this.isSunday.set(false));

		Optional.ofNullable(record.getIsMonday()).ifPresentOrElse(this.isMonday::set,
				() -> this.isMonday.set(false));

		Optional.ofNullable(record.getIsTuesday()).ifPresentOrElse(this.isTuesday::set,
				() -> this.isTuesday.set(false));

		Optional.ofNullable(record.getIsWednesday()).ifPresentOrElse(this.isWednesday::set,
				() -> this.isWednesday.set(false));

		Optional.ofNullable(record.getIsThursday()).ifPresentOrElse(this.isThursday::set,
				() -> this.isThursday.set(false));

		Optional.ofNullable(record.getIsFriday()).ifPresentOrElse(this.isFriday::set,
				() -> this.isFriday.set(false));

		Optional.ofNullable(record.getIsSaturday()).ifPresentOrElse(this.isSaturday::set,
				() -> this.isSaturday.set(false));

		// Only the date part is kept, through toLocalDate, so toRecord hands LocalDate values back
		// to the weekly builder.
		Optional.ofNullable(record.getCommencement()).ifPresentOrElse(value -> this.commencement
				.set(value.toLocalDate()), () -> this.commencement.set(null));

		Optional.ofNullable(record.getPeriod())
				.ifPresentOrElse(value -> this.period.set(value.toLocalDate()), () -> this.period.set(null));

		Optional.ofNullable(record.getChannelCode()).ifPresentOrElse(this.channelCode::set,
				() -> this.channelCode.set(""));

		Optional.ofNullable(record.getChannelName()).ifPresentOrElse(this.channelName::set,
				() -> this.channelName.set(""));

		Optional.ofNullable(record.getAreaCode()).ifPresentOrElse(this.areaCode::set, () -> this.areaCode.set(""));

		Optional.ofNullable(record.getBroadcasterCode()).ifPresentOrElse(this.broadcasterCode::set,
				() -> this.broadcasterCode.set(""));

		Optional.ofNullable(record.getM3u8()).ifPresentOrElse(this.m3u8::set, () -> this.m3u8.set(""));

		// A missing post-recording action defaults to NOTHING, so a record that lacked one is
		// rebuilt with NOTHING.
		Optional.ofNullable(record.getRunWhenCompleteRecording())
				.ifPresentOrElse(this.runWhenCompleteRecording::set,
						() -> this.runWhenCompleteRecording.set(RunWhenCompleteRecording.NOTHING));


	}


	/**
	 * Builds a new Record from the properties as they are now; the builder is chosen by the
	 * current type, not by the type the record was loaded with.
	 */
	public Record toRecord() {

		// Artwork is re-encoded from the Image through Util.imageToByteArray; an empty property
		// gives null bytes.
		byte[] artwork = Objects.isNull(this.artwork.get()) ? null : Util.imageToByteArray(this.artwork.get());
		RecordType type = this.type.get();

		// A one-time reservation takes recordingDate and ignores the weekday flags, commencement
		// and period.
		if (type.equals(RecordType.RESERVE_ONCE)) {
			return Record.builder.reserveOnce(id.get(), name.get(), title.get(), artist.get(), album.get(),
					genre.get(), comment.get(), artwork, finishTime.get(), startTime.get(),
					recordingDate.get(), channelCode.get(), channelName.get(), areaCode.get(),
					broadcasterCode.get(), fileName.get(), runWhenCompleteRecording.get());
		}

		// A weekly reservation takes the weekday flags and the commencement-to-period window but
		// not recordingDate.
		if (type.equals(RecordType.RESERVE_EVERY_WEEK)) {
			return Record.builder.reserveEveryWeek(id.get(), name.get(), title.get(), artist.get(), album.get(),
					genre.get(), comment.get(), artwork, finishTime.get(), startTime.get(), fileName.get(),
					isSunday.get(), isMonday.get(), isTuesday.get(), isWednesday.get(), isThursday.get(),
					isFriday.get(), isSaturday.get(), commencement.get(), period.get(), channelCode.get(),
					channelName.get(), areaCode.get(), broadcasterCode.get(),
					runWhenCompleteRecording.get());
		}

		// Reached only when typeProperty has been set to a non-reservation type after
		// construction; a null type already fails at the first equals.
		throw new IllegalStateException();
	}

}
