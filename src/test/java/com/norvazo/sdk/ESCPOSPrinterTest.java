package com.norvazo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import androidx.test.core.app.ApplicationProvider;

import uy.com.dormelin.prewebapp.print.impl.PrintServiceCT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The printer jobs through ESCPOSPrinter, against a network printer and a USB printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ESCPOSPrinterTest.RecordingUsbConnection.class)
public class ESCPOSPrinterTest {
    static final byte ESC = 27, GS = 29;

    /**
     * Network printer on 127.0.0.1: keeps what it receives, answers GS I 66 with its maker and
     * each DLE EOT n with its status byte.
     */
    static final class NetworkPrinter extends Thread {
        /**
         * Bound to port 0 with a backlog of 1. run() accepts one connection only.
         */
        final ServerSocket server;
        /**
         * Written by the server thread and read by the test thread, always under a lock on the
         * stream itself.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final String maker;
        /**
         * Sent back as the single reply byte to each DLE EOT query.
         */
        volatile int status;
        /**
         * Set when the host closes the socket. It is volatile because the test thread polls it.
         */
        volatile boolean closedByHost;

        NetworkPrinter(String maker, int status) throws IOException {
            // Port 0 lets the system pick a free port, which port() reports.
            this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            this.maker = maker;
            this.status = status;
            // As a daemon, a thread still waiting in accept does not keep the JVM running.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // Scanning resumes where it stopped, so each query is answered once even though
                // all holds everything received.
                int scanned = 0;
                byte[] chunk = new byte[4096];
                int count;
                // The loop stops when read returns -1, which happens once the host closes its end.
                while ((count = in.read(chunk)) > 0) {
                    byte[] all;
                    synchronized (received) {
                        received.write(chunk, 0, count);
                        // The copy is taken under the lock, so scanning works on a stable
                        // snapshot.
                        all = received.toByteArray();
                    }
                    // The last window needs two more bytes, so a query split across reads is
                    // answered only once its third byte arrives.
                    for (; scanned + 2 < all.length; scanned++) {
                        // GS I 66 is answered with '_', the maker text and a NUL.
                        if (all[scanned] == GS && all[scanned + 1] == 'I' && all[scanned + 2] == 66) {
                            out.write(("_" + maker + "\0").getBytes("US-ASCII"));
                        } else if (all[scanned] == 16 && all[scanned + 1] == 4) {
                            // write(int) sends only the low 8 bits of status.
                            out.write(status);
                        }
                    }
                    out.flush();
                }
                // Reached only when the loop ends on end of stream. An IOException skips this.
                closedByHost = true;
            } catch (IOException e) {
            }
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Returns everything received, found or not, so a failing indexOf assertion still sees the
         * data.
         */
        byte[] awaitBytes(byte[] expected) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 3000L;
            byte[] all;
            do {
                synchronized (received) {
                    all = received.toByteArray();
                }
                if (indexOf(all, expected) >= 0) {
                    break;
                }
                Thread.sleep(20L);
            } while (System.currentTimeMillis() < deadline);
            return all;
        }
    }

    /** USB connection that hands what the library sends to {@link #sent}. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instances itself. Tests read it here and
         * tearDown clears it.
         */
        public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private InputStream outgoing;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // After the claim, the shadow exposes the bytes the library sends as a stream. A
            // reader thread copies them into sent.
            boolean claimed = super.claimInterface(usbInterface, force);
            final InputStream outgoing = getOutgoingDataStream();
            this.outgoing = outgoing;
            Thread reader = new Thread(() -> {
                byte[] chunk = new byte[4096];
                int count;
                try {
                    // Copies until the stream ends or fails. Every write to sent holds its lock.
                    while ((count = outgoing.read(chunk)) > 0) {
                        synchronized (sent) {
                            sent.write(chunk, 0, count);
                        }
                    }
                } catch (IOException e) {
                }
            });
            // A daemon thread, so a reader still blocked does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
            return claimed;
        }

        // lets the reader take what is still in the pipe before it closes
        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            try {
                long deadline = System.currentTimeMillis() + 2000L;
                // Waits at most 2 s for the pipe to drain.
                while (outgoing.available() > 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10L);
                }
                // An empty pipe only means the reader has taken the bytes. The extra 20 ms lets it
                // finish writing them to sent.
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            return super.releaseInterface(usbInterface);
        }
    }

    private final Context context = ApplicationProvider.getApplicationContext();
    private ESCPOSPrinter printer;

    @After
    public void tearDown() {
        if (printer != null) {
            // A printer left connected by a test is closed here. Tests set printer to null after
            // disconnecting it themselves.
            printer.disconnect();
        }
        synchronized (RecordingUsbConnection.sent) {
            // sent is static, so without this reset the next test would see this test's bytes.
            RecordingUsbConnection.sent.reset();
        }
    }

    /**
     * Hex of at most the first 200 bytes, used as an assertion message.
     */
    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(data.length, 200); i++) {
            text.append(String.format("%02X ", data[i] & 0xFF));
        }
        return text.toString();
    }

    /**
     * Plain search for part in data. Returns the first index, -1 when absent, and 0 for an empty
     * part.
     */
    public static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // a Citizen USB printer (printer class, bulk OUT endpoint only) attached with permission
    public static void attachUsbPrinter(Context context, int vendorId) {
        // Endpoint address 0x01 has bit 7 clear, so it is an OUT endpoint. It is a bulk endpoint
        // with 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // An interface of the USB printer class holding only that OUT endpoint.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2002, 0, 0, 0,
                "CITIZEN", "CT-S310II", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Adds the device with permission already granted, so connect needs no permission request.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    private ESCPOSPrinter connectUsb() {
        attachUsbPrinter(context, 0x1D90);
        printer = new ESCPOSPrinter();
        printer.setContext(context);
        // With a null device, connecting succeeds, so the library picks the attached printer
        // itself.
        assertEquals(0, printer.connect(3, (UsbDevice) null));
        return printer;
    }

    /**
     * Same polling as NetworkPrinter.awaitBytes, but over the static USB buffer.
     */
    private static byte[] usbBytes(byte[] expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000L;
        byte[] all;
        do {
            synchronized (RecordingUsbConnection.sent) {
                all = RecordingUsbConnection.sent.toByteArray();
            }
            if (indexOf(all, expected) >= 0) {
                break;
            }
            Thread.sleep(20L);
        } while (System.currentTimeMillis() < deadline);
        return all;
    }

    @Test
    public void networkPrinterConnectsChecksStatusTakesRawDataAndDisconnects() throws Exception {
        NetworkPrinter device = new NetworkPrinter("CITIZEN", 0x20);
        printer = new ESCPOSPrinter();
        // After connecting, the printer is expected to send ESC @, which the next line waits for.
        assertEquals(0, printer.connect(0, "127.0.0.1", device.port()));
        // Citizen printer: initialised with ESC @
        assertTrue(indexOf(device.awaitBytes(new byte[]{ESC, '@'}), new byte[]{ESC, '@'}) >= 0);
        // A second connect on the open connection returns 1001 instead of 0.
        assertEquals(1001, printer.connect(0, "127.0.0.1", device.port()));

        // printerCheck queries the status over DLE EOT. The server answers with the status byte
        // given at construction.
        assertEquals(0, printer.printerCheck());
        // 0x20: paper empty
        assertEquals(0x20, printer.status());
        assertEquals(0x20, printer.status(0x20));

        // writeData sends these bytes unchanged, so they must show up as one run.
        byte[] raw = {ESC, 'p', 0, 25, (byte) 250};
        assertEquals(0, printer.writeData(raw));
        assertTrue(indexOf(device.awaitBytes(raw), raw) >= 0);

        assertEquals(0, printer.disconnect());
        // Cleared so tearDown does not disconnect a second time.
        printer = null;
        long deadline = System.currentTimeMillis() + 3000L;
        // Disconnect must close the socket, which the server sees as end of stream.
        while (!device.closedByHost && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        assertTrue(device.closedByHost);
    }

    @Test
    public void connectWhereNoPrinterAnswersGivesErrorCode() throws Exception {
        // Binding and then closing a socket gives a port where nothing listens, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        ESCPOSPrinter unconnected = new ESCPOSPrinter();
        assertEquals(1003, unconnected.connect(0, "127.0.0.1", port));
        // Without a connection, printing and disconnecting both return 1002.
        assertEquals(1002, unconnected.printData(new byte[]{1}));
        assertEquals(1002, unconnected.disconnect());
        // USB without a context
        assertEquals(1005, unconnected.connect(3, (UsbDevice) null));
    }

    @Test
    public void usbPrinterPrintsBitmapAsBitImageBands() throws Exception {
        connectUsb();
        // On USB, the printer is initialised with ESC @ as well.
        assertTrue(indexOf(usbBytes(new byte[]{ESC, '@'}), new byte[]{ESC, '@'}) >= 0);
        // 24 rows fit into one 24-dot band, so only one ESC * 33 command is expected.
        Bitmap bitmap = Bitmap.createBitmap(560, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);

        // as PrintServiceCT prints: width 560, centered, no halftone
        assertEquals(0, printer.printBitmap(bitmap, 560, 1, 33));

        // centered, then one ESC * 33 band of 560 columns, all dots black, printed by ESC J 0
        byte[] band = new byte[11 + 560 * 3 + 3];
        // nL = 560 % 256 = 48 and nH = 560 / 256 = 2, so together they give 560 columns.
        System.arraycopy(new byte[]{ESC, 'a', '1', ESC, 'U', 0, ESC, '*', 33, (byte) (560 % 256), (byte) (560 / 256)}, 0, band, 0, 11);
        // All dots are black, so each column's three bytes are FF.
        java.util.Arrays.fill(band, 11, 11 + 560 * 3, (byte) 0xFF);
        System.arraycopy(new byte[]{ESC, 'J', 0}, 0, band, 11 + 560 * 3, 3);
        byte[] sent = usbBytes(band);
        assertTrue(hex(sent), indexOf(sent, band) >= 0);
    }

    @Test
    public void usbPrinterPrintsTextAndRawDataAndCuts() throws Exception {
        connectUsb();
        // centered, bold, double width and height
        assertEquals(0, printer.printText("TOTAL\n", 1, 8, 0x11));
        // Alignment, font, code page, emphasis and then two GS ! size commands come before the
        // text and its line feed.
        byte[] text = {ESC, 'a', '1', ESC, 'M', 0, 28, '(', 'A', 2, 0, 48, 0, ESC, 'G', 1, GS, '!', 0x10, GS, '!', 0x11, 'T', 'O', 'T', 'A', 'L', 10};
        // usbBytes is called twice. The second call returns at once, because the bytes were
        // already found.
        assertTrue(hex(usbBytes(text)), indexOf(usbBytes(text), text) >= 0);

        byte[] raw = {'r', 'a', 'w', 10, ESC, 'd', 2};
        // printData passes the bytes through unchanged, commands included.
        assertEquals(0, printer.printData(raw));
        assertTrue(indexOf(usbBytes(raw), raw) >= 0);

        // cutPaper(-1) sends GS V '0' and cutPaper(-3) sends GS V 'A' 0.
        assertEquals(0, printer.cutPaper(-1));
        assertTrue(indexOf(usbBytes(new byte[]{GS, 'V', '0'}), new byte[]{GS, 'V', '0'}) >= 0);
        assertEquals(0, printer.cutPaper(-3));
        assertTrue(indexOf(usbBytes(new byte[]{GS, 'V', 'A', 0}), new byte[]{GS, 'V', 'A', 0}) >= 0);
        // 101 is refused with 1101 and sends nothing to check.
        assertEquals(1101, printer.cutPaper(101));
    }

    @Test
    public void printServiceCtPrintsRawBytesAndImageOverUsb() throws Exception {
        attachUsbPrinter(context, 0x1D90);
        // PrintServiceCT connects to the attached USB printer itself. It only needs an activity.
        PrintServiceCT service = new PrintServiceCT();
        service.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

        byte[] raw = {'T', 'i', 'c', 'k', 'e', 't', 10};
        service.printRaw(raw);
        assertTrue(indexOf(usbBytes(raw), raw) >= 0);

        Bitmap bitmap = Bitmap.createBitmap(560, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        service.printBitMap(bitmap);
        // The band header is followed by the first column byte, which is FF because every dot is
        // black.
        byte[] header = {ESC, '*', 33, (byte) (560 % 256), (byte) (560 / 256), (byte) 0xFF};
        assertTrue(indexOf(usbBytes(header), header) >= 0);
    }

    @Test
    public void utf8PaddingCountsAnAccentedLetterAsOneColumn() throws Exception {
        connectUsb();
        assertEquals(0, printer.setEncoding("UTF-8"));
        // Padded to 3 columns, "é" takes one column, so two spaces go before its two UTF-8 bytes
        // C3 A9. Counting bytes would give only one space.
        assertEquals(0, printer.printPaddingText("é", 0, 0, 3, 1));
        byte[] padded = {' ', ' ', (byte) 0xC3, (byte) 0xA9};
        assertTrue(hex(usbBytes(padded)), indexOf(usbBytes(padded), padded) >= 0);
    }

    @Test
    public void pageModePrintAndContinueSendsEachPageOnce() throws Exception {
        connectUsb();
        byte[] first = {'P', '1', 10}, second = {'P', '2', 10};
        // The calls alternate between the page command and data. The second page must not send the
        // first page again.
        assertEquals(0, printer.pageModePrint(1));
        assertEquals(0, printer.printData(first));
        assertEquals(0, printer.pageModePrint(2));
        assertEquals(0, printer.printData(second));
        assertEquals(0, printer.pageModePrint(2));
        byte[] sent = usbBytes(second);
        int at = indexOf(sent, first);
        // "P1\n" must occur once. The search after its first occurrence must find nothing.
        assertTrue(hex(sent), at >= 0 && indexOf(java.util.Arrays.copyOfRange(sent, at + 1, sent.length), first) < 0);
    }

    // One italic line is as wide as the image, so right alignment draws it where left alignment does.
    @Test
    public void italicLineRightAlignedIsDrawnWhole() throws Exception {
        connectUsb();
        // Left and right alignment must give identical band bytes.
        assertArrayEquals(italicLineBands(0), italicLineBands(2));
    }

    /**
     * Renders "Wf" as an image with pageModePrint's local-font drawing and returns the bytes from
     * the first ESC * 33 up to the END marker.
     */
    private byte[] italicLineBands(int alignment) throws Exception {
        synchronized (RecordingUsbConnection.sent) {
            // Cleared first, so each call's ESC * 33 and END are found in that call's bytes only.
            RecordingUsbConnection.sent.reset();
        }
        byte[] end = {'E', 'N', 'D', 10};
        assertEquals(0, printer.printTextLocalFont("Wf", alignment, Typeface.DEFAULT, 24, 0x100, 100, 100));
        assertEquals(0, printer.printData(end));
        byte[] sent = usbBytes(end);
        // If no ESC * 33 was sent, indexOf returns -1 and copyOfRange throws.
        return java.util.Arrays.copyOfRange(sent, indexOf(sent, new byte[]{ESC, '*', 33}), indexOf(sent, end));
    }

    @Test
    public void citizenPrinterHasNoDrawer() throws Exception {
        connectUsb();
        // Opening the drawer is refused with 1101, the same code as cutPaper(101).
        assertEquals(1101, printer.openDrawer(1, 1));
    }
}
