/*
 * Controls the recording and reservation pane on a shared RecordModel. Whenever the model's
 * updating flag flips, it swaps the pane's center between a loading indicator and a freshly loaded
 * main pane. It maps the selected radio button to a filter condition on the model. Table events
 * from nodes inside the pane reach handle(), including the REMOVES event the remove button fires
 * with the model's current selection. Removal asks for confirmation only when a selected row is
 * recording, and an edit opens a dialog whose result goes to the records service.
 */
package com.fennenex.netradio.desktop.ui.record;

import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.record.RecordCondition;
import com.fennenex.netradio.desktop.store.record.RecordModel;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;
import com.fennenex.netradio.desktop.ui.common.LoadingCircle;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.dialogs.editreserved.EditReservedDialog;
import com.fennenex.netradio.desktop.ui.record.mainpane.MainPaneController;
import com.fennenex.netradio.desktop.ui.toolbar.LeftToolbarController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 *  {@code RecordPane}のコントローラ
 *
 */
@Slf4j
public class RecordPaneController implements EventHandler<RecordTableEvent> {
	/**
	 * The model comes from the Store singleton, so the condition, selection and auto-remove flag
	 * set here live on it and not in this controller.
	 */
	private final RecordModel model = Store.INSTANCE.getRecordModel();

	/**
	 * After a successful update() only one of loadingCircle or mainPane/mainPaneController is set;
	 * after a failed load both are null.
	 */
	private ProgressIndicator loadingCircle = null;
	private SplitPane mainPane = null;
	private MainPaneController mainPaneController;

	private ChangeListener<Boolean> updatingListener;
	private ChangeListener<Toggle> toggleListener;

	@FXML
	private BorderPane recordPane;

	@FXML
	private BorderPane topPane;

	@FXML
	private HBox leftToolbar;

	@FXML
	private LeftToolbarController leftToolbarController;

	@FXML
	private StackPane centerToolbar;

	@FXML
	private Button remove;

	@FXML
	private ToggleGroup radioButtonToggle;

	@FXML
	private RadioButton all;

	@FXML
	private RadioButton waiting;

	@FXML
	private RadioButton failed;

	@FXML
	private RadioButton finished;

	@FXML
	private CheckBox autoRemove;

	/**
	 * 初期化<br>
	 * {@code RecordPane}ルートノードのロード時に実行される。
	 */
	@FXML
	protected void initialize() {
		// Builds the center from the current state first, because the listener below only reacts
		// to later changes.
		update(model.isUpdating());

		updatingListener = (obs, ov, nv) -> {//更新をモニタするリスナ
			// Null new values are skipped, so update(), whose parameter is @NonNull, is never
			// called with null.
			if (Objects.nonNull(nv) && ov != nv) {
				update(nv);//更新時と更新終了時のみ
			}
		};
		model.updatingProperty().addListener(updatingListener);

		toggleListener = (obs, ov, nv) -> {//ラジオボタンの変更をモニタするリスナ
			if (ov == nv) {
				return;
			}
			// No selected button clears the condition; a toggle that is not one of the four
			// buttons leaves the condition as it was.
			if (Objects.isNull(nv)) {
				model.setCondition(null);
			} else {
				if (nv == all) {
					model.setCondition(RecordCondition.Type.ALL);
				} else if (nv == waiting) {
					model.setCondition(RecordCondition.Type.WAITING);
				} else if (nv == failed) {
					model.setCondition(RecordCondition.Type.FAILED);
				} else if (nv == finished) {
					model.setCondition(RecordCondition.Type.FINISHED);
				}
			}
		};
		radioButtonToggle.selectedToggleProperty().addListener(toggleListener);

		// The event is fired on the button itself and bubbles up to the handler registered on
		// recordPane.
		remove.setOnAction(e -> remove.fireEvent(new RecordTableEvent(model.getSelectionModel().getSelectedItems(), RecordTableEvent.REMOVES)));

		// Registering for ANY catches SELECTED, REMOVES and EDIT from any node inside the pane.
		recordPane.addEventHandler(RecordTableEvent.ANY, this);

		//完了した録音の自動削除
		autoRemove.selectedProperty().bindBidirectional(model.autoRemoveCompletedRecording);
	}

