package com.norvazo.csjposlib.util;

import java.nio.charset.Charset;

/**
 * Print width of one character, in columns: 2 for East Asian wide and full-width characters,
 * else 1.
 */
public final class CharWidth {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CharWidth() {
    }

    /** bytes: one character in UTF-8. */
    public static int getWidth(byte[] bytes) {
        String text = new String(bytes, UTF8);
        if (text.length() == 0) {
            return 0;
        }
        int c = text.codePointAt(0);
        if ((c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)
                || (c >= 0x20000 && c <= 0x3FFFD)) {
            return 2;
        }
        return 1;
    }
}
