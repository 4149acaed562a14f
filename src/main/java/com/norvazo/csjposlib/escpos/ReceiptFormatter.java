/*
 * formatText walks the text once: each ordinary character is encoded in the configured encoding,
 * each newline becomes LF, carriage returns are dropped, and each ESC | sequence goes to escape,
 * which appends the matching CommandSet commands. Along the way it tracks whether output sits at a
 * line start and counts lines, which the cut, formatPages and getPrintTime use. setup supplies map
 * mode, rotation, controller and encoding, and setConfig supplies the default line spacing.
 * Without a controller, lengths are used as dots unconverted; without an encoding, the platform
 * default charset is used. formatPages, buildGraphics and printRawImage wrap stored text, images
 * and barcodes in alignment commands.
 */
package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.driver.port.Port;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * Turns print text into printer commands: the text in the printer's encoding, LF for each line
 * end, and the UnifiedPOS escape sequences (ESC '|' ...) into the command set's commands:
 * lA cA rA (alignment), #fT (font), bC (bold), rvC (reverse), #uC (underline), #hC #vC (scale),
 * N (normal), #lF (feed lines), #uF (feed map mode units), #P (cut), #fP (feed and cut).
 * Unknown sequences are dropped.
 */
final class ReceiptFormatter {
    private final CommandSet commandSet;
    /**
     * Unit of lengths in the text (1 dots, 2 twips, 3 1/1000 inch, 4 1/100 mm); #uF and line
     * spacings are converted from it to dots.
     */
    private int mapMode = 1;
    /**
     * The value 259 makes buildGraphics send raster images turned by 180 degrees.
     */
    private int rotation = 1;
    private PrinterController controller;
    private String encoding;
    private int recLineSpacing;
    /**
     * Lines fed by newlines and #lF; it is not cleared here, so getPrintTime covers every call
     * since the formatter was made.
     */
    private int lines;
    /**
     * True when the next byte begins a new line; #P and formatPages append prepareLine when it is
     * false.
     */
    private boolean atLineStart = true;
    /**
     * The scale is kept between sequences, so #hC keeps the height that #vC set, and the reverse.
     */
    private int widthScale = 1;
    private int heightScale = 1;

    ReceiptFormatter(CommandSet commandSet, Port port, boolean printSilently) {
        this.commandSet = commandSet;
    }

    void setup(int mapMode, int rotation, String allowedSymbols, PrinterController controller, String encoding) {
        this.mapMode = mapMode;
        this.rotation = rotation;
        this.controller = controller;
        this.encoding = encoding;
    }

    void setConfig(BasePrinter printer) {
        this.recLineSpacing = printer.recLineSpacing;
    }

