/*
 * StackPane used as a root container; both constructors attach AbstractRoot.css from this package,
 * so children passed in are styled by it too.
 */
package com.fennenex.netradio.desktop.ui.common;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class AbstractRoot extends StackPane {

    public AbstractRoot() {
        super();
        getStylesheets().add(AbstractRoot.class.getResource("AbstractRoot.css").toExternalForm());
    }

    public AbstractRoot(Node... children) {
        super(children);
        getStylesheets().add(AbstractRoot.class.getResource("AbstractRoot.css").toExternalForm());
    }
}
