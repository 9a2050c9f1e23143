/*
 * Drives the program pane by choosing what fills the center area: a notice when the radio service
 * is disabled, a loading spinner while data is being fetched, a "not found" label, or a loaded
 * schedule or on-demand pane. The choice rests on the shared ProgramModel's updating flag, the
 * radiko service's initializing flag and the model's current Condition. initialize registers
 * listeners on those flags and on the search keyword, and each real change rebuilds the center
 * through update. The toolbar's date picker, now button and reload button act by setting a new
 * Condition on the model. Record events that bubble up from child panes reach handle, which opens
 * a record dialog and adds any confirmed record to the records service.
 */
package com.fennenex.netradio.desktop.ui.program;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.ConvertibleToRecordableItem;
import com.fennenex.netradio.desktop.model.CustomEvent;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemandEpisode;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialog;
import com.fennenex.netradio.desktop.ui.dialogs.record.RecordDialogType;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.Radiru2OnDemandPaneController;
import com.fennenex.netradio.desktop.ui.program.radiru2ondemand.detail.OnDemandEpisodeEvent;
import com.fennenex.netradio.desktop.ui.program.schedule.ProgramEvent;
import com.fennenex.netradio.desktop.ui.program.schedule.SchedulePaneController;
import com.fennenex.netradio.desktop.ui.toolbar.LeftToolbarController;
import com.fennenex.netradio.desktop.util.Util;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProgramPaneController implements EventHandler<CustomEvent> {

    /**
     * Shared model from the Store singleton; this controller reads its condition, lists and flags,
     * and writes its condition and selected item.
     */
    private final ProgramModel model = Store.INSTANCE.getProgramModel();

    // ===== JavaFX ===== //
    private ProgressIndicator loadingCircle = null;
    /**
     * Set together with contentController when a pane is loaded, and disposed and cleared together
     * at the start of update, so both are null or both are set.
     */
    private SplitPane content = null;
    private Disposeable contentController = null;
    /**
     * Loaded once in initialize and stays null if the FXML fails to load.
     */
    private BorderPane bottomMenu = null;

    // ===== Listener ===== //
    private ChangeListener<Boolean> updatingListener;
    private ChangeListener<Boolean> radikoUpdatingListener;
    private ChangeListener<String> keywordListener;

    // ===== FXML ===== //
    @FXML
    private BorderPane programPane;
    @FXML
    private BorderPane topPane;
    @FXML
    private StackPane centerPane;
    @FXML
    private HBox leftToolbar;
    @FXML
    private LeftToolbarController leftToolbarController;
    @FXML
    private StackPane centerToolbar;
    @FXML
    private DatePicker date;
    @FXML
    private Button now;
    @FXML
    private Button reload;
    @FXML
    private BorderPane channelBar;
    @FXML
    private VBox internetDisconnected;
    @FXML
    private Button checkInternetConnection;

    // ====================================================================
    // JavaFX Hooks
    // ====================================================================

    @FXML
    protected void initialize() {

        // Looked up by broadcaster type and cast, because its initializing flag is needed
        // alongside the model's updating flag.
        Radiko radiko = (Radiko) this.model.getRadio().getService(BroadcasterType.radiko);

        // For the radiko program list the spinner shows while either the model is updating or
        // radiko is still initializing; with a null condition only the model flag counts.
        if (Objects.nonNull(this.model.getCondition()) && this.model.getCondition().isRadikoProgramList()) {
            this.update(this.model.isUpdating() || radiko.isInitializing());
        } else {
            this.update(this.model.isUpdating());
        }

        this.updatingListener = (property, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                if (this.model.getCondition().isRadikoProgramList()) {
                    this.update(newValue || radiko.isInitializing());
                } else {
                    this.update(newValue);
                }

                // Clears the selection after every rebuild, so nothing selected in the old content
                // stays selected.
                this.model.setSelectedItem(null);
            }
        };
        this.model.updatingProperty().addListener(this.updatingListener);

        // The mirror of updatingListener: a radiko change only matters for the radiko program
        // list, and the rebuild is queued with Platform.runLater so the scene graph changes on the
        // JavaFX application thread.
        this.radikoUpdatingListener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue && Objects.nonNull(this.model.getCondition()) && this.model.getCondition().isRadikoProgramList()) {
                Platform.runLater(() -> {
                    this.update(newValue || this.model.isUpdating());
                    this.model.setSelectedItem(null);
                });
            }
        };
        radiko.initializingProperty().addListener(this.radikoUpdatingListener);

        // Copies every field of the current condition except the date, which comes from the
        // picker.
        this.date.setOnAction(event -> {
            Condition condition = this.model.getCondition();
            LocalDate value = ((DatePicker) event.getTarget()).getValue();
            this.model.setCondition(new Condition(
                    condition.getProgramType(),
                    condition.getBroadcasterType(),
                    condition.getArea(),
                    condition.getChannel(),
                    value,
                    condition.getFavorites()
            ));
        });

        // Copies every field unchanged into a new Condition, so the only effect is setting a new
        // Condition on the model for the same criteria. It is kept in a variable so the now button
        // can reuse it.
        final EventHandler<? super MouseEvent> reloadHandler = event -> {
            Condition before = this.model.getCondition();
            this.model.setCondition(new Condition(
                    before.getProgramType(),
                    before.getBroadcasterType(),
                    before.getArea(),
                    before.getChannel(),
                    before.getDate(),
                    before.getFavorites()
            ));
        };
        this.reload.setOnMouseClicked(reloadHandler);

        this.now.setOnMouseClicked(event -> {
            // 5:00 より前は前日扱い
            LocalDate d = LocalTime.now().isBefore(LocalTime.of(5, 0, 0, 0)) ?
                          LocalDate.now().minusDays(1) :
                          LocalDate.now();

            // For example, at 04:59 the target is the previous day and at 05:00 it is today.
            // Setting the picker to a different day goes through the picker's action handler; if
            // the picker already shows the target, the reload handler runs instead.
            if (!this.date.getValue().equals(d)) {
                this.date.setValue(d);
            } else {
                // update
                reloadHandler.handle(event);
            }
        });

        try {
            // The FXML is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(ProgramPaneController.class.getResource("BottomMenu.fxml"));
            this.bottomMenu = loader.load();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            this.bottomMenu = null;
        }

        // The bottom menu is shown only while the keyword is non-empty: a keyword like "news" sets
        // it as the bottom node, and a null or empty keyword removes it.
        this.keywordListener = (observable, oldValue, newValue) -> {
            if (oldValue != newValue) {
                if (Util.isNullOrEmpty(newValue)) {
                    this.programPane.getChildren().remove(this.bottomMenu);
                } else {
                    this.programPane.setBottom(this.bottomMenu);
                }
            }
        };

        this.model.keywordProperty().addListener(this.keywordListener);

        // イベントを受け取るリスナーを登録
        this.programPane.addEventHandler(CustomEvent.ANY, this);

        // インターネット接続を確認する
        this.checkInternetConnection.setOnMouseClicked(event -> this.model.getRadio().checkEnabled());
    }

    // ====================================================================
    // JavaFX Utils
    // ====================================================================

    protected void update(@NonNull Boolean isUpdating) {
        // Each call first removes whatever the previous call added (the content pane after
        // disposing its controller, the spinner, and any not-found Label), so the center never
        // shows two views at once.
        try {
            if (Objects.nonNull(this.content)) {
                this.centerPane.getChildren().removeAll(this.content);

                // 後処理
                this.contentController.dispose();
                this.contentController = null;

                this.content = null;
            }
            if (Objects.nonNull(this.loadingCircle)) {
                this.centerPane.getChildren().removeAll(this.loadingCircle);
                this.loadingCircle = null;
            }
            // 「見つかりません」のラベルも取り除く
            this.centerPane.getChildren().removeIf(node -> node instanceof Label);

            // This check comes first, so the disconnected notice wins over the updating state.
            if (!this.model.getRadio().isEnabled()) {
                this.internetDisconnected.setVisible(true);
                this.topPane.setDisable(true);
            } else if (isUpdating) {
                this.internetDisconnected.setVisible(false);
                this.topPane.setDisable(true);
                this.loadingCircle = new ProgressIndicator();
                this.centerPane.getChildren().add(this.loadingCircle);
            } else {
                this.internetDisconnected.setVisible(false);

                // The date controls start disabled and are enabled again only for the all-channel
                // program list and for favorites that have results.
                this.date.setDisable(true);
                this.now.setDisable(true);
                switch (this.model.getCondition().getProgramType()) {
                    case PROGRAM_LIST -> {
                        // An empty list shows a message label instead of loading the pane.
                        if (this.model.getProgramList().size() > 0) {
                            FXMLLoader loader = new FXMLLoader(SchedulePaneController.class.getResource(
                                    "SchedulePane.fxml"));
                            this.content = loader.load();

                            // 後処理の為に controller を保持
                            this.contentController = loader.getController();

                            this.centerPane.getChildren().add(this.content);

                            // When a single channel is selected, the date controls stay disabled.
                            if (Objects.isNull(this.model.getCondition().getChannel())) {
                                // 全チャンネル対象の場合は、選択した日時
                                this.date.setValue(this.model.getCondition().getDate());
                                this.date.setDisable(false);
                                this.now.setDisable(false);
                            }
                        } else {
                            this.centerPane.getChildren().add(new Label("番組情報が見つかりません"));
                        }
                    }
                    case RADIRU2_ON_DEMAND -> {
                        if (this.model.getRadiru2OnDemandList().size() > 0) {
                            FXMLLoader loader = new FXMLLoader(Radiru2OnDemandPaneController.class.getResource(
                                    "Radiru2OnDemandPane.fxml"));
                            this.content = loader.load();

                            // 後処理の為に controller を保持
                            this.contentController = loader.getController();

                            this.centerPane.getChildren().add(this.content);
                        } else {
                            this.centerPane.getChildren().add(new Label("聴き逃しサービスの番組情報が見つかりません"));
                        }
                    }
                    // Uses the same schedule pane and the same program list check as PROGRAM_LIST,
                    // but always shows the date and enables the date controls.
                    case FAVORITES -> {
                        if (this.model.getProgramList().size() > 0) {
                            FXMLLoader loader = new FXMLLoader(SchedulePaneController.class.getResource(
                                    "SchedulePane.fxml"));
                            this.content = loader.load();

                            // 後処理の為に controller を保持
                            this.contentController = loader.getController();

                            this.centerPane.getChildren().add(this.content);

                            // 常に日時を表示
                            this.date.setValue(this.model.getCondition().getDate());
                            this.date.setDisable(false);
                            this.now.setDisable(false);
                        } else {
                            Label label = new Label("お気に入りに登録された番組が見つかりません");
                            label.setTextFill(Color.WHITE);
                            this.centerPane.getChildren().add(label);
                        }
                    }
                    // This exception is not an IOException, so the catch below does not handle it
                    // and it propagates to the caller.
                    default -> throw new IllegalArgumentException("不正な Program.Type です");
                }

                // The top pane is enabled only here; in the disconnected and updating branches it
                // stays disabled.
                this.topPane.setDisable(false);
            }
        } catch (IOException e) {
            // If loading an FXML fails, the call to re-enable the top pane is skipped, so the top
            // pane keeps its previous disabled state.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Dispatches on the event type's supertype. Only RECORD events whose payload is not null open
     * the dialog; every other subtype is ignored.
     */
    @Override
    public void handle(CustomEvent event) {
        EventType<? extends CustomEvent> eventType = event.getEventType();

        if (eventType.getSuperType() == ProgramEvent.ANY) {
            ProgramEvent programEvent = (ProgramEvent) event;
            Program program = programEvent.getProgram();

            if (eventType == ProgramEvent.RECORD && Objects.nonNull(program)) {
                this.showRecordDialog(program);
            }
        } else if (eventType.getSuperType() == OnDemandEpisodeEvent.ANY) {
            OnDemandEpisodeEvent onDemandEpisodeEvent = (OnDemandEpisodeEvent) event;
            OnDemandEpisode onDemandEpisode = onDemandEpisodeEvent.getOnDemandEpisode();
            if (eventType == OnDemandEpisodeEvent.RECORD && Objects.nonNull(onDemandEpisode)) {
                this.showRecordDialog(onDemandEpisode);
            }
        }
    }

    /**
     * Picks the dialog type from the item's class: a Program uses the program list form, and any
     * other item uses the on-demand form.
     */
    protected void showRecordDialog(@NonNull ConvertibleToRecordableItem item) {
        Activation activation = Service.INSTANCE.getActivation();
        Setting setting = Service.INSTANCE.getPreference().getSetting();

        final RecordDialog dialog;
        if (item instanceof Program) {
            dialog = new RecordDialog(RecordDialogType.PROGRAM_LIST, item, activation, setting);
        } else {
            // このケースの ConvertibleToRecordableItem は OnDemandEpisode のみ
            dialog = new RecordDialog(RecordDialogType.RADIRU2_ON_DEMAND, item, activation, setting);
        }

        // showAndWait blocks until the dialog closes. A record is added only when the dialog
        // returns one, and the dialog is disposed on both paths.
        dialog.initOwner(this.programPane.getScene().getWindow());
        /* Optional<Record> */
        dialog.showAndWait().ifPresent(record -> {
            Service.INSTANCE.getRecords().add(record);
        });
        dialog.dispose();
    }

}
