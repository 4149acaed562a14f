/*
 * Opens a link to a device over TCP, Bluetooth RFCOMM or USB and wraps it in a Port kept in
 * connection. It also records what the device classes read afterwards: address, name and
 * printerType. Each connect stores the new Port, gives it an Opener that repeats the same open
 * with the same arguments, and returns 0; any failure is thrown as a PrinterException instead.
 * After a TCP or Bluetooth connect, identify asks a printer for its maker, while a USB connect
 * takes printerType from the vendor id.
 */
package com.norvazo.csjposlib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.driver.port.Port;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.UUID;

/**
 * Opens the link to a device (TCP socket, Bluetooth RFCOMM socket, USB bulk endpoints) and holds
 * what the device classes need to drive it. Connect failures are PrinterExceptions whose detail
 * code is 60001 (no answer within the timeout) or 60003 (no such device or address); any other
 * failure has detail 0.
 */
final class PrinterConfig {
    /**
     * The Serial Port Profile service UUID, used for both the secure and the insecure RFCOMM
     * socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** USB vendor id of Citizen Systems. */
    private static final int CITIZEN_VENDOR_ID = 0x1D90;

    /** 1 printer, 8 display, 16 scanner. */
    final byte deviceType;
    /** 2 drives the printer as CitizenPrinterConnection, anything else as ThermalPrinter. */
    int printerType = 1;
    /**
     * Replaced by each successful connect. A failing open throws before the assignment, so the
     * previous Port stays in place.
     */
    Port connection;
    int model;
    String name = "";
    String endMarkerString = "";
    String address;
    /** Profile id of the printer model (11001, 11003, 12001, 12002), 0 when unknown. */
    int lastError;

    PrinterConfig(byte deviceType) {
        this.deviceType = deviceType;
    }

    /** Checks that the address names a host before a network connect. */
    void prepare(String address, int timeout) throws PrinterException {
        // An unknown host gives 109 and any other lookup failure gives 106, both with detail
        // 60003. address is stored only when the lookup succeeds.
        try {
            InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new PrinterException(109, 60003);
        } catch (Exception e) {
            throw new PrinterException(106, 60003);
        }
        this.address = address;
    }

    int connect(String address, int port, int timeout) throws PrinterException {
        return connectLan(address, port, timeout);
    }

    int connect(String address, boolean insecure, int timeout) throws PrinterException {
        return connectBluetooth(address, insecure, timeout);
    }

    int connectLan(final String address, final int port, final int timeout) throws PrinterException {
        if (address == null || address.length() == 0) {
            throw new PrinterException(106, 60003);
        }
        this.address = address;
        connection = openLan(address, port, timeout);
        // The Opener captures the final arguments, so a reopen reaches the same address, port and
        // timeout; it does not run identify again.
        connection.opener = new Port.Opener() {
            public Port open() throws Exception {
                return openLan(address, port, timeout);
            }
        };
        connection.address = address;
        // Runs after connection is set, since identify writes and reads through it. Nothing it
        // finds changes the 0 returned.
        identify();
        return 0;
    }

