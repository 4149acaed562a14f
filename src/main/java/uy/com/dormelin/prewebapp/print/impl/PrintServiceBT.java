/*
 * Prints to a Bluetooth printer through BluetoothService, addressed by the device string given to
 * the constructor. Callers must call setActivity and then setup before printing, because setup
 * builds the service around the activity and mHandler, and every toast goes through the activity.
 * Each print first starts a connection when the service is idle or listening. While the service is
 * still connecting, the job is posted once through DelayedPrintJob to run after 5000 ms; otherwise
 * the bytes are written, and they reach the printer only when it is connected. The waiting flag
 * keeps at most one retry pending.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.dormelin.prewebapp.print.impl.btutils.BluetoothService;
import uy.com.dormelin.prewebapp.print.impl.btutils.Command;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture;
import uy.com.dormelin.prewebapp.print.impl.btutils.PrinterCommand;
import uy.com.calsalio.R;

public class PrintServiceBT implements IPrintService {

    private String deviceName;

    public PrintServiceBT() {

    }

    public PrintServiceBT(String deviceName) {
        this.deviceName = deviceName;
    }

    private Activity activity;

    // Member fields
    private BluetoothService mService = null;

    /**
     * Evaluates to 576 and is passed to POS_PrintBMP as the width; nMode is passed with it as the
     * mode.
     */
    private int nPaperWidth = 72 * 8;

    /**
     * True while a DelayedPrintJob is pending. Further prints made during that time are dropped,
     * and the flag clears on the next call that takes the send branch.
     */
    private boolean waiting = false;

    private int nMode = 0;
    /**
     * Gets the BluetoothService messages; every toast assumes setActivity was called first.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // State changes need no toast, because the print methods read the state directly
                // through getState.
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    break;
                case BluetoothService.MESSAGE_CONNECTED:
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectada,
                            Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_no_pudo_contectar,
                            Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    Toast.makeText(activity.getApplicationContext(), R.string.impresora_desconectada,
                            Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_TOAST:
                    String msgString = msg.getData().getString("toast");
                    Toast.makeText(activity.getApplicationContext(), msgString,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    public void setup() {
        // Initialize the BluetoothService to perform bluetooth connections
        mService = new BluetoothService(activity, mHandler);
    }

    private void connectToDevice() {
        Toast.makeText(activity.getApplicationContext(), R.string.impresora_conectando,
                Toast.LENGTH_SHORT).show();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only a well-formed address string with uppercase hex
        // letters. With any other string no connect is attempted, and only the connecting toast
        // shows.
        if (BluetoothAdapter.checkBluetoothAddress(deviceName)) {
            mService.connect(btAdapter.getRemoteDevice(deviceName));
        }
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    public void printBitMap(Bitmap bm) {
        // Starts a connection when idle. The state is read again just below, so a connect started
        // here can send this call into the retry branch.
        if ((mService.getState() == BluetoothService.STATE_NONE)
                || (mService.getState() == BluetoothService.STATE_LISTEN)) {
            connectToDevice();
        }
        // connecting: retry later
        if (mService.getState() == BluetoothService.STATE_CONNECTING) {
            if (!waiting) {
                waiting = true;
                // The no-argument Handler binds to the calling thread's Looper, so this needs a
                // thread that has one. The retry goes through the PrintService singleton, not
                // through this object.
                new Handler().postDelayed(new DelayedPrintJob(bm), 5000);
            }
        } else {

            // Reached when connected and in any other state, and sending then shows the
            // not-connected toast unless connected.
            waiting = false;
            sendBitmapToPrinter(bm);
        }
    }

    public void printRaw(byte[] data) {
        if ((mService.getState() == BluetoothService.STATE_NONE)
                || (mService.getState() == BluetoothService.STATE_LISTEN)) {
            connectToDevice();
        }
        // connecting: retry later
        if (mService.getState() == BluetoothService.STATE_CONNECTING) {
            if (!waiting) {
                waiting = true;
                // Same retry path as printBitMap, carrying the raw bytes.
                new Handler().postDelayed(new DelayedPrintJob(data), 5000);
            }
        } else {

            waiting = false;
            SendDataByte(data);
        }
    }

    private void sendBitmapToPrinter(Bitmap bm) {
        if (bm != null) {
            // Converts the bitmap to printer bytes before anything is written.
            byte[] bytes = PrintPicture.POS_PrintBMP(bm, nPaperWidth, nMode);

            // The order sent is: initialize, line feed, image, print and feed 30, cut, then
            // initialize again. Each write checks the connection on its own.
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);

            SendDataByte(bytes);
            SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
            SendDataByte(PrinterCommand.POS_Set_Cut(1));
            SendDataByte(PrinterCommand.POS_Set_PrtInit());
        }
    }

    /**
     * Does nothing when setup never created the service.
     */
    @Override
    public void destroy() {
        // Stop the Bluetooth services
        if (mService != null)
            mService.stop();
    }

    private void SendDataString(String data) {
        // Drops the text when not connected, the same way SendDataByte does.
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(activity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (data.length() > 0) {
            try {
                // Text is encoded as GBK; an empty string sends nothing.
                mService.write(data.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes only when connected; otherwise the data is discarded and a toast is shown.
     */
    private void SendDataByte(byte[] data) {

        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(activity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }

}
