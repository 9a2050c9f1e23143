/*
 * Builds and maintains the program screen's channel menu from the shared ProgramModel. Each
 * rebuild lists every broadcaster type with its areas and disables areas that have no playable
 * channel. It also adds radiru2's on-demand entry and a favorites entry. Choosing an item sets a
 * new Condition on the model, and that change relabels the menu and rebuilds it again. Rebuilds
 * also run on start, when the radiko premium flag flips and when radiko finishes initializing,
 * while the search box text stays in two-way sync with the model keyword.
 */
package com.fennenex.netradio.desktop.ui.program;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.preference.RadikoPremium;
import com.fennenex.netradio.desktop.service.radio.Broadcaster;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiko.Radiko;
import com.fennenex.netradio.desktop.store.Store;
import com.fennenex.netradio.desktop.store.program.Condition;
import com.fennenex.netradio.desktop.store.program.ProgramModel;
import com.fennenex.netradio.desktop.ui.common.SearchBoxController;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChannelBarController {

    // store
    private final ProgramModel model = Store.INSTANCE.getProgramModel();

    private final Label notice = new Label();
    private final AnchorPane  noticePane = new AnchorPane(notice);

    private ChangeListener<Condition> conditionListener;
    private ChangeListener<RadikoPremium> radikoPremiumListener;
    private ChangeListener<Boolean> radikoUpdatingListener;

    @FXML private BorderPane channelBar;
    @FXML @Getter private Menu menu;
    @FXML @Getter private HBox searchBox;

    @FXML private SearchBoxController searchBoxController;

    @FXML
    protected void initialize() {
        // The notice pane is fixed at 28 pixels high on a white background, and the label is inset
        // 10 pixels from the left and right edges.
        noticePane.setMinHeight(28.0);
        noticePane.setMaxHeight(28.0);
        noticePane.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

        AnchorPane.setTopAnchor(notice, 0.0);
        AnchorPane.setRightAnchor(notice, 10.0);
        AnchorPane.setBottomAnchor(notice, 0.0);
        AnchorPane.setLeftAnchor(notice, 10.0);

        // updatingProperty と連動して Menu の disable を切り替える
        menu.disableProperty().bind(model.updatingProperty());

        // 画面遷移時の初期化
        Condition condition = model.getCondition();
        // The condition is null until one has been chosen; with none, the menu has no items until
        // a later event rebuilds it.
        if (Objects.nonNull(condition)) {
            // リストの更新処理よりも先にラベルを反映する
            menu.setText(getLabel());
            update(condition);
        }
        conditionListener = (observable, oldValue, newValue) -> {
            // Conditions are compared by reference, so an equal but newly built Condition still
            // relabels and rebuilds the menu.
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                menu.setText(getLabel());
                update(newValue);
            }
        };
        model.conditionProperty().addListener(conditionListener);

        // radiko プレミアム のオンオフによってラジコメニューの再描画
        radikoPremiumListener = (observable, oldValue, newValue) -> {
            // Rebuilds only when the premium enable flag actually changes, or when the first value
            // arrives after a null; a null new value is ignored.
            if (Objects.nonNull(newValue) && (Objects.isNull(oldValue) || oldValue.getEnable() != newValue.getEnable())) {
                update(model.getCondition());
            }
        };
        model.getPreference().getSetting().radikoPremiumProperty().addListener(radikoPremiumListener);

        // radiko の初期化処理が終わったタイミングでメニューを再描画
        radikoUpdatingListener = (observable, oldValue, newValue) -> {
            // Reacts only when the initializing flag turns false; Platform.runLater queues the
            // rebuild to run on the JavaFX application thread.
            if (Objects.nonNull(newValue) && oldValue != newValue && !newValue) {
                Platform.runLater(() -> update(model.getCondition()));
            }
        };
        // The cast requires the service registered for radiko to be a Radiko; any other type
        // throws ClassCastException.
        Radiko radiko = (Radiko) model.getRadio().getService(BroadcasterType.radiko);
        radiko.initializingProperty().addListener(radikoUpdatingListener);

        // search
        searchBoxController.getText().textProperty().bindBidirectional(model.keywordProperty());
    }

    /**
     * Clears and rebuilds every menu entry; the condition argument only supplies the date used
     * when an area item is clicked, and it may be null.
     */
    protected void update(Condition condition) {
        log.trace("start update menu");
        menu.getItems().clear();

        Radio radio = model.getRadio();

        for (BroadcasterType broadcaster : BroadcasterType.values()) {
            Menu second = new Menu(broadcaster.getName());

            Broadcaster service = radio.getService(broadcaster);
            List<Area> areaList = service.getAreaList();
            for (Area area : areaList) {
                MenuItem item = new MenuItem(area.getName());

                List<Channel> channelList = service.getChannelListByAreaId(area.getId());

                // 全チャンネルが無効な場合には disable にする
                boolean disabledAll = true;
                for (Channel channel : channelList) {
                    Optional<BroadcasterType> type = channel.getBroadcasterType();
                    // Playability is checked against the service for the channel's own type, not
                    // the loop's broadcaster; channels without a type never count as playable.
                    if (type.isPresent() && radio.getService(type.get()).isPlayable(channel)) {
                        disabledAll = false;
                        break;
                    }
                }
                if (disabledAll) {
                    item.setDisable(true);
                }

                item.setOnAction(e -> {
                    // The date is read at click time from the condition this rebuild received,
                    // with today as the fallback, so switching areas keeps the date already being
                    // viewed.
                    LocalDate date = Objects.nonNull(condition) && Objects.nonNull(condition.getDate()) ? condition.getDate() : LocalDate.now();

                    // Leaves the channel and the list null, so getLabel shows only the broadcaster
                    // and the area for this condition.
                    Condition newCondition = new Condition(ProgramType.PROGRAM_LIST, broadcaster, area, null, date, null);
                    model.setCondition(newCondition);
                });
                second.getItems().add(item);
            }

            // らじるの聴き逃し
            if (broadcaster.equals(BroadcasterType.radiru2)) {
                SeparatorMenuItem separator = new SeparatorMenuItem();

                MenuItem onDemand = new MenuItem("聴き逃しサービス");
                // The on-demand condition carries no broadcaster, area or date, only its program
                // type.
                onDemand.setOnAction(e -> model.setCondition(new Condition(ProgramType.RADIRU2_ON_DEMAND, null, null, null, null, null)));

                second.getItems().addAll(separator, onDemand);
            }

            // 表示出来ないメニューは disable
            if (second.getItems().size() == 0) {
                second.setDisable(true);
            }

            menu.getItems().add(second);
        }

        // お気に入り
        MenuItem favorite = new MenuItem("お気に入り");

        // Unlike the area items, this date is fixed at rebuild time from the model's current
        // condition, while the favorites list is read only when the item is clicked.
        LocalDate date = Objects.nonNull(model.getCondition()) && Objects.nonNull(model.getCondition().getDate()) ? model.getCondition().getDate() : LocalDate.now();
        favorite.setOnAction(e -> model.setCondition(new Condition(ProgramType.FAVORITES, null, null, null, date, model.getFavorites().getList())));

        menu.getItems().addAll(new SeparatorMenuItem(), favorite);

        log.trace("finish update menu");
    }

    /**
     * Requires a non-null condition. A PROGRAM_LIST with broadcaster B, area A and channel C
     * yields B > A > C, and missing parts are simply dropped.
     */
    protected String getLabel() {
        Condition condition = model.getCondition();
        switch (condition.getProgramType()) {
            case PROGRAM_LIST:
                String label = condition.getBroadcasterType().getName();
                if (Objects.nonNull(condition.getArea()))    label = label + " > " + condition.getArea().getName();
                if (Objects.nonNull(condition.getChannel())) label = label + " > " + condition.getChannel().getName();
                return label;
            case RADIRU2_ON_DEMAND:
                return "らじる★らじる > 聴き逃しサービス";
            case FAVORITES:
                return "お気に入り";
            // Any program type not handled above makes getLabel throw IllegalArgumentException.
            default:
                throw new IllegalArgumentException("不正な ProgramsType です");
        }
    }
}
