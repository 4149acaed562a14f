/*
 * Prints raw bytes to a Bluetooth printer through the bound PosprinterService, whose IMyBinder
 * carries every port call. setup binds the service; once it connects, the binder is stored and a
 * connection to the device address starts. printRaw caches the data and, when not connected,
 * starts a connection, and the success callback then sends whatever is cached. A job issued before
 * the service or the port was ready therefore still prints once the connection succeeds. A write
 * failure clears connected, so the next print reconnects.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;

import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.calsalio.R;

public class PrintServiceXPBT implements IPrintService {

    private String deviceName;

    public PrintServiceXPBT() {

    }

    public PrintServiceXPBT(String deviceName) {
        this.deviceName = deviceName;
    }

    private Activity activity;

    /**
     * Set only by the port callbacks; write failures clear it.
     */
    private boolean connected = false;
    /**
     * Static, so it is shared across instances. It is null until the service binds, and again once
     * destroy has unbound it.
     */
    public static IMyBinder binder;

    /**
     * Holds the latest job until a connection succeeds. A newer printRaw overwrites it, and
     * sendDataByte clears it before writing.
     */
    private byte[] dataCache;


    ServiceConnection conn = new ServiceConnection() {//internal service connection
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("disbinder", "disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the shared binder and opens the printer port right away, which lets any
            // cached job go out on success.
            binder = (IMyBinder) service;
            PrintServiceXPBT.this.connectToDevice();
            Log.e("binder", "connected");
        }
    };

    /**
     * Turns numbered status messages into toasts; code 5 carries its text under the "toast" key.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    break;
                case 4: // device connected
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 7: // unable to connect
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 6: // disconnected
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5: // toast message from the service
                    String msgString = msg.getData().getString("toast");
                    Toast.makeText(activity.getApplicationContext(), msgString,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    public void setup() {
        // Binds through the application context with BIND_AUTO_CREATE, so the service is created
        // if needed; destroy unbinds through the same context.
        Intent intent = new Intent(activity.getApplicationContext(), PosprinterService.class);
        activity.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void connectToDevice() {
        // With no binder yet, nothing happens; the cached data waits for onServiceConnected to
        // call back here.
        if (binder == null)
            return;
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando,
                Toast.LENGTH_SHORT).show();
        connectPort(deviceName, new UiExecute() {
            @Override
            public void onsucess() {
                connected = true;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada,
                        Toast.LENGTH_SHORT).show();
                // send the data that was waiting for the connection
                if (dataCache != null) {
                    // Sends the job that was waiting; with none, success only shows the toast.
                    sendDataByte(dataCache);
                }
            }

            @Override
            public void onfailed() {
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar,
                        Toast.LENGTH_SHORT).show();
                connected = false;
            }
        });
    }

    /**
     * Opens the printer's port through the bound service: Bluetooth, at the device's address.
     */
    protected void connectPort(String address, UiExecute execute) {
        binder.connectBtPort(address, execute);
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    public void printBitMap(Bitmap bm) {
    }

    public void printRaw(byte[] data) {
        dataCache = data;
        // The data is cached on both paths, and sendDataByte clears it on the connected path.
        if (!connected) {
            connectToDevice();
        } else {
            sendDataByte(data);
        }
    }

    @Override
    public void destroy() {
        // The port's disconnect outcome is ignored. Unbinding and clearing the static binder mean
        // setup must run again before the next print.
        if (binder != null) binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onfailed() {

            }

            @Override
            public void onsucess() {

            }
        });
        activity.getApplicationContext().unbindService(conn);
        binder = null;
    }

    private void sendDataByte(byte[] data) {
        // Cleared first, so a later successful connection does not send this job again.
        dataCache = null;
        // The printer's initialize command goes before the payload. Each write reports failure
        // separately, and either failure marks the printer disconnected.
        binder.write(DataForSendToPrinterPos80.initializePrinter(), new UiExecute() {

            @Override
            public void onfailed() {
                connected = false;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onsucess() {

            }
        });
        binder.write(data, new UiExecute() {
            @Override
            public void onfailed() {
                connected = false;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onsucess() {

            }
        });

    }

}
