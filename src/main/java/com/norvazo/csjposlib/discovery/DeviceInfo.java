/*
 * Holds the fields decoded from one discovery reply as public mutable values; only
 * localInterfaceIp starts non-null.
 */
package com.norvazo.csjposlib.discovery;

public final class DeviceInfo
{
  public String ipAddress;
  public String deviceName;
  public String macString;
  public String productName;
  public String description;
  public String version;
  public String revision;
  public String serialNumber;
  public String localInterfaceIp = "";
  public int flags;
  public int state;
  public int time;
  public int value;
  public int extra;
}
