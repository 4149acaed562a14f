package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.utils.PosPrinterDev;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) printer
 * service. A client binds to it and gets an IMyBinder. A Bluetooth port opens for a valid address,
 * a USB port for an attached device's path (Android's UsbManager, Robolectric's ShadowUsbManager in
 * a run); what is written to the open port is kept in {@link #received}.
 */
public class PosprinterService extends Service {

    /** Every byte written to a printer port, in order. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final MyBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static class MyBinder extends Binder implements IMyBinder {
        private boolean portOpen = false;

        @Override
        public void connectBtPort(String address, UiExecute execute) {
            open(BluetoothAdapter.checkBluetoothAddress(address), execute);
        }

        @Override
        public void connectUsbPort(Context context, String usbPathName, UiExecute execute) {
            open(PosPrinterDev.GetUsbPathNames(context).contains(usbPathName), execute);
        }

        private void open(boolean found, UiExecute execute) {
            portOpen = found;
            if (found) execute.onsucess();
            else execute.onfailed();
        }

        @Override
        public void disconnectCurrentPort(UiExecute execute) {
            portOpen = false;
            execute.onsucess();
        }

        @Override
        public void write(byte[] data, UiExecute execute) {
            if (!portOpen) {
                execute.onfailed();
                return;
            }
            synchronized (received) {
                received.write(data, 0, data.length);
            }
            execute.onsucess();
        }
    }
}
