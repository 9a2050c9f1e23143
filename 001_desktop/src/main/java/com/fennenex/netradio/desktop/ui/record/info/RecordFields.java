/*
 * Builds a vertical panel of a recording's tags in a fixed order: title, artist, album, genre,
 * artwork, comment. A labelled node is added only for values that are present, so any field may
 * stay null. Each text tag is an inner TextWithLabel, and the artwork is decoded from the record's
 * bytes into an image. dispose() releases whichever fields were created and then empties the
 * panel.
 */
package com.fennenex.netradio.desktop.ui.record.info;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.ui.common.ImageViewFlat;
import com.fennenex.netradio.desktop.util.Util;

import java.io.ByteArrayInputStream;
import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 録音のタグ情報を表示するフィールドの集合。
 *
 */
@Slf4j
public class RecordFields extends VBox implements Disposeable {

	/** 対象録音 */
	private final Record record;

	/** アートワーク */
	@Getter
	private ImageViewFlat artwork = null;

	/** タイトル（タグ） */
	private TextWithLabel title;

	/** アーティスト（タグ） */
	private TextWithLabel artist;

	/** アルバム（タグ） */
	private TextWithLabel album;

	/** ジャンル（タグ） */
	private TextWithLabel genre;

	/** コメント（タグ） */
	private TextWithLabel comment;

	/**
	 * 録音情報の全フィールドを作成する。
	 */
	public RecordFields(@NonNull Record record) {
		this.record = record;
		setSpacing(20.0);

		//タグ情報を表示
		if (!Util.isNullOrEmpty(record.getTitle())) {//タイトル（タグ）	
			// Null or empty values are skipped, leaving the field null; a record with title "Song"
			// and no artist shows only the title node, and artist stays null.
			title = new TextWithLabel("タイトル", record.getTitle());
			getChildren().add(title);
		}
		if (!Util.isNullOrEmpty(record.getArtist())) {//アーティスト（タグ）
			artist = new TextWithLabel("アーティスト", record.getArtist());
			getChildren().add(artist);
		}
		if (!Util.isNullOrEmpty(record.getAlbum())) {//アルバム（タグ）
			album = new TextWithLabel("アルバム", record.getAlbum());
			getChildren().add(album);
		}
		if (!Util.isNullOrEmpty(record.getGenre())) {//ジャンル（タグ）
			genre = new TextWithLabel("ジャンル", record.getGenre());
			getChildren().add(genre);
		}
		if (Objects.nonNull(record.getArtwork())) {//アートワーク
			// The artwork image is decoded from the record's byte array in memory; it keeps its
			// aspect ratio and is wrapped with its own label instead of a TextWithLabel.
			artwork = new ImageViewFlat(new Image(new ByteArrayInputStream(record.getArtwork())));
			artwork.setPreserveRatio(true);
			Label label = new Label("アートワーク");
			label.setTextFill(Color.WHITE);
			getChildren().add(new VBox(5, label, artwork));
		}
		if (!Util.isNullOrEmpty(record.getComment())) {//コメント（タグ）
			comment = new TextWithLabel("コメント", record.getComment());
			getChildren().add(comment);
		}
	}

	/**
	 * このパネルが保持しているフィールドを解放する。
	 */
	@Override
	public void dispose() {
		//以下のフィールドすべてが不定期に設けられているため、nullチェックをして解放する。
		if (Objects.nonNull(title)) {
			title.dispose();
		}
		if (Objects.nonNull(artist)) {
			artist.dispose();
		}
		if (Objects.nonNull(album)) {
			album.dispose();
		}
		if (Objects.nonNull(genre)) {
			genre.dispose();
		}
		if (Objects.nonNull(artwork)) {
			// Artwork has no TextWithLabel, so releasing it means dropping its image.
			artwork.setImage(null);
		}
		if (Objects.nonNull(comment)) {
			comment.dispose();
		}
		// Clearing last also removes the artwork's wrapper VBox, which has no field of its own.
		getChildren().clear();
	}

	/**
	 * 項目ラベルとそれに対する内容を表示する単位のノード。縦並びとなる。<br>
	 * ノードは表示後、{@link #dispose()}が呼ばれるまでは破棄されず、保持される。
	 *
	 */
	class TextWithLabel extends VBox implements Disposeable {

		/** タイトルラベルインスタンス */
		private final Label title;

		/** 本文ラベルインスタンス */
		private final Label message;

		/**
		 * 項目ラベルとそれに対する内容を表示するノードを作成する。
		 *
		 * @param title タイトル
		 * @param message 本文
		 */
		public TextWithLabel(String title, String message) {
			// The title label is white; the message is light grey and wraps to the available
			// width.
			setSpacing(5.0);
			this.title = new Label(title);
			this.title.setTextFill(Color.WHITE);
			this.message = new Label(message);
			this.message.setTextFill(Color.rgb(191, 191, 191));
			this.message.setWrapText(true);
			getChildren().addAll(this.title, this.message);
		}

		/** このフィールドが保持しているリソースを解放する。 */
		@Override
		public void dispose() {
			// Only detaches the two labels; the label fields keep their references.
			getChildren().clear();
		}
	}

}
