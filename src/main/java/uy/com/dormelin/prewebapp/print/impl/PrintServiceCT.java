/*
 * Prints to a USB printer through the ESCPOSPrinter library. Each print builds a fresh printer
 * object, connects on port type 3, sends the bitmap or bytes and disconnects, so no connection
 * lasts between jobs. The field created in setup is only kept in step with setActivity and closed
 * by destroy. Connection progress and failures show as toasts, which need the activity to be set
 * first.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.norvazo.sdk.ESCPOSPrinter;

import uy.com.dormelin.prewebapp.print.IPrintService;
import uy.com.calsalio.R;

public class PrintServiceCT implements IPrintService {

    private Activity activity;
    private ESCPOSPrinter posPtr_USB;
    private boolean conectado;

    public void setup() {
        // Creates the shared instance once; later calls keep it. When there is no activity yet,
        // setActivity supplies the context later.
        if (posPtr_USB == null) {
            posPtr_USB = new ESCPOSPrinter();
            if (activity != null)
                posPtr_USB.setContext(activity);
        }
    }

    @Override
    public void setActivity(Activity act) {
        activity = act;
        if (posPtr_USB != null) {
            posPtr_USB.setContext(activity);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void printBitMap(Bitmap bm) {
        // This local instance shadows the field, so printing never touches the object made in
        // setup.
        ESCPOSPrinter posPtr_USB = new ESCPOSPrinter();
        // port type 3: USB
        if (connect(posPtr_USB, 3, null)) {
            posPtr_USB.printBitmap(bm, 560, 1, 33);
            // Disconnect runs only after a successful connect; on failure, connect has already
            // shown its toast.
            disconnect(posPtr_USB);
        }
    }

    @Override
    public void printRaw(byte[] data) {
        ESCPOSPrinter posPtr_USB = new ESCPOSPrinter();
        // port type 3: USB
        if (connect(posPtr_USB, 3, null)) {
            posPtr_USB.printData(data);
            disconnect(posPtr_USB);
        }
    }

    @Override
    public void destroy() {
        // Closes the field instance. If setup never ran, the field is null and disconnect shows
        // the not-created toast instead.
        disconnect(posPtr_USB);
    }

    private boolean connect(ESCPOSPrinter posPtr, int iPortType, UsbDevice usbDev) {
        // The method returns true only when the library's connect returns 0. Any other code shows
        // the failure toast and yields false.
        int ret = -1;
        boolean bRet = false;

        // the instance is created or not
        if (posPtr == null) {
            toast("ESCPOSPrinter() : Instance is not created", Toast.LENGTH_LONG);
            return false;
        }

        // The activity must be set, because it supplies the strings and the context handed to the
        // printer.
        toast(activity.getResources().getString(R.string.impresora_conectando), Toast.LENGTH_SHORT);

        /* try to connect */
        posPtr.setContext(activity);
        ret = posPtr.connect(iPortType, usbDev);

        // 0: success
        if (ret == 0) {
            toast(activity.getResources().getString(R.string.impresora_conectada), Toast.LENGTH_SHORT);
            bRet = true;
        } else {
            toast(activity.getResources().getString(R.string.impresora_no_pudo_contectar), Toast.LENGTH_LONG);
        }

        return bRet;
    }

    /**
     * Returns false on both paths, so the result says nothing about the outcome.
     */
    private boolean disconnect(ESCPOSPrinter posPtr) {
        if (posPtr == null) {
            toast("ESCPOSPrinter() : Instance is not created", Toast.LENGTH_LONG);
            return false;
        }

        /* try to disconnect */
        posPtr.disconnect();

        return false;
    }

    /**
     * Runs the library check and status query and shows a report in a dialog. It returns true only
     * when printerCheck returns 0 and status is 0. A non-zero status is read bit by bit: 0x10,
     * 0x20 and 0x80 each add their line, so a status of 0x30 lists cover open and paper empty, and
     * other bits add nothing.
     */
    private boolean printerCheck(ESCPOSPrinter posPtr) {
        String strResult = "";
        int ret;
        int nPrinterStatus;
        boolean retPrinterCheck = false;

        // the instance is created or not
        if (posPtr == null) {
            strResult = "\nESCPOSPrinter() : Instance is not created";
        } else {
            // printerCheck normal state
            ret = posPtr.printerCheck();

            if (ret == 0) // printerCheck success
            {
                // get the printer status
                nPrinterStatus = posPtr.status();

                if (nPrinterStatus == 0) {
                    strResult = "\nprinterCheck() : Success"
                            + "\n\nstatus() : "
                            + "\n\t * Normal ( No Error )";
                    retPrinterCheck = true;
                } else {
                    strResult = "\nprinterCheck() : Success"
                            + "\n\nstatus() : ";

                    if ((nPrinterStatus & 0x10)
                            > 0) {
                        strResult += "\n\t * Cover Open";
                    }

                    if ((nPrinterStatus & 0x20)
                            > 0) {
                        strResult += "\n\t * Paper Empty";
                    }

                    if ((nPrinterStatus & 0x80)
                            > 0) {
                        strResult += "\n\t * Printer Offline";
                    }

                }
            } else {
                // A failed check reports the library's raw return code.
                strResult = "\nprinterCheck() Error : " + ret;
            }
        }

        if (!strResult.equals("")) {
            alertDialog("printerCheck() & staus() result", strResult);
        }

        return retPrinterCheck;
    }

    /**
     * The dialog is built on the activity itself, not on its application context.
     */
    private void alertDialog(String strTitle, String strMsg) {
        new AlertDialog.Builder(activity).setTitle(strTitle).setMessage(strMsg).setPositiveButton("OK", null).show();
    }

    private void toast(String strMsg, int iLength) {
        Toast.makeText(activity.getApplicationContext(), strMsg, iLength)
                .show();
    }

}
