package net.posprinter;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) printer on
 * an open connection. What reaches the printer is kept in {@link #received}, in order: a Bitmap for
 * each image, a byte[] for each block of data; nothing reaches a closed connection.
 */
public class POSPrinter {

    public static final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    private final IDeviceConnection connection;

    public POSPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    /** The SDK scales the image to width dots and aligns it (0 left, 1 center, 2 right). */
    public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width) {
        if (isOpen()) received.add(bitmap);
        return this;
    }

    public POSPrinter sendData(byte[] data) {
        if (isOpen()) received.add(data);
        return this;
    }

    private boolean isOpen() {
        return connection instanceof POSConnect.Connection && ((POSConnect.Connection) connection).open;
    }
}
