package com.norvazo.csjposlib.escpos;

import java.util.HashMap;

/**
 * Unit conversion, print-time estimates and the stored bitmaps of one printer.
 */
public final class PrinterController {
    /** Printer resolution: 203 dots per inch (8 dots per mm). */
    private static final int DOTS_PER_INCH = 203;

    public CommandSet commandSet;
    /** Number under which the next page-mode image is stored. */
    public int pageIndex;
    /** Stored images (PrintImage) by number. */
    public HashMap pageTable = new HashMap();
    /** Paper speed in mm per second. */
    private int speed = 100;
    /** Dot scale in percent. */
    private int scale = 100;

    public PrinterController(CommandSet commandSet) {
        this.commandSet = commandSet;
        // Stored images are numbered from 900; reset returns here.
        this.pageIndex = 900;
    }

    // map mode units per inch: 1 dots, 2 twips, 3 1/1000 inch, 4 1/100 mm
    private static int unitsPerInch(int unit) {
        switch (unit) {
            case 2:
                return 1440;
            case 3:
                return 1000;
            case 4:
                return 2540;
            default:
                return DOTS_PER_INCH;
        }
    }

    /** Converts a horizontal length from one map mode unit to another. */
    public int convert(int sourceUnit, int targetUnit, int length) {
        if (sourceUnit == targetUnit) {
            return length;
        }
        // Rounded ratio of units per inch: 100 in 1/100 mm (unit 4) gives 100 * 203 / 2540 = 7.99,
        // so 8 dots. Unknown units count as dots.
        return Math.round((float) length * unitsPerInch(targetUnit) / unitsPerInch(sourceUnit));
    }

    /** Converts a vertical length; dots are square. */
    public int convertVertical(int sourceUnit, int targetUnit, int length) {
        return convert(sourceUnit, targetUnit, length);
    }

    /**
     * Milliseconds the printer needs for a job: 4 text lines, 5 barcodes, 6 image command bytes,
     * 7 NV images, 8 drawer pulse (100 ms units), 9 ESC p on and off times (2 ms units), 10 cuts,
     * 11 buzzer.
     */
    public long delayFor(int reason, int value) {
        int dotsPerMm = 8;
        switch (reason) {
            case 4:
                // 34 dots per line at 8 dots per mm: 10 lines at 100 mm/s take 10 * 34 * 1000 / 8
                // / 100 = 425 ms.
                return (long) value * 34 * 1000 / dotsPerMm / speed;
            case 5:
                return (long) value * 25 * 1000 / speed;
            case 6:
                // value / 72 is divided first, so under 72 bytes gives 0; 7200 bytes at 100 mm/s
                // give 125 ms.
                return (long) value / 72 * 1000 / dotsPerMm / speed;
            case 7:
                return (long) value * 30 * 1000 / speed;
            case 8:
                return (long) value * 100;
            case 9:
                return (long) value * 2;
            case 10:
                return (long) value * 500;
            case 11:
                return (long) value * 1000;
            default:
                return 0L;
        }
    }

    /** Size of one image dot in printer dots. */
    public int getDotSize() {
        // Below 200 percent this is 1; 250 percent gives 2.
        return Math.max(1, scale / 100);
    }

    public void storeBitmap(int number, PrintImage image) {
        // A number already in use replaces the earlier image.
        pageTable.put(number, image);
    }

    public void releaseBitmap(int number) {
        pageTable.remove(number);
    }

    public void reset() {
        pageTable.clear();
        pageIndex = 900;
    }

    public void initialize() {
        reset();
    }

    public void setSpeed(int speed) {
        // Zero or negative is ignored, so the divisions in delayFor never divide by zero.
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public void setScale(int scale) {
        if (scale > 0) {
            this.scale = scale;
        }
    }
}
