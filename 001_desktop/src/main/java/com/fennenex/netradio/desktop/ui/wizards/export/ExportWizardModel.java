package com.fennenex.netradio.desktop.ui.wizards.export;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * エクスポートウィザードの各ステップを連携させるためのデータモデル。
 */
@NoArgsConstructor
public class ExportWizardModel {

	/** エクスポート対象のファイル群 */
	@Getter
	private final List<Path> targetFiles = new ArrayList<>();
	/** ファイルをエクスポートする先のフォルダ */
	private final StringProperty exportTo = new SimpleStringProperty(Util.getDocumentPath()
			.toString());
	/** エクスポート時に行う変換の方法 */
	private final ObjectProperty<ConvertMethod> convertMethod = new SimpleObjectProperty<>(
			ConvertMethod.DO_NOT_CONVERT);
	/** 出力形式がMP3の場合のビットレート指定 */
	private final ObjectProperty<Bitrate> bitrate = new SimpleObjectProperty<>(null);

	/**
	 * @return the exportTo
	 */
	public StringProperty exportToProperty() {
		// Step one binds its text field both ways to this property, so typing updates it and
		// setExportTo updates the field.
		return this.exportTo;
	}

	/**
	 * @return the exportTo
	 */
	public String getExportTo() {
		// Starts as the document folder path; it can be empty once the user clears the field,
		// which step one treats as invalid.
		return this.exportTo.get();
	}

	/**
	 * @param exportTo the exportTo to set
	 */
	public void setExportTo(String exportTo) {
		this.exportTo.set(exportTo);
	}

	/**
	 * @return the convertMethod
	 */
	public ObjectProperty<ConvertMethod> convertMethodProperty() {
		// Starts at DO_NOT_CONVERT, so step one opens with a method already chosen.
		return this.convertMethod;
	}

	/**
	 * @return the convertMethod
	 */
	public ConvertMethod getConvertMethod() {
		return this.convertMethod.get();
	}

	/**
	 * @param convertMethod the convertMethod to set
	 */
	public void setConvertMethod(ConvertMethod convertMethod) {
		this.convertMethod.set(convertMethod);
	}

	/**
	 * @return the bitrate
	 */
	public ObjectProperty<Bitrate> bitrateProperty() {
		// Starts as null until a method with bitrate enabled is chosen, at which point step one
		// fills in VBR.
		return this.bitrate;
	}

	/**
	 * @return the bitrate
	 */
	public Bitrate getBitrate() {
		// May return null when the chosen method does not use a bitrate, so callers must handle
		// null.
		return this.bitrate.get();
	}

	/**
	 * @param bitrate the bitrate to set
	 */
	public void setBitrate(Bitrate bitrate) {
		this.bitrate.set(bitrate);
	}

}
