/*
 * Builds the column headers of the program timetable as menu bars, each holding one menu and
 * pinned to a 200 by 28 cell. A channel header's menu can switch the model's Condition to that
 * channel's weekly list, or add and remove the channel in favorites while swapping a heart icon. A
 * date-title header's menu returns to the area timetable for that date. Each action reaches the
 * rest of the program only through ProgramModel.setCondition or the favorites. Horizontal lays a
 * row of these headers out with a trailing margin pane and disposes of them on clear.
 */
package com.fennenex.netradio.desktop.ui.program.schedule.timetable;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 番組表の列ヘッダ.
 */
@Slf4j
public class Header extends MenuBar implements Disposeable {

    /**
     * 幅.
     */
    private static final double CELL_WIDTH = 200.0;

    /**
     * 高さ.
     */
    private static final double COLUMN_HEADER_HEIGHT = 28.0;

    /**
     * 「お気に入り」SVG.
     */
    private static final String iconSVG = "M6,12 C6.11607143,12 6.21428571,11.953125 6.29464286,11.859375 L10.4732143,7.15625 C10.5178571,7.11458333 10.5792411,7.046875 10.6573661,6.953125 C10.7354911,6.859375 10.859375,6.68880208 11.0290179,6.44140625 C11.1986607,6.19401042 11.3504464,5.94010417 11.484375,5.6796875 C11.6183036,5.41927083 11.7377232,5.10416667 11.8426339,4.734375 C11.9475446,4.36458333 12,4.00520833 12,3.65625 C12,2.51041667 11.7165179,1.61458333 11.1495536,0.96875 C10.5825893,0.322916667 9.79910714,0 8.79910714,0 C8.52232143,0 8.23995536,0.0559895833 7.95200893,0.16796875 C7.6640625,0.279947917 7.39620536,0.430989583 7.1484375,0.62109375 C6.90066964,0.811197917 6.6875,0.989583333 6.50892857,1.15625 C6.33035714,1.32291667 6.16071429,1.5 6,1.6875 C5.83928571,1.5 5.66964286,1.32291667 5.49107143,1.15625 C5.3125,0.989583333 5.09933036,0.811197917 4.8515625,0.62109375 C4.60379464,0.430989583 4.3359375,0.279947917 4.04799107,0.16796875 C3.76004464,0.0559895833 3.47767857,0 3.20089286,0 C2.20089286,0 1.41741071,0.322916667 0.850446429,0.96875 C0.283482143,1.61458333 -1.77635684e-15,2.51041667 -1.77635684e-15,3.65625 C-1.77635684e-15,4.80729167 0.511160714,5.97916667 1.53348214,7.171875 L5.70535714,11.859375 C5.78571429,11.953125 5.88392857,12 6,12";

    /**
     * Heart graphic shown on the channel menu while the channel is a favorite. Each Header owns
     * its own node because a JavaFX node can have only one parent.
     */
    private final SVGPath icon = new SVGPath();

    private final ProgramModel model;
    
    /**
     * Set only by the channel constructor, so it stays null for date-title headers.
     */
    private Channel channel;


    /**
     * Shared setup for both public constructors. It loads the heart path, fills it red, and sets
     * min, pref and max size to the same values so the HBox can neither stretch nor shrink a
     * header.
     */
    protected Header(@NonNull ProgramModel model) {
        this.model = model;
        this.icon.setContent(Header.iconSVG);
        this.icon.setFill(Color.RED);

        getStyleClass().add("header");
        setMinSize(CELL_WIDTH, COLUMN_HEADER_HEIGHT);
        setPrefSize(CELL_WIDTH, COLUMN_HEADER_HEIGHT);
        setMaxSize(CELL_WIDTH, COLUMN_HEADER_HEIGHT);
        setPadding(Insets.EMPTY);
        setBackground(Background.EMPTY);
    }

