/*
 * A flat scroll pane for the timetable body. It always shows both scroll bars and stretches its
 * content to the viewport, and it can find its horizontal or vertical bar by orientation.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.ui.common.ScrollPaneFlat;

import java.util.Set;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;

public class Body extends ScrollPaneFlat {

    public Body() {
        getStyleClass().add("tbody");

        setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        setFitToWidth(true);
        setFitToHeight(true);
    }

    /**
     * Searches the node tree for '.scroll-bar' nodes and returns the first one whose orientation
     * matches. It returns null when none matches, for example before the bars exist in the scene
     * graph.
     */
    protected ScrollBar getScrollBar(Orientation o) {
        Set<Node> nodes = lookupAll(".scroll-bar");
        for (Node node : nodes) {
            if (node instanceof ScrollBar sb) {
                if (sb.getOrientation() == o) {
                    return sb;
                }
            }
        }
        return null;
    }

    public ScrollBar getHScrollBar() {
        return getScrollBar(Orientation.HORIZONTAL);
    }

    public ScrollBar getVScrollBar() {
        return getScrollBar(Orientation.VERTICAL);
    }

}
