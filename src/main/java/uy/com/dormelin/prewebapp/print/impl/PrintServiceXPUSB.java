package uy.com.dormelin.prewebapp.print.impl;

import android.content.Context;

import net.posprinter.posprinterface.UiExecute;
import net.posprinter.utils.PosPrinterDev;

import java.util.List;

/**
 * USB counterpart of PrintServiceXPBT: the same XPrinter service, on the first attached USB
 * printer.
 */
public class PrintServiceXPUSB extends PrintServiceXPBT {

    @Override
    protected void connectPort(String address, UiExecute execute) {
        Context context = getActivity().getApplicationContext();
        // The address argument is not used: with several printers attached, the first path
        // reported is taken.
        List<String> usbPaths = PosPrinterDev.GetUsbPathNames(context);
        // With no USB printer, failure goes back through the callback rather than as an exception.
        if (usbPaths.isEmpty())
            execute.onfailed();
        else
            binder.connectUsbPort(context, usbPaths.get(0), execute);
    }
}
