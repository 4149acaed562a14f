/*
 * Drives a receipt printer through the connection inherited from PrinterDevice. The constructor
 * first builds the charset alias lists so that setEncoding can pick a code page, then copies the
 * connection settings, fills fixed line metrics and a width profile chosen by cfg.lastError, and
 * ends with onInit, which pushes those values through the controller. Output takes one of three
 * routes, decided by printMode and buffering: the command buffer, pendingChunks with wait
 * accounting, or an immediate send. Text methods build escape-sequence strings for printString.
 * printerCheck polls the device until a status byte is stable and caches it for the two status
 * methods.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.util.CharWidth;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.escpos.CommandBuffer;
import com.norvazo.csjposlib.escpos.PrinterCommands;
import com.norvazo.csjposlib.escpos.PrinterController;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

final class CitizenPrinterConnection extends PrinterDevice {
    /**
     * Lower-case canonical name and aliases of the Shift_JIS charset, filled by initCharsetAliases
     * and searched by setEncoding; the list stays empty if the runtime lacks that charset.
     */
    private ArrayList shiftJisAliases = new ArrayList();
    private ArrayList utf8Aliases = new ArrayList();
    /**
     * Written only by setEncoding; for an empty request it holds the file.encoding system
     * property.
     */
    private String encodingName = "";
    /**
     * Last status byte from a successful printerCheck; it starts at 0, so both status methods
     * return 0 until a check succeeds.
     */
    private int printerStatus = 0;
    /**
     * Starts true, but the constructor sets it to false; printData reads it for the ESC 30 wait
     * accounting.
     */
    private boolean escapeEnabled = true;
    /**
     * Read once when the class loads and shared by all instances, so later charset changes in the
     * runtime are not seen.
     */
    private static SortedMap availableCharsets = Charset.availableCharsets();

    /**
     * initCharsetAliases must run before setEncoding, because setEncoding looks the name up in the
     * two alias lists it fills.
     */
    public CitizenPrinterConnection(String encoding, PrinterConfig cfg) {
        super();
        this.initCharsetAliases();
        this.setEncoding(encoding);
        // connection, lastError and address are copied from cfg before initConnectionAndDriver
        // runs.
        this.connection = cfg.connection;
        this.lastError = cfg.lastError;
        this.address = cfg.address;
        // The command set and the controller are created before onInit, which calls
        // controller.initialize() and relies on the line values set below.
        this.initConnectionAndDriver();
        this.printerProfile = new PrinterCommands();
        this.controller = new PrinterController(this.printerProfile);
        this.timeoutMs = 8000L;
        this.fontHeight = 12;
        this.lineHeightMin = 24;
        this.recLineSpacing = 34;
        this.charSpacingTable = "12,9,8";
        this.lineSpacingTable = "24,24,16";
        this.textBuffer = "34,34,18";
        this.codePage = 938;
        this.printSilently = false;
        this.hasGraphicsFeature = false;
        this.bitmapMode = 1;
        this.maxBitmapBytes = 262144;
        this.compressionMode = 0;
        this.escapeEnabled = false;

        // lastError also acts as the profile id that picks the dot width, the rotationTable string
        // and withEpson. For example, 12001 gives 384 and "32,42,48" with withEpson true, while
        // 11001 differs only in leaving withEpson false. Any unlisted id falls back to 576 and
        // "48,64,72".
        int profileId = this.lastError;
        switch (profileId) {
            case 11001:
                this.recLineWidth = 384;
                this.rotationTable = "32,42,48";
                this.withEpson = false;
                break;
            case 11003:
                this.recLineWidth = 832;
                this.rotationTable = "69,92,104";
                this.withEpson = true;
                break;
            case 12001:
                this.recLineWidth = 384;
                this.rotationTable = "32,42,48";
                this.withEpson = true;
                break;
            case 12002:
                this.recLineWidth = 576;
                this.rotationTable = "48,64,72";
                this.withEpson = true;
                break;
            default:
                this.recLineWidth = 576;
                this.rotationTable = "48,64,72";
                this.withEpson = false;
                break;
        }
        this.controller.setScale(100);

        // onInit has to come after the switch, because calcPosition receives the recLineWidth
        // chosen there.
        this.onInit();
        this.hasHeadMode = true;
    }

    /**
     * Scans every available charset and, for each of Shift_JIS and UTF-8, records the lower-cased
     * canonical name followed by all its aliases. The flags stop a second match from adding the
     * same names again.
     */
    private void initCharsetAliases() {
        boolean shiftJisInitialized = false;
        boolean utf8Initialized = false;
        Iterator charsetIt = availableCharsets.values().iterator();

        while (charsetIt.hasNext()) {
            Charset charSet = (Charset) charsetIt.next();
            int aliasIdx;
            if (!shiftJisInitialized && charSet.name().toLowerCase().equals("shift_jis")) {
                shiftJisInitialized = true;
                this.shiftJisAliases.add(charSet.name().toLowerCase());
                aliasIdx = charSet.aliases().size();
                String[] aliases = charSet.aliases().toArray(new String[aliasIdx]);
                int aliasCount = aliases.length;

                for (int j = 0; j < aliasCount; ++j) {
                    this.shiftJisAliases.add(aliases[j].toLowerCase());
                }
            } else if (!utf8Initialized && charSet.name().toLowerCase().equals("utf-8")) {
                utf8Initialized = true;
                this.utf8Aliases.add(charSet.name().toLowerCase());
                aliasIdx = charSet.aliases().size();
                String[] aliases = charSet.aliases().toArray(new String[aliasIdx]);
                int aliasCount = aliases.length;

                for (int j = 0; j < aliasCount; ++j) {
                    this.utf8Aliases.add(aliases[j].toLowerCase());
                }
            }
        }

    }

    private int queryStatusByte() throws Exception {
        // Only the first three bytes are set; the other eight stay zero and are sent with them.
        byte[] statusCmd = new byte[11];
        statusCmd[0] = 16;
        statusCmd[1] = 4;
        statusCmd[2] = 5;
        try {
            sendRawNoWait(statusCmd);
        } catch (PrinterException e) {
            throw new Exception("Send Error");
        }
        byte[] resp = this.readStableByte();
        // Java bytes are signed, so a reply of 0xB0 reads as -80 and becomes 176 after adding 256.
        int status = resp[0];
        if (status < 0) {
            status += 256;
        }

        // If bit 16 or bit 32 is set, bit 128 is cleared: 176 becomes 48, while 128 alone is kept.
        if ((status & 48) != 0) {
            status &= ~128;
        }

        return status;
    }

    // Polls the status until the same single byte has been received on consecutive reads.
    private byte[] readStableByte() throws Exception {
        byte[] ch = new byte[1];
        byte[] probe = new byte[]{16, 4, 5};
        final byte[] dummySentinel = new byte[64];
        // lastByte starts at 0, so a reply of 0 is accepted after two equal reads, and any other
        // byte needs three (the first read only sets lastByte).
        byte lastByte = 0;
        int repeatCount = 0;
        int i = 0;
        int readLen = 0;

        // At most 8 probe rounds; each round resends the probe and waits up to 2000 ms for data.
        while (i < 8) {
            try {
                sendRawNoWait(probe);
            } catch (PrinterException e) {
                throw new Exception("Send Error");
            }

            long deadline = System.currentTimeMillis() + 2000L;

            do {
                try {
                    readLen = super.connection.read(dummySentinel, 64);
                } catch (DeviceException e) {
                    throw new Exception("Receive Error");
                }

                if (readLen > 0) {
                    // The bytes read are also handed to storePending before the loop leaves.
                    super.connection.storePending(dummySentinel, readLen);
                    break;
                }
            } while (System.currentTimeMillis() < deadline);

            // a reply made of one repeated byte counts as a single byte
            if (readLen > 1) {
                int j;
                for (j = 1; j < readLen && dummySentinel[0] == dummySentinel[j]; ++j) {
                }
                if (j == readLen) {
                    readLen = 1;
                }
            }
            if (readLen == 1) {
                byte current = dummySentinel[0];
                // repeatCount counts matches with the previous reply, and the loop breaks when it
                // passes 1.
                if (current == lastByte) {
                    if (++repeatCount > 1) break;
                } else {
                    // Clearing readLen means that a change of byte in the last round ends in
                    // Timeout instead of a return.
                    readLen = 0;
                    repeatCount = 0;
                }
                lastByte = current;
            } else {
                // An empty reply or a mixed multi-byte reply restarts the stability count.
                lastByte = 0;
                repeatCount = 0;
            }

            ++i;
        }

        // Only a one-byte reply at loop exit is returned, either after the break or when round 8
        // produced a matching byte.
        if (readLen != 1) {
            throw new Exception("Timeout");
        } else {
            ch[0] = dummySentinel[0];
            return ch;
        }
    }

    @Override
    public final void setRecLineWidth(int recLineWidth) throws PrinterException {
        // Zero and negative widths are rejected with code 106; an accepted width is also copied
        // into the first entry of pageModeArea.
        if (recLineWidth <= 0) {
            throw new PrinterException(106);
        } else {
            super.recLineWidth = recLineWidth;
            super.pageModeArea[0] = super.recLineWidth;
        }
    }

    @Override
    public final byte[] readData(int timeout) throws PrinterException {
        byte[] buff = new byte[1024];
        byte[] result = new byte[0];

        // A negative timeout is rejected; a timeout of 0 still allows one read, because the do
        // loop tests the deadline only at its end.
        if (timeout < 0) {
            throw new PrinterException(1101);
        }
        long deadline = System.currentTimeMillis() + timeout;
        int totalRead = 0;

        do {
            try {
                int bytesRead = super.connection.read(buff, buff.length);

                if (bytesRead > 0) {
                    byte[] prev = result;
                    totalRead += bytesRead;
                    result = new byte[totalRead];
                    System.arraycopy(prev, 0, result, 0, prev.length);
                    System.arraycopy(buff, 0, result, prev.length, bytesRead);
                }
                // A read shorter than the 1024-byte buffer, or an empty read after data has
                // arrived, ends the call. For example, reads of 1024 and then 300 bytes return
                // 1324 bytes, while a full read keeps reading.
                if ((bytesRead > 0 && bytesRead < 1024) || (bytesRead == 0 && totalRead > 0)) {
                    return result;
                }
            } catch (DeviceException e) {

                // Code 1009 maps to 108 and code 1010 is ignored so polling continues; any other
                // code maps to 111.
                if (e.getResultCode() == 1009)
                    throw new PrinterException(108);

                else if (e.getResultCode() != 1010)
                    throw new PrinterException(111);
            }
            try {
                Thread.sleep(5L);
            } catch (Exception e) {
            }

        } while (System.currentTimeMillis() < deadline);

        // When the deadline passes, whatever has been collected is returned, possibly an empty
        // array.
        return result;

    }

    @Override
    public final void setPrintArea(int horizontalPosition, int verticalPosition, int width, int height, int direction) throws PrinterException {
        // Every call is rejected with code 106, whatever the arguments.
        throw new PrinterException(106);
    }

    @Override
    public final int disconnect() {
        closeCommandThread();
        return 0;
    }

    @Override
    public final void initPrinter() throws PrinterException {
        CommandBuffer cb = new CommandBuffer();
        cb.append(printerProfile.initCommand());
        sendRawNoWait(cb.getBytes());
        // Resetting pendingBytes after the init command drops any received bytes still held by the
        // connection.
        super.connection.pendingBytes = 0;
    }

    @Override
    public final int openDrawer(int pin, int time) {
        // Always answers 1101 without sending anything.
        return 1101;
    }

    @Override
    public final int printData(byte[] pData) throws PrinterException {
        // printMode 1 only collects the data in commandBuffer. Buffering queues it in
        // pendingChunks and adds wait time for certain commands; otherwise the bytes are sent at
        // once.
        if (pData == null) {
            return 1101;
        } else {
            if (super.printMode == 1) {
                super.commandBuffer.add(pData);

            } else if (super.buffering) {
                super.pendingChunks.add(pData);
                for (int i = 1; i < pData.length; ++i) {
                    // ESC p: account for the drawer pulse time
                    if (pData[i - 1] == 27 && pData[i] == 112) {
                        // The pin and both timing bytes must lie inside the array. For example,
                        // ESC p 0 25 250 gives 25 + 250 = 275, because & 255 turns the signed -6
                        // back into 250.
                        if (i + 3 < pData.length) {
                            byte pin = pData[i + 1];
                            if (pin == 0 || pin == 1 || pin == 48 || pin == 49) {
                                int onTime = pData[i + 2] & 255;
                                int offTime = pData[i + 3] & 255;
                                advanceWait(9, onTime + offTime);
                            }
                        }
                        // The four bytes after ESC are skipped even when the timing bytes were
                        // missing or the pin was not accepted.
                        i += 4;

                    }
                    // One wait unit of kind 11 per ESC 30 pair, counted only while escapeEnabled
                    // is true.
                    if (this.escapeEnabled && pData[i - 1] == 27 && pData[i] == 30) {
                        advanceWait(11, 1);
                        ++i;
                    }
                }
            } else {
                this.sendRawData(pData);
            }

            return 0;
        }
    }

    @Override
    public final int printNVBitmap(int printMode) throws PrinterException {
        // Only graphic numbers 1 to 20 are accepted; the fixed three-byte prefix is placed before
        // the command that printerProfile builds for that number and bitmapMode.
        if (printMode > 0 && printMode <= 20) {
            CommandBuffer cb = new CommandBuffer();
            byte[] tmp = new byte[]{27, 74, 0};
            cb.append(tmp);
            byte[] cmd = printerProfile.printNvGraphic(printMode, super.bitmapMode);
            cb.append(cmd);
            if (super.buffering) {
                super.pendingChunks.add(cb.getBytes());
                // A buffered graphic adds one wait unit of kind 7; an unbuffered one is sent
                // straight away.
                advanceWait(7, 1);
            } else {
                this.sendRawData(cb.getBytes());
            }
            return 0;
        } else {
            return 1101;
        }
    }

    @Override
    public final int printPaddingText(String data, int style, int textSize, int length, int side) throws PrinterException {
        // A null text, a length of zero or less, or a side other than 0 or 1 is rejected with
        // 1101.
        if (data == null) return 1101;
        if (length <= 0) return 1101;
        if (side != 0 && side != 1) return 1101;
        String text = "";
        // Side 0 keeps leading characters and pads on the right. With Shift_JIS, length 5 and
        // "AB漢字", the widths 1+1+2 reach 4, the next 2 would make 6, so the result is "AB漢" plus
        // one space.
        if (side == 0) {
            int i = 0;
            int count = 0;
            while (i < data.length()) {
                char ch;
                ch = data.charAt(i);
                String tmp = String.valueOf(ch);
                int chCount = 0;
                try {
                    // Each character is encoded on its own: under code page 65001 CharWidth sets
                    // its width, otherwise a multi-byte encoding counts 2 and a single byte counts
                    // 1; an encoding error counts 1.
                    byte[] bytes = tmp.getBytes(encoding);
                    if (pageOffset == 65001) {
                        chCount = CharWidth.getWidth(bytes);
                    } else if (bytes.length > 1) {
                        chCount = 2;
                    } else {
                        chCount = 1;
                    }

                } catch (UnsupportedEncodingException e) {
                    chCount = 1;
                }
                // Filling stops at the first character that does not fit, even if narrower
                // characters follow it.
                if (length < count + chCount) {
                    break;
                }
                count += chCount;
                text += tmp;

                i++;

            }
            i = 0;
            while (i < length - count) {
                text += " ";
                i++;
            }

        } else {
            // Side 1 keeps trailing characters and pads on the left. The same input gives 2+2+1 =
            // 5 for "B漢字" with no padding.
            int i = data.length() - 1;

            int count = 0;
            while (i >= 0) {
                char ch;
                ch = data.charAt(i);
                String tmp = String.valueOf(ch);
                int chCount = 0;
                try {
                    byte[] bytes = tmp.getBytes(encoding);
                    if (pageOffset == 65001) {
                        chCount = CharWidth.getWidth(bytes);
                    } else if (bytes.length > 1) {
                        chCount = 2;
                    } else {
                        chCount = 1;
                    }

                } catch (UnsupportedEncodingException e) {
                    chCount = 1;
                }
                if (length < count + chCount) {
                    break;
                }
                count += chCount;
                text = tmp + text;

                i--;

            }
            i = 0;
            while (i < length - count) {
                text = " " + text;
                i++;
            }

        }

        // The padded text is always printed with caseType 0, so no alignment sequence is added.
        return this.printText(text, 0, style, textSize);

    }

    @Override
    public final int printText(String data, int caseType, int style, int pPrintStyle) throws PrinterException {
        if (data == null)
            return 1101;
        if ((!(0 == caseType || 1 == caseType || 2 == caseType)) )
           return 1101;

        // A non-zero style must contain at least one of the bits 1, 2, 8, 16 or 128; for example,
        // 4 alone is rejected, while 4|8 passes.
        if (style != 0
                && (1 != (style & 1) && 2 != (style & 2))
                && 8 != (style & 8) && 16 != (style & 16)
                && 128 != (style & 128))
            return 1101;

        if (pPrintStyle > 255)
            return 1101;

        // The upper nibble must be 0 to 7 and the lower nibble 0 to 7. A negative value fails
        // here, because its upper nibble is above 7 (for example -1 gives 240).
        int widthWeight = 0xf0 & pPrintStyle;
        if (112 >= widthWeight) {
            int heightWeight = 15 & pPrintStyle;
            if (7 >= heightWeight) {
                String styledText = new String("");
                if (1 == caseType) {
                    styledText += "\u001b|cA";
                } else if (2 == caseType) {
                    styledText += "\u001b|rA";
                }
                // Bit 1 takes precedence over bit 2 for the font sequence; without either, font 1
                // is chosen explicitly.
                if (1 == (style & 1))
                    styledText += "\u001b|2fT";
                else if (2 == (style & 2))
                    styledText += "\u001b|3fT";
                else
                    styledText += "\u001b|1fT";

                if (8 == (style & 8)) {
                    styledText += "\u001b|bC";
                }
                if (16 == (style & 16)) {
                    styledText += "\u001b|rvC";
                }
                if (128 == (style & 128)) {
                    styledText += "\u001b|uC";
                }

                // Each nibble plus one becomes the scale. For example, 0x11 gives |2hC and |2vC,
                // and 0x00 adds no scale sequence.
                widthWeight = (widthWeight / 16) + 1;
                heightWeight = heightWeight + 1;
                if (widthWeight > 1) {
                    styledText += "\u001b" + String.format("|%dhC", widthWeight);
                }
                if (heightWeight > 1) {
                    styledText += "\u001b" + String.format("|%dvC", heightWeight);
                }
                styledText += data;

                this.printString(styledText);

                return 0;
            }
        }
        return 1101;


    }

    @Override
    public final int printerCheck() {
        // On any failure 1104 is returned and the previous printerStatus is kept.
        try {
            this.printerStatus = this.queryStatusByte();
            return 0;
        } catch (Exception e) {
            return 1104;
        }
    }

    @Override
    public final int setEncoding(String encoding) {
        // An empty name uses the platform default from file.encoding and clears the code page to
        // 0.
        if ("".equals(encoding)) {
            this.encodingName = System.getProperty("file.encoding");
            super.encoding = this.encodingName;
            super.pageOffset = 0;
            return 0;
        } else {
            this.encodingName = encoding;
            super.encoding = encoding;
            boolean supported = false;
            int charCode = 0;
            // Names are compared in lower case against the collected names and aliases. A name
            // that matches neither list keeps code page 0 even though it is still used as the
            // encoding.
            if (this.shiftJisAliases.contains(super.encoding.toLowerCase())) {
                supported = true;
                charCode = 932;
            } else if (this.utf8Aliases.contains(super.encoding.toLowerCase())) {
                supported = true;
                // 65001 is the code page that printPaddingText tests for CharWidth widths.
                charCode = 65001;
            }

            super.pageOffset = supported ? charCode : 0;
            return 0;
        }
    }

    @Override
    public final int status() {
        // Keeps only bits 128, 32 and 16. Because queryStatusByte clears bit 128 whenever 16 or 32
        // is set, 128 appears only on its own.
        return this.printerStatus & 176;
    }

    @Override
    public final int status(int code) {
        // Masks the cached byte with the caller's bits; for example, code 16 yields 16 or 0.
        return code & this.printerStatus;
    }

    @Override
    public final int unitFeed(int unit) throws PrinterException {
        // A unit of 0 is accepted and still sent as a feed sequence.
        if (unit < 0) return 1101;
        this.printString("\u001b" + String.format("|%duF", unit));

        return 0;
    }

    @Override
    public final int writeData(byte[] pData) throws PrinterException {
        // Unlike printData, a null array is thrown as an exception instead of being returned as a
        // code.
        if (pData == null) {
            throw new PrinterException(1101);
        } else {
            try {
                this.writeBytes(pData);
                return 0;
            } catch (DeviceException e) {
                // Here 1010 is an error that maps to 112, whereas readData treats it as a reason
                // to keep polling.
                if (e.getResultCode() == 1009) {
                    throw new PrinterException(108);
                } else if (e.getResultCode() == 1010) {
                    throw new PrinterException(112);
                } else {
                    throw new PrinterException(111);
                }
            }
        }
    }


    @Override
    protected final void onInit() {

        // Capability flags are set before the controller is initialised; recLineSpacing,
        // fontHeight, lineHeightMin and recLineWidth must already hold the constructor's values.
        this.supportsBarcode = true;
        this.supportsRotate180 = false;

        this.cutCapability = 2;
        this.supportsCut = true;
        this.supportsRotate90 = false;
        // The value 3 is in place only while controller.initialize() runs; afterwards it is
        // replaced by the converted line spacing (34 from the constructor).
        this.lineSpacingScale = 3;
        this.pageDirection = 1;

        this.controller.initialize();
        this.lineSpacingScale = this.dotsToPoints(this.recLineSpacing);
        this.recCharsPerLine = this.scaleByCodePage(this.fontHeight);
        this.calcPosition(this.recLineWidth, this.lineHeightMin, this.lineHeightMin, this.recLineSpacing);
    }

}
