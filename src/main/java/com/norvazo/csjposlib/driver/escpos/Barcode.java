/*
 * Builds ESC/POS byte sequences for barcodes, two-dimensional symbols and NV graphic placement,
 * and asks a printer for the dot size of a QR code. The static builders buildQrCode, buildPdfCode
 * and encodeArea depend only on their arguments. buildSymbol and buildBarcode also check the
 * supported flag and pass the text through converters that reject bad characters. Some converters
 * store a count in dataCount or segmentCount, and calcSize reads that count to set width, so
 * conversion must run before calcSize. requestQrSize writes to the port and parses the reply into
 * width and height, which getWidth and getHeight return.
 */
package com.norvazo.csjposlib.driver.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.escpos.CommandBuffer;
import com.norvazo.csjposlib.driver.port.Port;

public final class Barcode
{
    private Port device;
    private boolean supported;
    /**
     * GS k header for buildBarcode; each call overwrites bytes 2 and 3 with the symbol type and
     * data length, so values from an earlier call never carry over.
     */
    private byte[] commandHeader = {0x1D, 0x6B, 0x00, 0x00};
    /**
     * Set by calcSize after each buildBarcode call, or by requestQrSize from the printer's reply.
     */
    private int width = 0;
    /**
     * Only requestQrSize assigns this, so it stays 0 until that method succeeds.
     */
    private int height = 0;

    private static int[] limitsA;
    private static int[] limitsB;
    private static int[] weightsA;
    private static int[] weightsB;
    private static int[] sizesB;
    /**
     * Count of characters in a special class, reset and filled by upperAlnumBytes, asciiBytes or
     * binaryBytes; calcSize reads it for types 107 and 109.
     */
    private int dataCount;
    /**
     * Filled by codeSetBytes; calcSize turns it into a width for type 110.
     */
    private int segmentCount;

    /**
     * States of lastCode in codeSetBytes; 0 means no code set has been chosen yet, and SHIFT_A or
     * SHIFT_B lasts for one character only.
     */
    private static int MODE_A = 1, MODE_B = 2, MODE_C = 3, SHIFT_A = 4, SHIFT_B = 5;

    static
    {
        int[] limitsA_ = { };
        int[] limitsB_ = { };
        int[] weightsA_ = { };
        int[] weightsB_ = { };
        int[] sizesB_ = { };
        limitsA = limitsA_;
        limitsB = limitsB_;
        weightsA = weightsA_;
        weightsB = weightsB_;
        sizesB = sizesB_;
    }

    public Barcode(Port device, boolean supported)
    {
        this.device = device;
        this.supported = supported;
        this.dataCount = 0;
        this.segmentCount = 0;
    }

    /**
     * Stores data in QR memory, then sets module size and error level, and finally sends the print
     * function, which must come last because it prints the stored data.
     */
    public static byte[] buildQrCode(byte[] data, int size, int imgsiz, int format)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();

        // imgsiz must be 1 to 16 and format must be '0' to '3' as an ASCII byte; both are sent as
        // given.
        if (imgsiz <= 0 || imgsiz > 16)
            throw new PrinterException(106, "Invalid Barcode Width specified");

        if (0x30 > format || format > 0x33)
            throw new PrinterException(106, "Invalid Barcode ECLevel specified");

        // The length field counts data plus the three bytes 0x31, 0x50, 0x30, so size must be the
        // data's byte count; for size 300, 303 splits into low byte 47 and high byte 1.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, (byte)((size+3)%0x100), (byte)((size+3)/0x100), 0x31, 0x50, 0x30 });
        buffer.append(data);

