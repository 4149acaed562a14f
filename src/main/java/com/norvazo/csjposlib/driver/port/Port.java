package com.norvazo.csjposlib.driver.port;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.escpos.CommandBuffer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The open link to one device (printer, display or scanner) that the library reads and writes:
 * a TCP or Bluetooth RFCOMM socket's streams, or a USB device's bulk endpoints. Opened by
 * printer.PrinterConfig.
 */
public class Port {
    /** Interface that reopens the same link (see reconnect). */
    public interface Opener {
        Port open() throws Exception;
    }

    /**
     * readEventData holds this lock for its read and the drain of eventData.
     */
    public final Object lock = new Object();
    /** Writes go out without waiting for the device's reply (the link cannot read). */
    public boolean streaming;
    public int statusCode;
    public CommandBuffer buffer = new CommandBuffer();
    public int bufferLength;
    /** Data is framed in 0x7F 'D' 'T' packets. */
    public boolean packetMode;
    public boolean checkOnClose;
    public int lastInitMode;
    /** Received bytes not yet taken as a reply. */
    public int pendingBytes;
    public String address;
    public byte[] extraData;
    public Opener opener;
    /** An event device's last online/offline state (2001 / 2002, see notifyStatus); 0 before the first. */
    public volatile int eventStatus;
    /** When set (by an event device), every byte read is kept here for readEventData. */
    public ByteArrayOutputStream eventData;

    private InputStream in;
    private OutputStream out;
    private Closeable closer;
    private UsbDeviceConnection usb;
    private UsbInterface usbInterface;
    private UsbEndpoint usbIn;
    private UsbEndpoint usbOut;
    private int writeTimeout;
    private volatile boolean alive;

    public Port(InputStream in, OutputStream out, Closeable closer, int writeTimeout) {
        this.in = in;
        this.out = out;
        this.closer = closer;
        this.writeTimeout = writeTimeout;
        // A new port counts as alive until shutdown or a stream end.
        this.alive = true;
    }

    public Port(UsbDeviceConnection usb, UsbInterface usbInterface, UsbEndpoint usbIn, UsbEndpoint usbOut, int writeTimeout) {
        this.usb = usb;
        this.usbInterface = usbInterface;
        this.usbIn = usbIn;
        this.usbOut = usbOut;
        this.writeTimeout = writeTimeout;
        // With no input endpoint the port only writes, and read returns 0.
        this.streaming = usbIn == null;
        this.alive = true;
    }

    /**
     * Reads what the device has sent, up to length bytes, waiting at most a few milliseconds;
     * 0 when nothing came. One read at a time, so that the event data keeps the order received.
     */
    public synchronized int read(byte[] data, int length) throws DeviceException {
        if (!alive) {
            throw new DeviceException(1009);
        }
        // Capped at data's length, so a larger length cannot overrun the array.
        int count = Math.min(length, data.length);
        if (count <= 0) {
            return 0;
        }
        if (usb != null) {
            if (usbIn == null) {
                return 0;
            }
            // 10 ms timeout; a negative result counts as nothing received, not a lost link. USB
            // bytes are not copied to eventData.
            int read = usb.bulkTransfer(usbIn, data, count, 10);
            return read < 0 ? 0 : read;
        }
        try {
            // available() keeps read from blocking; one 10 ms retry before reporting 0.
            int available = in.available();
            if (available <= 0) {
                Thread.sleep(10L);
                available = in.available();
                if (available <= 0) {
                    return 0;
                }
            }
            // Reading no more than is available keeps in.read from blocking.
            int read = in.read(data, 0, Math.min(count, available));
            // -1 means the stream ended; alive turns false so every later call throws 1009 at
            // once.
            if (read < 0) {
                alive = false;
                throw new DeviceException(1009);
            }
            if (eventData != null) {
                synchronized (eventData) {
                    eventData.write(data, 0, read);
                }
            }
            return read;
        } catch (IOException e) {
            throw new DeviceException(1009);
        } catch (InterruptedException e) {
            // An interrupted wait counts as nothing received.
            return 0;
        }
    }

