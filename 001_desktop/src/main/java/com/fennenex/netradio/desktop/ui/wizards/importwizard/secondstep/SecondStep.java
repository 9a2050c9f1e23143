/*
 * Second wizard step: shows SecondStepContent and keeps the import button disabled until the
 * content reports a valid state, that is, at least one checked file. Back and import ask the
 * parent RootPane to switch steps, so the step must sit directly in a RootPane.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.wizards.AbstractStep;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.RootPane;

import java.util.Objects;

import javafx.beans.value.ChangeListener;

import lombok.extern.slf4j.Slf4j;

/**
 * インポートウィザード - 二番目のステップ
 *
 */
@Slf4j
public class SecondStep extends AbstractStep implements Disposeable {

    private final SecondStepContent content;

    private final ButtonFlat back;
    private final ButtonFlat importButton;
    private final ChangeListener<Boolean> listener;

    public SecondStep() {
        content = new SecondStepContent();
        content.getStyleClass().add("content");
        back = new ButtonFlat("戻る");
        importButton = new ButtonFlat("インポート");
        importButton.setDisable(true);
        // Mirrors the content's validity onto the button; a null new value leaves the button as it
        // was.
        listener = (observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue) && oldValue != newValue) {
                if (newValue) {
                    importButton.setDisable(false);
                } else {
                    importButton.setDisable(true);
                }
            }
        };
        content.isValidProperty()
            .addListener(listener);
        back.setOnAction(e -> {
            ((RootPane) getParent()).backToFirstStep();
        });
        importButton.setOnAction(e -> {
            ((RootPane) getParent()).goToThirdStep();
        });
        super.init("インポートするファイルにチェックを付けて[OK]をクリックしてください", content, back, importButton);
    }

    @Override
    public void dispose() {
        // The listener is removed before the content is disposed, so late validity changes no
        // longer reach the button.
        content.isValidProperty()
            .removeListener(listener);
        content.dispose();
    }
}
