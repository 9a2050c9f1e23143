/*
 * Holds the editable state of the settings dialog as JavaFX properties, one per field, each seeded
 * in the constructor from the Setting passed in. The UI can bind to the ...Property accessors,
 * while the plain getters and setters read and write the same properties. The Setting and Radio
 * are kept by reference. The subclass compares the properties with the Setting to detect edits and
 * writes accepted values back into that same object. Stored passwords are decrypted here, so the
 * password properties hold plain text.
 */
package com.fennenex.netradio.desktop.ui.dialogs.setting.model;

import com.fennenex.netradio.desktop.model.Bitrate;
import com.fennenex.netradio.desktop.model.ConvertMethod;
import com.fennenex.netradio.desktop.service.preference.AdjustRecording;
import com.fennenex.netradio.desktop.service.preference.AutoExport;
import com.fennenex.netradio.desktop.service.preference.Setting;
import com.fennenex.netradio.desktop.service.radio.Radio;
import com.fennenex.netradio.desktop.util.Util;

import java.nio.file.Paths;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.NonNull;

public abstract class SettingDialogModelBase {

    /**
     * Used by the subclass to reach the radiko service for the account login test.
     */
    @Getter
    private final Radio radio;
    /**
     * This same object supplies the initial values and is later modified by the subclass's save,
     * so the baseline for change detection moves with each save.
     */
    @Getter
    private final Setting setting;

    // recording file save path
    private final StringProperty savePath;

    // radiko premium
    private final BooleanProperty enableRadikoPremium;
    private final StringProperty radikoEmail;
    private final StringProperty radikoPassword;
    /**
     * Whether the entered premium account counts as tested. save() refuses a changed, enabled
     * account while this is false.
     */
    private final BooleanProperty validRadikoPremiumAccount;

    // auto export
    private final BooleanProperty enableAutoExport;
    private final StringProperty exportTo;
    private final ObjectProperty<ConvertMethod> convertMethod;
    private final ObjectProperty<Bitrate> bitrate;

    // auto export to itunes
    private final BooleanProperty enableAutoExportITunes;

    //  recording adjustment
    private final LongProperty radikoStartSeconds;
    private final LongProperty radikoExtendedSeconds;
    private final LongProperty radiru2StartSeconds;
    private final LongProperty radiru2ExtendedSeconds;

    // force wake up
    private final BooleanProperty forceWakeUp;
    private final StringProperty suDoPassword;

    /**
     * Expects the Setting's radiko premium, adjust-recording and force-wakeup parts to be
     * non-null, since each is dereferenced without a check. Only the auto-export part may be null.
     */
    protected SettingDialogModelBase(@NonNull Radio radio, @NonNull Setting setting) {
        this.radio = radio;
        this.setting = setting;
        this.savePath = new SimpleStringProperty(setting.getSaveFolderPath());
        this.enableRadikoPremium = new SimpleBooleanProperty(setting.getRadikoPremium().getEnable());
        this.radikoEmail = new SimpleStringProperty(setting.getRadikoPremium().getEmail());
        this.radikoPassword= new SimpleStringProperty(Util.decrypt(setting.getRadikoPremium().getEncryptedPassword()));
        // Starts equal to the saved enable flag, so an account already enabled in the Setting
        // counts as tested until set otherwise, while a disabled one starts untested.
        this.validRadikoPremiumAccount = new SimpleBooleanProperty(getEnableRadikoPremium());
        this.enableAutoExport = new SimpleBooleanProperty(setting.getEnableAutoExport());

        AutoExport autoExport = setting.getAutoExport();
        // With no saved auto-export, the path starts as an empty string and the format and bitrate
        // start null.
        if (Objects.isNull(autoExport)) {
            this.exportTo = new SimpleStringProperty("");
            this.convertMethod = new SimpleObjectProperty<>(null);
            this.bitrate = new SimpleObjectProperty<>(null);
        } else {
            this.exportTo = new SimpleStringProperty(autoExport.getPath());
            this.convertMethod = new SimpleObjectProperty<>(autoExport.getConvertMethod());
            this.bitrate = new SimpleObjectProperty<>(autoExport.getBitrate());
        }

        this.enableAutoExportITunes = new SimpleBooleanProperty(setting.getEnableAutoExportITunes());

        AdjustRecording adjustRecording = setting.getAdjustRecording();
        // SimpleLongProperty stores a primitive long, so each saved seconds value must be
        // non-null; a null fails when unboxed.
        this.radikoStartSeconds = new SimpleLongProperty(adjustRecording.getRadikoStartSeconds());
        this.radikoExtendedSeconds = new SimpleLongProperty(adjustRecording.getRadikoExtendedSeconds());
        this.radiru2StartSeconds = new SimpleLongProperty(adjustRecording.getRadiru2StartSeconds());
        this.radiru2ExtendedSeconds = new SimpleLongProperty(adjustRecording.getRadiru2ExtendedSeconds());

        this.forceWakeUp = new SimpleBooleanProperty(setting.getForceWakeup().getEnable());
        // This stays null unless a non-empty encrypted sudo password is stored, so getSuDoPassword
        // can return null.
        this.suDoPassword = new SimpleStringProperty();

        String pass = setting.getForceWakeup().getEncryptedSuDoPassword();
        if (!Util.isNullOrEmpty(pass)) {
            setSuDoPassword(Util.decrypt(pass));
        }
    }

