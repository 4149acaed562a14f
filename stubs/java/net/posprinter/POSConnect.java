package net.posprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import net.posprinter.utils.PosPrinterDev;

import java.util.List;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) entry point.
 * A USB connection (type 1) opens for an attached device's path (Android's UsbManager, Robolectric's
 * ShadowUsbManager in a run), a Bluetooth one (type 2) for a valid address; the listener gets 1
 * when it opens, 2 when it does not.
 */
public class POSConnect {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static List<String> getUsbDevices(Context context) {
        return PosPrinterDev.GetUsbPathNames(context);
    }

    public static IDeviceConnection createDevice(int deviceType) {
        return new Connection(deviceType);
    }

    static class Connection implements IDeviceConnection {
        private final int deviceType;
        boolean open = false;

        Connection(int deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        public void connect(String info, IConnectListener listener) {
            if (deviceType == 1) open = getUsbDevices(appContext).contains(info);
            else if (deviceType == 2) open = BluetoothAdapter.checkBluetoothAddress(info);
            listener.onStatus(open ? 1 : 2, info, open ? "connected" : "connect fail");
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
