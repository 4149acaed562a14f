/*
 * Drives a customer display whose cursor positions span 20 columns and 2 rows, through the
 * connection taken from PrinterConfig. Each public call turns into a short control sequence passed
 * to writeToDevice. Most operations check their arguments first and return 1101 when a value is
 * out of range, and return 0 on success. They rethrow PrinterException unchanged and turn any
 * other exception into 1104. Text is encoded with the name stored by setEncoding.
 * awaitDisplayReady, used by disconnect and displayCheck, drains pending input and then polls the
 * connection for an answer.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.escpos.CommandBuffer;
import com.norvazo.csjposlib.escpos.DeviceBase;
import com.norvazo.csjposlib.core.error.PrinterException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

final class CustomerDisplay extends DeviceBase {
    /**
     * Shared by all instances; availableCharsets gives a map sorted by canonical name, which
     * loadCharsetAliases scans once per constructor call.
     */
    private static SortedMap charsets = Charset.availableCharsets();
    private String encodingName = "";
    /**
     * Lowercased aliases of the platform's Shift_JIS charset; stays empty if no charset with that
     * name is available.
     */
    private ArrayList shiftJisAliases = new ArrayList();
    private ArrayList utf8Aliases = new ArrayList();

    public CustomerDisplay(String encoding, PrinterConfig printerConfig) {
        // The alias lists must be filled before setEncoding runs, because setEncoding looks the
        // chosen name up in them.
        loadCharsetAliases();
        setEncoding(encoding);
        this.connection = printerConfig.connection;
    }

    // Flushes pending input, sends a request and waits for the display to answer.
    private void awaitDisplayReady(long timeoutMillis) throws PrinterException {
        byte[] request = new byte[0];
        byte[] drainBuffer = new byte[256];
        // Drains stale input first so old bytes are not taken as the reply: reads repeat until a
        // read returns zero or less, with remaining reused as the last read count.
        int remaining = 256;
        try {
            while (true) {
                int count = remaining;
                if (count <= 0) {
                    break;
                }
                remaining = this.connection.read(drainBuffer, count);
            }
            super.writeToDevice(request);
        } catch (Exception e) {
            // A failure while draining or sending ends with the same PrinterException codes, 106
            // and 60002, as a timeout below.
            throw new PrinterException(106, 60002);
        }
        // Gives the display 60 ms to answer before polling starts.
        sleep(60L);
        byte[] readBuffer = new byte[256];
        int responded = 0;
        // Polls every 60 ms until an answer arrives or timeoutMillis has passed; an exception from
        // read is swallowed and treated as no data.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            int readCount = 0;
            try {
                readCount = this.connection.read(readBuffer, 256);
            } catch (Exception e) {
            }
            if (readCount > 0) {
                if (this.connection.packetMode) {
                    // only a reply starting with 0x7F 'D' 'T' counts
                    int index = 0;
                    while (true) {
                        // The scan stops at readCount - 3, so index + 2 stays inside the bytes
                        // read in this call.
                        if (index > readCount - 3) {
                            break;
                        } else if (readBuffer[index] == 127 && readBuffer[index + 1] == 68 && readBuffer[index + 2] == 84) {
                            responded = 1;
                            break;
                        } else {
                            index++;
                        }
                    }
                } else {
                    // Outside packet mode any received byte counts as an answer.
                    responded = 1;
                }
            }
            if (responded != 0) {
                break;
            }
            sleep(60L);
        }
        if (responded == 0) {
            throw new PrinterException(106, 60002);
        }
    }

    private void loadCharsetAliases() {
        boolean shiftJisFound = false;
        boolean utf8Found = false;
        // Canonical names are compared lowercased, and the two flags keep only the first match for
        // each name.
        for (Charset charset : (Collection<Charset>) charsets.values()) {
            if (!shiftJisFound && charset.name().toLowerCase().equals("shift_jis")) {
                for (String alias : charset.aliases()) {
                    this.shiftJisAliases.add(alias.toLowerCase());
                }
                shiftJisFound = true;
                // Skips the UTF-8 test for a charset already matched as Shift_JIS.
                continue;
            }
            if (!utf8Found && charset.name().toLowerCase().equals("utf-8")) {
                for (String alias : charset.aliases()) {
                    this.utf8Aliases.add(alias.toLowerCase());
                }
                utf8Found = true;
            }
        }
    }

    public final byte[] readBytes(int length) throws PrinterException {
        return super.readData(length);
    }

    public final int blinkDisplay(int interval) throws PrinterException {
        int result;
        if (interval < 0) {
            result = 1101;
        } else {
            try {
                // Rounds up to 50 ms units: an interval of 120 gives (120 + 49) / 50 = 3, and an
                // interval of 0 gives 0.
                int units = (interval + 49) / 50;
                byte[] command = new byte[3];
                command[0] = 31;
                command[1] = 69;
                // The count must fit one byte, so any value above 255 is sent as 254.
                command[2] = (byte) (units > 255 ? 254 : units);
                super.writeToDevice(command);
                result = 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                result = 1104;
            }
            return result;
        }
        return result;
    }

    public final int clearDisplay(int mode) throws PrinterException {
        int result;
        if (mode == 0) {
            try {
                super.writeToDevice(new byte[0]);
                result = 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                return 1104;
            }
        } else if (mode == 1) {
            try {
                super.writeToDevice(new byte[0]);
                result = 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                return 1104;
            }
        } else {
            result = 1101;
        }
        return result;
    }

    /**
     * Gives the display up to 500 ms to answer and ignores any failure, then closes the
     * connection, so it returns 0 in every case.
     */
    public final int disconnect() {
        try {
            awaitDisplayReady(500L);
        } catch (Exception e) {
        }
        super.closeConnection();
        return 0;
    }

    /**
     * Returns 0 if the display answers within 2000 ms; a timeout or send failure gives 1104
     * instead of an exception.
     */
    public final int displayCheck() {
        try {
            awaitDisplayReady(2000L);
            return 0;
        } catch (Exception e) {
            return 1104;
        }
    }

    public final int displayData(byte[] data) throws PrinterException {
        int result;
        if (data == null) {
            result = 1101;
        } else {
            // Bytes are passed on unchanged, and a PrinterException from the write propagates to
            // the caller.
            super.writeToDevice(data);
            result = 0;
        }
        return result;
    }

    public final int displayText(String text, boolean inverted) throws PrinterException {
        int result;
        if (text == null) {
            result = 1101;
        } else {
            try {
                CommandBuffer commandBuffer = new CommandBuffer();
                // The sequence 0x1F 'r' n comes before the text; n stays 0 unless inverted is
                // true, in which case it is 1.
                byte[] command = new byte[3];
                command[0] = 31;
                command[1] = 114;
                if (inverted) {
                    command[2] = 1;
                }
                commandBuffer.append(command);
                // Encodes with modelName, the name last stored by setEncoding; an unknown name
                // throws UnsupportedEncodingException, which returns 1104.
                commandBuffer.append(text.getBytes(this.modelName));
                super.writeToDevice(commandBuffer.getBytes());
                return 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                result = 1104;
            }
        }
        return result;
    }

    public final int initializeDisplay() throws PrinterException {
        try {
            super.writeToDevice(new byte[0]);
            return 0;
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            return 1104;
        }
    }

    public final int moveCursor(int horizontal, int vertical) throws PrinterException {
        int step = 0;
        // Each offset must fit a signed byte; a call with both offsets zero returns 0 without
        // writing anything.
        if (horizontal < -128 || horizontal > 127 || vertical < -128 || vertical > 127) {
            return 1101;
        }
        if (horizontal == 0 && vertical == 0) {
            return 0;
        }
        try {
            CommandBuffer commandBuffer = new CommandBuffer();
            // Each step is one byte: 8 per column left, 9 per column right and 10 per row down, so
            // (-2, 1) sends 8, 8, 10.
            if (horizontal < 0) {
                int remaining = horizontal;
                while (remaining < 0) {
                    commandBuffer.append(new byte[]{8});
                    remaining++;
                }
            } else {
                for (int count = 0; count < horizontal; count++) {
                    commandBuffer.append(new byte[]{9});
                }
            }
            if (vertical < 0) {
                for (int remaining = vertical; remaining < 0; remaining++) {
                    commandBuffer.append(new byte[0]);
                }
            } else {
                while (step < vertical) {
                    commandBuffer.append(new byte[]{10});
                    step++;
                }
            }
            super.writeToDevice(commandBuffer.getBytes());
            return 0;
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            return 1104;
        }
    }

    public final int setCodePage(int codePage) throws PrinterException {
        // Sends ESC 't' n; n must fit one unsigned byte, so 0 through 255 are accepted.
        if (codePage < 0 || codePage > 255) {
            return 1101;
        }
        try {
            super.writeToDevice(new byte[]{27, 116, (byte) codePage});
            return 0;
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            return 1104;
        }
    }

    public final int setCursorPosition(int column, int row) throws PrinterException {
        // Columns 1 to 20 and rows 1 to 2 are accepted; the 1-based values are sent as-is after
        // 0x1F '$'.
        if (column <= 0 || column > 20 || row <= 0 || row > 2) {
            return 1101;
        }
        try {
            super.writeToDevice(new byte[]{31, 36, (byte) column, (byte) row});
            return 0;
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            return 1104;
        }
    }

    public final int setCursorType(int cursorType) throws PrinterException {
        // Only cursor types 0 and 1 are sent, as 0x1F 'C' n.
        if (cursorType == 0 || cursorType == 1) {
            try {
                super.writeToDevice(new byte[]{31, 67, (byte) cursorType});
                return 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                return 1104;
            }
        }
        return 1101;
    }

    public final int setDisplayConfig(int level) throws PrinterException {
        int result;
        // Levels 1 to 100 send two commands in one write; level 50 gives 31, 69, 0, 31, 88, 50,
        // with the byte at index 2 left at 0.
        if (level >= 0 && level <= 100) {
            try {
                if (level == 0) {
                    super.writeToDevice(new byte[0]);
                    result = 0;
                } else {
                    byte[] command = new byte[6];
                    command[0] = 31;
                    command[1] = 69;
                    command[3] = 31;
                    command[4] = 88;
                    command[5] = (byte) level;
                    super.writeToDevice(command);
                    result = 0;
                }
                return result;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                return 1104;
            }
        }
        return 1101;
    }

    public final int setDisplayMode(int mode) throws PrinterException {
        // Modes 1, 2 and 3 are sent as the second byte after 0x1F.
        if (mode == 1 || mode == 2 || mode == 3) {
            try {
                super.writeToDevice(new byte[]{31, (byte) mode});
                return 0;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                return 1104;
            }
        }
        return 1101;
    }

    public final int setEncoding(String encoding) {
        int result;
        // An empty name falls back to the JVM's file.encoding property; encoding must not be null,
        // because the else branch calls toLowerCase on it.
        if ("".equals(encoding)) {
            this.encodingName = System.getProperty("file.encoding");
            // modelName is the field displayText uses to encode text, so a change here affects all
            // later text.
            this.modelName = this.encodingName;
            result = 0;
        } else {
            this.encodingName = encoding;
            this.modelName = this.encodingName;
            if (!this.shiftJisAliases.contains(this.modelName.toLowerCase())) {
                this.utf8Aliases.contains(this.modelName.toLowerCase());
            }
            result = 0;
        }
        return result;
    }

    public final int setInternationalCharacterset(int charset) throws PrinterException {
        // Sends ESC 'R' n for character sets 0 to 16 only.
        if (charset < 0 || charset > 16) {
            return 1101;
        }
        try {
            super.writeToDevice(new byte[]{27, 82, (byte) charset});
            return 0;
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            return 1104;
        }
    }

    /**
     * Unlike displayData, data is not checked for null before being written, and success always
     * returns 0.
     */
    public final int writeData(byte[] data) throws PrinterException {
        super.writeToDevice(data);
        return 0;
    }
}
