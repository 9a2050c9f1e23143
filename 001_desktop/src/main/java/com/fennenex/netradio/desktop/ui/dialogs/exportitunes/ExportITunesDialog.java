/*
 * Wraps ExportITunesDialogPane in a dialog titled after the application name that Util reports.
 * The pane starts exporting the given files as soon as it is built, and its listeners and bindings
 * are released when the dialog is hidden or disposed.
 */
package com.fennenex.netradio.desktop.ui.dialogs.exportitunes;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.DialogEvent;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExportITunesDialog extends AbstractDialog<Boolean> implements Disposeable {

    private final ExportITunesDialogPane exportITunesDialogPane;

    public ExportITunesDialog(@NonNull List<Path> targetFiles) {
        exportITunesDialogPane = new ExportITunesDialogPane(targetFiles);

        setDialogPane(exportITunesDialogPane);

        setTitle(Util.iTunesAppName() + "へのエクスポート");
        adjustButtonPositionToCenter(exportITunesDialogPane);

        setOnHidden((DialogEvent e) -> {
            exportITunesDialogPane.dispose();
        });
    }

    @Override
    public void dispose() {
        exportITunesDialogPane.dispose();
    }
    
}
