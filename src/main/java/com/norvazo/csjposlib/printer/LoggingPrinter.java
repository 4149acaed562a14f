/*
 * Wraps the connection, version, context and callback calls of CsjPosLibBase with a Logger. Each
 * method logs its name and arguments, calls the base method, then logs the result. The connect
 * overloads also log getLastError. Every log call except the one in setLog is guarded by
 * logger.enabled, so with logging off the methods return exactly what the base calls return.
 * UsbDevice, Context and listener arguments are logged as fixed placeholder text rather than their
 * contents.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.log.Logger;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public class LoggingPrinter extends CsjPosLibBase {

    /**
     * Created in the constructor with an empty string and used by every method; setLog passes its
     * settings to it.
     */
    private Logger logger = null;

    public LoggingPrinter() {
        logger = new Logger("");
    }

    public int connect(int connectType, UsbDevice usbDevice) {
        if (logger.enabled) logger.log("connect", connectType, "[UsbDevice]");
        // All four connect overloads log the same pair of entries: first the connect type with the
        // address details, then the result code with the base's last error.
        int result = super.connectLib(connectType, usbDevice);
        if (logger.enabled) logger.log("connect", result, super.getLastError());
        return result;
    }

    public int connect(int connectType, String address) {
        if (logger.enabled) logger.log("connect", connectType, address);
        int result = super.connectLib(connectType, address);
        if (logger.enabled) logger.log("connect", result, super.getLastError());
        return result;
    }

    public int connect(int connectType, String address, int port) {
        if (logger.enabled) logger.log("connect", connectType, address, port);
        int result = super.connectLib(connectType, address, port);
        if (logger.enabled) logger.log("connect", result, super.getLastError());
        return result;
    }

    public int connect(int connectType, String address, int port, int timeout) {
        if (logger.enabled) logger.log("connect", connectType, address, port, timeout);
        int result = super.connectLib(connectType, address, port, timeout);
        if (logger.enabled) logger.log("connect", result, super.getLastError());
        return result;
    }

    public int disconnect() {
        int result;
        if (logger.enabled) logger.log("disconnect");
        result = super.disconnectLib();
        if (logger.enabled) logger.log("disconnect", result);
        return result;
    }

    @Override
    public int getVersionCode() {
        int versionCode;
        // The value is logged only after the base call returns it.
        versionCode = super.getVersionCode();
        if (logger.enabled) logger.log("getVersionCode", Integer.toString(versionCode));
        return versionCode;
    }

    @Override
    public String getVersionName() {
        String versionName;
        versionName = super.getVersionName();
        if (logger.enabled) logger.log("getVersionName", versionName);
        return versionName;
    }

    @Override
    public void logDE(byte[] data) {
        // Overrides a base hook; logs the received bytes under DataEvent and does nothing else.
        if (logger.enabled) logger.log("DataEvent", data);
    }

    @Override
    public void logSE(int status) {
        // Logs the status through logInt under StatusUpdateEvent and does nothing else.
        if (logger.enabled) logger.logInt("StatusUpdateEvent", status);
    }

    @Override
    public int setContext(Context context) {
        int result;
        if (logger.enabled) logger.log("setContext", "[Context]");
        result = super.setContext(context);
        if (logger.enabled) logger.log("setContext", result);
        return result;
    }

    @Override
    public int setDataEventCallback(DataListener dataListener) {
        int result;
        if (logger.enabled) logger.log("setDataEventCallback", "[DataListener]");
        result = super.setDataEventCallback(dataListener);
        if (logger.enabled) logger.log("setDataEventCallback", result);
        return result;
    }

    @Override
    public int setDataEventCallback(DataListener dataListener, byte[] data) {
        int result;
        // The extra byte array is logged next to the listener placeholder, then both are passed to
        // the base unchanged.
        if (logger.enabled) logger.log("setDataEventCallback", "[DataListener]", data);
        result = super.setDataEventCallback(dataListener, data);
        if (logger.enabled) logger.log("setDataEventCallback", result);
        return result;
    }

    public void setLog(int level, String path, int size) {
        // Not guarded by logger.enabled, so the level, path and size reach the logger even while
        // logging is off.
        logger.log(level, path, size);
    }

    @Override
    public int setStatusUpdateEventCallback(StatusUpdateListener statusUpdateListener) {
        int result;
        if (logger.enabled) logger.log("setStatusUpdateEventCallback", "[StatusListener]");
        result = super.setStatusUpdateEventCallback(statusUpdateListener);
        if (logger.enabled) logger.log("setStatusUpdateEventCallback", result);
        return result;
    }

}
