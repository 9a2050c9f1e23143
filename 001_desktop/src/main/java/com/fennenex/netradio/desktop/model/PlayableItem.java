package com.fennenex.netradio.desktop.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Something the player can play. The type tag must match the concrete class, because callers cast
 * on it.
 */
public abstract class PlayableItem {

    private final String id;
    private final PlayableItemType playableItemType;

    /**
     * Observable so bindings see play-state changes. It starts false and is never stored.
     */
    private final BooleanProperty playing = new SimpleBooleanProperty(false);
    public BooleanProperty playingProperty() {
        return playing;
    }
    public boolean isPlaying() {
        return playing.get();
    }
    public void setPlaying(boolean value) {
        playing.set(value);
    }

    /**
     * The id is not derived here. Each subclass passes its own composite id.
     */
    protected PlayableItem(String id, PlayableItemType playableItemType) {
        this.id = id;
        this.playableItemType = playableItemType;
    }

    public String getId() {
        return id;
    }

    public PlayableItemType getPlayableItemType() {
        return playableItemType;
    }

    public abstract BroadcasterType getBroadcasterType();
}