    public StringProperty savePathProperty() {
        return this.savePath;
    }

    public String getSavePath() {
        return this.savePath.get();
    }

    public void setSavePath(String savePath) {
        this.savePath.set(savePath);
    }

    /**
     * Compares the edited path with the one currently in the Setting. save() uses this both to
     * decide whether to validate the path and whether to write it.
     */
    public Boolean isUpdatedSavePath() {
        return !Objects.equals(getSavePath(), setting.getSaveFolderPath());
    }

    public Boolean isValidSavePath() {
        // Only existence is checked, so a path to a file passes as well as a path to a folder.
        return Paths.get(getSavePath()).toFile().exists();
    }

    public BooleanProperty enableRadikoPremiumProperty() {
        return this.enableRadikoPremium;
    }

    public Boolean getEnableRadikoPremium() {
        return this.enableRadikoPremium.get();
    }

    /**
     * A null argument throws NullPointerException on unboxing, because the property holds a
     * primitive boolean; the same holds for the other Boolean setters.
     */
    public void setEnableRadikoPremium(Boolean enableRadikoPremium) {
        this.enableRadikoPremium.set(enableRadikoPremium);
    }

    public StringProperty radikoEmailProperty() {
        return this.radikoEmail;
    }

    public String getRadikoEmail() {
        return this.radikoEmail.get();
    }

    public void setRadikoEmail(String radikoEmail) {
        this.radikoEmail.set(radikoEmail);
    }

    public StringProperty radikoPasswordProperty() {
        return this.radikoPassword;
    }

    public String getRadikoPassword() {
        return this.radikoPassword.get();
    }

    public void setRadikoPassword(String radikoPassword) {
        this.radikoPassword.set(radikoPassword);
    }

    /**
     * Exposes the flag read-only for binding; changes go only through
     * setValidRadikoPremiumAccount.
     */
    public ReadOnlyBooleanProperty validRadikoPremiumAccountProperty() {
        return this.validRadikoPremiumAccount;
    }

    public Boolean isValidRadikoPremiumAccount() {
        return this.validRadikoPremiumAccount.get();
    }

    public void setValidRadikoPremiumAccount(Boolean validRadikoPremiumAccount) {
        this.validRadikoPremiumAccount.set(validRadikoPremiumAccount);
    }

    public BooleanProperty enableAutoExportProperty() {
        return this.enableAutoExport;
    }

    public Boolean getEnableAutoExport() {
        return this.enableAutoExport.get();
    }

