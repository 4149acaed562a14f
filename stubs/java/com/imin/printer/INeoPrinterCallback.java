package com.imin.printer;

/**
 * Stand-in for the iMin printer SDK's (com.imin.printer, not served by any package registry)
 * callback for the result of a print call.
 */
public abstract class INeoPrinterCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
