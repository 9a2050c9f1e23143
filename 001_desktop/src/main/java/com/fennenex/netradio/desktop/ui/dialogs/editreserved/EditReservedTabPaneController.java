/*
 * Connects the reservation-editing tab's JavaFX controls to an EditReservedModel so that edits in
 * either place stay in step. init takes the model, binds most fields in both directions and maps
 * two radio-button groups onto the model's schedule type and post-recording action through
 * listeners that read each button's user data. It also adds explanatory notes: one for an expired
 * trial, and others that depend on the operating system (Windows 10 or later, or macOS). dispose
 * must run after init, because it removes those same listeners and bindings from the stored model.
 */
package com.fennenex.netradio.desktop.ui.dialogs.editreserved;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.RecordType;
import com.fennenex.netradio.desktop.model.record.RunWhenCompleteRecording;
import com.fennenex.netradio.desktop.ui.common.InfoGlyphController;
import com.fennenex.netradio.desktop.ui.common.timepicker.TimePickerController;
import com.fennenex.netradio.desktop.util.Util;
import com.sun.jna.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditReservedTabPaneController implements Disposeable {

    // ############################################
    // Fixed Constant
    // ############################################
    private static final String WIN10_SLEEP_FAQ_URL =
            "https://app.example/rd/support/win10-sleep-release";

    // ############################################
    // Model
    // ############################################
    private EditReservedModel model;
    /**
     * Held in fields so that dispose can remove these exact listener instances; a lambda that is
     * not stored somewhere cannot be detached later.
     */
    private ChangeListener<Toggle> scheduleToggleListener;
    private ChangeListener<Toggle> runToggleListener;

    // ############################################
    // Controls
    // ############################################
    @FXML
    private TextField name;
    @FXML
    private VBox secondRow;
    @FXML
    private TextField channelName;
    @FXML
    private TimePickerController startController;
    @FXML
    private TimePickerController finishController;
    @FXML
    private VBox schedule;
    @FXML
    private ToggleGroup scheduleTypeGroup;
    @FXML
    private RadioButton oneDay;
    @FXML
    private DatePicker recordingDate;
    @FXML
    private RadioButton weekly;
    @FXML
    private CheckBox isSunday;
    @FXML
    private CheckBox isMonday;
    @FXML
    private CheckBox isTuesday;
    @FXML
    private CheckBox isWednesday;
    @FXML
    private CheckBox isThursday;
    @FXML
    private CheckBox isFriday;
    @FXML
    private CheckBox isSaturday;
    @FXML
    private DatePicker from;
    @FXML
    private DatePicker to;
    @FXML
    private ToggleGroup runToggleGroup;
    @FXML
    private RadioButton nothing;
    @FXML
    private VBox runWhenComplete;
    @FXML
    private RadioButton sleep;
    @FXML
    private InfoGlyphController sleepInfoController;
    @FXML
    private HBox shutdownBlock;
    @FXML
    private RadioButton shutdown;
    @FXML
    private InfoGlyphController shutdownInfoController;
    @FXML
    private TextField title;
    @FXML
    private TextField artist;
    @FXML
    private TextField album;
    @FXML
    private TextField genre;
    @FXML
    private ImageView artwork;
    @FXML
    private Button choiceArtwork;
    @FXML
    private TextArea comment;
    @FXML
    private TextField fileName;

    // ############################################
    // Public method
    // ############################################
    public void init(EditReservedModel model) {
        // The model is kept because dispose unbinds from the same properties, and it would fail
        // with a null model if init had not run.
        this.model = model;
        this.name.textProperty().bindBidirectional(this.model.nameProperty());
        // The channel name is copied once rather than bound, so later edits in this field do not
        // reach the model and later model changes are not shown.
        this.channelName.setText(this.model.channelNameProperty().getValue());
        this.startController
                .getLocalTimeProperty()
                .bindBidirectional(this.model.startTimeProperty());
        this.finishController
                .getLocalTimeProperty()
                .bindBidirectional(this.model.finishTimeProperty());
        // Each schedule radio button stores its RecordType as user data, and the listener copies
        // the selected button's value into the model type; the inequality check ignores events
        // where the selected toggle did not change.
        this.scheduleToggleListener =
                (observable, oldValue, newValue) -> {
                    if (oldValue != newValue) {
                        this.model.typeProperty()
                                .set((RecordType) newValue.getUserData());
                    }
                };
        this.scheduleTypeGroup
                .selectedToggleProperty()
                .addListener(this.scheduleToggleListener);
        // The listener is registered above, before these setSelected calls, so the initial
        // selection also writes back to the model. For example, if the type is RESERVE_ONCE,
        // oneDay is selected and the same value is written back; for any other type, weekly is
        // selected and the model type becomes RESERVE_EVERY_WEEK.
        final boolean isOneDay =
                this.model.typeProperty().get()
                        .equals(RecordType.RESERVE_ONCE);
        // User data is set before setSelected because selecting fires the listener, which casts
        // getUserData to RecordType.
        this.oneDay.setUserData(RecordType.RESERVE_ONCE);
        this.oneDay.setSelected(isOneDay);
        this.recordingDate
                .valueProperty()
                .bindBidirectional(this.model.recordingDateProperty());
        this.weekly.setUserData(RecordType.RESERVE_EVERY_WEEK);
        this.weekly.setSelected(!isOneDay);
        this.isSunday
                .selectedProperty()
                .bindBidirectional(this.model.isSundayProperty());
        this.isMonday
                .selectedProperty()
                .bindBidirectional(this.model.isMondayProperty());
        this.isTuesday
                .selectedProperty()
                .bindBidirectional(this.model.isTuesdayProperty());
        this.isWednesday
                .selectedProperty()
                .bindBidirectional(this.model.isWednesdayProperty());
        this.isThursday
                .selectedProperty()
                .bindBidirectional(this.model.isThursdayProperty());
        this.isFriday
                .selectedProperty()
                .bindBidirectional(this.model.isFridayProperty());
        this.isSaturday
                .selectedProperty()
                .bindBidirectional(this.model.isSaturdayProperty());
        this.from.valueProperty().bindBidirectional(
                this.model.commencementProperty());
        this.to.valueProperty().bindBidirectional(this.model.periodProperty());
        // This uses the same user-data pattern as the schedule group, but the listener writes a
        // RunWhenCompleteRecording into the model instead.
        this.runToggleListener = (observable, oldValue, newValue) -> {
            if (oldValue != newValue) {
                this.model.runWhenCompleteRecordingProperty().set(
                        (RunWhenCompleteRecording) newValue.getUserData());
            }
        };
        this.runToggleGroup.selectedToggleProperty()
                .addListener(this.runToggleListener);
        this.nothing.setUserData(RunWhenCompleteRecording.NOTHING);
        // A button is selected only when the model's value equals its user data; if the value
        // matches none of the three buttons, the group starts with no selection and the model is
        // left unchanged.
        this.nothing.setSelected(this.model
                .runWhenCompleteRecordingProperty().get()
                        .equals(this.nothing.getUserData()));
        this.sleep.setUserData(RunWhenCompleteRecording.SLEEP);
        this.sleep.setSelected(this.model
                .runWhenCompleteRecordingProperty().get()
                        .equals(this.sleep.getUserData()));
        this.sleepInfoController.setAdjustY(47);
        // The sleep tooltip is built in parts: the base condition is a next schedule starting
        // within six minutes of the recording's end, a clause about sleep being blocked by
        // settings is added on Windows 10 or later, and the closing phrase says the option is then
        // ignored.
        String message = "録音終了から6分以内に始まる次の予定がある場合";
        if (Util.greaterThanOrEqualToWindowsVersion(10, 0, 0)) {
            message += "や設定でスリープがブロックされている場合";
        }
        message += "、この設定は無視されます。";
        this.sleepInfoController.setMessage(message);
        // Shutdown params
        this.shutdown.setUserData(RunWhenCompleteRecording.SHUTDOWN);
        this.shutdown.setSelected(this.model
                .runWhenCompleteRecordingProperty().get()
                        .equals(this.shutdown.getUserData()));
        // The shutdown tooltip says the option is ignored while other reservations are still
        // waiting to record.
        this.shutdownInfoController.setAdjustY(47);
        this.shutdownInfoController.setMessage(
                "他に録音待ちの予約が存在する場合、この設定は無視されます。");
        this.title.textProperty().bindBidirectional(this.model.titleProperty());
        this.artist.textProperty()
                .bindBidirectional(this.model.artistProperty());
        this.album.textProperty().bindBidirectional(this.model.albumProperty());
        this.genre.textProperty().bindBidirectional(this.model.genreProperty());
        this.artwork.imageProperty()
                .bindBidirectional(this.model.artworkProperty());
        // The chooser accepts five image extensions and is owned by the button's window.
        // Cancelling returns null and keeps the current artwork; otherwise the file is loaded from
        // its URI into the model, and the two-way binding then shows it in the ImageView.
        this.choiceArtwork.setOnMouseClicked(e -> {
            final FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters()
                    .addAll(new FileChooser.ExtensionFilter("Image Files",
                            "*.bmp", "*.gif", "*.jpg", "*.jpeg", "*.png"));
            final File file = fileChooser
                    .showOpenDialog(this.choiceArtwork.getParent().getScene().getWindow());
            if (Objects.nonNull(file)) {
                this.model.artworkProperty().set(new Image(file.toURI().toString()));
            }
        });
        this.comment.textProperty()
                .bindBidirectional(this.model.commentProperty());
        this.fileName.textProperty()
                .bindBidirectional(this.model.fileNameProperty());
        // With an expired trial, a grey note is appended under the second row saying that
        // recordings are limited to fifteen minutes.
        if (this.model.getActivation().isExpiredTrial()) {
            final Label note = new Label(
                    "体験版の試用期限が終了しています。録音は最長15分間に制限されます。");
            note.setWrapText(true);
            note.setFont(Font.font(12));
            note.setTextFill(Color.rgb(191, 191, 191));
            this.secondRow.getChildren().add(note);
        }
        // Windows 10 and later
        final boolean isWindows10Later =
                Util.greaterThanOrEqualToWindowsVersion(10, 0, 0);
        if (isWindows10Later) {
            final Label first = new Label("※録音時にスリープを自動的に解除するには");
            first.setTextFill(Color.rgb(191, 191, 191));
            first.setFont(Font.font(12));
            first.setWrapText(true);
            final Hyperlink link = new Hyperlink("スリープ解除タイマーを有効に設定");
            link.setFont(Font.font(12));
            // The link opens in the system browser through java.awt.Desktop; failures are only
            // logged, and the dialog stays open and usable.
            link.setOnAction(event -> {
                try {
                    Desktop.getDesktop()
                            .browse(new URL(WIN10_SLEEP_FAQ_URL).toURI());
                } catch (IOException | URISyntaxException e) {
                    EditReservedTabPaneController.log.error(e.getMessage(), e);
                }
            });
            final Label last = new Label("してください");
            last.setTextFill(Color.rgb(191, 191, 191));
            last.setFont(Font.font(12));
            last.setWrapText(true);
            // A TextFlow keeps the hyperlink inline between the two labels, so the sentence wraps
            // as a single line of text.
            final TextFlow note = new TextFlow(first, link, last);
            this.schedule.getChildren().add(note);
            // MacOS
        } else if (Platform.isMac()) {
            final Label note =
                    new Label("※録音時にスリープを自動的に解除するには設定ダイアログをご参照ください");
            note.setFont(Font.font(12));
            note.setTextFill(Color.rgb(191, 191, 191));
            note.setWrapText(true);
            this.schedule.getChildren().add(note);
            // 強制起動と連動させる。
            this.shutdownBlock.setDisable(
                    !this.model.getSetting().getForceWakeup().getEnable());
            final Label note2 =
                    new Label("※自動的にシャットダウンを行うには設定ダイアログをご参照ください");
            note2.setFont(Font.font(12));
            note2.setTextFill(Color.rgb(191, 191, 191));
            note2.setWrapText(true);
            this.runWhenComplete.getChildren().add(note2);
        }
    }

    @Override
    public void dispose() {
        // Teardown runs in this order: the child controllers first, then the toggle listeners,
        // then every bidirectional binding made in init.
        this.startController.dispose();
        this.finishController.dispose();
        this.sleepInfoController.dispose();
        this.shutdownInfoController.dispose();
        // Removing the listeners stops later toggle changes from writing into the model once the
        // tab is closed.
        this.scheduleTypeGroup.selectedToggleProperty()
                .removeListener(this.scheduleToggleListener);
        this.runToggleGroup.selectedToggleProperty()
                .removeListener(this.runToggleListener);
        // Each unbind must name the same model property used in init; the channel name was only
        // copied, so it has nothing to undo here.
        this.name.textProperty().unbindBidirectional(this.model.nameProperty());
        this.startController.getLocalTimeProperty()
                .unbindBidirectional(this.model.startTimeProperty());
        this.finishController.getLocalTimeProperty()
                .unbindBidirectional(this.model.finishTimeProperty());
        this.recordingDate.valueProperty().unbindBidirectional(
                this.model.recordingDateProperty());
        this.isSunday.selectedProperty()
                .unbindBidirectional(this.model.isSundayProperty());
        this.isMonday.selectedProperty()
                .unbindBidirectional(this.model.isMondayProperty());
        this.isTuesday.selectedProperty()
                .unbindBidirectional(this.model.isTuesdayProperty());
        this.isWednesday.selectedProperty()
                .unbindBidirectional(this.model.isWednesdayProperty());
        this.isThursday.selectedProperty()
                .unbindBidirectional(this.model.isThursdayProperty());
        this.isFriday.selectedProperty()
                .unbindBidirectional(this.model.isFridayProperty());
        this.isSaturday.selectedProperty()
                .unbindBidirectional(this.model.isSaturdayProperty());
        this.from.valueProperty().unbindBidirectional(
                this.model.commencementProperty());
        this.to.valueProperty()
                .unbindBidirectional(this.model.periodProperty());
        this.title.textProperty()
                .unbindBidirectional(this.model.titleProperty());
        this.artist.textProperty()
                .unbindBidirectional(this.model.artistProperty());
        this.album.textProperty()
                .unbindBidirectional(this.model.albumProperty());
        this.genre.textProperty()
                .unbindBidirectional(this.model.genreProperty());
        this.artwork.imageProperty()
                .unbindBidirectional(this.model.artworkProperty());
        this.comment.textProperty()
                .unbindBidirectional(this.model.commentProperty());
        this.fileName.textProperty()
                .unbindBidirectional(this.model.fileNameProperty());
    }
}
