/*
 * Collects bytes in an array that grows as needed; length counts the bytes written so far, and
 * getBytes returns a copy of exactly those bytes.
 */
package com.norvazo.csjposlib.escpos;

/**
 * Growing byte buffer that the commands are assembled in.
 */
public final class CommandBuffer {
    private byte[] data = new byte[64];
    public int length;

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // Grows to twice the current size or to the exact need, whichever is larger: with 60
            // of 64 bytes used, appending 100 bytes gives max(128, 160) = 160.
            byte[] grown = new byte[Math.max(data.length * 2, length + extra)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
    }

    public void append(byte value) {
        ensure(1);
        data[length++] = value;
    }

    public void append(byte[] bytes, int offset, int count) {
        // A null array or a count of zero or less appends nothing.
        if (bytes == null || count <= 0) {
            return;
        }
        ensure(count);
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
    }

    public void append(byte[] bytes) {
        if (bytes != null) {
            append(bytes, 0, bytes.length);
        }
    }

    public void append(String text) {
        if (text != null) {
            // getBytes() without an argument uses the platform's default charset.
            append(text.getBytes());
        }
    }

    public void appendBytes(byte[] bytes) {
        append(bytes);
    }

    // Appends the first count bytes of bytes.
    public void appendPrefix(byte[] bytes, int count) {
        append(bytes, 0, count);
    }

    public byte[] getBytes() {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }
}