    public void write(byte[] data) throws DeviceException {
        if (!alive) {
            throw new DeviceException(1009);
        }
        if (data == null || data.length == 0) {
            return;
        }
        if (usb != null) {
            int offset = 0;
            while (offset < data.length) {
                // Chunks of at most 16384 bytes: 40000 bytes go as 16384, 16384 and 7232.
                int count = Math.min(16384, data.length - offset);
                int written = usb.bulkTransfer(usbOut, data, offset, count, writeTimeout);
                // A negative count is a timeout or error (1010); a short write resumes from the
                // new offset.
                if (written < 0) {
                    throw new DeviceException(1010);
                }
                offset += written;
            }
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new DeviceException(1009);
        }
    }

    /**
     * Looks for the printer's automatic status block (4 bytes, the first matching 0xx1xx00b) in
     * the first length bytes of data: [0] is 201 for cover open, 203 for paper end, else 0;
     * [1] is how many bytes up to the end of the block were taken.
     */
    public int[] checkStatus(byte[] data, int length) {
        int[] result = new int[2];
        // Every position is checked, so when several blocks match, the last one decides both
        // results.
        for (int i = 0; i + 3 < length && i + 3 < data.length; i++) {
            if ((data[i] & 0x93) == 0x10 && (data[i + 1] & 0x90) == 0 && (data[i + 2] & 0x90) == 0 && (data[i + 3] & 0x90) == 0) {
                // Cover open is tested first, so it wins over paper end in the same block.
                if ((data[i] & 0x20) != 0) {
                    result[0] = 201;
                } else if ((data[i + 2] & 0x0C) != 0) {
                    result[0] = 203;
                }
                // A block at index 2 gives 6.
                result[1] = i + 4;
            }
        }
        return result;
    }

    /** Notes bytes received outside a reply: they update the printer's status. */
    public void storePending(byte[] data, int length) {
        // Set to length whether or not a status block was found.
        pendingBytes = length;
        int[] status = checkStatus(data, length);
        // statusCode changes only when a block matched, and may go back to 0.
        if (status[1] > 0) {
            statusCode = status[0];
        }
    }

    public boolean isAlive() {
        return alive;
    }

    /** Closes the link; reason is the kind of device that closes it (1 printer, 8 display, 16 scanner). */
    public void shutdown(byte reason) {
        // alive turns false first, so other threads' reads and writes throw 1009 while the close
        // runs; close errors are ignored.
        alive = false;
        try {
            if (closer != null) {
                closer.close();
            }
            if (usb != null) {
                if (usbInterface != null) {
                    usb.releaseInterface(usbInterface);
                }
                usb.close();
            }
        } catch (Exception e) {
        }
    }

    /** Records an event device's online (2001) or offline (2002) state for its status listener. */
    public void notifyStatus(int status) {
        eventStatus = status;
    }

    /** Reads what has come and returns the event data received since the last call. */
    public byte[] readEventData() throws DeviceException {
        synchronized (lock) {
            // eventData must be set before this is called; the read adds up to 1024 bytes to it on
            // stream links.
            read(new byte[1024], 1024);
            synchronized (eventData) {
                byte[] raw = eventData.toByteArray();
                // Reset straight after the copy, so each byte is returned once.
                eventData.reset();
                return raw;
            }
        }
    }

    /** Closes the link and opens it again the way it was opened. */
    public void reconnect() throws DeviceException {
        // The old link is closed even if reopening fails; the port then stays dead.
        shutdown((byte) 0);
        if (opener == null) {
            throw new DeviceException(1009);
        }
        try {
            // Only the link fields are taken over; buffer, status, eventData, opener and the write
            // timeout stay as they were.
            Port fresh = opener.open();
            in = fresh.in;
            out = fresh.out;
            closer = fresh.closer;
            usb = fresh.usb;
            usbInterface = fresh.usbInterface;
            usbIn = fresh.usbIn;
            usbOut = fresh.usbOut;
            // Set last, after every link field points at the new link.
            alive = true;
        } catch (Exception e) {
            throw new DeviceException(1009);
        }
    }
}
