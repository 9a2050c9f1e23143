/*
 * Builds a scrollable dark side panel for one recording entry, showing its name, channel, one-line
 * schedule, a status row with edit and remove buttons, a separator and the entry's detail fields.
 * Both buttons fire a RecordTableEvent holding a one-element list with the row model, so any
 * ancestor node that handles that event type does the actual edit or delete. The constructor binds
 * the content box's minimum height and the artwork's fit width to this pane's size. dispose
 * releases those bindings, disposes the fields and empties the pane.
 */
package com.fennenex.netradio.desktop.ui.record.info;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.model.record.Record;
import com.fennenex.netradio.desktop.model.record.RecordState;
import com.fennenex.netradio.desktop.store.record.RecordRowModel;
import com.fennenex.netradio.desktop.ui.common.AccentButton;
import com.fennenex.netradio.desktop.ui.common.ScrollPaneFlat;
import com.fennenex.netradio.desktop.ui.common.SeparatorFlat;
import com.fennenex.netradio.desktop.ui.record.RecordTableEvent;

import java.util.Arrays;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Record info side pane allow update/delete on record together with summary.
 */
@Slf4j
public class RecordInfo extends ScrollPaneFlat implements Disposeable {

    /**
     * Kept so that each fired event carries the same row model instance that was passed in, not a
     * copy of its record.
     */
    private final RecordRowModel model;
    /**
     * The only content node; every label, row and field block is appended to it once, in display
     * order, during construction.
     */
    private final VBox vbox = new VBox();
    private final RecordFields fields;

    /**
     * Created at field initialisation, so they already exist when the constructor body wires their
     * icons and handlers; being protected, subclasses can reach them.
     */
    protected AccentButton editButton = new AccentButton("予約を変更");
    protected AccentButton removeButton = new AccentButton("削除");

