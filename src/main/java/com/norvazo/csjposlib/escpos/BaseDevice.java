package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.driver.port.Port;

/**
 * Parent of the printers, the display and the scanner: holds the link to the device.
 */
public abstract class BaseDevice {
    protected Port connection;

    /** Parses a comma-separated list of numbers ("12,9,8"); an empty text gives an empty list. */
    public static int[] parseIntList(String text) {
        // null, empty or blank text gives an empty array.
        if (text == null || text.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number, as in "1,,2", throws NumberFormatException.
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    protected final void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is not passed on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Starts the link's receive state afresh: nothing received is kept. */
    protected final void initConnectionAndDriver() {
        if (connection != null) {
            // A new buffer, so nothing assembled before the reset is sent.
            connection.buffer = new CommandBuffer();
            connection.bufferLength = 0;
            connection.pendingBytes = 0;
            connection.statusCode = 0;
        }
    }
}
