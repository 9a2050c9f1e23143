/*
 * Shows the export wizard's last step: a progress view with back and close buttons, where back and
 * the inherited cancel button stay disabled and close is enabled only once the export stops
 * running. After the scene is attached, it installs a window close handler that, while the export
 * runs, asks for confirmation and cancels the export on OK; once the dialog returns a button the
 * close request is consumed, so the window stays open. The close button clears that handler before
 * closing the stage, and dispose detaches the running listener and disposes the content.
 */
package com.fennenex.netradio.desktop.ui.wizards.export.secondstep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.common.SimpleAlertDialog;
import com.fennenex.netradio.desktop.ui.wizards.AbstractStep;
import com.fennenex.netradio.desktop.ui.wizards.export.ExportWizardModel;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.stage.Stage;

import lombok.NonNull;

public class SecondStep extends AbstractStep implements Disposeable {

	private final ExportWizardModel model;
	private final SecondStepContent content;
	private final ButtonFlat back = new ButtonFlat("戻る");
	private final ButtonFlat close = new ButtonFlat("閉じる");
	private final ChangeListener<Boolean> listener;

	public SecondStep(@NonNull ExportWizardModel model) {

		this.model = model;
		this.content = new SecondStepContent(model);

		getStyleClass().add("secondstep-step");

		back.setDisable(true);
		close.setDisable(true);
		cancel.setDisable(true);

		// 終了時のダイアログ表示と対応
		Platform.runLater(() -> {
			getScene().getWindow().setOnCloseRequest(e -> {
				if (content.getRunning()) {
					SimpleAlertDialog dialog = SimpleAlertDialog.of(
						Alert.AlertType.CONFIRMATION,
						"エクスポート中です。処理を中断しますか？"
					);
					dialog.initOwner(getScene().getWindow());
					dialog.showAndWait().ifPresent(s -> {
						if (s.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
							content.cancel();
						}
						e.consume();
					});
				}
			});
		});

		// 閉じるボタンクリック時の処理
		close.setOnAction(e -> {
			getScene().getWindow().setOnCloseRequest(null);
			closeWizard();
		});

		// 処理中の閉じるボタンの挙動を調節
		listener = (observable, oldValue, newValue) -> {
			// Null and unchanged values are ignored; running going false to true disables close,
			// and true to false enables it, so close becomes usable exactly when the export ends.
			if (Objects.nonNull(newValue) && oldValue != newValue) {
				if (newValue) {
					close.setDisable(true);
				} else {
					close.setDisable(false);
				}
			}
		};
		// Kept in a field so dispose can remove the same listener instance.
		content.runningProperty().addListener(listener);

		super.init("エクスポートが完了するまでお待ちください", content, back, close);

	}

	protected void closeWizard() {
		((Stage) getScene().getWindow()).close();
	}

	@Override
	public void dispose() {
		// Removing the listener first stops it from reacting to the running value changing while
		// the content unbinds.
		content.runningProperty().removeListener(listener);
		content.dispose();
	}

}
