/*
 * Supplies the value AbstractTable binds to its :primary_key parameter.
 */
package com.fennenex.netradio.desktop.service.h2db;

public interface GetPrimaryKey {
  public String getPrimaryKey();
}
