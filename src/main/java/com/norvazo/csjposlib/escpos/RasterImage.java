package com.norvazo.csjposlib.escpos;

/**
 * A 1-bit image as raster graphics (GS ( L / GS 8 L): rows of widthBytes bytes, top row first,
 * leftmost dot in the high bit.
 */
final class RasterImage {
    private final byte[] data;
    private final int widthBytes;
    private final int height;

    RasterImage(byte[] data, int widthBytes, int height, boolean fixedSize) {
        this.data = data;
        this.widthBytes = widthBytes;
        this.height = height;
    }

    /**
     * Stores the image in the print buffer (fn 112) and prints it (fn 50); upsideDown turns it by
     * 180 degrees first.
     */
    byte[] encode(boolean upsideDown, int alignment, int totalWidth) {
        byte[] rows = upsideDown ? rotate180() : rows();
        CommandBuffer output = new CommandBuffer();
        // m 48, fn 112, tone 48, scale 1 by 1, color 49; graphicsCommand adds the size and rows
        // after these.
        output.append(graphicsCommand(new byte[]{48, 112, 48, 1, 1, 49}, rows));
        // pL 2, pH 0, m 48, fn 50: prints what fn 112 stored.
        output.append(new byte[]{0x1d, '(', 'L', 2, 0, 48, 50});
        return output.getBytes();
    }

    /** Defines the image as NV graphics (fn 67) under the key code of number (two digits). */
    byte[] encode(int number, boolean replace) {
        // Key code: the last two decimal digits of number, as ASCII, so 7 becomes "07" and 123
        // becomes "23"; b = 1 color.
        byte[] header = {48, 67, 48, (byte) ('0' + number / 10 % 10), (byte) ('0' + number % 10), 1};
        return graphicsCommand(header, rows());
    }

    // header, then xL xH yL yH and the rows; GS ( L when the size fits in two bytes, else GS 8 L
    private byte[] graphicsCommand(byte[] header, byte[] rows) {
        // Width in dots: 48 bytes per row are 384 dots.
        int x = widthBytes * 8;
        CommandBuffer body = new CommandBuffer();
        body.append(header);
        body.append(new byte[]{(byte) (x % 256), (byte) (x / 256), (byte) (height % 256), (byte) (height / 256)});
        // fn 67 carries its color byte after the size, while fn 112 has it in its header.
        if (header[1] == 67) {
            // color 1
            body.append((byte) 49);
        }
        body.append(rows);
        int size = body.length;
        CommandBuffer output = new CommandBuffer();
        // size counts everything after the length field; 70000 bytes need the four-byte length of
        // GS 8 L.
        if (size <= 65535) {
            output.append(new byte[]{0x1d, '(', 'L', (byte) (size % 256), (byte) (size / 256)});
        } else {
            output.append(new byte[]{0x1d, '8', 'L', (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        }
        output.append(body.getBytes());
        return output.getBytes();
    }

    private byte[] rows() {
        byte[] rows = new byte[widthBytes * height];
        // Data shorter than the image is padded with zero rows; longer data is cut off.
        System.arraycopy(data, 0, rows, 0, Math.min(rows.length, data.length));
        return rows;
    }

    private byte[] rotate180() {
        byte[] rows = rows();
        byte[] turned = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Reverses byte order and the bits in each byte: 0x80 at the start becomes 0x01 at the
            // end.
            turned[rows.length - 1 - i] = (byte) (Integer.reverse(rows[i] & 0xFF) >>> 24);
        }
        return turned;
    }
}
