package com.imin.printer;

/**
 * Stand-in for the iMin printer SDK's (com.imin.printer, not served by any package registry)
 * callback for the binding of the printer service.
 */
public abstract class InitPrinterCallback {
    public abstract void onConnected();

    public abstract void onDisconnected();
}
