/*
 * Row type handed out by ImportTableRowFactory; its update only defers to TableRow and adds no
 * behaviour of its own.
 */
package com.fennenex.netradio.desktop.ui.wizards.importwizard.secondstep;

import com.fennenex.netradio.desktop.ui.wizards.importwizard.model.ImportModel;

import javafx.scene.control.TableRow;

/**
 * 楽曲インポートテーブルの行
 * 
 *
 */
public class ImportTableRow extends TableRow<ImportModel> {

    @Override
    protected void updateItem(ImportModel importProperty, boolean empty) {
        super.updateItem(importProperty, empty);
    }
}
