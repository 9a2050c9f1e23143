/*
 * Keeps favourite channels in an observable JavaFX list mirrored in the H2 favourite table. init
 * must run once before use to load the table; until then the list is empty and isExist reports
 * false for every channel. add and remove check membership by case-insensitive id and call the
 * database before touching the list, so if the database call throws, the list is not changed.
 */
package com.fennenex.netradio.desktop.service;

import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.service.h2db.H2DB;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * お気に入りを管理します.
 */
@Slf4j
public class Favorites {
    private final H2DB db;
    private final ListProperty<Channel> list = new SimpleListProperty<Channel>(FXCollections.observableArrayList(new ArrayList<>()));

    /**
     * お気に入りのプロパティを返します.
     *
     * @return お気に入りのプロパティ
     */
    public ReadOnlyListProperty<Channel> listProperty() {
        return list;
    }

    /**
     * お気に入りを返します.
     *
     * @return お気に入りのリスト
     */
    public List<Channel> getList() {
        return list.get();
    }

    /**
     * お気に入りを作成します.
     *
     * @param db お気に入りの保存先となるH2データベース
     */
    public Favorites(@NonNull H2DB db) {
        this.db = db;
    }

    private boolean isInitialized = false;

    /**
     * お気に入りを初期化します.<br>
     * 重複した呼び出しが行われないように防止します.
     */
    public void init() {
        if (isInitialized) {
            log.error("Favorites are already initialized");
            return;
        }

        isInitialized = true;

        log.trace("start updateList in Favorites");
        try {
            List<Channel> favorites = db.getFavoriteTable().getAll().orElse(new ArrayList<>());
            // Successive stable sorts make the last comparator the primary key: channels are
            // ordered by broadcaster type, then area id, then name, so two channels sharing type
            // and area keep name order.
            var sorted = favorites.stream().sorted(Comparator.comparing(Channel::getName))
                    .sorted(Comparator.comparing(Channel::getAreaId))
                    .sorted(Comparator.comparing(e1 -> e1.getBroadcasterType().get())).collect(Collectors.toList());

            list.setValue(FXCollections.observableArrayList(sorted));
        } catch (Exception e) {
            // Any failure while loading or sorting leaves an empty list rather than a partial one.
            log.error(e.getMessage(), e);
            list.setValue(FXCollections.observableArrayList(new ArrayList<>()));
        }
        log.trace("finish updateList in Favorites");
    }

    /**
     * 見つけたチャンネルがすでにお気に入りに存在するかどうかを返します.
     *
     * @param channel 検索対象のチャンネル
     * @return true:存在する, false:存在しない
     */
    public boolean isExist(@NonNull Channel channel) {
        var id = channel.getId();
        // Matching uses the id only, ignoring case, so a different Channel object with the same id
        // counts as present.
        var found = list.stream().filter(c -> c.getId().equalsIgnoreCase(id)).findFirst();
        if (found.isPresent()) {
            return true;
        }
        return false;
    }

    /**
     * お気に入りにチャンネルを追加します.
     *
     * @param channel 見つけたチャンネル
     */
    public void add(@NonNull Channel channel) {
        if (isExist(channel)) {
            throw new IllegalArgumentException("このチャンネルはすでにお気に入りに登録されています");
        }
        db.getFavoriteTable().insert(channel);
        list.add(channel);
    }

    /**
     * お気に入りからチャンネルを削除します.
     *
     * @param channel 見つけたチャンネル
     */
    public void remove(@NonNull Channel channel) {
        if (!isExist(channel)) {
            throw new IllegalArgumentException("お気に入りにこのチャンネルは存在しません");
        }
        // The database row is removed by primary key, while the list entry is found through the
        // list's own equality lookup.
        db.getFavoriteTable().remove(channel.getPrimaryKey());
        list.remove(channel);
    }
}