    /**
     * SVG path data that is set as the edit button's graphic; only its use as an icon is relied on
     * here.
     */
    private final String updateSVG = "M9.42880259,0.0125910188 C10.8463478,0.0125910188 11.9954995,1.14815909 11.9954995,2.54894822 C11.9948101,3.22282485 11.7227737,3.86872945 11.2394316,4.34410395 C11.4806478,4.98419638 11.6054071,5.66367301 11.6076052,6.34928699 C11.6076009,7.84711197 11.0233667,9.28359236 9.98343948,10.3427134 C8.9435121,11.4018344 7.5330765,11.9968396 6.06239883,11.9968396 C4.59172117,11.9968396 3.18128557,11.4018343 2.14135819,10.3427134 C1.10143081,9.28359236 0.517192557,7.84711197 0.517192557,6.34928699 C0.517192557,4.85145761 1.10140492,3.41498706 2.14133294,2.35586058 C3.18126097,1.29673424 4.50590291,0.687407676 5.97658485,0.687406822 C7.14471534,0.702245243 7.30390408,0.811104841 7.47901204,0.85986334 C7.96564259,0.312945346 8.69183133,0.0134198511 9.42880259,0.0125910188 Z M6.06285398,1.58275184 C3.40695223,1.58275184 1.25391883,3.7440545 1.25391883,6.41016893 C1.25391883,9.0762734 3.40696207,11.2375606 6.06285398,11.2375606 C8.71873605,11.2375606 10.8717638,9.07626343 10.8717638,6.41016893 C10.8717638,3.74406447 8.71874589,1.58275184 6.06285398,1.58275184 Z M6.05176686,5.69282532 C6.44604923,5.69282532 6.76567824,6.01245433 6.76567824,6.4067367 C6.76567824,6.80101907 6.44604923,7.12064808 6.05176686,7.12064808 C5.65748449,7.12064808 5.33785548,6.80101907 5.33785548,6.4067367 C5.33785548,6.01245433 5.65748449,5.69282532 6.05176686,5.69282532 Z M8.98102848,4.23722006 L6.72841282,6.1322778 L6.68640126,6.07944262 C6.63624486,5.98238437 6.56447687,5.89830618 6.47746332,5.8335741 L6.46381994,5.81762667 L7.83684285,4.66628971 L8.69498214,3.92972026 C8.91815172,3.81325903 9.1596435,3.97326939 8.98102848,4.23722006 Z M3.06701851,4.98094084 C2.69790809,4.75212583 3.11388142,4.11480738 3.53184401,4.38024337 L3.53184401,4.38024337 L5.0407389,5.3384989 C4.88396039,5.52662718 4.72952971,5.71651612 4.64742511,5.96064984 L4.64742511,5.96064984 Z M2.5735899,0.0426808414 C3.30603183,0.0438666379 4.00319839,0.353891127 4.49013023,0.894951262 C2.78971827,1.40545227 1.42856025,2.72657816 0.828798265,4.4486022 C0.303074478,3.96831965 0.00358365297,3.2930795 0.00236723625,2.58530835 C0.00236723625,1.91096286 0.273260961,1.26423627 0.755458771,0.787401094 C1.23765658,0.310565917 1.89165792,0.0426808414 2.5735899,0.0426808414 Z";
    private final String removeSVG = "M20.7142857,12.40625 L20.7142857,17.46875 C20.7142857,17.6240703 20.5823594,17.75 20.4196429,17.75 L19.8303571,17.75 C19.6676406,17.75 19.5357143,17.6240703 19.5357143,17.46875 L19.5357143,12.40625 C19.5357143,12.2509297 19.6676406,12.125 19.8303571,12.125 L20.4196429,12.125 C20.5823594,12.125 20.7142857,12.2509297 20.7142857,12.40625 Z M23.1696429,12.125 L22.5803571,12.125 C22.4176406,12.125 22.2857143,12.2509297 22.2857143,12.40625 L22.2857143,17.46875 C22.2857143,17.6240703 22.4176406,17.75 22.5803571,17.75 L23.1696429,17.75 C23.3323594,17.75 23.4642857,17.6240703 23.4642857,17.46875 L23.4642857,12.40625 C23.4642857,12.2509297 23.3323594,12.125 23.1696429,12.125 Z M26.4107143,9.875 C26.7361719,9.875 27,10.1268359 27,10.4375 L27,10.71875 C27,10.8740703 26.8680737,11 26.7053571,11 L26.2142857,11 L26.2142857,18.875 C26.2142857,19.4963281 25.6866295,20 25.0357143,20 L17.9642857,20 C17.3133705,20 16.7857143,19.4963281 16.7857143,18.875 L16.7857143,11 L16.2946429,11 C16.1319263,11 16,10.8740703 16,10.71875 L16,10.4375 C16,10.1268359 16.2638281,9.875 16.5892857,9.875 L18.4163415,9.875 L19.2516049,8.5461875 C19.4646029,8.20733081 19.8482396,8 20.2622299,8 L22.7377946,8 C23.151785,8 23.5354216,8.20733081 23.7484196,8.5461875 L24.5836585,9.875 L26.4107143,9.875 Z M19.7908013,9.875 L23.2092232,9.875 L22.7807143,9.19327344 C22.7540895,9.15091635 22.706135,9.125 22.6543862,9.125 L20.3456629,9.125 C20.2939142,9.125 20.2459596,9.15091635 20.2193348,9.19327344 L19.7908013,9.875 Z M25.0357143,11 L17.9642857,11 L17.9642857,18.734375 C17.9642857,18.81204 18.0302438,18.875 18.1116071,18.875 L24.8883929,18.875 C24.9697562,18.875 25.0357143,18.81204 25.0357143,18.734375 L25.0357143,11 Z";

