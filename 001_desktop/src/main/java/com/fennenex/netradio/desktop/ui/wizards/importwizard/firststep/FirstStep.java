/*
 * First page of the import wizard. It shares one string property, seeded with the documents folder
 * path, with its content pane. Pressing next asks the content to validate and, on success, passes
 * the resulting path to the parent RootPane to open the second step.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.firststep;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.ButtonFlat;
import com.fennenex.netradio.desktop.ui.wizards.AbstractStep;
import com.fennenex.netradio.desktop.ui.wizards.importwizard.RootPane;
import com.fennenex.netradio.desktop.util.Util;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FirstStep extends AbstractStep implements Disposeable {

    private final FirstStepContent content;
    private final StringProperty targetProperty = new SimpleStringProperty(Util.getDocumentPath().toString());
    private final ButtonFlat back = new ButtonFlat("戻る");
    private final ButtonFlat next = new ButtonFlat("次へ");

    public FirstStep() {
        this.getStyleClass().add("first-step");
        this.content = new FirstStepContent(targetProperty);
        // Disabled because no page comes before this one.
        back.setDisable(true);
        this.next.setOnAction(event -> {
            // isValid may rewrite targetProperty, so the value read next is the validated one.
            if (this.content.isValid()) {
                ((RootPane) this.getParent()).goToSecondStep(this.targetProperty.get());
            }
        });
        super.init("インポート対象のソフトウェアを設定してください", this.content, this.back, this.next);
    }

    @Override
    public void dispose() {
        this.content.dispose();
    }

}
