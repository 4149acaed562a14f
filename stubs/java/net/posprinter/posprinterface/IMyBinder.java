package net.posprinter.posprinterface;

import android.content.Context;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) binder of
 * PosprinterService: one port at a time, Bluetooth or USB.
 */
public interface IMyBinder {
    void connectBtPort(String address, UiExecute execute);

    void connectUsbPort(Context context, String usbPathName, UiExecute execute);

    void disconnectCurrentPort(UiExecute execute);

    void write(byte[] data, UiExecute execute);
}