    private static Port openLan(String address, int port, int timeout) throws PrinterException {
        // An unconnected socket lets connect apply the timeout; by Socket.connect, a timeout of 0
        // waits without limit.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeout);
            socket.setTcpNoDelay(true);
            return new Port(socket.getInputStream(), socket.getOutputStream(), socket, timeout);
        } catch (SocketTimeoutException e) {
            close(socket);
            throw new PrinterException(111, 60001);
        } catch (UnknownHostException e) {
            close(socket);
            throw new PrinterException(109, 60003);
        } catch (IllegalArgumentException e) {
            close(socket);
            throw new PrinterException(106, 60003);
        } catch (IOException e) {
            close(socket);
            throw new PrinterException(111, e.getMessage());
        }
    }

    int connectBluetooth(final String address, final boolean insecure, final int timeout) throws PrinterException {
        this.address = address;
        connection = openBluetooth(address, insecure, timeout);
        connection.opener = new Port.Opener() {
            public Port open() throws Exception {
                return openBluetooth(address, insecure, timeout);
            }
        };
        connection.address = address;
        identify();
        return 0;
    }

    private static Port openBluetooth(String address, boolean insecure, int timeout) throws PrinterException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter, as on a device without Bluetooth, and a switched-off adapter both
        // give 111 with detail 60003.
        if (adapter == null || !adapter.isEnabled()) {
            throw new PrinterException(111, 60003);
        }
        // checkBluetoothAddress accepts only six colon-separated pairs of upper-case hex digits.
        // The address is upper-cased here and again for getRemoteDevice, so a lower-case address
        // is still accepted.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            throw new PrinterException(106, 60003);
        }
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase());
            socket = insecure ? device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createRfcommSocketToServiceRecord(SPP_UUID);
            // A discovery in progress slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
            socket.connect();
            return new Port(socket.getInputStream(), socket.getOutputStream(), socket, timeout);
        } catch (SecurityException e) {
            close(socket);
            throw new PrinterException(111, e.getMessage());
        } catch (IOException e) {
            close(socket);
            throw new PrinterException(111, e.getMessage());
        }
    }

    /**
     * Opens the given USB printer, or the first attached device with a printer-class interface
     * when usbDevice is null.
     */
    int connectUsb(final Context context, final UsbDevice usbDevice, final int timeout) throws PrinterException {
        connection = openUsb(context, usbDevice, timeout);
        connection.opener = new Port.Opener() {
            public Port open() throws Exception {
                return openUsb(context, usbDevice, timeout);
            }
        };
        // For a null usbDevice, the first printer-class device is looked up again, here only to
        // read its name and vendor id.
        UsbDevice device = usbDevice != null ? usbDevice : findUsbPrinter((UsbManager) context.getSystemService(Context.USB_SERVICE));
        address = device.getDeviceName();
        name = device.getProductName() != null ? device.getProductName() : "";
        connection.address = address;
        // USB devices are not queried by identify; the Citizen vendor id alone selects printerType
        // 2.
        printerType = device.getVendorId() == CITIZEN_VENDOR_ID ? 2 : 1;
        return 0;
    }

    private static Port openUsb(Context context, UsbDevice usbDevice, int timeout) throws PrinterException {
        // The checks run in order: no context gives 106, no UsbManager 111, no device 109, no
        // permission 111 with a message, and no printer-class interface with a bulk OUT endpoint
        // 109. Every coded failure carries detail 60003.
        if (context == null) {
            throw new PrinterException(106, 60003);
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new PrinterException(111, 60003);
        }
        UsbDevice device = usbDevice != null ? usbDevice : findUsbPrinter(manager);
        if (device == null) {
            throw new PrinterException(109, 60003);
        }
        if (!manager.hasPermission(device)) {
            throw new PrinterException(111, "No permission for USB device " + device.getDeviceName());
        }
        UsbInterface printerInterface = printerInterface(device);
        if (printerInterface == null) {
            throw new PrinterException(109, 60003);
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Keeps the first bulk OUT and the first bulk IN endpoint. in stays null for an interface
        // with only an OUT endpoint, which printerInterface still accepts.
        for (int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = printerInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                out = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                in = endpoint;
            }
        }
        UsbDeviceConnection usb = manager.openDevice(device);
        if (usb == null) {
            throw new PrinterException(111, "Cannot open USB device " + device.getDeviceName());
        }
        // Passing true lets the claim detach a kernel driver bound to the interface. On failure,
        // the opened device is closed before throwing.
        if (!usb.claimInterface(printerInterface, true)) {
            usb.close();
            throw new PrinterException(111, "Cannot claim USB interface");
        }
        return new Port(usb, printerInterface, in, out, timeout);
    }

    private static UsbDevice findUsbPrinter(UsbManager manager) {
        // Returns the first device in the manager's list that has a printer interface, or null,
        // which openUsb turns into 109.
        Iterator<UsbDevice> devices = manager.getDeviceList().values().iterator();
        while (devices.hasNext()) {
            UsbDevice device = devices.next();
            if (printerInterface(device) != null) {
                return device;
            }
        }
        return null;
    }

    // The interface of class printer that has a bulk OUT endpoint.
    private static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Asks a printer for its maker (GS I 66; the reply is '_', the name, NUL) and drives a Citizen
     * printer as such. A device that does not answer within half a second keeps the defaults.
     */
    private void identify() {
        // Only a printer, deviceType 1, is asked; displays and scanners skip the query and keep
        // name and printerType as they are.
        if (deviceType != 1) {
            return;
        }
        try {
            connection.write(new byte[]{0x1d, 'I', 66});
            StringBuilder reply = new StringBuilder();
            byte[] chunk = new byte[64];
            // The deadline is checked only between reads. started and reply persist across reads,
            // so a reply split over several chunks is still joined.
            long deadline = System.currentTimeMillis() + 500L;
            boolean started = false;
            while (System.currentTimeMillis() < deadline) {
                int count = connection.read(chunk, chunk.length);
                for (int i = 0; i < count; i++) {
                    // Bytes before the first '_' are dropped, and the '_' itself is not kept. For
                    // the reply '_', 'A', 'B', 0, name becomes AB and printerType is left
                    // unchanged. A name starting with Citizen, in any case, sets printerType to 2.
                    if (!started) {
                        started = chunk[i] == '_';
                    } else if (chunk[i] == 0) {
                        name = reply.toString();
                        if (name.toUpperCase().startsWith("CITIZEN")) {
                            printerType = 2;
                        }
                        return;
                    } else {
                        reply.append((char) (chunk[i] & 0xFF));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes quietly and skips null, so cleanup after a failed connect cannot replace the
     * PrinterException being thrown.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }
}