    public void setEnableAutoExport(Boolean enableAutoExport) {
        this.enableAutoExport.set(enableAutoExport);
    }

    public StringProperty exportToProperty() {
        return this.exportTo;
    }

    public String getExportTo() {
        return this.exportTo.get();
    }

    public void setExportTo(String exportTo) {
        this.exportTo.set(exportTo);
    }

    public ObjectProperty<ConvertMethod> convertMethodProperty() {
        return this.convertMethod;
    }

    public ConvertMethod getConvertMethod() {
        return this.convertMethod.get();
    }

    public void setConvertMethod(ConvertMethod convertMethod) {
        this.convertMethod.set(convertMethod);
    }

    public ObjectProperty<Bitrate> bitrateProperty() {
        return this.bitrate;
    }

    public Bitrate getBitrate() {
        return this.bitrate.get();
    }

    public void setBitrate(Bitrate bitrate) {
        this.bitrate.set(bitrate);
    }

    public BooleanProperty enableAutoExportITunesProperty() {
        return this.enableAutoExportITunes;
    }

    public Boolean getEnableAutoExportITunes() {
        return this.enableAutoExportITunes.get();
    }

    public void setEnableAutoExportITunes(Boolean enableAutoExportITunes) {
        this.enableAutoExportITunes.set(enableAutoExportITunes);
    }

    /**
     * save() writes the iTunes flag on its own, separately from the AutoExport group, so it has
     * its own change check.
     */
    public Boolean isUpdatedEnableAutoExportITunes() {
        return !Objects.equals(getEnableAutoExportITunes(), setting.getEnableAutoExportITunes());
    }

    public LongProperty radikoStartSecondsProperty() {
        return this.radikoStartSeconds;
    }

    public Long getRadikoStartSeconds() {
        return this.radikoStartSeconds.get();
    }

    /**
     * A null argument throws NullPointerException on unboxing, because the property holds a
     * primitive long; the same holds for the other seconds setters.
     */
    public void setRadikoStartSeconds(Long radikoStartSeconds) {
        this.radikoStartSeconds.set(radikoStartSeconds);
    }

    public LongProperty radikoExtendedSecondsProperty() {
        return this.radikoExtendedSeconds;
    }

    public Long getRadikoExtendedSeconds() {
        return this.radikoExtendedSeconds.get();
    }

    public void setRadikoExtendedSeconds(Long radikoExtendedSeconds) {
        this.radikoExtendedSeconds.set(radikoExtendedSeconds);
    }

    public LongProperty radiru2StartSecondsProperty() {
        return this.radiru2StartSeconds;
    }

    public Long getRadiru2StartSeconds() {
        return this.radiru2StartSeconds.get();
    }

    public void setRadiru2StartSeconds(Long radiru2StartSeconds) {
        this.radiru2StartSeconds.set(radiru2StartSeconds);
    }

    public LongProperty radiru2ExtendedSecondsProperty() {
        return this.radiru2ExtendedSeconds;
    }

    public Long getRadiru2ExtendedSeconds() {
        return this.radiru2ExtendedSeconds.get();
    }

    public void setRadiru2ExtendedSeconds(Long radiru2ExtendedSeconds) {
        this.radiru2ExtendedSeconds.set(radiru2ExtendedSeconds);
    }

    public BooleanProperty forceWakeUpProperty() {
        return this.forceWakeUp;
    }

    /**
     * save() checks this switch before writing the sudo password, and only macOS with the switch
     * on requires that password to work.
     */
    public Boolean isForceWakeUp() {
        return this.forceWakeUp.get();
    }

    public void setForceWakeUp(Boolean forceWakeUp) {
        this.forceWakeUp.set(forceWakeUp);
    }

    public StringProperty suDoPasswordProperty() {
        return this.suDoPassword;
    }

    public String getSuDoPassword() {
        return suDoPassword.get();
    }

    public void setSuDoPassword(String suDoPassword) {
        this.suDoPassword.set(suDoPassword);
    }
}
