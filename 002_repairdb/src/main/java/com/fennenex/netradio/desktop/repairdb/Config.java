/*
 * Holds constants; APP_NAME names the per-user folder where the database lives.
 */
package com.fennenex.netradio.desktop.repairdb;

public final class Config {

  public static final String APP_NAME = "NETRadio Rokuon X";
  public static final String GUID = "f2098649-2fd7-4496-8a2f-9df1a720a399";

}
