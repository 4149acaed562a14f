/*
 * Prints to a USB printer through UsbController, opening a connection for each job and tearing it
 * down afterwards. The controller, the device and the connected flag are static, so all instances
 * share them. A print first scans a table of vendor and product id pairs for an attached printer.
 * If that device still lacks permission, the request is made and the current job is dropped; after
 * that, only the handler's message 0 sets connected. After sending, disconnected closes and clears
 * the controller, so the next job starts over.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zj.usbsdk.UsbController;

import java.util.Arrays;

import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrinterCommand;
import uy.com.calsalio.R;

public class PrintServiceUSBTP implements IPrintService {


    static UsbController usbCtrl = null;
    static UsbDevice dev;
    static boolean connected = false;
    private Activity activity;
    private String deviceName;


    private int nPaperWidth = 72 * 8;

    private boolean waiting = false;

    private int nMode = 0;

    /**
     * Codes from UsbController: 0 sets the shared connected flag and 1 clears it. The toasts need
     * the activity to be set.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // USB connected
                    connected = true;
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1: // USB disconnected
                    connected = false;
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    public void setup() {

        usbCtrl = new UsbController(activity, mHandler);
    }

    private void connectToDevice() {
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando,
                Toast.LENGTH_SHORT).show();
        // Cleared first, so a failed scan makes the print methods return.
        connected = false;

        // An existing controller is closed and reused; otherwise a new one is made, so printing
        // does not depend on setup having run.
        if (usbCtrl != null) {
            usbCtrl.close();
        } else {
            usbCtrl = new UsbController(activity, mHandler);
        }

        // Tries the eight pairs in table order and stops at the first attached match; dev ends as
        // null when none is found.
        for (int i = 0; i < 8; i++) {
            dev = usbCtrl.getDev(u_infor[i][0], u_infor[i][1]);
            if (dev != null)
                break;
        }


        if (dev != null) {
            // Requesting permission does not mark the printer connected, so the current job
            // returns without printing.
            if (!usbCtrl.isHasPermission(dev)) {
                usbCtrl.getPermission(dev);
            } else {
                connected = true;
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar,
                    Toast.LENGTH_SHORT).show();

        }

    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public void printBitMap(Bitmap bm) {

        if (!connected) {
            connectToDevice();
        }

        // Still not connected: the bitmap is dropped without a toast, unlike in printRaw.
        if (!connected) {
            return;
        }

        sendBitmapToPrinter(bm);

    }

    public void printRaw(byte[] data) {

        if (!connected) {
            connectToDevice();
        }

        if (!connected) {
            Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Payloads over 10000 bytes are sent in 10000-byte slices. For 25000 bytes, iterations is
        // ceil(2.5) = 3, sending [0,10000), [10000,20000) and [20000,25000), with min clipping the
        // last end.
        if (data.length > 10000) {
            int chunkSize = 10000;
            int iterations = (int) Math.ceil((double) data.length / chunkSize);
            int start = 0;
            int end = chunkSize;
            byte[] partialBuffer;
            for (int i = 0; i < iterations; i++) {

                partialBuffer = Arrays.copyOfRange(data, start, Math.min(end, data.length));
                usbCtrl.sendByte(partialBuffer, dev);
                start += chunkSize;
                end += chunkSize;

            }

        } else {
            usbCtrl.sendByte(data, dev);
        }


        // Every job ends disconnected, so the next call reconnects.
        disconnected();
    }

    private void sendBitmapToPrinter(Bitmap bm) {
        if (bm != null) {
            PrinterCommand.POS_Set_PrtInit();
            PrinterCommand.POS_Set_LineSpace(0);
            // Converted at the 576 width from nPaperWidth, with mode 0.
            byte[] bytes = PrintPicture.POS_PrintBMP(bm, nPaperWidth, nMode);
            usbCtrl.sendByte(bytes, dev);
            disconnected();
        }
    }

    private void disconnected() {

        // destroy closes the controller. Setting it to null afterwards makes connectToDevice build
        // a new one.
        destroy();
        connected = false;
        usbCtrl = null;
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void destroy() {
        // Stop the USB services
        if (usbCtrl != null) {
            usbCtrl.close();
        }
    }

    // Supported USB printers as {vendor id, product id}
    private int[][] u_infor = new int[][]{
            {0x1cbe, 0x0003},
            {0x1cb0, 0x0003},
            {0x0483, 0x5740},
            {0x0493, 0x8760},
            {0x0416, 0x5011},
            {0x0416, 0xaabb},
            {0x1659, 0x8965},
            {0x0483, 0x5741},};

}
