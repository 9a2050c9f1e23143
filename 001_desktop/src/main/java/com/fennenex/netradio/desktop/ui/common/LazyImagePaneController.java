/*
 * Drives an FXML-defined stack whose image view, progress indicator and failure glyph are injected
 * and shown or hidden in place, rather than swapped. setImageFromUrl loads on a pool thread and
 * passes the result to setImage. Both setImage and the exception path change visibility only on
 * the FX thread. The code only ever hides the progress indicator and reveals either the image or
 * the failure glyph, and it never hides them again.
 */
package com.fennenex.netradio.desktop.ui.common;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 画像の非同期読込みをするためのペイン
 *
 */
@Slf4j
public class LazyImagePaneController {

	/**
	 * 画像取得失敗時のアイコン
	 */
	private static final String failedIconPath = "M3.62930156,31.980467 C3.44971576,31.9528284 3.23559423,31.8906415 3.14580134,31.8491836 C2.8695155,31.704081 0.320778633,29.1406008 0.161914275,28.8434859 C-0.038392958,28.4772744 -0.045300104,27.6481164 0.141192837,27.2888146 C0.210264297,27.1575313 2.75209402,24.5595029 5.7843311,21.5192569 L11.3031407,15.9915369 L5.80505254,10.4983652 C2.6139511,7.30610693 0.251707173,4.88772944 0.161914275,4.72880749 C-0.0660215419,4.30040919 -0.0522072499,3.51961875 0.196450005,3.10503975 C0.465828698,2.64900285 2.91786552,0.244444662 3.24940853,0.106251663 C3.58785868,-0.0319413363 4.29929472,-0.0388509862 4.64465201,0.106251663 C4.84495925,0.182257813 6.40597424,1.7023808 10.4604689,5.75143568 L16,11.292975 L21.5464382,5.75143568 C25.5940258,1.7023808 27.1550408,0.182257813 27.355348,0.106251663 C27.7007053,-0.0388509862 28.4121413,-0.0319413363 28.7505915,0.106251663 C29.0821345,0.244444662 31.5341713,2.64900285 31.80355,3.10503975 C32.0522072,3.51961875 32.0660215,4.30040919 31.8380857,4.72880749 C31.7482928,4.88772944 29.3860489,7.30610693 26.1949475,10.4983652 L20.6968593,15.9915369 L26.2156689,21.5192569 C29.247906,24.5595029 31.7897357,27.1575313 31.8588072,27.2888146 C32.0453001,27.6481164 32.038393,28.4772744 31.8380857,28.8434859 C31.6170571,29.2511552 29.0821345,31.7455389 28.7436843,31.8906415 C28.3914199,32.0357442 27.7214267,32.0357442 27.3622551,31.8837319 C27.1550408,31.8008161 25.6423758,30.3290606 21.5464382,26.2316382 L16,20.6900989 L10.4604689,26.2316382 C7.25555319,29.4377158 4.82423781,31.8077257 4.70681633,31.8560933 C4.38218047,31.9873766 3.97465885,32.0288345 3.62930156,31.980467 Z";

	@FXML
	private StackPane lazyImagePane;
	/**
	 * Exposed so the owner can size or bind the view that the loaded image is placed into.
	 */
	@FXML
	@Getter
	private ImageView imageView;
	@FXML
	private ProgressIndicator progress;
	@FXML
	private SVGPath failedIcon;

	/**
	 * URLから画像取得（非同期）
	 *
	 * @param url
	 */
	public void setImageFromUrl(final String url) {
		// Decoding runs off the FX thread; a thrown exception, like a flagged Image error, shows the
		// failure icon.
		CompletableFuture.supplyAsync(() -> new Image(url))
		.thenAccept(this::setImage)
		.exceptionally(e -> {
			// The exception is logged before the indicator is swapped for the failure glyph.
			log.error(e.getMessage(), e);
			Platform.runLater(this::setError);
			return null;
		});

	}

	/**
	 * 画像をセット
	 *
	 * @param image
	 */
	public void setImage(final Image image) {
		Platform.runLater(() -> {
			if(image.isError()) {
				// An Image that finished with its error flag set carries its cause in
				// getException. That cause is logged here, since no exception reached the
				// exceptionally branch.
				log.error(image.getException().getMessage(), image.getException());
				setError();
			} else {
				imageView.setImage(image);
				// The nodes overlap in the stack, so the indicator is hidden before the image is
				// revealed, to avoid drawing both.
				progress.setVisible(false);
				imageView.setVisible(true);
			}
		});
	}

	/**
	 * 読み込み失敗時の表示
	 */
	protected void setError() {
		// Both callers reach this on the FX thread: the exception path through runLater, and
		// setImage from inside its own runLater block.
		progress.setVisible(false);
		failedIcon.setVisible(true);
	}

}
