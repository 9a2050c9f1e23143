/*
 * Holds the state of the program-list screen: the services it uses, the current Condition, the
 * selected playable item, an updating flag, the program and on-demand lists, and a keyword filter.
 * The constructor attaches a ConditionListener, so every new condition starts a reload. init()
 * builds the first Condition from saved preferences once the radio service is enabled. dispose()
 * writes the current condition's broadcaster, area, channel and program type back to preferences
 * so that initialize() can restore them next time.
 */
package com.fennenex.netradio.desktop.store.program;

import com.fennenex.netradio.desktop.model.Area;
import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.PlayableItem;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.model.ProgramType;
import com.fennenex.netradio.desktop.service.Activation;
import com.fennenex.netradio.desktop.service.Favorites;
import com.fennenex.netradio.desktop.service.MinutelyTaskManager;
import com.fennenex.netradio.desktop.service.player.Player;
import com.fennenex.netradio.desktop.service.preference.Preference;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.service.radio.radiru2.model.OnDemand;
import com.fennenex.netradio.desktop.service.records.Records;
import com.fennenex.netradio.desktop.ui.common.ToggleGroupPreventNotSelected;
import com.fennenex.netradio.desktop.ui.program.schedule.timetable.ProgramCell;
import com.fennenex.netradio.desktop.util.Util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tab;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 「プログラム一覧画面」のモデル
 */
@Slf4j
public class ProgramModel implements Disposeable {
    @Getter private final Activation activation;
    @Getter private final Preference preference;
    @Getter private final Radio radio;
    @Getter private final Records records;
    @Getter private final Player player;
    @Getter private final Favorites favorites;
    @Getter private final MinutelyTaskManager minutelyTaskManager;

    /**
     * selectedTab and selectedItem are passed in by the caller and shared with it. selectedItem is
     * exposed read-only here but can still be written through setSelectedItem.
     */
    private final ReadOnlyObjectProperty<Tab> selectedTab;
    private final ObjectProperty<Condition> condition = new SimpleObjectProperty<>();
    public ReadOnlyObjectProperty<Tab> selectedTabProperty(){ return selectedTab; }
    public ReadOnlyObjectProperty<Condition> conditionProperty(){return condition;}
    public Condition getCondition(){return condition.get();}
    /**
     * A new instance fires the ConditionListener, which starts a reload. Null is rejected.
     */
    public void setCondition(@NonNull Condition value){condition.set(value);}
    private final ObjectProperty<PlayableItem> selectedItem;// 再生アイテム
    public ReadOnlyObjectProperty<PlayableItem> selectedItemProperty(){ return selectedItem; }
    public PlayableItem getSelectedItem(){return selectedItem.get();}
    public void setSelectedItem(PlayableItem value) {selectedItem.set(value);}

    /**
     * Starts true so that views treat the model as loading until the first list arrives.
     */
    private final BooleanProperty updating = new SimpleBooleanProperty(true);
    public ReadOnlyBooleanProperty updatingProperty(){return updating;}
    public Boolean isUpdating(){return updating.get();}
    protected void setUpdating(Boolean value){updating.set(value);}

    /**
     * A plain ArrayList, so changing it fires no events. The favorites path fills it on the FX
     * thread and then clears updating.
     */
    @Getter private final List<Program> programList = new ArrayList<>(); /* プログラム一覧 */
    /**
     * ConditionListener empties this on every new condition.
     */
    private final StringProperty keyword = new SimpleStringProperty("");/* 番組を絞り込むためのキーワード */
    public StringProperty keywordProperty(){return keyword;}
    public String getKeyword(){return keyword.get();}
    public void setKeyword(String value){keyword.set(value);}
    @Getter private final List<OnDemand> radiru2OnDemandList = new ArrayList<>();// オンデマンド番組一覧
    @Getter private final ToggleGroupPreventNotSelected programItemGroup = new ToggleGroupPreventNotSelected();
    /**
     * Kept in a field so that the lambda can remove itself from the radio's property.
     */
    private ChangeListener<Boolean> radioStateListener;

    public ProgramModel(@NonNull Activation activation,
                        @NonNull Preference preference,
                        @NonNull Radio radio,
                        @NonNull Records records,
                        @NonNull Player player,
                        @NonNull Favorites favorites,
                        @NonNull ReadOnlyObjectProperty<Tab> selectedTab,
                        @NonNull ObjectProperty<PlayableItem> selectedItem,
                        @NonNull MinutelyTaskManager minutelyTaskManager) {
        this.activation = activation;
        this.preference = preference;
        this.radio = radio;
        this.records = records;
        this.player = player;
        this.favorites = favorites;
        this.selectedTab = selectedTab;
        this.selectedItem = selectedItem;
        this.minutelyTaskManager = minutelyTaskManager;

        this.conditionProperty().addListener(new ConditionListener(this));
    }

    /**
     * If the radio is already enabled, the condition is built now. Otherwise a listener waits for
     * the enabled flag to turn true, then removes itself and initializes.
     */
    public void init() {
        if(radio.isEnabled()) {
            initialize();
        } else {
            // 無効化されている場合は、有効化した際のリスナをセットする
            radioStateListener = (observableValue, oldValue, newValue) -> {
                // Only a change to true counts. The listener is removed before initialize() runs,
                // so this path initializes at most once.
                if(Objects.nonNull(newValue)&&(oldValue != newValue)&& newValue) {
                    radio.enabledProperty().removeListener(radioStateListener);
                    initialize();
                }
            };
            radio.enabledProperty().addListener(radioStateListener);
        }
    }