	/**
	 * 表示内容を更新する。
	 */
	protected void update(@NonNull Boolean isUpdating) {
		try {
			//前回のを片付け
			if (Objects.nonNull(mainPane)) {
				// The old main pane is detached and its controller disposed before anything new is
				// built, so each update leaves at most one center node.
				recordPane.getChildren().removeAll(mainPane);
				mainPaneController.dispose();

				mainPane = null;
				mainPaneController = null;
			}
			if (Objects.nonNull(loadingCircle)) {
				recordPane.getChildren().removeAll(loadingCircle);

				loadingCircle = null;
			}

			//再作成
			if (isUpdating) {//更新中
				// The top toolbar is disabled while data is being refreshed, so filters and remove
				// can't be used on it.
				topPane.setDisable(true);

				loadingCircle = new LoadingCircle();
				recordPane.setCenter(loadingCircle);
			} else {//通常
				// A new loader is made each time, so every switch out of the updating state builds
				// a fresh main pane and controller.
				FXMLLoader loader = new FXMLLoader(MainPaneController.class.getResource("MainPane.fxml"));
				mainPane = loader.load();
				mainPaneController = loader.getController();

				recordPane.setCenter(mainPane);

				topPane.setDisable(false);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);

			// topPane is not re-enabled here: if the flag goes from true to false and the load
			// throws, the toolbar stays disabled behind this label.
			recordPane.setCenter(new Label("録音・予約情報の読み込みが失敗しました。しばらく待ってから再度お試しください。"));
		}
	}

	/** イベント処理 */
	@Override
	public void handle(RecordTableEvent event) {
		EventType<RecordTableEvent> eventType = event.getEventType();
		List<RecordRowModel> recordProperties = event.getRecordRowModelList();
		if (eventType.equals(RecordTableEvent.SELECTED)) {//選択したとき
			// Remove is enabled only while at least one row is selected.
			remove.setDisable(recordProperties.size() == 0);
		} else if (eventType.equals(RecordTableEvent.REMOVES)) {//削除/キャンセル時	
			if (recordProperties.size() > 0) {
				// Only the first RUNNING row is needed, since its presence alone decides whether
				// to confirm.
				Optional<RecordRowModel> recordingNow = recordProperties.stream().filter(r -> r.getRecord().getLastStatus().equals(RecordState.RUNNING)).findFirst();
				if (recordingNow.isPresent()) {//録音中のものを削除する場合
					SimpleAlertDialog dialog = SimpleAlertDialog.of(Alert.AlertType.CONFIRMATION, "現在録音中の項目が存在します。本当に削除しますか？");
					dialog.initOwner(recordPane.getScene().getWindow());
					dialog.showAndWait().ifPresent(result -> {
						if (result == ButtonType.OK) {
							// removeItems gets its own copy, separate from the list the event took
							// from the selection model.
							ArrayList<RecordRowModel> list = new ArrayList<>(recordProperties);
							model.removeItems(list);
						}
					});
				} else {
					ArrayList<RecordRowModel> list = new ArrayList<>(recordProperties);
					model.removeItems(list);
				}
				// Reached even when the confirmation is cancelled, so the selection is cleared
				// either way.
				model.getSelectionModel().clearSelection();
			}
		} else if (eventType.equals(RecordTableEvent.EDIT)) {//録音・予約の編集
			// Zero or several rows are ignored; only a single row can be edited.
			if (recordProperties.size() == 1) {
				showEditReservedDialog(recordProperties.get(0).getRecord());
			}
		}
	}

	/**
	 * 録音・予約編集ダイアログを表示する。
	 */
	protected void showEditReservedDialog(Record record) {
		try {
			EditReservedDialog dialog = new EditReservedDialog(record, model.getActivation(), model.getPreference().getSetting());
			dialog.initOwner(recordPane.getScene().getWindow());

			// The service update runs only when the dialog returns a value; dispose follows
			// regardless of the result.
			dialog.showAndWait().ifPresent(r -> Service.INSTANCE.getRecords().update(r));
			dialog.dispose();
		} catch (IOException e) {
			// An IOException from building the dialog is only logged, and no dialog is shown.
			log.error(e.getMessage(), e);
		}
	}

}
