package com.norvazo.csjposlib.log;

import android.util.Log;

/**
 * Logs the bytes sent to a device, in hex, at debug level.
 */
public class DeviceLog {
    private final String tag;

    public DeviceLog(String tag) {
        // A null or empty tag falls back to CSJPOSLib.
        this.tag = tag == null || tag.length() == 0 ? "CSJPOSLib" : tag;
    }

    public void log(byte[] data) {
        // The hex text is built only when debug logging is enabled for the tag.
        if (data == null || !Log.isLoggable(tag, Log.DEBUG)) {
            return;
        }
        StringBuilder text = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // Masking with 0xFF keeps negative bytes at two digits; for example, -1 prints as FF.
            text.append(String.format("%02X ", b & 0xFF));
        }
        Log.d(tag, text.toString().trim());
    }
}