    protected void initialize(){
        log.trace("start init");

        // A missing preference defaults to PROGRAM_LIST. An unknown stored name makes valueOf
        // throw IllegalArgumentException, which is outside the try below and is not caught here.
        String programTypeId = preference.getSelectedProgramTypeId();
        ProgramType programType = !Util.isNullOrEmpty(programTypeId) ?
                ProgramType.valueOf(programTypeId) : ProgramType.PROGRAM_LIST;
        if(programType.equals(ProgramType.PROGRAM_LIST)){
            String broadcasterId = preference.getSelectedBroadcasterId();
            // A missing preference defaults to radiko. As with the program type, a valueOf failure
            // here happens before the try block.
            BroadcasterType broadcaster = !Util.isNullOrEmpty(broadcasterId) ?
                    BroadcasterType.valueOf(broadcasterId) : BroadcasterType.radiko;
            try {
                String areaId = preference.getSelectedAreaId();
                // The saved area id is used if present, otherwise the service's default area. An
                // unknown area or channel id is turned into IllegalArgumentException so that the
                // catch falls back to a condition with only the broadcaster. For example, a stored
                // channel id the service no longer offers yields the broadcaster, a null area, a
                // null channel and today's date.
                Optional<Area> areaOptional = !Util.isNullOrEmpty(areaId) ? radio.getService(broadcaster).getAreaById(areaId)
                        : radio.getService(broadcaster).getDefaultArea();
                if(areaOptional.isEmpty()){
                    throw new IllegalArgumentException();
                }
                Area area = areaOptional.get();

                String channelId = preference.getSelectedChannelId();
                if(!Util.isNullOrEmpty(channelId)){
                    Optional<Channel> channelOptional = radio.getService(broadcaster).getChannelById(channelId);
                    if(channelOptional.isEmpty()){
                        throw new IllegalArgumentException();
                    }
                    // Today is passed in directly. The Condition constructor clamps it to the
                    // broadcaster's range in any case.
                    setCondition(new Condition(ProgramType.PROGRAM_LIST, broadcaster, area, channelOptional.get(), LocalDate.now(), null));
                }else{
                    setCondition(new Condition(ProgramType.PROGRAM_LIST, broadcaster, area, null, LocalDate.now(), null));
                }
            }catch (IllegalArgumentException e){
                log.error(e.getMessage(), e);
                setCondition(new Condition(ProgramType.PROGRAM_LIST, broadcaster, null, null, LocalDate.now(), null));
            }
        }else {
            if(programType.equals(ProgramType.FAVORITES)) {
                // Favorites take the list from the Favorites service. Any other type gets an
                // all-null condition, which the constructor accepts for RADIRU2_ON_DEMAND and
                // rejects for types it does not handle.
                setCondition(new Condition(ProgramType.FAVORITES, null, null, null, LocalDate.now(), getFavorites().getList()));
            }else{
                setCondition(new Condition(programType, null, null, null, null, null));
            }
        }

        // Every enable or disable change briefly sets updating to true and then false on the FX
        // thread, giving views bound to the flag a change to react to. The lists are not reloaded
        // here. This listener is added each time initialize() runs.
        radio.enabledProperty().addListener((observableValue, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)&&(oldValue != newValue)) {
                Platform.runLater(()->{
                    setUpdating(true);
                    setUpdating(false);
                });
            }
        });

        log.trace("finish init");
    }

    /**
     * Casts the selected toggle to ProgramCell, so the group must hold only ProgramCell toggles.
     * Returns null when nothing is selected.
     */
    public Program getSelectedProgram() {
        ProgramCell cell = (ProgramCell) programItemGroup.getSelectedToggle();
        if(Objects.nonNull(cell)) {
            return cell.getProgram();
        }
        return null;
    }

    /**
     * Nothing is saved when no condition was ever set, for example when the radio never became
     * enabled. A null broadcaster, area or channel is saved as an empty string, which initialize()
     * treats as absent and replaces with a default. The constructor rejects a null program type,
     * so the PROGRAM_LIST fallback below never runs for conditions built through it.
     */
    @Override
    public void dispose() {
        programItemGroup.dispose();
        Condition condition = getCondition();
        if(Objects.nonNull(condition)) {
            BroadcasterType broadcasterType = condition.getBroadcasterType();
            if(Objects.nonNull(broadcasterType)){
                preference.setSelectedBroadcasterId(broadcasterType.getCode());
            } else {
                preference.setSelectedBroadcasterId("");
            }
            Area area = condition.getArea();
            if(Objects.nonNull(area)) {
                preference.setSelectedAreaId(area.getId());
            } else {
                preference.setSelectedAreaId("");
            }
            Channel channel = condition.getChannel();
            if(Objects.nonNull(channel)){
                preference.setSelectedChannelId(channel.getId());
            } else{
                preference.setSelectedChannelId("");
            }
            ProgramType programType = condition.getProgramType();
            if(Objects.nonNull(programType)){
                preference.setSelectedProgramTypeId(programType.name());
            } else {
                preference.setSelectedProgramTypeId(ProgramType.PROGRAM_LIST.name());
            }
        }
    }
}
