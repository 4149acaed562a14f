package com.zj.usbsdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for UsbController of the zj USB printer SDK (com.zj.usbsdk), which no package registry
 * serves. Devices and their permission come from Android's UsbManager (Robolectric's
 * ShadowUsbManager in a run or test); what is sent to the printer is kept in {@link #received}.
 */
public class UsbController {

    /** Every byte sent to a USB printer, in order. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final UsbManager usbManager;

    /** The SDK reports permission results to the handler; the stand-in has none to report. */
    public UsbController(Context context, Handler handler) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The attached device with this vendor and product id, or null. */
    public UsbDevice getDev(int vid, int pid) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vid && device.getProductId() == pid) return device;
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice dev) {
        return usbManager.hasPermission(dev);
    }

    /**
     * The SDK asks the user through the system's permission dialog, which a run does not have:
     * permission is given with the device (ShadowUsbManager.addOrUpdateUsbDevice(device, true)).
     */
    public void getPermission(UsbDevice dev) {
    }

    /** Sends the bytes to the device; nothing reaches a device that is gone or not permitted. */
    public void sendByte(byte[] bytes, UsbDevice dev) {
        if (!usbManager.getDeviceList().containsValue(dev) || !usbManager.hasPermission(dev)) return;
        synchronized (received) {
            received.write(bytes, 0, bytes.length);
        }
    }

    /** Each send is complete on return, so there is nothing left to release. */
    public void close() {
    }
}
