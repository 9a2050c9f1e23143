/*
 * Opens the import wizard as a fixed-size, application-modal window centred over its parent and
 * holding a RootPane. The root is disposed when the window is hidden, and the results are read
 * afterwards from the shared ImportStore singleton rather than from the window's own state.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard;

import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportStore;
import com.fennenex.netradio.desktop.util.Util;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.NonNull;

/**
 * インポート機能ウィザード画面を表示する Stage
 *
 */
public class ImportWizard extends Stage {

	private final RootPane root;
	private final Scene scene;

	public ImportWizard(@NonNull Setting setting, @NonNull Window parent) {
		super(StageStyle.DECORATED);

		root = new RootPane(setting);
		scene = new Scene(root);

		scene.getStylesheets().add(ImportWizard.class.getResource("ImportWizard.css").toExternalForm());
		root.getStyleClass().add("import-wizard");

		initOwner(parent);
		initModality(Modality.APPLICATION_MODAL);

		setScene(scene);
		setResizable(false);
		setFullScreen(false);
		setTitle("インポート");

		setWidth(564);
		setHeight(400);

		// 位置決定
		double x = parent.getX() + (parent.getWidth() - 564) / 2;
		double y = parent.getY() + (parent.getHeight() - 400) / 2;
		setX(x);
		setY(y);

		// Hiding the window, however it is closed, disposes the steps held by the root.
		setOnHidden(e -> root.dispose());

	}

	/**
	 * <p>
	 * ウィザードが無事に実行されたかどうかの結果を返す。
	 * </p>
	 *
	 * @return ウィザードが実行された場合は true、それ以外は false
	 */
	public Boolean getIsImported() {
		// Read from the shared store, so the value is whatever the wizard's steps last wrote
		// there.
		return ImportStore.INSTANCE.getIsImported();
	}

	/**
	 * <p>
	 * ウィザードが無事に実行された場合に、実際にインポートされたファイル名の変換後のリストを返す。<br>
	 * </p>
	 *
	 * @return インポートされたファイル名の一覧
	 */
	public List<String> getImportedFileNames() {
		// Built from the checked items with the extension replaced by .m4a, matching how
		// ImportTask names its output files.
		return ImportStore.INSTANCE.getCheckedItems().stream()
				.map(item -> {
					return Util.removeExtension(item.getFileName()) + ".m4a";
				})
				.collect(Collectors.toList());
	}

}
