/*
 * Creates the settings dialog by building a model from the radio and the setting objects and
 * showing it in a SettingDialogPane with centred buttons. The pane is disposed when the dialog is
 * hidden, and dispose forwards to it as well.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting;

import com.fennenex.netradio.desktop.model.Disposeable;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.ui.common.AbstractDialog;
import com.fennenex.netradio.desktop.ui.dialogs.setting.model.SettingDialogModel;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SettingDialog extends AbstractDialog<Void> implements Disposeable {

    private final SettingDialogModel model;

    private final SettingDialogPane settingDialogPane;

    public SettingDialog(@NonNull Radio radio, @NonNull Setting setting) {
        this.model = new SettingDialogModel(radio, setting);
        this.settingDialogPane = new SettingDialogPane(model);

        this.setDialogPane(settingDialogPane);
        this.setTitle("設定");

        // Any way of closing hides the dialog, so the pane's bindings and listeners are released
        // on OK and on Cancel alike.
        this.setOnHidden(e -> {
            settingDialogPane.dispose();
        });

        this.adjustButtonPositionToCenter(settingDialogPane);
    }

    @Override
    public void dispose() {
        this.settingDialogPane.dispose();
    }
}
