package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageViewFlat extends ImageView {

    public ImageViewFlat() {
        super();
        init();
    }

    public ImageViewFlat(String url) {
        super(url);
        init();
    }

    public ImageViewFlat(Image image) {
        super(image);
        init();
    }

    protected void init() {
    }
}