    /**
     * startsAtLineStart seeds the line state, so a cut at the very beginning knows whether a line
     * is still open.
     */
    byte[] formatText(String text, boolean startsAtLineStart) throws PrinterException {
        atLineStart = startsAtLineStart;
        CommandBuffer output = new CommandBuffer();
        boolean modesSet = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only ESC followed by '|' starts a sequence; a lone ESC is encoded like any other
            // character.
            if (c == 0x1b && i + 1 < text.length() && text.charAt(i + 1) == '|') {
                // ESC | [digits] letters, ending with the first upper-case letter
                int j = i + 2;
                int number = -1;
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    // number stays -1 when no digit follows, so the handlers can tell a missing
                    // number from 0; for digits 3 then 2 it becomes 3, then 3*10+2 = 32.
                    number = (number < 0 ? 0 : number * 10) + (text.charAt(j) - '0');
                    j++;
                }
                int start = j;
                // Every character up to and including the first upper-case letter forms the code:
                // ESC|2uC gives code uC with number 2.
                while (j < text.length() && !Character.isUpperCase(text.charAt(j))) {
                    j++;
                }
                // A sequence with no upper-case letter ends the loop, so it and all text after it
                // are dropped.
                if (j >= text.length()) {
                    break;
                }
                // Once any sequence has set a mode, modesSet stays true.
                modesSet |= escape(output, text.substring(start, j + 1), number);
                i = j + 1;
                continue;
            }
            if (c == '\n') {
                output.append((byte) 10);
                lines++;
                atLineStart = true;
            } else if (c != '\r') {
                output.append(encode(String.valueOf(c)));
                atLineStart = false;
            }
            i++;
        }
        if (modesSet) {
            // the text's modes end with the text
            output.append(commandSet.setDoubleStrikeOff());
            output.append(commandSet.setUnderlineOff());
            output.append(commandSet.setInvertOff());
            output.append(commandSet.setCharacterScale(1, 1));
            output.append(commandSet.alignLeft());
        }
        return output.getBytes();
    }

    // appends one escape sequence; true when it set a text mode
    private boolean escape(CommandBuffer output, String code, int number) throws PrinterException {
        if (code.equals("lA")) {
            output.append(commandSet.alignLeft());
        } else if (code.equals("cA")) {
            output.append(commandSet.alignCenter());
        } else if (code.equals("rA")) {
            output.append(commandSet.alignRight());
        } else if (code.equals("fT")) {
            // The sequence counts fonts from 1, setFontTypeface from 0: #2fT gives 1, and a
            // missing or 0 number gives 0. Returning false means the font is not reset when the
            // text ends.
            output.append(commandSet.setFontTypeface(number > 0 ? number - 1 : 0));
            return false;
        } else if (code.equals("bC")) {
            output.append(commandSet.setDoubleStrikeOn());
        } else if (code.equals("rvC")) {
            output.append(commandSet.setInvertOn());
        } else if (code.equals("uC")) {
            // Thickness is capped at 2, and a missing or 0 number gives 1: #5uC gives 2.
            output.append(commandSet.setUnderline(number > 0 ? Math.min(number, 2) : 1));
        } else if (code.equals("hC")) {
            widthScale = number > 0 ? number : 1;
            output.append(commandSet.setCharacterScale(widthScale, heightScale));
        } else if (code.equals("vC")) {
            heightScale = number > 0 ? number : 1;
            output.append(commandSet.setCharacterScale(widthScale, heightScale));
        } else if (code.equals("N")) {
            widthScale = 1;
            heightScale = 1;
            output.append(commandSet.setDoubleStrikeOff());
            output.append(commandSet.setUnderlineOff());
            output.append(commandSet.setInvertOff());
            output.append(commandSet.setCharacterScale(1, 1));
            return false;
        } else if (code.equals("lF")) {
            // A missing number feeds one line; #0lF feeds none.
            int count = number < 0 ? 1 : number;
            output.append(commandSet.printAndFeedLines(count));
            lines += count;
            atLineStart = true;
            return false;
        } else if (code.equals("uF")) {
            // Lengths are converted from map mode to dots: with mapMode 4, #100uF gives
            // round(100*203/2540) = 8 dots. The result is capped at 255.
            int dots = controller != null ? controller.convertVertical(mapMode, 1, Math.max(number, 0)) : Math.max(number, 0);
            output.append(commandSet.printAndFeedDots(Math.min(dots, 255)));
            atLineStart = true;
            return false;
        } else if (code.equals("P")) {
            // A cut while a line is still open first appends prepareLine.
            if (!atLineStart) {
                output.append(commandSet.prepareLine());
            }
            // A missing number gives a cut value of 100.
            output.append(commandSet.setCut(number < 0 ? 100 : number));
            atLineStart = true;
            return false;
        } else if (code.equals("fP")) {
            output.append(commandSet.feedAndCut(number < 0 ? 100 : number));
            atLineStart = true;
            return false;
        } else {
            // Unknown codes append nothing.
            return false;
        }
        // Alignment, bold, reverse, underline and scale all end here with true, so formatText
        // appends the resets after the text.
        return true;
    }

    private byte[] encode(String text) {
        if (encoding != null && encoding.length() > 0) {
            try {
                // An encoding name the platform does not support falls through to the default
                // charset below.
                return text.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return text.getBytes();
    }

    /** Text for page mode: formatted the same way, from the start of a line. */
    byte[] formatPageData(String text) throws PrinterException {
        return formatText(text, true);
    }

    /** Text and images kept while printing turned: each item's PrintData at its line spacing. */
    byte[] formatPages(List items, int previousRotation) throws PrinterException {
        CommandBuffer output = new CommandBuffer();
        output.append(commandSet.setCompositeMode(previousRotation));
        for (int i = 0; i < items.size(); i++) {
            HashMap item = (HashMap) items.get(i);
            Object spacing = item.get("RecLineSpacing");
            // An item without an Integer RecLineSpacing uses the printer's recLineSpacing.
            int lineSpacing = spacing instanceof Integer ? ((Integer) spacing).intValue() : recLineSpacing;
            output.append(commandSet.setLineSpacing(controller != null ? controller.convertVertical(mapMode, 1, lineSpacing) : lineSpacing));
            output.append(formatText(String.valueOf(item.get("PrintData")), true));
            // An item whose text does not end with a newline is closed with prepareLine.
            if (!atLineStart) {
                output.append(commandSet.prepareLine());
            }
        }
        output.append(commandSet.setCompositeMode(1));
        return output.getBytes();
    }

    /** An image for page mode, at its alignment. */
    byte[] buildGraphics(PrintImage image) throws PrinterException {
        CommandBuffer output = new CommandBuffer();
        position(output, image.alignment);
        if (image.rasterMode && image.rasterImage != null) {
            // When rotation is 259, the raster image is sent turned by 180 degrees; bitmaps are
            // sent with their size in dots.
            output.append(image.rasterImage.encode(rotation == 259, image.alignment, image.width * 8));
        } else {
            output.append(commandSet.printBitmap(image.bitmap.getImageData(), image.pixelWidth, image.pixelHeight));
        }
        // Alignment is set back to left, so text after the image is not placed by the image's
        // alignment.
        output.append(commandSet.alignLeft());
        return output.getBytes();
    }

    /** Barcode commands for page mode, at the alignment. */
    byte[] printRawImage(byte[] data, int moduleSize, int width, int alignment, int leftMargin) {
        CommandBuffer output = new CommandBuffer();
        position(output, alignment);
        output.append(data);
        output.append(commandSet.alignLeft());
        return output.getBytes();
    }

    private void position(CommandBuffer output, int alignment) {
        // -2 means center, -3 right, 0 or more an absolute dot position, and any other negative
        // value (such as -1) left.
        if (alignment == -2) {
            output.append(commandSet.alignCenter());
        } else if (alignment == -3) {
            output.append(commandSet.alignRight());
        } else if (alignment >= 0) {
            output.append(commandSet.setAbsolutePosition(alignment));
        } else {
            output.append(commandSet.alignLeft());
        }
    }

    /** Milliseconds the printer needs for the lines formatted. */
    long getPrintTime() {
        // Uses PrinterController's text-line estimate: at speed 100, 10 lines take
        // 10*34*1000/8/100 = 425 ms. Without a controller the time is 0.
        return controller != null ? controller.delayFor(4, lines) : 0L;
    }

    boolean isAtLineStart() {
        return atLineStart;
    }
}
