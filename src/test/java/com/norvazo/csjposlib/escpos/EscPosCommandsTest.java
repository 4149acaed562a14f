/*
 * Checks the bytes the ESC/POS layer builds without any device: bit-image bands, raster commands,
 * escape sequences in text turned into printer commands, QR code commands, parsing the QR size
 * reply, barcode width, unit conversion and character width. Most tests compare whole byte arrays,
 * so any change in command order or length fails them. The QR size test runs a Barcode over a Port
 * made of in-memory streams, which is where the reply is read.
 */
package com.norvazo.csjposlib.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.driver.escpos.Barcode;
import com.norvazo.csjposlib.driver.port.Port;
import com.norvazo.csjposlib.util.CharWidth;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Command bytes, bitmap encoding and the text escape sequences. */
public class EscPosCommandsTest {
    private final PrinterCommands commands = new PrinterCommands();

    @Test
    public void bitImageBandsPutEachColumnTopRowInTheHighBit() throws Exception {
        // 8 x 2 dots, rows of 4 bytes: row 0 has dot 0, row 1 dots 0 and 1
        byte[] image = {(byte) 0x80, 0, 0, 0, (byte) 0xC0, 0, 0, 0};
        // ESC * 33 with nL and nH is 5 bytes, then 8 columns of 3 bytes, then ESC J 0 is 3 bytes,
        // for 32 in all.
        byte[] expected = new byte[5 + 24 + 3];
        // The header is followed by column 0 as C0 00 00, because rows 0 and 1 are its top two
        // bits. Column 1 starts with 40, because only row 1 is set there. The other bytes stay
        // zero.
        System.arraycopy(new byte[]{27, '*', 33, 8, 0, (byte) 0xC0, 0, 0, 0x40}, 0, expected, 0, 9);
        // ESC J 0 comes right after the last column, at offset 5 + 24 = 29.
        System.arraycopy(new byte[]{27, 'J', 0}, 0, expected, 29, 3);
        assertArrayEquals(expected, commands.printBitmap(image, 8, 2));
    }

    /**
     * In the GS ( L store command, pL 12 counts the ten parameter bytes after pH plus the two dot
     * bytes. The print command with fn 50 follows it directly.
     */
    @Test
    public void rasterCommandsCarryRowBytesAndHeight() throws Exception {
        byte[] rows = {(byte) 0xF0, 0x0F};
        assertArrayEquals(new byte[]{29, 'v', '0', 0, 4, 0, 2, 0, (byte) 0xF0, 0x0F}, commands.printRaster(rows, 8, 2));
        try {
            // A width of 8185 must be refused before any command is returned. Only the error code
            // is compared.
            commands.printRaster(rows, 8185, 2);
            throw new AssertionError("too wide");
        } catch (PrinterException e) {
            assertEquals(206, e.getErrorCode());
        }
        // GS ( L fn 112 (store: monochrome, 8 x 2 dots) then fn 50 (print)
        assertArrayEquals(new byte[]{29, '(', 'L', 12, 0, 48, 112, 48, 1, 1, 49, 8, 0, 2, 0, (byte) 0xF0, 0x0F, 29, '(', 'L', 2, 0, 48, 50},
                new RasterImage(rows, 1, 2, false).encode(false, 0, 8));
    }

    @Test
    public void textEscapeSequencesBecomePrinterCommands() throws Exception {
        // Escape sequences are written as ESC, then '|', then a parameter and a code.
        ReceiptFormatter formatter = new ReceiptFormatter(commands, null, false);
        formatter.setup(1, 1, "", new PrinterController(commands), "US-ASCII");
        // "cA" centers, giving ESC a 1. "2uC" underlines with width 2, giving ESC - 2 and FS - 2.
        // "3lF" feeds 3 lines, giving ESC d 3. "50P" gives GS V 1. "zzX" produces no bytes. The
        // reset commands at the end of expected follow the text.
        byte[] out = formatter.formatText("\u001b|cA\u001b|2uCAB\n\u001b|3lF\u001b|50P\u001b|zzX", false);
        byte[] expected = {27, 'a', '1', 27, '-', '2', 28, '-', '2', 'A', 'B', 10, 27, 'd', 3, 29, 'V', '1',
                27, 'G', 0, 27, '-', '0', 28, '-', '0', 29, 'B', 0, 29, '!', 0, 27, 'a', '0'};
        assertArrayEquals(expected, out);
        // The output ends at the start of a line once the formatting is reset.
        assertTrue(formatter.isAtLineStart());
        // 4 lines of 34 dots at 100 mm/s
        assertEquals(170L, formatter.getPrintTime());
    }

    @Test
    public void qrCodeIsStoredSizedLeveledAndPrinted() throws Exception {
        // The store command has pL 5, which counts its three command bytes and the two data bytes.
        // The module size 4 follows 67. The data is stored, sized and leveled first, and printed
        // last.
        byte[] expected = {29, '(', 'k', 5, 0, 49, 80, 48, 'A', 'B', 29, '(', 'k', 3, 0, 49, 67, 4,
                29, '(', 'k', 3, 0, 49, 69, 49, 29, '(', 'k', 3, 0, 49, 81, 48};
        assertArrayEquals(expected, Barcode.buildQrCode("AB".getBytes(StandardCharsets.US_ASCII), 2, 4, 49));
    }

    @Test
    public void qrSizeReplyFillingTheWholeReadIsParsed() throws Exception {
        // A 64-byte reply filled with 'x', with the size text in its last 8 bytes ending in NUL.
        // The parser must find the text even when it fills the whole read.
        byte[] reply = new byte[64];
        java.util.Arrays.fill(reply, (byte) 'x');
        System.arraycopy("7612;30\0".getBytes(StandardCharsets.US_ASCII), 0, reply, 56, 8);
        Barcode barcode = new Barcode(new Port(new ByteArrayInputStream(reply), new ByteArrayOutputStream(), null, 1000), true);
        barcode.requestQrSize("AB".getBytes(StandardCharsets.US_ASCII), 2, 4);
        assertEquals(12, barcode.getWidth());
        assertEquals(30, barcode.getHeight());
    }

    @Test
    public void code93WidthIsTheSameForTheSameDataBuiltTwice() throws Exception {
        // A null port is enough here, because buildBarcode only computes the width.
        Barcode barcode = new Barcode(null, true);
        barcode.buildBarcode("a1", 109, 50, 2, 0, 0);
        int width = barcode.getWidth();
        // The second build with the same data must give the same width, so nothing from the first
        // build may carry over.
        barcode.buildBarcode("a1", 109, 50, 2, 0, 0);
        assertEquals(width, barcode.getWidth());
    }

    @Test
    public void mapModeUnitsConvertToDotsAt203Dpi() {
        PrinterController controller = new PrinterController(commands);
        // 1000 units become 80 dots, which at 203 dpi is about 10 mm, since 10 / 25.4 × 203 ≈
        // 79.9. 1440 units become 203 dots, one inch. Mode 1 passes 576 dots through unchanged.
        assertEquals(80, controller.convert(4, 1, 1000));
        assertEquals(203, controller.convert(2, 1, 1440));
        assertEquals(576, controller.convert(1, 1, 576));
    }

    @Test
    public void wideCharactersTakeTwoColumns() {
        // The ideograph takes 3 UTF-8 bytes but is counted as two columns. ASCII 'A' counts as
        // one.
        assertEquals(2, CharWidth.getWidth("漢".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, CharWidth.getWidth("A".getBytes(StandardCharsets.UTF_8)));
    }
}