    public RecordInfo(@NonNull RecordRowModel model) {
        this.model = model;

        // The record is read once, so the labels hold the values of this moment and are not
        // refreshed if the record changes afterwards.
        Record record = model.getRecord();

        // Setup scrollPane.
        setFitToWidth(true);
        // Fitting to width with no horizontal bar keeps content inside the panel width, which the
        // wrapping labels below rely on.
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        setMinWidth(300);

        vbox.setSpacing(10);
        vbox.setPadding(new Insets(10));

        // Stretches the dark box to at least the viewport height so short content leaves no
        // unpainted area; a pane 600 pixels high gives a box of at least 598.
        vbox.minHeightProperty().bind(heightProperty().subtract(2));
        vbox.setBackground(new Background(
                new BackgroundFill(Color.rgb(63, 63, 63), CornerRadii.EMPTY, Insets.EMPTY)));

        // record name.
        var recordLabel = new Label(record.getName());
        recordLabel.setFont(Font.font("sans-serif", FontWeight.BOLD, 16));
        recordLabel.setTextFill(Color.WHITE);
        recordLabel.setWrapText(true);
        vbox.getChildren().add(recordLabel);

        // channel name.
        var channelNameLabel = new Label(record.getChannelName());
        channelNameLabel.setTextFill(Color.rgb(191, 191, 191));
        channelNameLabel.setWrapText(true);
        vbox.getChildren().add(channelNameLabel);

        // recording schedule.
        var scheduleLabel = new Label(record.getSchedule().replace("\n", " "));
        scheduleLabel.setTextFill(Color.rgb(191, 191, 191));
        scheduleLabel.setWrapText(true);
        vbox.getChildren().add(scheduleLabel);

        // status label.
        var statusLabel = new Label(record.getLastStatus().getStateMessage());
        statusLabel.setTextFill(Color.rgb(191, 191, 191));
        statusLabel.setWrapText(true);

        // edit button.
        var updateSVGPath = new SVGPath();
        updateSVGPath.setContent(updateSVG);
        editButton.setGraphic(updateSVGPath);
        // Editing is allowed only while the last status equals WAITING; every other state disables
        // the button, while remove stays enabled in all states.
        editButton.setDisable(!record.getLastStatus().equals(RecordState.WAITING));
        // Arrays.asList yields a fixed-size list of exactly this model, matching the list form the
        // event expects for multi-row actions.
        editButton.setOnAction(
                e -> fireEvent(new RecordTableEvent(Arrays.asList(model), RecordTableEvent.EDIT)));

        // remove button.
        var removeSVGPath = new SVGPath();
        removeSVGPath.setContent(removeSVG);
        removeButton.setGraphic(removeSVGPath);
        removeButton.setOnAction(
                e -> fireEvent(new RecordTableEvent(Arrays.asList(model), RecordTableEvent.REMOVES)));

        // A horizontal gap of 20 and a vertical gap of 10 let the buttons wrap under the status
        // text when the panel is narrow.
        vbox.getChildren().add(new FlowPane(20D, 10D, statusLabel, editButton, removeButton));
        vbox.getChildren().add(new SeparatorFlat());

        // fields.
        fields = new RecordFields(record);
        // The artwork can be absent, so the width binding is set only when it exists; the same
        // check guards the unbind in dispose.
        if (Objects.nonNull(fields.getArtwork())) {
            // Tracks the pane width minus 40, so at the 300-pixel minimum width the artwork is
            // fitted to 260.
            fields.getArtwork().fitWidthProperty().bind(widthProperty().subtract(40));
        }

        vbox.getChildren().add(fields);

        // Starts the view scrolled to the top.
        setVvalue(0);

        setContent(vbox);
    }

    @Override
    public void dispose() {
        // Released first so the box no longer follows this pane's height once it is emptied.
        vbox.minHeightProperty().unbind();

        // Mirrors the constructor's guard, since the binding only exists when the artwork does.
        if (Objects.nonNull(fields.getArtwork())) {
            fields.getArtwork().fitWidthProperty().unbind();
        }

        // Lets the fields release whatever they hold before their node is removed from the box.
        fields.dispose();

        vbox.getChildren().clear();

        // Detaches the emptied box, leaving the panel with no content after dispose.
        setContent(null);
    }
}
