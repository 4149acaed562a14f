package com.norvazo.csjposlib.model;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * Settings of one printTextLocalFont call: the text is drawn into bitmap, then printed.
 */
public class PrintParams {
    /**
     * Every field except dpiScale starts at 0 or null until the caller sets it.
     */
    public int alignment;
    public int fontSize;
    public Typeface typeface;
    public int style;
    public int baseWidth;
    public int scalePercent;
    public int lineSpacing;
    public Bitmap bitmap;
    /** Printer resolution in dots per inch (8 dots per mm). */
    public float dpiScale = 203f;
}
