/*
 * Popup content that stacks a grid of tag buttons, grouped by the converter's group names, above
 * either a read-only preview of the target's text converted by the converter or, while the
 * converter is disabled, a fixed note. Clicking a tag button inserts that tag at the target's
 * caret. Listeners on the target's text and on the converter's disabled flag keep the preview and
 * that swap current, and dispose removes them along with the children.
 */
package com.fennenex.netradio.desktop.ui.common.textpicker;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.tagconverter.TagConverter;
import com.fennenex.netradio.desktop.ui.common.TextAreaFlat;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.Getter;
import lombok.NonNull;

public class TextPickerPopup extends VBox implements Disposeable {

	/*=======================================================================*
	 * Fields
	 *=======================================================================*/
	private final TextInputControl target;

	private final TagConverter converter;
	
	private final Labels labels;

	private final Label note = new Label("※スケジュールが毎週（繰り返し録音）の場合、プレビューは表示されません。");

	@Getter
	private final TextAreaFlat convertedText = new TextAreaFlat();

	/*=======================================================================*
	 * Fields
	 *=======================================================================*/
	private final ChangeListener<String> textListener;
	
	private final ChangeListener<Boolean> disabledListener;
	
	/*=======================================================================*
	 * Constructor
	 *=======================================================================*/
	public TextPickerPopup(TextInputControl target, TagConverter converter) {
		this.target = target;
		this.converter = converter;
		this.labels = new Labels(target, converter);
		this.note.setFont(Font.font(12));
		this.note.setTextFill(Color.rgb(191, 191, 191));
		// The preview is read-only, wraps, is skipped by Tab traversal, is three rows tall and
		// shows an empty context menu instead of the default one.
		this.convertedText.setContextMenu(new ContextMenu());
		this.convertedText.setEditable(false);
		this.convertedText.setWrapText(true);
		this.convertedText.setFocusTraversable(false);
		this.convertedText.setPrefRowCount(3);
		this.textListener = (observable, oldValue, newValue) -> {
			// Each change converts the whole new text, not just the edited part, and replaces the
			// preview.
			if(newValue != oldValue) {
				convertedText.setText(converter.toString(newValue));
			}
		};
		this.target.textProperty().addListener(textListener);
		this.disabledListener = (observable, oldValue, newValue) -> {
			if(oldValue != newValue) {
				// Going disabled swaps the preview for the note; otherwise the note, if shown, is
				// swapped back for the preview, always at the end after the labels.
				if(newValue && getChildren().contains(convertedText)) {
					getChildren().remove(this.convertedText);
					getChildren().add(this.note);
				} else if(getChildren().contains(this.note)) {
					getChildren().remove(this.note);
					getChildren().add(convertedText);
				}
			}
		};
		this.converter.disabledProperty().addListener(this.disabledListener);
		this.setSpacing(18);
		this.getStyleClass().add("text-picker-popup");
		this.getStylesheets().add(TextPickerPopup.class.getResource("TextPickerPopup.css").toExternalForm());
		// The initial choice follows the converter's current state, because the listener only
		// reacts to later changes.
		this.getChildren().addAll(this.labels, this.converter.isDisabled() ? this.note : this.convertedText);
	}

	/*=======================================================================*
	 * Methods
	 *=======================================================================*/
	protected void updateConvertedText() {
		if(this.converter.isDisabled()) {
		}

		// Clears any disabled state left on the preview area before refreshing it.
		this.convertedText.setDisable(false);
		
		// Recomputes from the target's current text, the same conversion the text listener uses.
		String newText = this.converter.toString(this.target.getText());
		
		if(this.convertedText.getText() != newText) {
			this.convertedText.setText(newText);
		}
	}

	@Override
	public void dispose() {
		// Both listeners capture this popup, so removing them stops the target and converter from
		// holding it.
		this.target.textProperty().removeListener(this.textListener);
		this.converter.disabledProperty().removeListener(this.disabledListener);
		
		this.labels.dispose();
		this.getChildren().clear();
		
	}

	/*=======================================================================*
	 * Labels
	 *=======================================================================*/
	static class Labels extends GridPane implements Disposeable {

		/*=======================================================================*
		 * Fields
		 *=======================================================================*/
		private final TextInputControl target;

		private final TagConverter converter;

		/*=======================================================================*
		 * Constructor
		 *=======================================================================*/
		public Labels(TextInputControl target, TagConverter converter) {
			this.target = target;
			this.converter = converter;
			this.setHgap(18);
			int rows = 0;
			// Each group gets one grid row: its name in column 0 and its tag buttons in column 1.
			// With two groups, rows 0 and 1 are used.
			for(String groupName : converter.getGroupNames()) {
				final Label label = new Label(groupName);
				label.setFont(Font.font(15));
				label.setTextFill(Color.rgb(191, 191, 191));
				this.add(label, 0, rows);

				final HBox row = new HBox();
				row.getStyleClass().add("button-small");

				for(final String tagName : converter.getTagNamesByGroupName(groupName)) {
					// A VBox wrapping a label serves as the button, styled through the button
					// class and handled by a mouse click rather than an action event.
					final VBox button = new VBox(new Label(tagName));
					button.setAlignment(Pos.CENTER);
					button.getStyleClass().add("button");
					// The tag text is looked up once per button and captured by its click handler.
					final String tag = converter.getTagByTagName(tagName);
					button.setOnMouseClicked(event -> insertTag(tag));
					row.getChildren().add(button);
				}
				this.add(row, 1, rows);

				rows++;
			}
		}

		/*=======================================================================*
		 * Methods
		 *=======================================================================*/
		public void insertTag(@NonNull String tagText) {
			// Runs on the FX thread after the click handler returns. The tag goes in at the caret,
			// and the caret then moves past it; for example, caret 4 and a six-character tag leave
			// the caret at 10.
			Platform.runLater(() -> {
				int position = target.getCaretPosition();
				target.insertText(position, tagText);
				target.positionCaret(position+tagText.length());
			});
		}

		@Override
		public void dispose() {
			// Removing the group labels and rows also drops the buttons and their click handlers.
			this.getChildren().clear();
		}
	}
}
