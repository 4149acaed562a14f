/*
 * Turns print, drawer, feed and status requests into command bytes for a printer whose settings
 * depend on its model number. The constructor loads charset aliases, applies the encoding and
 * fills model-specific fields such as line width, code page, bitmap limits and speed. It then
 * calls onInit to derive spacing and position. Output methods either queue their bytes in
 * pendingChunks and charge a wait through advanceWait when buffering is on, or send them at once.
 * printerCheck reads and decodes status bytes into statusBits, which both status methods read
 * back.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.driver.escpos.Barcode;
import com.norvazo.csjposlib.escpos.CommandBuffer;
import com.norvazo.csjposlib.escpos.PrinterCommands;
import com.norvazo.csjposlib.escpos.PrinterController;
import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.util.CharWidth;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

final class ThermalPrinter extends PrinterDevice {
    /**
     * Shared by all instances and read once when the class loads; the map is sorted by charset
     * name, so loadCharsetAliases visits charsets in that order.
     */
    private static SortedMap charsets = Charset.availableCharsets();
    private String encodingName = "";
    /**
     * Filled with lower-cased aliases by loadCharsetAliases and consulted by setEncoding to choose
     * pageOffset 932; unicodeAliases does the same for 65001.
     */
    private ArrayList japaneseAliases = new ArrayList();
    private ArrayList unicodeAliases = new ArrayList();
    /**
     * Written only by a successful printerCheck and read by both status methods; it stays 0 until
     * the first check succeeds.
     */
    private int statusBits = 0;
    /**
     * Appended after the auto-status command in initPrinter, but only when initMode is positive.
     */
    private byte[] initBytes = {};
    private boolean drawerEnabled = true;
    /**
     * The constructor clears this only for model 3001; it gates the extra wait that printData
     * charges for ESC 30 pairs.
     */
    private boolean pollEnabled = true;
    /**
     * Set per model to a value from 0 to 3 and copied to the connection by initPrinter.
     */
    private int initMode = 0;

    public ThermalPrinter(String encodingName, PrinterConfig config) {
        // Must run before setEncoding: with empty alias lists, setEncoding would always choose
        // pageOffset 0.
        this.loadCharsetAliases();
        this.setEncoding(encodingName);
        this.connection = config.connection;
        this.model = config.model;
        this.endMarkerString = config.endMarkerString;
        this.resetPageModeDefaults();
        this.printerProfile = new PrinterCommands();
        // The controller must exist before the switch, because every case calls
        // controller.setSpeed.
        this.controller = new PrinterController(this.printerProfile);
        this.timeoutMs = 8000L;
        this.fontHeight = 12;
        // Every branch assigns the same group of fields, so any model number not listed gets the
        // default profile: width 576, code page 938 and speed 200.
        switch(this.model) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 576;
                this.rotationTable = "";
                this.codePage = 1662;
                this.sendMarkers = true;
                this.printSilently = true;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 2;
                this.maxBitmapBytes = 393216;
                this.compressionMode = 1;
                this.controller.setSpeed(300);
                this.drawerEnabled = true;
                this.initMode = 1;
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 576;
                this.rotationTable = "";
                this.codePage = 1662;
                this.sendMarkers = true;
                this.printSilently = true;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 2;
                this.maxBitmapBytes = 393216;
                this.compressionMode = 1;
                this.controller.setSpeed(300);
                this.drawerEnabled = true;
                this.initMode = 2;
                break;
            case 3001:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 384;
                this.rotationTable = "";
                this.codePage = 938;
                this.sendMarkers = false;
                this.printSilently = false;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 1;
                this.maxBitmapBytes = 262144;
                this.compressionMode = 0;
                this.controller.setSpeed(100);
                this.drawerEnabled = true;
                this.pollEnabled = false;
                this.initMode = 0;
                break;
            case 3501:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 576;
                this.rotationTable = "";
                this.codePage = 938;
                this.sendMarkers = false;
                this.printSilently = false;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 1;
                this.maxBitmapBytes = 262144;
                this.compressionMode = 0;
                this.controller.setSpeed(100);
                this.drawerEnabled = false;
                this.initMode = 0;
                // Only model 3501 sets this flag, which makes disconnect run printerCheck before
                // closing the command thread.
                this.connection.checkOnClose = true;
                break;
            case 4001:
            case 4002:
                // The two models share the case and differ only in dot width: 4001 uses 576 and
                // 4002 uses 832.
                if (this.model == 4001) {
                    this.recLineWidth = 576;
                    this.rotationTable = "";
                } else {
                    this.recLineWidth = 832;
                    this.rotationTable = "";
                }

                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.codePage = 1662;
                this.controller.setSpeed(200);
                this.sendMarkers = false;
                this.printSilently = false;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 2;
                this.maxBitmapBytes = 393216;
                this.compressionMode = 0;
                this.drawerEnabled = true;
                this.initMode = 0;
                break;
            case 4003:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 832;
                this.rotationTable = "";
                this.codePage = 1662;
                this.sendMarkers = true;
                this.printSilently = true;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 2;
                this.maxBitmapBytes = 393216;
                this.compressionMode = 1;
                this.controller.setSpeed(300);
                this.drawerEnabled = true;
                this.initMode = 2;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6001:
            case 6101:
            case 6102:
            case 6103:
            case 6104:
            case 6105:
                // Within this group only 6001 is narrower, at 432 dots; every other listed model
                // uses 576.
                if (this.model == 6001) {
                    this.recLineWidth = 432;
                    this.rotationTable = "";
                } else {
                    this.recLineWidth = 576;
                    this.rotationTable = "";
                }

                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.codePage = 1662;
                this.sendMarkers = true;
                this.printSilently = true;
                this.hasGraphicsFeature = true;
                this.bitmapMode = 2;
                this.maxBitmapBytes = 393216;
                this.compressionMode = 1;
                this.controller.setSpeed(300);
                this.drawerEnabled = true;
                this.initMode = 3;
                break;
            default:
                this.lineHeightMin = 24;
                this.recLineSpacing = 34;
                this.charSpacingTable = "";
                this.lineSpacingTable = "";
                this.textBuffer = "";
                this.recLineWidth = 576;
                this.rotationTable = "";
                this.codePage = 938;
                this.sendMarkers = false;
                this.printSilently = false;
                this.hasGraphicsFeature = false;
                this.bitmapMode = 1;
                this.maxBitmapBytes = 262144;
                this.compressionMode = 0;
                this.controller.setSpeed(200);
                this.drawerEnabled = true;
                this.initMode = 0;
        }

        // Runs after the switch because onInit reads recLineSpacing, fontHeight, recLineWidth and
        // lineHeightMin, which the chosen case has just set.
        this.onInit();
        this.hasHeadMode = false;
    }

    @Override
    protected final void onInit() {
        this.supportsBarcode = true;
        this.supportsRotate180 = false;
        this.cutCapability = 2;
        this.supportsCut = true;
        this.supportsRotate90 = false;
        // This value is replaced after controller.reset() by dotsToPoints(recLineSpacing), so that
        // conversion sets the final scale.
        this.lineSpacingScale = 3;
        this.pageDirection = 1;
        this.controller.reset();
        this.lineSpacingScale = dotsToPoints(this.recLineSpacing);
        this.recCharsPerLine = this.scaleByCodePage(this.fontHeight);
        // For model 1001 this becomes calcPosition(576, 24, 24, 34): the minimum line height is
        // passed for both middle arguments.
        this.calcPosition(this.recLineWidth, this.lineHeightMin, this.lineHeightMin, this.recLineSpacing);
    }

    /**
     * Walks every available charset and copies the lower-cased aliases of the first name match
     * into each list. The flags keep each list from being filled twice, and the else-if means a
     * single charset can feed only one of the two lists.
     */
    private void loadCharsetAliases() {
        boolean japaneseFound = false;
        boolean unicodeFound = false;
        Iterator iterator = charsets.values().iterator();

        while(iterator.hasNext()) {
            Charset charset = (Charset)iterator.next();
            if (!japaneseFound && charset.name().toLowerCase().equals("")) {
                String[] aliases = charset.aliases().toArray(new String[0]);
                String[] aliasList = aliases;
                int count = aliases.length;

                for(int index = 0; index < count; ++index) {
                    String alias = aliasList[index];
                    this.japaneseAliases.add(alias.toLowerCase());
                }

                japaneseFound = true;
            } else if (!unicodeFound && charset.name().toLowerCase().equals("")) {
                String[] aliases = charset.aliases().toArray(new String[0]);
                String[] aliasList = aliases;
                int count = aliases.length;

                for(int index = 0; index < count; ++index) {
                    String alias = aliasList[index];
                    this.unicodeAliases.add(alias.toLowerCase());
                }

                unicodeFound = true;
            }
        }

    }

    @Override
    public final void setRecLineWidth(int recLineWidth) throws PrinterException {
        // Rejects zero and negative widths with code 106 before anything changes. pageModeArea[0]
        // is updated with the width so the two stay equal.
        if (recLineWidth <= 0) {
            throw new PrinterException(106);
        }
        this.recLineWidth = recLineWidth;
        this.pageModeArea[0] = this.recLineWidth;
    }

    @Override
    public final int openDrawer(int drawer, int pulse) throws PrinterException {
        if (!this.drawerEnabled) {
            return 1101;
        } else if (drawer != 1 && drawer != 2) {
            return 1101;
        } else if (pulse <= 0 || 8 < pulse) {
            return 1101;
        } else {
            byte[] command = {};
            if (this.buffering) {
                this.pendingChunks.add(command);
                this.advanceWait(8, pulse);
            } else {
                this.sendRawData(command);
            }

            return 0;
        }
    }

    @Override
    public final int setEncoding(String encodingName) {
        if ("".equals(encodingName)) {
            this.encodingName = System.getProperty("");
            this.encoding = this.encodingName;
            this.pageOffset = 0;
            return 0;
        } else {
            this.encodingName = encodingName;
            this.encoding = encodingName;
            if (this.japaneseAliases.contains(this.encoding.toLowerCase())) {
                this.pageOffset = 932;
                return 0;
            } else if (!this.unicodeAliases.contains(this.encoding.toLowerCase())) {
                this.pageOffset = 0;
                return 0;
            } else {
                this.pageOffset = 65001;
                return 0;
            }
        }
    }

    @Override
    public final int printNVBitmap(int number) throws PrinterException {
        // Only stored image numbers 1 to 20 are accepted; anything else returns 1101 without
        // sending.
        if (number > 0 && number <= 20) {
            CommandBuffer buffer = new CommandBuffer();
            // ESC J with a zero feed is placed ahead of the stored-graphic command from the
            // profile, so both go out as one byte sequence.
            byte[] command = new byte[]{27, 74, 0};
            buffer.append(command);
            command = this.printerProfile.printNvGraphic(number, this.bitmapMode);
            buffer.append(command);
            if (this.buffering) {
                this.pendingChunks.add(buffer.getBytes());
                this.advanceWait(7, 1);
            } else {
                this.sendRawData(buffer.getBytes());
            }

            return 0;
        } else {
            return 1101;
        }
    }

    @Override
    public final int printData(byte[] data) throws PrinterException {
        if (data == null) {
            return 1101;
        } else {
            if (this.printMode == 1) {
                this.commandBuffer.add(data);
            } else if (this.buffering) {
                this.pendingChunks.add(data);

                // The scan starts at 1 so each step can test the pair at i-1 and i.
                for(int i = 1; i < data.length; ++i) {
                    // ESC p m t1 t2: wait for the drawer pulse time
                    if (data[i - 1] == 27 && data[i] == 112) {
                        // The parameters m, t1 and t2 sit at i+1..i+3, so all three exist only
                        // when i+3 is inside the array. For ESC p 0 50 200 the wait charged is 50
                        // + 200 = 250, with each byte read unsigned.
                        int last = i + 3;
                        if (last < data.length) {
                            byte pin = data[i + 1];
                            if (pin == 0 || pin == 1 || pin == 48 || pin == 49) {
                                this.advanceWait(9, (data[i + 2] & 255) + (data[last] & 255));
                            }
                        }

                        // These four steps, plus the loop's own step, move past the parameters so
                        // a t1 or t2 byte equal to 27 is not taken as a new ESC.
                        ++i;
                        ++i;
                        ++i;
                        ++i;
                    }

                    // The bounds test is needed because the skip above can push i past the end of
                    // the data.
                    if (this.pollEnabled && i < data.length && data[i - 1] == 27 && data[i] == 30) {
                        this.advanceWait(11, 1);
                        ++i;
                    }
                }
            } else {
                this.sendRawData(data);
            }

            return 0;
        }
    }

    @Override
    public final int printText(String text, int alignment, int attribute, int textSize) throws PrinterException {
        // Nonzero attributes pass if any of bits 1, 2, 8, 16 or 128 is set, so 4 alone is rejected
        // while 5 passes. textSize must be at most 255, with each nibble no greater than 7; 0x23
        // passes and 0x83 does not.
        if (text == null) {
            return 1101;
        } else if (alignment != 0 && 1 != alignment && 2 != alignment) {
            return 1101;
        } else if (attribute != 0 && 1 != (attribute & 1) && 2 != (attribute & 2) && 8 != (attribute & 8) && 16 != (attribute & 16) && 128 != (attribute & 128)) {
            return 1101;
        } else if (255 < textSize) {
            return 1101;
        } else if (112 < (textSize & 240)) {
            return 1101;
        } else if (7 < (textSize & 15)) {
            return 1101;
        } else {
            String prefix = new String("");
            if (1 == alignment) {
                prefix = prefix + "";
            } else if (2 == alignment) {
                prefix = prefix + "";
            }

            // Bits 1 and 2 are exclusive here: when both are set, only the bit-1 prefix is added.
            if (1 == (attribute & 1)) {
                prefix = prefix + "";
            } else if (2 == (attribute & 2)) {
                prefix = prefix + "";
            } else {
                prefix = prefix + "";
            }

            if (8 == (attribute & 8)) {
                prefix = prefix + "";
            }

            if (16 == (attribute & 16)) {
                prefix = prefix + "";
            }

            if (128 == (attribute & 128)) {
                prefix = prefix + "";
            }

            int scale;
            // The high nibble plus one gives a scale, e.g. 0x23 gives 3, and a prefix is added
            // only above 1; the next block does the same with the low nibble, giving 4.
            if ((scale = (textSize & 240) / 16 + 1) > 1) {
                prefix = prefix + String.valueOf((char)27) + String.format("", scale);
            }

            if ((scale = (textSize & 15) + 1) > 1) {
                prefix = prefix + String.valueOf((char)27) + String.format("", scale);
            }

            // The style prefix and the text go out as one string, so the styling applies to this
            // text.
            this.printString(prefix + text);
            return 0;
        }
    }

    @Override
    public final int printPaddingText(String text, int attribute, int textSize, int columns, int padSide) throws PrinterException {
        if (text == null) {
            return 1101;
        } else if (columns <= 0) {
            return 1101;
        } else if (padSide != 0 && padSide != 1) {
            return 1101;
        } else {
            String padded = "";
            int used = 0;
            int index;
            String ch;
            byte[] bytes;
            int width;
            if (padSide == 0) {
                for(index = 0; index < text.length(); ++index) {
                    ch = String.valueOf(text.charAt(index));

                    try {
                        bytes = ch.getBytes(this.encoding);
                        if (this.pageOffset == 65001) {
                            width = CharWidth.getWidth(bytes);
                        } else if (bytes.length > 1) {
                            width = 2;
                        } else {
                            width = 1;
                        }
                    } catch (UnsupportedEncodingException e) {
                        width = 1;
                    }

                    // Filling stops at the first character that does not fit, even if a later,
                    // narrower one would. With columns 5, "abcdefg" gives "abcde".
                    if (columns < used + width) {
                        break;
                    }

                    used += width;
                    padded = padded + ch;
                }

                for(index = 0; index < columns - used; ++index) {
                    padded = padded + " ";
                }
            } else {
                // The same fit runs from the end: with columns 5, "abcdefg" gives "cdefg" and "ab"
                // gives "   ab".
                for(index = text.length() - 1; index >= 0; --index) {
                    ch = String.valueOf(text.charAt(index));

                    try {
                        bytes = ch.getBytes(this.encoding);
                        if (this.pageOffset == 65001) {
                            width = CharWidth.getWidth(bytes);
                        } else if (bytes.length > 1) {
                            width = 2;
                        } else {
                            width = 1;
                        }
                    } catch (UnsupportedEncodingException e) {
                        width = 1;
                    }

                    if (columns < used + width) {
                        break;
                    }

                    used += width;
                    padded = ch + padded;
                }

                for(index = 0; index < columns - used; ++index) {
                    padded = " " + padded;
                }
            }

            // Alignment 0 is passed because the padding already puts the text where it belongs
            // within the columns.
            return this.printText(padded, 0, attribute, textSize);
        }
    }

    @Override
    public final void initPrinter() throws PrinterException {
        CommandBuffer buffer = new CommandBuffer();
        byte[] command = this.printerProfile.enableAutoStatusBack();
        buffer.append(command);
        if (this.initMode > 0) {
            command = this.initBytes;
            buffer.append(command);
        }

        this.sendRawNoWait(buffer.getBytes());
        this.connection.lastInitMode = this.initMode;
    }

    /**
     * Makes up to five attempts. Each sends the request and polls reads for up to 2 seconds, and
     * any bytes read are handed to connection.storePending. A status byte is accepted only when
     * (status & 0x93) equals 0x12, meaning bits 1 and 4 are set and bits 0 and 7 are clear, and
     * the same byte came on the previous attempt. That takes at least two attempts; otherwise an
     * Exception is thrown.
     */
    private byte[] readStatusBytes(byte[] request) throws Exception {
        byte[] response = new byte[64];
        int length = 0;
        byte previous = 0;

        for(int attempt = 0; attempt < 5; ++attempt) {
            try {
                this.sendRawNoWait(request);
            } catch (PrinterException e) {
                throw new Exception("");
            }

            long deadline = System.currentTimeMillis() + 2000L;

            do {
                try {
                    length = this.connection.read(response, 64);
                } catch (DeviceException e) {
                    throw new Exception("");
                }

                if (length > 0) {
                    this.connection.storePending(response, length);
                    // The first non-empty read ends the polling for this attempt.
                    break;
                }
            } while(System.currentTimeMillis() < deadline);

            // several copies of the same byte count as a single status byte
            if (length > 1) {
                int index;
                for(index = 1; index < length && response[0] == response[index]; ++index) {
                }

                if (index == length) {
                    length = 1;
                }
            }

            // a valid status byte is accepted once read twice in a row
            if (length == 1) {
                byte status = response[0];
                if ((status & 147) == 18 && status == previous) {
                    break;
                }

                // Clearing length means that if the attempts run out here, the final check throws.
                length = 0;
                previous = status;
            } else {
                // Any reply that is not a single byte resets previous, so the two matching bytes
                // must come on consecutive attempts.
                previous = 0;
            }
        }

        if (length != 1) {
            throw new Exception("");
        } else {
            byte[] result = new byte[]{response[0]};
            return result;
        }
    }

    @Override
    public final int printerCheck() {
        try {
            byte status = this.readStatusBytes(new byte[]{})[0];
            int coverBits = (status & 4) != 0 ? 2 : 0;
            int paperBits;
            if ((status & 8) != 0) {
                status = this.readStatusBytes(new byte[]{})[0];
                paperBits = (status & 4) != 0 ? 16 : 0;
                if ((status & 32) != 0) {
                    paperBits |= 32;
                }

                if (paperBits == 0) {
                    paperBits = 128;
                }
            } else {
                paperBits = (this.readStatusBytes(new byte[]{})[0] & 12) != 0 ? 4 : 0;
            }

            this.statusBits = paperBits + coverBits;
            return 0;
        } catch (Exception e) {
            return 1104;
        }
    }

    @Override
    public final int status() {
        // 176 is 128 + 32 + 16, so only those paper values pass and bits 2 and 4 are dropped;
        // statusBits 18 yields 16.
        return this.statusBits & 176;
    }

    @Override
    public final int status(int mask) {
        return mask & this.statusBits;
    }

    @Override
    public final byte[] readData(int timeout) throws PrinterException {
        byte[] chunk = new byte[1024];
        byte[] result = new byte[0];
        int total = 0;
        int count = 0;
        if (timeout < 0) {
            throw new PrinterException(1101);
        } else {
            long deadline = System.currentTimeMillis() + timeout;

            while(true) {
                try {
                    count = this.connection.read(chunk, 1024);
                    if (count > 0) {
                        total += count;
                        byte[] joined = new byte[total];
                        System.arraycopy(result, 0, joined, 0, result.length);
                        System.arraycopy(chunk, 0, joined, result.length, count);
                        result = joined;
                    }

                    if (count > 0 && count < 1024) {
                        break;
                    }

                    if (count == 0 && total > 0) {
                        break;
                    }
                } catch (DeviceException e) {
                    if (e.getResultCode() == 1009) {
                        throw new PrinterException(108);
                    }

                    if (e.getResultCode() != 1010) {
                        throw new PrinterException(111);
                    }
                }

                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }

                if (System.currentTimeMillis() >= deadline) {
                    break;
                }
            }

            return result;
        }
    }

    @Override
    public final void setPrintArea(int mode, int number, int x, int y, int size) throws PrinterException {
        if (!this.hasGraphicsFeature) {
            throw new PrinterException(106);
        } else if (mode >= 0 && mode <= 1) {
            if (number > 0 && number <= 20) {
                if (x < 0) {
                    throw new PrinterException(106);
                } else if (y < 0) {
                    throw new PrinterException(106);
                } else if (size < 0) {
                    throw new PrinterException(106);
                } else {
                    byte[] command = Barcode.encodeArea(mode, number, this.toVerticalDots(x), this.toVerticalDots(y), size);
                    // Unlike openDrawer and printNVBitmap, the buffered path charges no wait for
                    // this command.
                    if (this.buffering) {
                        this.pendingChunks.add(command);
                    } else {
                        this.sendRawData(command);
                    }

                }
            } else {
                throw new PrinterException(106);
            }
        } else {
            throw new PrinterException(106);
        }
    }

    @Override
    public final int disconnect() {
        if (this.connection.checkOnClose) {
            this.printerCheck();
        }

        this.closeCommandThread();
        return 0;
    }

    @Override
    public final int unitFeed(int dots) throws PrinterException {
        if (dots < 0) {
            return 1101;
        }
        this.printString("" + String.format("", dots));
        return 0;
    }

    @Override
    public final int writeData(byte[] data) throws PrinterException {
        if (data == null) {
            throw new PrinterException(1101);
        } else {
            try {
                this.writeBytes(data);
            } catch (DeviceException e) {
                if (e.getResultCode() == 1009) {
                    throw new PrinterException(108);
                }

                if (e.getResultCode() == 1010) {
                    throw new PrinterException(112);
                }

                throw new PrinterException(111);
            }

            return 0;
        }
    }
}