    public Header(@NonNull ProgramModel model, @NonNull Channel channel) {
        this(model);
        this.channel = channel;
        
        getStyleClass().add("by-channel");

        Optional<BroadcasterType> broadcasterType = channel.getBroadcasterType();
        String title = channel.getName();
        // Only in the favorites view is the area name appended, giving a title of the form
        // "channel/area". Other views show the bare channel name.
        if (model.getCondition().getProgramType().equals(ProgramType.FAVORITES) && broadcasterType.isPresent()) {
            Optional<Area> area = model.getRadio().getService(broadcasterType.get()).getAreaById(channel.getAreaId());
            if (area.isPresent()) {
                title += "/" + area.get().getName();
            }
        }
        Menu menu = new Menu(title);
        getMenus().add(menu);

        // A menu is built only when the channel has a broadcaster type and that service reports it
        // playable. Otherwise the whole header is disabled and has no menu items.
        if (broadcasterType.isPresent() && model.getRadio().getService(broadcasterType.get()).isPlayable(channel)) {

            // Read once here to decide both the starting icon and which radio item starts
            // selected.
            boolean isFavorite = model.getFavorites().isExist(channel);
            if (isFavorite) {
                menu.setGraphic(this.icon);
            }

            MenuItem showWeekly = new MenuItem("このチャンネルの週間番組表を表示");
            // Switches the view to a PROGRAM_LIST for this channel starting today, with no
            // favorites list. It does nothing if the type or the area id no longer resolves.
            showWeekly.setOnAction((event -> {
                channel.getBroadcasterType().ifPresent(type -> {
                    model.getRadio().getService(type).getAreaById(channel.getAreaId()).ifPresent(area -> {
                        Condition newCondition = new Condition(ProgramType.PROGRAM_LIST,
                                type,
                                area,
                                channel,
                                LocalDate.now(),
                                null);
                        model.setCondition(newCondition);
                    });
                });
            }));

            Menu favorite = new Menu("お気に入り");
            ToggleGroup favoriteGroup = new ToggleGroup();
            // Both radio items share one ToggleGroup so only one shows as chosen. Their user data,
            // true or false, marks which choice each item stands for.
            RadioMenuItem append = new RadioMenuItem("登録する");
            append.setUserData(true);
            append.setOnAction((event -> {
                // The isExist guard means choosing this item while the channel is already a
                // favorite neither adds it twice nor changes anything.
                if (!model.getFavorites().isExist(channel)) {
                    model.getFavorites().add(channel);
                    menu.setGraphic(icon);
                }
            }));
            append.setToggleGroup(favoriteGroup);
            RadioMenuItem notAppend = new RadioMenuItem("登録しない");
            notAppend.setUserData(false);
            notAppend.setToggleGroup(favoriteGroup);
            // Removing the channel clears the icon. In the favorites view it then issues a new
            // FAVORITES condition with the same date and the updated list, so the timetable is
            // rebuilt without this column.
            notAppend.setOnAction((event -> {
                if (model.getFavorites().isExist(channel)) {
                    model.getFavorites().remove(channel);
                    menu.setGraphic(null);
                    // Emit FAVORITES Condition
                    if (model.getCondition().getProgramType().equals(ProgramType.FAVORITES)) {
                        model.setCondition(new Condition(
                                ProgramType.FAVORITES,
                                null,
                                null,
                                null,
                                model.getCondition().getDate(),
                                model.getFavorites().getList()));
                    }
                }
            }));
            // setSelected only marks the toggle. The action handlers above run on user activation,
            // not here.
            if (isFavorite) {
                append.setSelected(true);
            } else {
                notAppend.setSelected(true);
            }
            favorite.getItems().addAll(append, notAppend);

            menu.getItems().addAll(showWeekly, new SeparatorMenuItem(), favorite);

        } else {
            setDisable(true);
        }
    }

    /**
     * Header for a column titled by a date. The title must be in yyyy/MM/dd form, because the back
     * action parses it with that pattern and LocalDate.parse throws DateTimeParseException
     * otherwise.
     */
    public Header(@NonNull ProgramModel model, String title) {
        this(model);

        Menu menu = new Menu(title);

        MenuItem backChannelList = new MenuItem("この日付の地域の番組表に戻る");
        backChannelList.setOnAction((event -> {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    		Condition oldCondition = model.getCondition();
    		// Keeps the program type, broadcaster, area and favorites, and sets the channel to
    		// null. The condition therefore points back to the area-wide timetable for the parsed
    		// date.
    		Condition newCondition = new Condition(
    				oldCondition.getProgramType(),
    				oldCondition.getBroadcasterType(),
    				oldCondition.getArea(),
    				null,
    				LocalDate.parse(title, formatter),
    				oldCondition.getFavorites());
    		model.setCondition(newCondition);
        }));
        menu.getItems().add(backChannelList);

        getMenus().add(menu);
    }


    /**
     * Empties the menus and the bar's child nodes, releasing the menu handlers that hold the model
     * and channel. Horizontal.clear calls this for each header.
     */
    @Override
    public void dispose() {
        ObservableList<Menu> menus = getMenus();
        if (menus != null && !menus.isEmpty()) {
            menus.clear();
        }
        getChildren().clear();

    }


    /**
     * Programs のヘッダ.
     */
    protected static class Horizontal extends HBox {

        /**
         * カラム同士の間隔.
         */
        private static final double COLUMNS_SPACING = 2.0;
        
        /**
         * Same height as Header, so the margin pane lines up with the headers beside it.
         */
        private static final double COLUMN_HEADER_HEIGHT = 28.0;


        private final ProgramModel model;

        public Horizontal(@NonNull ProgramModel model) {
            this.model = model;

            getStyleClass().add("horizontal");
            setSpacing(COLUMNS_SPACING);
        }

        /**
         * Rebuilds the row: one channel Header per channel in list order, then a margin pane of
         * rightMargin width at the right end.
         */
        public void setByChannels(@NonNull List<Channel> channels, @NonNull Double rightMargin) {
            getChildren().clear();
            channels.forEach(channel -> getChildren().add(new Header(model, channel)));
            addRightMargin(rightMargin);
        }

        /**
         * Same as setByChannels but with date-title headers. Each title must parse as yyyy/MM/dd
         * for its menu action to work.
         */
        public void setByTitles(@NonNull List<String> titles, @NonNull Double rightMargin) {
            getChildren().clear();
            titles.stream().forEach(title -> getChildren().add(new Header(model, title)));
            addRightMargin(rightMargin);
        }

        /**
         * Disposes each Header child, then removes every child, including the margin pane.
         */
        public void clear() {
            getChildren().forEach(node -> {
                if (node instanceof Header) {
                    ((Header)node).dispose();
                }
            });
            getChildren().clear();
        }
        
        protected void addRightMargin(@NonNull Double rightMargin) {
        	// 右端に指定幅の余白用 Pane を追加する
        	Pane margin = new Pane();
        	margin.setMinHeight(COLUMN_HEADER_HEIGHT);
        	margin.setMaxHeight(COLUMN_HEADER_HEIGHT);
        	margin.setPrefHeight(COLUMN_HEADER_HEIGHT);
        	// Setting min, pref and max width to the same value keeps the HBox from resizing the
        	// pane. For example, a rightMargin of 15.0 yields a 15 by 28 pane.
        	margin.setMinWidth(rightMargin);
        	margin.setMaxWidth(rightMargin);
        	margin.setPrefWidth(rightMargin);
        	getChildren().add(margin);
        }
    }
}
