/*
 * Reloads the program model's lists whenever its condition property changes, clearing the keyword
 * filter first. Program lists and on-demand lists are handed to their updater objects. Favorites
 * are fetched inline: one day's programs for each favorite channel are gathered off the UI thread,
 * then written into the model's program list on the JavaFX thread, with the updating flag set
 * around the work.
 */
package com.fennenex.netradio.desktop.store.program;

import com.fennenex.netradio.desktop.model.BroadcasterType;
import com.fennenex.netradio.desktop.model.Channel;
import com.fennenex.netradio.desktop.model.Program;
import com.fennenex.netradio.desktop.util.ExecutorServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConditionListener implements ChangeListener<Condition> {
    private final ProgramModel model;
    private final UpdateProgramList updateProgramList;
    private final UpdateRadiru2OnDemandList updateRadiru2OnDemandList;

    protected ConditionListener(@NonNull ProgramModel model) {
        this.model = model;
        this.updateProgramList = new UpdateProgramList(model, new ExecutorServiceFactory());
        this.updateRadiru2OnDemandList = new UpdateRadiru2OnDemandList(model, new ExecutorServiceFactory());
    }

    @Override
    public void changed(ObservableValue<? extends Condition> observable, Condition oldCondition, Condition condition) {
        // A null value or the very same instance is ignored. A new instance with equal contents
        // still triggers a reload, because the comparison is by identity.
        if(Objects.isNull(condition)||(oldCondition == condition)) return;

        model.setKeyword("");// 検索キーワードをクリア

        switch (condition.getProgramType()){
            case PROGRAM_LIST:
                updateProgramList.exec(condition);
                break;
            case RADIRU2_ON_DEMAND:
                updateRadiru2OnDemandList.exec();
                break;
            case FAVORITES:
                model.setUpdating(true);
                CompletableFuture.supplyAsync(() -> {
                    final List<Program> list = new ArrayList<>();
                    // Channels without a broadcaster type are skipped. An IOException for one
                    // channel is logged and the remaining channels still load, so the result can
                    // be a partial list.
                    for(Channel channel: condition.getFavorites()) {
                        if(channel.getBroadcasterType().isPresent()){
                            BroadcasterType broadcasterType = channel.getBroadcasterType().get();
                            try {
                                final List<Program> programs = model.getRadio().getService(broadcasterType)
                                        .getProgramListOfOneDay(channel, condition.getDate());
                                if(Objects.nonNull(programs)&&(programs.size() > 0)) {
                                    list.addAll(programs);
                                }
                            } catch (IOException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    return list;
                }).thenAccept(list -> {
                    // The program list is a plain ArrayList read by the UI, so it is changed only
                    // on the FX thread. Clearing and refilling finish before updating goes false,
                    // so anything watching that flag sees the complete list.
                    Platform.runLater(()-> {
                        model.getProgramList().clear();
                        if(!list.isEmpty()) {
                            model.getProgramList().addAll(list);
                        }
                        model.setUpdating(false);
                    });
                });
                break;
            default:
                break;
        }
    }
}
