package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.PosPrinterDev;

import java.util.List;

import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.calsalio.R;

/**
 * USB counterpart of PrintServiceXPBT: the same XPrinter service, on the first attached USB
 * printer.
 */
public class PrintServiceXPUSB implements IPrintService {

    private Activity activity;

    private boolean connected = false;

    public static IMyBinder binder;

    /**
     * Holds the last job until the connection succeeds.
     */
    private byte[] dataCache;

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("disbinder", "disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            binder = (IMyBinder) arg1;
            PrintServiceXPUSB.this.connectToDevice();
            Log.e("binder", "connected");
        }
    };

    public void setup() {
        Intent intent = new Intent(activity.getApplicationContext(), PosprinterService.class);
        activity.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing until the service has bound; the cached job is then sent by the success
     * callback.
     */
    private void connectToDevice() {
        if (binder == null)
            return;
        List<String> usbPaths = PosPrinterDev.GetUsbPathNames(activity.getApplicationContext());
        if (usbPaths.isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando,
                Toast.LENGTH_SHORT).show();
        binder.connectUsbPort(activity.getApplicationContext(), usbPaths.get(0), new UiExecute() {
            @Override
            public void onsucess() {
                connected = true;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada,
                        Toast.LENGTH_SHORT).show();
                // send the data that was waiting for the connection
                if (dataCache != null) {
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

    public void setActivity(Activity act) {
        this.activity = act;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Bitmaps are ignored, as in PrintServiceXPBT.
     */
    public void printBitMap(Bitmap bm) {
    }

    public void printRaw(byte[] data) {
        dataCache = data;
        if (!connected) {
            connectToDevice();
        } else {
            sendDataByte(data);
        }
    }

    @Override
    public void destroy() {
        if (binder == null)
            return;
        binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onfailed() {

            }

            @Override
            public void onsucess() {

            }
        });
    }

    /**
     * Clears the cache first, so a job is sent at most once, and prefixes each job with a printer
     * initialize command.
     */
    private void sendDataByte(byte[] data) {
        dataCache = null;
        UiExecute onWrite = new UiExecute() {
            @Override
            public void onfailed() {
                connected = false;
                Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onsucess() {

            }
        };
        binder.write(DataForSendToPrinterPos80.initializePrinter(), onWrite);
        binder.write(data, onWrite);
    }

}
