/*
 * Application-wide singleton that builds the per-tab models from the shared Service and wires them
 * to common UI selection state. The selected tab, and for the toolbar and program models the
 * selected list item, are single property objects passed to several models, so a change made
 * through any holder reaches all of them. The models are built while the enum constant is
 * initialised, but init() must be called afterwards to start them and run the update-news check,
 * and dispose() tears them down.
 */
package com.fennenex.netradio.desktop.store;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.service.Service;
import com.fennenex.netradio.desktop.store.library.LibraryModel;
import com.fennenex.netradio.desktop.store.news.NewsModel;
import com.fennenex.netradio.desktop.store.news.UpdateNews;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.store.record.RecordModel;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Tab;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 各種Tabで使用するModelなどをまとめたClass
 */
@Slf4j
public enum Store implements Disposeable {
    /**
     * The only constant; all fields below are created when the enum class initialises, in the
     * order they are written.
     */
    INSTANCE;

    /**
     * Declared first because every model initializer below reads it. selectedTab and selectedItem
     * must also stay above the model fields, since a field not yet initialised would be passed to
     * the constructors as null.
     */
    private final Service service = Service.INSTANCE;

    /**
     * 選択したTab
     */
    private final ObjectProperty<Tab> selectedTab = new SimpleObjectProperty<>();

    /**
     * 選択したTabのTab Index
     */
    private final IntegerProperty selectedTabIndex = new SimpleIntegerProperty();

    /**
     * 選択したListView Item
     */
    private final ObjectProperty<PlayableItem> selectedItem = new SimpleObjectProperty<>();

    /**
     * 左Toolbarの表す状態などのモデル
     */
    @Getter
    private final LeftToolbarModel leftToolbarModel = new LeftToolbarModel(
            this.service.getMinutelyTaskManager(),
            this.service.getPlayer(),
            this.service.getRadio(),
            this.selectedItem);

    /**
     * 番組表画面
     */
    @Getter
    private final ProgramModel programModel = new ProgramModel(
            this.service.getActivation(),
            this.service.getPreference(),
            this.service.getRadio(),
            this.service.getRecords(),
            this.service.getPlayer(),
            this.service.getFavorites(),
            this.selectedTabProperty(),
            this.selectedItem,
            this.service.getMinutelyTaskManager()
    );

    /**
     * 録音画面
     */
    @Getter
    private final RecordModel recordModel = new RecordModel(
            this.service.getRecords(),
            this.selectedTabProperty(),
            this.service.getActivation(),
            this.service.getPreference()
    );

    /**
     * ライブラリ画面
     */
    @Getter
    private final LibraryModel libraryModel = new LibraryModel(
            this.service.getPreference().getSetting(),
            this.service.getRadio(),
            this.service.getActivation(),
            this.service.getPlayer(),
            this.selectedTabProperty(),
            new ExecutorServiceFactory()
    );

    /**
     * 現在のNews
     */
    private ObjectProperty<NewsModel> news = new SimpleObjectProperty<>();

    /**
     * Getter for selectedTab
     *
     * @return selectedTab
     */
    public ReadOnlyObjectProperty<Tab> selectedTabProperty() {
        // Returned read-only; setSelectedTab is its only writer here, and the program, record and
        // library models all receive this same property.
        return selectedTab;
    }

    /**
     * Getter for selectedTab
     *
     * @return selectedTab
     */
    public Tab getSelectedTab() {
        return selectedTab.get();
    }

    /**
     * Setter for selectedTab
     *
     * @param selectedTab 選択したTab
     */
    public void setSelectedTab(Tab selectedTab) {
        this.selectedTab.set(selectedTab);
    }

    /**
     * Getter for selectedTabIndex property
     *
     * @return selectedTabIndex
     */
    public IntegerProperty selectedTabIndexProperty() {
        // There is no setter, so the index changes only through this writable property, for
        // example by binding it.
        return this.selectedTabIndex;
    }

    /**
     * Getter for selectedTabIndex
     *
     * @return selectedTabIndex
     */
    public Integer getSelectedTabIndex() {
        return this.selectedTabIndex.get();
    }

    /**
     * Getter for selectedItem
     *
     * @return selectedItem
     */
    public ReadOnlyObjectProperty<PlayableItem> selectedItemProperty() {
        // The same object is handed to LeftToolbarModel and ProgramModel, so setSelectedItem here
        // triggers LeftToolbarModel's selection listener.
        return this.selectedItem;
    }

    /**
     * Getter for selectedItem
     *
     * @return selectedItem
     */
    public PlayableItem getSelectedItem() {
        return this.selectedItem.get();
    }

    /**
     * Setter for selectedItem
     *
     * @param selectedItem 選択したItem
     */
    public void setSelectedItem(PlayableItem selectedItem) {
        this.selectedItem.set(selectedItem);
    }

    /**
     * Getter for news
     *
     * @return news
     */
    public ReadOnlyObjectProperty<NewsModel> newsProperty() {
        return news;
    }

    /**
     * Getter for news
     *
     * @return news
     */
    public NewsModel getNews() {
        return news.get();
    }

    /**
     * Setter for news
     *
     * @param news news
     */
    public void setNews(NewsModel news) {
        this.news.set(news);
    }

    /**
     * Starts the program, record and library models in that order, then creates an UpdateNews that
     * is given this Store and runs its check; a new UpdateNews is made on each call.
     */
    public void init() {
        this.programModel.init();
        this.recordModel.init();
        this.libraryModel.init();
        var updateNews = new UpdateNews(
                this,
                new ExecutorServiceFactory());
        updateNews.check();
    }

    @Override
    public void dispose() {
        // Disposes the four models in the order they were built; the news property is left as it
        // is.
        this.leftToolbarModel.dispose();
        this.programModel.dispose();
        this.recordModel.dispose();
        this.libraryModel.dispose();
    }

}