        // 画像サイズ
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte)imgsiz });
        // 誤り訂正レベル
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte)format });
        // printing QR code
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });

        return buffer.getBytes();
    }

    /**
     * Same store, set, print pattern as buildQrCode, but with symbol class byte 0x30 and five
     * parameter functions (0x41 to 0x46) sent before the print function 0x51.
     */
    public static byte[] buildPdfCode(byte[] data, int size, int digits, int steps, int moduleWidth, int stepHeight, int format)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();

        // NumberOfDigits	0-30
        if (0 > digits || digits > 0x1E)
            throw new PrinterException(106, "Invalid Barcode Digits specified");
        // StepsPerRow	3-90 or 0
        if (steps != 0 && (3 > steps || steps > 0x5A))
            throw new PrinterException(106, "Invalid Barcode Steps specified");
        // ImageWidth	2-8
        if (2 > moduleWidth || moduleWidth > 8)
            throw new PrinterException(106, "Invalid Barcode ImoduleWidth specified");
        // StepHeight	2-8
        if (2 > stepHeight || stepHeight > 8)
            throw new PrinterException(106, "Invalid Barcode StepHeight specified");
        // ErrorCorrectionLevel 0-8
        if (0x30 > format || format > 0x38)
            throw new PrinterException(106, "Invalid Barcode ECLevel specified");

        // Store length again is size+3, for the bytes 0x30, 0x50, 0x30 in front of the data.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, (byte)((size+3)%0x100), (byte)((size+3)/0x100), 0x30, 0x50, 0x30 });
        buffer.append(data);

        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, (byte)digits });
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, (byte)steps });
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, (byte)moduleWidth });
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, (byte)stepHeight });
        // The only parameter block that is four bytes long: 0x30 picks the level mode and format
        // follows it.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x30, (byte)format });
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, 0x00 });
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30 });

        return buffer.getBytes();
    }

    /**
     * Stores an estimated width in the width field from the module width w and data length l. Only
     * type 107 sets the returned divider, and every other type returns 0.
     */
    private int calcSize(int type, int w, int l)
    {
        int divider = 0, i;
        switch (type) {
            case 101:
                width = w * 96;
                break;
            case 102:
                width = w * 54;
                break;
            case 103:
                width = w * 68;
                break;
            case 104:
                width = w * 96;
                break;
            case 106:
                // Type 106: with l = 10 and w = 2 the result is 9 * 11 * 2 = 198.
                width = 9 * (l + 1) * w;
                break;
            case 107:
                // Stops at the first i from 1 to 8 whose weighted count exceeds w; if none does, i
                // ends at 9 and divider becomes 12.
                for (i=1; i<9; i++)
                    if ((weightsA[i] * dataCount + weightsB[i] * (l - dataCount)) > w)
                        break;
                divider = i + 3;
                width = (12 * dataCount + 12 * (l - dataCount)) * w;
                break;
            case 108:
                width = 15 * (l + 2) * w;
                break;
            case 109:
                // Type 109 weights dataCount characters at 20 and the rest at 9: l = 5 and
                // dataCount = 2 give 9 * 5 + 20 + 40 = 105, then times w.
                width = 9 * (l - dataCount + 2) + 20 + 20 * dataCount;
                width *= w;
                break;
            case 110:
                // segmentCount comes from codeSetBytes; six segments give (24 + 72) * w = 96w.
                width = (24 + 12 * segmentCount) * w;
                break;
        }
        return divider;
    }

    /**
     * Emits module size, an optional maximum width, the stored data and a print command, all with
     * class byte 0x33. Every path needs supported to be set and fails with code 106 on any bad
     * argument.
     */
    public final byte[] buildSymbol(String data, int symbological, int dotPitch, int limitWidth)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        byte[] codes;
        int symbol;

        // Checked before the data, so an unsupported printer fails even for valid input.
        if(!supported) {
            throw new PrinterException(106);
        }

        // Types 133 and 137 require exactly 13 digits; type 134 accepts 2 to 255 ASCII bytes
        // through binaryBytes.
        switch (symbological) {
            case 133:
                codes = numericBytes(data);
                if (codes.length != 13)
                    throw new PrinterException(106);
                symbol = 72;
                break;
            case 134:
                codes = binaryBytes(data);
                symbol = 76;
                break;
            case 137:
                codes = numericBytes(data);
                if (codes.length != 13)
                    throw new PrinterException(106);
                symbol = 73;
                break;
            default:
                throw new PrinterException(106);
        }
        // ImageWidth	2-8
        if (2 > dotPitch || dotPitch > 8)
            throw new PrinterException(106);
        // dotPitch is checked as 2 to 8 before it is appended, so no partial command leaves this
        // method on failure.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x33, 0x43, (byte)dotPitch });

        // maximum width
        if (symbol == 76) {
            // Only symbol 76 carries a width limit; it must fall in 106 to 39528 and is sent low
            // byte first.
            if (106 > limitWidth || limitWidth > 39528)
                throw new PrinterException(106);
            buffer.append(new byte[] {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x33, 0x47, (byte)(limitWidth%256), (byte)(limitWidth/256) });
        }

        // The length counts the codes plus four bytes (0x33, 0x50, 0x30, symbol); for 13 digits
        // that is 17 low and 0 high.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, (byte)((codes.length+4)%256), (byte)((codes.length+4)/256), 0x33, 0x50, 0x30, (byte)symbol });
        buffer.append(codes);

        // printing bar code
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x33, 0x51, 0x30 });

        // Nothing is written to the device here; the caller sends the returned bytes.
        return buffer.getBytes();
    }

    /**
     * Sends height, module width, text position and font first, so they are in effect when the
     * final GS k header and data print the barcode. On return the width field holds calcSize's
     * estimate.
     */
    public final byte[] buildBarcode(String data, int symbology, int barHeight, int moduleWidth, int textPosition, int font)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        byte[] codes;
        // Code93 keeps this initial value
        int symbol = 0x48;
        int module = 1;

        // Each setting is checked before its command is appended; a throw drops the whole local
        // buffer.
        if (barHeight <= 0 || barHeight > 255)
            throw new PrinterException(106, "Invalid Barcode Height specified");
        buffer.append(new byte[] { 0x1D, 0x68, (byte)barHeight });

        if (moduleWidth < 2 || moduleWidth > 6)
            throw new PrinterException(106, "Invalid Barcode Width specified");
        buffer.append(new byte[] { 0x1D, 0x77, (byte)moduleWidth });

        // Taking the value mod 0x30 lets both 0..3 and '0'..'3' pass: 0x32 gives 2 and is
        // accepted. The original byte is sent unchanged.
        int position = textPosition % 0x30;
        if (position < 0 || position > 3)
            throw new PrinterException(106, "Invalid Barcode text position specified");
        buffer.append(new byte[] { 0x1D, 0x48, (byte)textPosition });

        // Same rule as the text position: 1 and '1' (0x31) both pass.
        int fontType = font % 0x30;
        if (fontType < 0 || fontType > 3)
            throw new PrinterException(106, "Invalid Font type specified");
        buffer.append(new byte[] { 0x1D, 0x66, (byte)font });

        // Types 131, 132, 135 and 136 need the supported flag; the rest only need their own length
        // and character rules.
        switch (symbology) {
            case 131:
                if (!supported)
                    throw new PrinterException(106);
                codes = numericBytes(data);
                if (codes.length != 13)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 75;
                break;
            case 132:
                if (!supported)
                    throw new PrinterException(106);
                codes = binaryBytes(data);
                symbol = 78;
                break;
            case 135:
                if (!supported)
                    throw new PrinterException(106);
                codes = numericBytes(data);
                if (codes.length != 13)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 76;
                break;
            case 136:
                if (!supported)
                    throw new PrinterException(106);
                codes = numericBytes(data);
                if (codes.length != 13)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 77;
                break;
            // Types 101 and 102 take 11 or 12 digits; 102 also needs a leading '0', checked on the
            // raw string before conversion.
            case 101:
                codes = numericBytes(data);
                if (codes.length < 11 || codes.length > 12)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 0x41;
                break;
            case 102:
                if (data.charAt(0) != '0')
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                codes = numericBytes(data);
                if (codes.length < 11 || codes.length > 12)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 0x42;
                break;
            case 103:
                codes = numericBytes(data);
                if (codes.length < 7 || codes.length > 8)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 0x44;
                break;
            case 104:
                codes = numericBytes(data);
                if (codes.length < 12 || codes.length > 13)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                symbol = 0x43;
                break;
            // Digit count must be even and 1 to 255, so 12 digits pass and 11 fail.
            case 106:
                codes = numericBytes(data);
                if (codes.length <= 0 || codes.length > 255 || codes.length % 2 == 1)
                    throw new PrinterException(106, "Not all characters in data are supported by symbology");
                for (; module < 9 && limitsA[module] + limitsB[module] * codes.length <= moduleWidth; module++) {}
                symbol = 0x46;
                break;
            case 107:
                // upperAlnumBytes also sets dataCount, which calcSize reads for type 107.
                codes = upperAlnumBytes(data);
                symbol = 0x47;
                break;
            case 108:
                // Letters, digits and a few symbols are accepted, up to 255 bytes.
                codes = uppercaseBytes(data);
                for (; module < 9 && sizesB[module] * (codes.length + 2) <= moduleWidth; module++) {}
                symbol = 0x45;
                break;
            case 109:
            {
                // asciiBytes sets dataCount for calcSize's type 109 formula.
                codes = asciiBytes(data);
                int modules = moduleWidth / ((codes.length - dataCount + 2) * 9 + 19 + dataCount * 18);
                break;
            }
            case 110:
                // codeSetBytes validates the brace escapes and sets segmentCount for calcSize.
                codes = codeSetBytes(data);
                symbol = 0x49;
                break;
            default:
                throw new PrinterException(106, "Symbology not supported");
        }

        // Runs after conversion because types 107, 109 and 110 read the counts the converters just
        // set; the returned divider is not used here.
        calcSize(symbology, moduleWidth, codes.length);
        // This is the field itself, not a copy, so writing bytes 2 and 3 below changes the shared
        // header.
        byte[] header = commandHeader;
        header[2] = (byte)symbol;
        // Converters that cap length at 255 keep this cast exact; the numeric types are already
        // held to 13 or fewer digits.
        header[3] = (byte)codes.length;
        buffer.append(header);
        buffer.append(codes);
        return buffer.getBytes();
    }

    /**
     * Writes a store, module size and size request to the printer, then reads until a reply framed
     * as expected arrives. It throws 111 on port failure or no match and 112 when the 5-second
     * deadline passes between reads.
     */
    public final void requestQrSize(byte[] data, int size, int moduleSize)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        // Two four-byte GS ( k prefixes, each followed by four parameter bytes: module size at
        // offsets 4 to 7 and the size request at 12 to 15.
        byte[] request = new byte[16];
        // one byte more than a full reply, for the sentinel
        byte[] response = new byte[65];

        // Same data store as buildQrCode, so size must equal data's byte count.
        buffer.append(new byte[] { 0x1D, 0x28, 0x6B, (byte)((size+3)%0x100), (byte)((size+3)/0x100), 0x31, 0x50, 0x30 });
        buffer.append(data);

        // module size
        System.arraycopy(new byte[] { 0x1D, 0x28, 0x6B, 0x03 }, 0, request, 0, 4);
        // Element 0 stays zero and serves as the high length byte after the 0x03 in the prefix.
        byte[] sizeParam = new byte[4];
        sizeParam[1] = 0x31;
        sizeParam[2] = 0x43;
        // Kept for the second write of this byte once the command is flattened.
        byte moduleByte = sizeParam[3] = (byte)moduleSize;
        System.arraycopy(sizeParam, 0, request, 4, 4);
        // request size information
        System.arraycopy(new byte[] { 0x1D, 0x28, 0x6B, 0x03 }, 0, request, 8, 4);
        byte[] reportParam = new byte[4];
        reportParam[1] = 0x31;
        reportParam[2] = 0x52;
        reportParam[3] = 0x30;
        System.arraycopy(reportParam, 0, request, 12, 4);
        buffer.append(request);

        // Layout: 8 header bytes, the data, then the 16 request bytes.
        byte[] command = buffer.getBytes();
        // When data holds exactly size bytes, index size+15 is request offset 7, the module-size
        // byte, so the same value is written again.
        command[size + 15] = moduleByte;
        try {
            device.write(command);
        } catch (DeviceException e) {
            throw new PrinterException(111, "");
        }

        // The deadline is checked only after a read returns, so one blocking read can run past it.
        long deadline = System.currentTimeMillis() + 5000L;
        int received = 0;
        int found = 0;
        // Reads go on until 64 bytes have arrived or a matching reply has been found.
        while (received < 64) {
            byte[] chunk = new byte[64];
            int count;
            try {
                // Asks for no more than the space left, so received never goes past 64 and
                // response[received] fits in the 65-byte array.
                count = device.read(chunk, 64 - received);
                System.arraycopy(chunk, 0, response, received, count);
            } catch (DeviceException e) {
                throw new PrinterException(111, "");
            }
            received += count;
            int last = received - 1;
            // sentinel that stops the terminator scan
            response[received] = 127;
            // Looks for the marker pair "76" or "7/"; pos stops before the last byte so pos+1
            // stays inside the data.
            int pos = 0;
            while (true) {
                if (pos >= last) {
                    found = 0xFFFF;
                    break;
                }
                if (response[pos] == 0x37 && response[pos+1] == 0x36 || response[pos] == 0x37 && response[pos+1] == 0x2F) {
                    found = pos;
                    break;
                }
                pos++;
            }
            // A marker counts only if a zero byte follows it and the byte just before that zero is
            // '0'; otherwise reading goes on.
            if (found != 0xFFFF) {
                for (; pos < received && response[pos] != 0; pos++) {}
                if (response[pos] == 0) {
                    pos--;
                    if (response[pos] != 0x30)
                        found = 0xFFFF;
                } else {
                    found = 0xFFFF;
                }
            }
            if (found != 0xFFFF)
                break;
            if (deadline - System.currentTimeMillis() < 0L)
                throw new PrinterException(112, "");
        }
        // Reached when 64 bytes came in without a match.
        if (found == 0xFFFF)
            throw new PrinterException(111, "");

        // two decimal numbers separated by one character
        byte index = (byte)(found + 2);
        // Parses the digits just after the two marker bytes. For '7','6','2','5',';','3','0',0 it
        // gives w = 25, skips ';', and gives h = 30.
        int w = 0;
        for (; index < received; index++) {
            int digit = response[index];
            if (digit < 0x30 || 0x39 < digit)
                break;
            w = w * 10 + (digit - 0x30);
        }
        // Skips the single separator byte; a second non-digit there would leave h at 0.
        index++;
        int h = 0;
        for (byte j = index; j < received; j++) {
            int digit = response[j];
            if (digit < 0x30 || 0x39 < digit)
                break;
            h = h * 10 + (digit - 0x30);
        }
        // Overwrites any width that calcSize stored earlier.
        width = w;
        height = h;
    }

    /**
     * Converts the string through CommandBuffer and accepts only bytes '0' to '9'. An empty string
     * returns an empty array, which each caller's length check then rejects.
     */
    private static byte[] numericBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        work.append(source);
        byte[] bars = work.getBytes();

        for (int i=0; i<bars.length; i++) {
            if (bars[i] < 0x30 || 0x39 < bars[i])
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            buffer.append(bars[i]);
        }
        return buffer.getBytes();
    }

    /**
     * Accepts digits, 'A' to 'D' and the bytes ':', '/', '.', '+', '$', '-'. dataCount counts only
     * 'A' to 'D' and ':', '/', '.', '+'.
     */
    private byte[] upperAlnumBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        // Reset first, so a count from an earlier call never leaks into calcSize.
        dataCount = 0;
        work.append(source);
        byte[] bars = work.getBytes();

        for (int i=0; i<bars.length; i++) {
            if ((bars[i] < 0x30 || 0x39 < bars[i])
                    && ((0x41 > bars[i] || bars[i] > 0x44) && bars[i] != 0x3A && bars[i] != 0x2F && bars[i] != 0x2E && bars[i] != 0x2B)
                    && bars[i] != 0x24 && bars[i] != 0x2D) {
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            }
            buffer.append(bars[i]);

            if ((0x41 <= bars[i] && bars[i] <= 0x44) || bars[i] == 0x3A || bars[i] == 0x2F || bars[i] == 0x2E || bars[i] == 0x2B)
                dataCount++;
        }
        // Checked after the loop, so a bad character is reported before the length.
        if (buffer.length > 0xFF)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");
        return buffer.getBytes();
    }

    /**
     * Accepts '-' to '9' (which includes '.', '/' and the digits), 'A' to 'Z', space, '$', '%' and
     * '+', and sets no counter.
     */
    private static byte[] uppercaseBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        work.append(source);
        byte[] bars = work.getBytes();

        for (int i=0; i<bars.length; i++) {
            if ((bars[i] < 0x2D || bars[i] > 0x39)
                    && (bars[i] < 0x41 || bars[i] > 0x5A)
                    && bars[i] != 0x20 && bars[i] != 0x24 && bars[i] != 0x25 && bars[i] != 0x2B)
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            buffer.append(bars[i]);
        }
        if (buffer.length > 0xFF)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");
        return buffer.getBytes();
    }

    /**
     * Accepts any 7-bit byte and counts in dataCount the controls, '!' to '#', '&' to '*', ',',
     * ':' to '@' and '[' to 127; digits, letters, space and a few others are not counted.
     */
    private byte[] asciiBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        dataCount = 0;
        work.append(source);
        byte[] bars = work.getBytes();

        for (int i=0; i<bars.length; i++) {
            // bytes are signed, so any byte of 0x80 or above is negative here and gets rejected.
            if (0 > bars[i] || bars[i] > 127)
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            buffer.append(bars[i]);
            if (0 <= bars[i] && bars[i] <= 31 || 33 <= bars[i] && bars[i] <= 35
                    || 38 <= bars[i] && bars[i] <= 42 || bars[i] == 44
                    || 58 <= bars[i] && bars[i] <= 64 || 91 <= bars[i] && bars[i] <= 127)
                dataCount++;
        }
        if (buffer.length > 0xFF)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");
        return buffer.getBytes();
    }

    /**
     * Walks the text as a state machine over code sets A, B and C. A '{' escapes the next byte,
     * and the current set decides which plain bytes are allowed. segmentCount grows for each set
     * change, function code and plain byte, but not for the braces or the '{' of a '{{' pair.
     */
    private byte[] codeSetBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        // inBracket is 1 right after a '{'; lastCode holds the active set or a one-character
        // shift.
        int inBracket = 0, lastCode = 0;

        work.append(source);
        byte[] bars = work.getBytes();
        // Fewer than two bytes cannot hold even one brace escape, so they are rejected at once.
        if (bars.length < 2)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");

        // a leading '{' must select code set A, B or C
        if (bars[0] == 0x7B) {
            if (bars[1] != 0x41 && bars[1] != 0x42 && bars[1] != 0x43)
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
        }
        // "{B12{C34" traces to 6: the B switch, '1', '2', the C switch, '3', '4'.
        segmentCount = 0;
        for (int i=0; i<bars.length; i++) {
            if (bars[i] < 0 || bars[i] > 127)
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            buffer.append(bars[i]);

            // Choosing the set that is already active is rejected, so "{B{B" fails.
            if (inBracket != 0) {	// character following '{'
                if (bars[i] == 0x41){	// {A : code set A
                    if (lastCode == MODE_A)
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");
                    segmentCount++;
                    lastCode = MODE_A;
                }else if (bars[i] == 0x42){	// {B : code set B
                    if (lastCode == MODE_B)
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");
                    segmentCount++;
                    lastCode = MODE_B;
                }else if (bars[i] == 0x43){	// {C : code set C
                    if (lastCode == MODE_C)
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");
                    segmentCount++;
                    lastCode = MODE_C;
                }else {
                    // A shift is allowed only from A or B. The same byte then reaches the 0x53
                    // branch below, which counts it as a segment.
                    if (bars[i] == 0x53){	// {S : shift between A and B
                        if(lastCode == MODE_A)
                            lastCode = SHIFT_A;
                        else if( lastCode == MODE_B )
                            lastCode = SHIFT_B;
                        else
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                    }

                    // FNC1 is allowed in every set; FNC2 to FNC4 are refused in C.
                    if (bars[i] == 0x31)	// {1 : FNC1
                        segmentCount++;
                    else if (bars[i] == 0x32) {	// {2 : FNC2
                        if( lastCode == MODE_C )
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                        segmentCount++;
                    }else if (bars[i] == 0x33) {	// {3 : FNC3
                        if( lastCode == MODE_C )
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                        segmentCount++;
                    }else if (bars[i] == 0x34) {	// {4 : FNC4
                        if( lastCode == MODE_C )
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                        segmentCount++;
                    }else if (bars[i] == 0x53) {
                        if( lastCode == MODE_C )
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                        segmentCount++;
                    }else if (bars[i] == 0x7B){	// {{ : '{' itself, code set B only
                        if (lastCode != MODE_B)
                            throw new PrinterException(106, "Not all characters in data are supported by symbology");
                    }
                    else
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");
                }

                inBracket = 0;
            }else{
                // While lastCode is still 0 (no leading escape), plain bytes skip all range checks
                // below.
                if (bars[i] == 0x7B){
                    inBracket = 1;
                }else {
                    // A shift flips the rules: after shifting from A, set B's limits apply, and
                    // after shifting from B, set A's limits apply.
                    if ((lastCode == MODE_A || lastCode == SHIFT_B)	&& (bars[i] >= 0x60 && bars[i] <= 0x7F))
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");

                    if ((lastCode == MODE_B || lastCode == SHIFT_A) && (bars[i] >= 0x00 && bars[i] <= 0x1F))
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");

                    if (lastCode == MODE_C && (bars[i] >= 0x64 && bars[i] <= 0x7F))
                        throw new PrinterException(106, "Not all characters in data are supported by symbology");

                    segmentCount++;

                    // A shift lasts for one character, then the set it came from returns.
                    if (lastCode == SHIFT_A) lastCode = MODE_A;
                    else if (lastCode == SHIFT_B) lastCode = MODE_B;
                    inBracket = 0;
                }
            }
        }
        // The limit counts every byte, braces included.
        if (buffer.length > 0xFF)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");
        return buffer.getBytes();
    }

    /**
     * Same character rule and dataCount classes as asciiBytes, but needs at least 2 bytes as well
     * as at most 255.
     */
    private byte[] binaryBytes(String source)
            throws PrinterException
    {
        CommandBuffer buffer = new CommandBuffer();
        CommandBuffer work = new CommandBuffer();

        dataCount = 0;
        work.append(source);
        byte[] bars = work.getBytes();

        for (int i=0; i<bars.length; i++) {
            if (0 > bars[i] || bars[i] > 127)
                throw new PrinterException(106, "Not all characters in data are supported by symbology");
            buffer.append(bars[i]);
            if (0 <= bars[i] && bars[i] <= 31 || 33 <= bars[i] && bars[i] <= 35
                    || 38 <= bars[i] && bars[i] <= 42 || bars[i] == 44
                    || 58 <= bars[i] && bars[i] <= 64 || 91 <= bars[i] && bars[i] <= 127)
                dataCount++;
        }
        if (buffer.length < 2 || buffer.length > 0xFF)
            throw new PrinterException(106, "Not all characters in data are supported by symbology");
        return buffer.getBytes();
    }

    /**
     * Both values are 0 until calcSize or requestQrSize sets them; height is set only by
     * requestQrSize.
     */
    public final int getHeight() { return height; }
    public final int getWidth() { return width; }

    /**
     * Places NV graphic number (1..20) at x dots from the left and y dots down, at size 1 (normal)
     * or 2 (double); mode 1 prints it in place of mode 0's position from the line start.
     */
    public static byte[] encodeArea(int mode, int number, int x, int y, int size)
    {
        // The numbers split low byte first: x = 300 gives 44 and 1.
        CommandBuffer buffer = new CommandBuffer();
        // Any size of 2 or more becomes 2, and anything less becomes 1; the same factor goes into
        // both scale bytes.
        int scale = size >= 2 ? 2 : 1;
        // 0x1B 0x24 sets an absolute position, and 0x1B 0x5C moves relative to the current
        // position.
        if (mode == 0)
            buffer.append(new byte[] { 0x1B, 0x24, (byte)(x % 256), (byte)(x / 256) });
        else
            buffer.append(new byte[] { 0x1B, 0x5C, (byte)(x % 256), (byte)(x / 256) });
        // The feed takes one byte, so y is capped at 255 and a y of 0 or less sends no feed.
        if (y > 0)
            buffer.append(new byte[] { 0x1B, 0x4A, (byte)Math.min(y, 255) });
        // The key is sent as two ASCII digits: 7 gives '0','7' and 20 gives '2','0'. The length 6
        // covers 0x30, 0x45, the two key bytes and the two scale bytes.
        buffer.append(new byte[] { 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45,
                (byte)('0' + number / 10 % 10), (byte)('0' + number % 10), (byte)scale, (byte)scale });
        return buffer.getBytes();
    }

}
