package net.posprinter.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) device
 * lookup: the paths of the attached USB devices, from Android's UsbManager.
 */
public class PosPrinterDev {
    public static List<String> GetUsbPathNames(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return new ArrayList<>(usbManager.getDeviceList().keySet());
    }
}
