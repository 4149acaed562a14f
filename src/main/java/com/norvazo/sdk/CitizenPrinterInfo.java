/*
 * Plain holder for one found printer's addresses and device name; its four public fields start
 * null.
 */
package com.norvazo.sdk;

/**
 * A printer found by ESCPOSPrinter.searchCitizenPrinter.
 */
public class CitizenPrinterInfo {
    public String ipAddress;
    public String macAddress;
    public String bdAddress;
    public String deviceName;

    public CitizenPrinterInfo() {
    }
}
