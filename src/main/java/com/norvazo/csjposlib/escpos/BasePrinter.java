/*
 * Turns print requests for text, bitmaps, barcodes, cuts and page-mode settings into ESC/POS bytes
 * and writes them over a shared device connection. Output can take one of three deferred routes:
 * with printMode 1 it collects in commandBuffer until setPrintMode flushes it through
 * sendBufferedCommands; while buffering (setBufferMode 11) it collects in pendingChunks until
 * setBufferMode 12 sends them joined; and with rotation 257 or 258, text, barcodes and bitmaps are
 * queued in pendingTextItems until setRotation formats and sends them. Most sends pass through
 * sendAndWaitReply, which holds connection.lock, writes in packets and polls replies until a
 * marker arrives, a status code appears, or timeoutMs plus the accumulated pendingDelayMs runs
 * out. Lengths are kept in the current mapMode unit and converted through the controller just
 * before they are encoded.
 */
package com.norvazo.csjposlib.escpos;

import android.graphics.Bitmap;

import com.norvazo.csjposlib.log.DeviceLog;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.driver.escpos.Barcode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class BasePrinter extends BaseDevice {
    protected PrinterController controller;
    /**
     * Base rotation last accepted by setRotation (1, 257, 258 or 259); printString and cutPaper
     * read it.
     */
    protected int rotation;
    /**
     * Rotation used by printBarcodeFull. It equals rotation only when setRotation was given bit
     * 4096, otherwise 1.
     */
    private int leftRotation;
    /**
     * Rotation used by the bitmap paths. It equals rotation only when setRotation was given bit
     * 8192, otherwise 1.
     */
    private int rightRotation;
    private volatile boolean busy;
    private volatile boolean ready;
    protected int charFont;
    /**
     * Comma list of one-character tokens; printBarcodeFull accepts a symbology only if a token
     * equals the character whose code is the symbology number.
     */
    private String allowedSymbols;
    private int internationalCharset;
    protected CommandSet printerProfile;
    /**
     * Byte chunks held while buffering is true; setBufferMode(12) joins and sends them in
     * insertion order.
     */
    protected Vector pendingChunks;
    protected boolean buffering;
    private boolean pendingFlag;
    private boolean firstTextPending;
    protected int bitmapMode;
    /**
     * Upper bound on download payload size checked in setBitmap; default 393216 bytes.
     */
    protected int maxBitmapBytes;
    /**
     * When 0, setBitmap counts each stored bitmap in rounded 1024-byte blocks rather than its raw
     * packed length.
     */
    protected int compressionMode;
    protected int fontHeight;
    protected String textBuffer;
    /**
     * Comma list parsed by parseIntList and indexed by font number in setFontSettings; the entry
     * becomes lineHeightMin.
     */
    protected String lineSpacingTable;
    /**
     * Comma list indexed by font number; setFontSettings feeds the entry to scaleByCodePage and
     * printBarcodeFull uses it as an extra feed.
     */
    protected String charSpacingTable;
    /**
     * Comma list indexed by font number; setFontSettings takes charFont from it, so the default
     * "0,1,2" maps font n to n.
     */
    private String leftMarginTable;
    protected int densityIndex;
    private String widthTable;
    private int barcodeModuleSize;
    private int barcodeEccLevel;
    private int barcodeVersion;
    protected int barcodeHeightParam;
    private int symbolWidth;
    private int symbolHeight;
    /**
     * Selects how sendAndWaitReply frames the reply request: true adds its own request bytes,
     * false searches replies for endMarkerString.
     */
    protected boolean sendMarkers;
    protected boolean printSilently;
    protected boolean hasGraphicsFeature;
    protected boolean hasHeadMode;
    /**
     * Marker searched for in replies when sendMarkers is false; must be non-null in that case
     * because getBytes is called on it.
     */
    protected String endMarkerString;
    protected int lastError;
    protected int codePage;
    protected boolean supportsBarcode;
    protected boolean supportsRotate180;
    protected int cutCapability;
    protected boolean supportsCut;
    protected boolean supportsRotate90;
    protected int pageOffset;
    /**
     * Unit for every stored length (1 to 4); toHorizontalDots and toVerticalDots convert from it
     * to unit 1 before encoding.
     */
    private int mapMode;
    protected int charWidthMode;
    protected String rotationTable;
    protected int lineHeightMin;
    protected int recLineSpacing;
    protected int lineSpacingScale;
    protected int recLineWidth;
    protected int recCharsPerLine;
    protected int pageDirection;
    private boolean sliceEnabled;
    /**
     * Page area width and height in mapMode units; resetPageMode fills it and setPageModeArea
     * checks against it.
     */
    protected int[] pageModeArea;
    private int pageModeDescriptor;
    protected int pageModeHorizontalPosition;
    /**
     * Page-mode print area as x, y, width, height in mapMode units.
     */
    protected int[] pageModePrintArea;
    protected int pageModePrintDirection;
    private int pageModeStation;
    protected int pageModeVerticalPosition;
    /**
     * Static, so all printer instances share these rows; each constructor clears them.
     */
    private static byte[][] scratchBuffers = new byte[3][16];
    /**
     * Log that receives every payload sent through sendData before it is written.
     */
    private DeviceLog outputStream;
    /**
     * Maps with "PrintData" and "RecLineSpacing" keys queued while rotation is 257 or 258;
     * setRotation formats and sends them.
     */
    protected List pendingTextItems;
    public boolean rotationChanged;
    /**
     * 3 sends output directly; 1 collects formatter output in commandBuffer until setPrintMode
     * flushes it.
     */
    protected int printMode;
    protected Vector commandBuffer;
    /**
     * True when the last formatted text ended at line start; when false, the bitmap builders first
     * emit prepareLine and set it back to true.
     */
    private boolean statusSent;
    protected String encoding;
    protected long timeoutMs;
    /**
     * Extra milliseconds added to timeoutMs for the next reply wait; advanceWait adds to it,
     * setWaitTime replaces it, and completed sends reset it.
     */
    private long pendingDelayMs;
    private static volatile boolean initialized = false;

    /**
     * Later assignments in this body override earlier ones, so the effective defaults are mapMode
     * 1, bitmapMode 1, pageDirection 1, charWidthMode 1, all barcode and rotation support flags
     * true, an 8000 ms timeout and codePage 936.
     */
    public BasePrinter() {
        this.rotation = 1;
        this.leftRotation = 1;
        this.rightRotation = 1;
        this.busy = false;
        this.ready = false;
        this.charFont = 0;
        this.allowedSymbols = null;
        this.internationalCharset = 110;
        this.printerProfile = null;
        this.pendingChunks = new Vector();
        this.buffering = false;
        this.pendingFlag = false;
        this.firstTextPending = false;
        this.bitmapMode = 0;
        this.maxBitmapBytes = 393216;
        this.compressionMode = 1;
        this.fontHeight = 12;
        this.textBuffer = null;
        this.lineSpacingTable = null;
        this.charSpacingTable = null;
        this.leftMarginTable = null;
        this.densityIndex = 0;
        this.widthTable = null;
        this.barcodeModuleSize = 0;
        this.barcodeEccLevel = 0;
        this.barcodeVersion = 0;
        this.barcodeHeightParam = 0;
        this.symbolWidth = 0;
        this.symbolHeight = 0;
        this.sendMarkers = true;
        this.printSilently = true;
        this.hasGraphicsFeature = false;
        this.hasHeadMode = false;
        this.endMarkerString = null;
        this.lastError = 0;
        this.codePage = 936;
        this.supportsBarcode = false;
        this.supportsRotate180 = false;
        this.cutCapability = 0;
        this.supportsCut = false;
        this.supportsRotate90 = false;
        this.pageOffset = 0;
        this.mapMode = 0;
        this.charWidthMode = 0;
        this.rotationTable = null;
        this.lineHeightMin = 0;
        this.recLineSpacing = 0;
        this.lineSpacingScale = 0;
        this.recLineWidth = 0;
        this.recCharsPerLine = 0;
        this.pageDirection = 0;
        this.sliceEnabled = true;
        this.pageModeArea = new int[2];
        this.pageModeDescriptor = 0;
        this.pageModeHorizontalPosition = 0;
        this.pageModePrintArea = new int[4];
        this.pageModePrintDirection = 0;
        this.pageModeStation = 0;
        this.pageModeVerticalPosition = 0;
        this.outputStream = null;
        this.pendingTextItems = new ArrayList();
        this.rotationChanged = false;
        this.printMode = 3;
        this.commandBuffer = new Vector();
        this.statusSent = true;
        this.encoding = "";
        this.timeoutMs = 8000L;
        this.pendingDelayMs = 0L;
        this.outputStream = new DeviceLog("");
        this.supportsBarcode = true;
        this.supportsRotate180 = true;
        this.cutCapability = 0;
        this.supportsCut = true;
        this.supportsRotate90 = true;
        this.lineSpacingScale = 0;
        this.charWidthMode = 1;
        this.pageOffset = 0;
        this.mapMode = 1;
        this.pageDirection = 1;
        this.sliceEnabled = true;
        this.pageModeArea[0] = 0;
        this.pageModeArea[1] = 0;
        this.pageModeDescriptor = 0;
        this.pageModeHorizontalPosition = 0;
        this.pageModePrintArea[0] = 0;
        this.pageModePrintArea[1] = 0;
        this.pageModePrintArea[2] = 0;
        this.pageModePrintArea[3] = 0;
        this.pageModePrintDirection = 0;
        this.pageModeStation = 0;
        this.pageModeVerticalPosition = 0;
        this.bitmapMode = 1;
        this.textBuffer = "";
        this.lineSpacingTable = "";
        this.charSpacingTable = "";
        this.leftMarginTable = "0,1,2";
        this.widthTable = "0,0,0";
        // Because scratchBuffers is static, constructing any printer clears the rows shared with
        // every other instance.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                scratchBuffers[i][j] = 0;
            }
        }
    }

    /**
     * Joins every entry of commandBuffer behind an ESC J 0 prefix (print what is pending without
     * feeding) into one payload. It does not clear commandBuffer; setPrintMode does that after
     * calling it.
     */
    private void sendBufferedCommands() throws PrinterException {
        int len = this.commandBuffer.size();
        // An empty buffer sends nothing, not even the prefix.
        if (len == 0) {
            return;
        }

        CommandBuffer combined = new CommandBuffer();
        combined.appendBytes(new byte[]{0x1b, 'J', 0});
        combined.appendBytes(new byte[]{});
        combined.appendBytes(new byte[]{});

        for (int i = 0; i < len; i++) {
            combined.appendBytes((byte[]) this.commandBuffer.elementAt(i));
        }

        combined.appendBytes(new byte[]{});
        byte[] output = combined.getBytes();

        // While buffering, the joined payload waits in pendingChunks; otherwise it is sent at once
        // and the extra wait is cleared.
        if (this.buffering) {
            this.pendingChunks.add(output);
            return;
        }
        sendData(this, output);
        this.pendingDelayMs = 0L;
    }

    /**
     * Asks the device for a number through a GS ( L request prefixed by ESC = 1, and parses the
     * reply as a decimal string. A reply "71" + "12345" + terminator yields 12345; text that does
     * not parse yields 0.
     */
    private int readCapacity() throws PrinterException {
        byte[] request = {0x1b, '=', (byte) 1, (byte) 0x1d, '(', 'L', (byte) 2, (byte) 0, 48, 51};
        byte[] response = exchangeWithDevice(request, 10);

        // The reply must be at least three bytes long and begin with '7' '1', otherwise error 111
        // is raised.
        if (response.length < 3 || response[0] != '7' || response[1] != '1') {
            throw new PrinterException(111);
        }

        CommandBuffer buf = new CommandBuffer();
        // Skips the two header bytes and drops the last byte, which is the terminator readResponse
        // keeps at the end.
        buf.append(response, 2, response.length - 3);

        String text = new String(buf.getBytes());
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads a list of two-digit bitmap keys from the device, used by deleteBitmap. Each reply
     * block must start with '7' 'r'; its payload, from index 3 up to but excluding the last byte,
     * is appended to buf.
     */
    private byte[] readPrinterStatus() throws PrinterException {
        byte[] request = {0x1b, '=', (byte) 1, (byte) 0x1d, '(', 'L', (byte) 4, (byte) 0, 48, 64, 75, 67};
        byte[] acknowledge = {6};

        CommandBuffer buf = new CommandBuffer();
        byte[] response = exchangeWithDevice(request, 12);

        while (response[0] == '7' && response[1] == 'r') {
            if (response.length > 4) {
                buf.append(response, 3, response.length - 4);
            }

            // A block whose third byte is not '@' is acknowledged with 0x06 and the next block is
            // read; the collected payload is returned after a final acknowledgement.
            if (response[2] != '@') {
                response = exchangeWithDevice(acknowledge, 1);
                if (response.length != 0) {
                    continue;
                }
            }

            try {
                writeBytesChecked(acknowledge);
            } catch (DeviceException e) {
                // Device codes map to printer codes as elsewhere in this class: 1009 to 108, 1010
                // to 112, anything else to 111.
                if (e.getResultCode() == 1009) {
                    throw new PrinterException(108, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 1010) {
                    throw new PrinterException(112, "The device can not perform the requested operation");
                }
                throw new PrinterException(111, "The device can not perform the requested operation");
            }

            return buf.getBytes().clone();
        }

        throw new PrinterException(106);
    }

    /**
     * Horizontal unit conversion used by setMapMode; vertical values go through
     * convertToVerticalDots instead.
     */
    private int convertToDots(int sourceUnit, int targetUnit, int length) {
        return this.controller.convert(sourceUnit, targetUnit, length);
    }

    /**
     * Converts an Android bitmap into a PrintImage. width and alignment arrive in mapMode units,
     * and only non-negative values are converted, because negative alignments -1 to -3 are
     * alignment codes.
     */
    private PrintImage buildFromBitmap(Bitmap inputBitmap, int width, int alignment, boolean allowResize, boolean rasterMode) throws PrinterException {
        if (inputBitmap == null) {
            throw new PrinterException(106);
        }

        PrintImage result = new PrintImage();
        int imageWidth = width;
        int imageAlignment = alignment;

        if (imageWidth >= 0) {
            // Width becomes printer units: for example, 200 horizontal dots with a dot size of 2
            // gives 100.
            imageWidth = toHorizontalDots(imageWidth) / this.controller.getDotSize();
        }

        if (imageAlignment >= 0) {
            imageAlignment = toHorizontalDots(imageAlignment);
        }

        try {
            result.rasterMode = rasterMode;
            PrinterBitmap printerImage = new PrinterBitmap(inputBitmap, imageWidth, allowResize, rasterMode);

            byte[] data = printerImage.getImageData();
            int wordCount = printerImage.getWidth();
            int height = printerImage.getHeight();

            // Outside raster mode, height is recomputed as bytes per image divided by bytes per
            // row: 4800 bytes at 48 per row gives 100 rows.
            if (!result.rasterMode) {
                height = data.length / wordCount;
                result.bitmap = printerImage;
            } else {
                // Raster mode wraps the data in a RasterImage, passing the inverse of allowResize
                // as its flag.
                result.rasterImage = new RasterImage(data, wordCount, height, !allowResize);
            }

            result.height = height;
            result.width = wordCount;
            result.pixelHeight = printerImage.getPixelHeight();
            result.pixelWidth = printerImage.getPixelWidth();
            result.alignment = imageAlignment;
            return result;
        } catch (Exception e) {
            // PrinterExceptions pass through unchanged; any other failure while decoding becomes
            // error 207.
            if (e instanceof PrinterException) {
                throw (PrinterException) e;
            }
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Resolves a plain path or URL to a local file, checks the extension, and builds a PrintImage
     * in the same way as buildFromBitmap.
     */
    private PrintImage buildFromFile(String fileName, int width, int alignment, boolean allowResize, boolean rasterMode) throws PrinterException {
        if (fileName == null) {
            throw new PrinterException(106, "File name not found.");
        }

        File sourceFile = null;
        try {
            // Only parses the name. When it parses as a URL, sourceFile stays null and the URI
            // branch below resolves it.
            new URL(fileName);
        } catch (Exception e) {
            // not a URL, so the name is a plain path
            sourceFile = new File(fileName);
        }

        if (sourceFile == null) {
            String encodedPath = fileName.replaceAll("file://", "file:///").replaceAll(" ", "%20");
            URI uri;
            try {
                uri = new URI(encodedPath).parseServerAuthority();
            } catch (Exception e) {
                throw new PrinterException(109, "File name not found.");
            }
            sourceFile = new File(uri);
        }

        if (!sourceFile.exists()) {
            throw new PrinterException(109, "File name not found.");
        }

        String fullName = sourceFile.getName();
        // Takes the text after the last dot in lower case; for "logo.PNG" that is "png". A name
        // with no dot is compared whole.
        String extension = fullName.substring(fullName.lastIndexOf('.') + 1, fullName.length()).toLowerCase();

        // Only bmp, jpg, jpeg, png and gif pass; any other extension raises 207 before the file is
        // read.
        if (!extension.equalsIgnoreCase("bmp") && !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("gif")) {
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }

        PrintImage result = new PrintImage();
        int targetWidth = width;
        int alignmentValue = alignment;

        if (targetWidth >= 0) {
            // Non-negative width is converted to dots and divided by dot size, as in
            // buildFromBitmap.
            targetWidth = toHorizontalDots(targetWidth) / this.controller.getDotSize();
        }

        if (alignmentValue >= 0) {
            alignmentValue = toHorizontalDots(alignmentValue);
        }

        try {
            String filePath = sourceFile.getPath();
            result.rasterMode = rasterMode;
            PrinterBitmap printerImage = new PrinterBitmap(filePath, targetWidth, allowResize, rasterMode);

            byte[] data = printerImage.getImageData();
            int wordCount = printerImage.getWidth();
            int height = printerImage.getHeight();

            if (!result.rasterMode) {
                // Height is derived from data length and row width in the same way as in
                // buildFromBitmap.
                height = data.length / wordCount;
                result.bitmap = printerImage;
            } else {
                result.rasterImage = new RasterImage(data, wordCount, height, !allowResize);
            }

            result.height = height;
            result.width = wordCount;
            result.pixelHeight = printerImage.getPixelHeight();
            result.pixelWidth = printerImage.getPixelWidth();
            result.alignment = alignmentValue;
            return result;
        } catch (Exception e) {
            if (e instanceof PrinterException) {
                throw (PrinterException) e;
            }
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Same conversion as buildFromBitmap, but PrinterBitmap decodes the image from a byte array;
     * null data raises 106.
     */
    private PrintImage buildFromBytes(byte[] data, int width, int alignment, boolean allowResize, boolean rasterMode) throws PrinterException {
        if (data == null) {
            throw new PrinterException(106);
        }

        PrintImage result = new PrintImage();
        int imageWidth = width;
        int imageAlignment = alignment;

        if (imageWidth >= 0) {
            imageWidth = toHorizontalDots(imageWidth) / this.controller.getDotSize();
        }

        if (imageAlignment >= 0) {
            imageAlignment = toHorizontalDots(imageAlignment);
        }

        try {
            result.rasterMode = rasterMode;
            PrinterBitmap printerImage = new PrinterBitmap(data, imageWidth, allowResize, rasterMode);

            byte[] bitmapData = printerImage.getImageData();
            int wordCount = printerImage.getWidth();
            int height = printerImage.getHeight();

            if (!result.rasterMode) {
                height = bitmapData.length / wordCount;
                result.bitmap = printerImage;
            } else {
                result.rasterImage = new RasterImage(bitmapData, wordCount, height, !allowResize);
            }

            result.height = height;
            result.width = wordCount;
            result.pixelHeight = printerImage.getPixelHeight();
            result.pixelWidth = printerImage.getPixelWidth();
            result.alignment = imageAlignment;
            return result;
        } catch (Exception e) {
            if (e instanceof PrinterException) {
                throw (PrinterException) e;
            }
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Routes one PrintImage to one of three outputs: commandBuffer when printMode is 1, the
     * pending page queue when rightRotation is 257 or 258, or a bitmap command that is sent or
     * buffered.
     */
    private void sendImage(PrintImage image, int mode) throws PrinterException {
        byte[] command;

        try {
            // In collecting mode the formatter builds the graphics bytes, and the estimated print
            // time is added to pendingDelayMs.
            if (this.printMode == 1) {
                ReceiptFormatter formatter = new ReceiptFormatter(this.controller.commandSet, this.connection, this.printSilently);
                formatter.setup(this.mapMode, 1, this.allowedSymbols, this.controller, this.encoding);
                formatter.setConfig(this);
                command = formatter.buildGraphics(image);

                this.commandBuffer.add(command);
                this.advanceWait(6, command.length);
                return;
            }

            // The image is stored in the controller under the current pageIndex and a queue entry
            // is added with the current recLineSpacing; pageIndex then moves on so the next image
            // gets its own slot.
            if (this.rightRotation == 258 || this.rightRotation == 257) {
                int pageNumber = this.controller.pageIndex;
                this.controller.storeBitmap(pageNumber, image);

                HashMap lineData = new HashMap();
                lineData.put("PrintData", String.format("", pageNumber));
                lineData.put("RecLineSpacing", this.recLineSpacing);

                this.pendingTextItems.add(lineData);
                this.controller.pageIndex++;
                return;
            }

            boolean waitResponse = true;

            // Mode 8 selects the raster build, mode 2 the printRaster build, any other mode the
            // printBitmap build; only the raster build marks waitResponse.
            if (mode == 8) {
                command = buildRasterBitmap(image);
            } else {
                waitResponse = false;
                if (mode == 2) {
                    command = buildBitmapCommands(image);
                } else {
                    command = buildBitmapCommand(image, false);
                }
            }

            // A direct send replaces pendingDelayMs with this image's delay before waiting; while
            // buffering, the delay is added so the final flush waits for all queued images.
            if (!this.buffering) {
                this.setWaitTime(6, command.length);
                sendData(this, command);
            } else {
                this.pendingChunks.add(command);
                this.pendingFlag = waitResponse;
                this.advanceWait(6, command.length);
            }
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Logs the payload, then sends it and waits for the reply.
     */
    private void sendData(Object stream, byte[] data) throws PrinterException {
        this.outputStream.log(data);
        sendDataWait(stream, data, true);
    }

    /**
     * The wait equals timeoutMs plus pendingDelayMs, for example 8000 + 1500 = 9500 ms.
     */
    private void sendDataWait(Object stream, byte[] data, boolean waitForReply) throws PrinterException {
        sendAndWaitReply(data, waitForReply, this.timeoutMs + this.pendingDelayMs);
    }

    /**
     * Holds connection.lock for the whole write and reply wait, because connection.buffer and
     * bufferLength are shared with readResponse and writeBytes. In streaming mode it only writes.
     */
    private void sendAndWaitReply(byte[] data, boolean waitForReply, long timeoutMs) throws PrinterException {
        synchronized (this.connection.lock) {
            boolean needsResponse = waitForReply;
            if (this.connection.streaming) {
                needsResponse = false;
            }

            SimpleDateFormat ignoredFormatter = new SimpleDateFormat("");

            try {
                if (needsResponse) {
                    // The status code is reset before writing so an earlier result cannot be read
                    // back for this exchange.
                    this.connection.statusCode = 0;
                    CommandBuffer requestBuffer = new CommandBuffer();
                    requestBuffer.appendBytes(data);

                    byte[] endMarker;
                    if (this.sendMarkers) {
                        requestBuffer.appendBytes(new byte[]{});
                        requestBuffer.appendBytes(new byte[]{6, 0, '0', '0'});
                        requestBuffer.appendBytes(new byte[]{});
                        endMarker = new byte[]{};
                    } else {
                        requestBuffer.appendBytes(new byte[]{});
                        endMarker = this.endMarkerString.getBytes();
                    }

                    // Write errors arrive as DeviceException and are mapped to printer codes in
                    // the outer catch.
                    writeBytesChecked(requestBuffer.getBytes());

                    int status;
                    long startedAt = System.currentTimeMillis();

                    while (true) {
                        int readCount = 0;
                        byte[] readChunk = new byte[256];

                        try {
                            // A failed read counts as zero bytes, so the loop keeps polling until
                            // the timeout.
                            readCount = this.connection.read(readChunk, 256);
                        } catch (DeviceException e) {
                        }

                        // Received bytes accumulate in connection.buffer across iterations; the
                        // marker may arrive split over several reads.
                        this.connection.bufferLength += readCount;
                        for (int i = 0; i < readCount; i++) {
                            this.connection.buffer.append(readChunk[i]);
                        }

                        int statusBufferLength = this.connection.bufferLength;
                        int pendingLength = this.connection.bufferLength;
                        int result = 112;

                        if (this.connection.bufferLength > 0) {
                            // search the received data backwards for the end marker
                            for (int offset = this.connection.bufferLength - 1; offset >= 0; offset--) {
                                boolean foundMarker = false;
                                int markerIndex = 0;
                                // Compares endMarker byte by byte from this offset. Running past
                                // the buffer end leaves a partial match, with foundMarker true but
                                // markerIndex short.
                                while (markerIndex < endMarker.length) {
                                    int position = offset + markerIndex;
                                    if (position >= this.connection.bufferLength) {
                                        break;
                                    }
                                    if (this.connection.buffer.getBytes()[position] != endMarker[markerIndex]) {
                                        foundMarker = false;
                                        break;
                                    }
                                    markerIndex++;
                                    foundMarker = true;
                                }

                                if (!foundMarker) {
                                    continue;
                                }

                                // A full match sets result to 0. A partial match at the end, such
                                // as "A" of marker "AB" as the last byte, only limits the bytes
                                // checked to those before it, and reading continues.
                                if (markerIndex == endMarker.length) {
                                    int markerEnd = markerIndex + offset;

                                    // When bytes follow the marker, the buffer is rebuilt without
                                    // the marker: "st" + marker + "uv" at offset 2 becomes "stuv",
                                    // and status is checked on "st" only.
                                    if (this.connection.bufferLength > markerEnd) {
                                        byte[] remaining = this.connection.buffer.getBytes().clone();
                                        this.connection.buffer = new CommandBuffer();

                                        for (int k = 0; k < offset; k++) {
                                            this.connection.buffer.append(remaining[k]);
                                        }

                                        for (int k = markerEnd; k < remaining.length; k++) {
                                            this.connection.buffer.append(remaining[k]);
                                        }

                                        this.connection.bufferLength = this.connection.buffer.length;
                                        statusBufferLength = this.connection.bufferLength;
                                    } else {
                                        // A marker at the very end leaves the buffer as is; only
                                        // bytes before it count.
                                        statusBufferLength = offset;
                                    }

                                    pendingLength = offset;
                                    result = 0;
                                } else {
                                    statusBufferLength = offset;
                                    pendingLength = offset;
                                }
                                break;
                            }

                            // Bytes before the marker are handed to storePending.
                            if (statusBufferLength > 0) {
                                this.connection.storePending(this.connection.buffer.getBytes(), statusBufferLength);
                            }

                            if (pendingLength > 0) {
                                // A non-zero status from those bytes ends the wait at once with
                                // that code.
                                status = this.connection.checkStatus(this.connection.buffer.getBytes(), pendingLength)[0];
                                if (status != 0) {
                                    break;
                                }
                            }
                        }

                        // Ends on a found marker or on timeout; on timeout status is 112.
                        if (result != 112 || System.currentTimeMillis() - startedAt >= timeoutMs) {
                            status = result;
                            break;
                        }
                    }

                    // 201 and 203 get their own messages; any other non-zero status, 112 on
                    // timeout included, is reported with "Timeout".
                    if (status != 0) {
                        if (status == 201) {
                            throw new PrinterException(201, "Cover open", (byte) 0);
                        }
                        if (status == 203) {
                            throw new PrinterException(203, "Paper empty", (byte) 0);
                        }
                        throw new PrinterException(status, "Timeout");
                    }
                } else {
                    // Without a reply wait the data is written as is, with no marker request.
                    writeBytesChecked(data);
                }
            } catch (DeviceException e) {
                // Maps device codes: 1009 to 108, 1010 to 112, 201 and 203 to 114 carrying the
                // original code, 108 to 108, the rest to 111.
                if (e.getResultCode() == 1009) {
                    throw new PrinterException(108, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 1010) {
                    throw new PrinterException(112, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 201) {
                    throw new PrinterException(114, 201);
                }
                if (e.getResultCode() == 203) {
                    throw new PrinterException(114, 203);
                }
                if (e.getResultCode() == 108) {
                    throw new PrinterException(108);
                }
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        }
    }

    /**
     * Builds the mode 2 bitmap command using printRaster; the sequence is optional prepareLine,
     * beginBitmap, alignment, bit image mode 0, image data, then left alignment and position 0 so
     * later output starts at the left margin.
     */
    private byte[] buildBitmapCommands(PrintImage image) throws PrinterException {
        CommandBuffer output = new CommandBuffer();
        try {
            boolean needsRowShift = false;

            if (!this.statusSent) {
                output.appendBytes(this.controller.commandSet.prepareLine());
                this.statusSent = true;
            }

            output.appendBytes(this.controller.commandSet.beginBitmap());

            byte[] rasterData = image.bitmap.getImageData();
            int offset = image.alignment;
            int dotSize = this.controller.getDotSize();

            // With rightRotation 259 the image is turned 180 degrees and left and right alignment
            // swap.
            if (this.rightRotation == 259) {
                needsRowShift = true;
            }

            if (needsRowShift) {
                // Rows are shifted so padding bits sit at the start, then all bits are reversed,
                // which puts the padding back at the row end of the rotated image.
                rasterData = reverseBitOrder(shiftBitmapRows(rasterData, image.pixelWidth, image.width));

                if (offset == -2) {
                    output.appendBytes(this.controller.commandSet.alignCenter());
                } else if (offset == -1) {
                    output.appendBytes(this.controller.commandSet.alignRight());
                } else if (offset == -3) {
                    output.appendBytes(this.controller.commandSet.alignLeft());
                } else if (offset >= 0) {
                    // An absolute offset is mirrored: with a 576-dot line, a 200-pixel image, dot
                    // size 1 and offset 50, the image starts at 326; negative results clamp to 0.
                    int targetX = toHorizontalDots(this.recLineWidth) - image.pixelWidth * dotSize - offset;

                    if (targetX < 0) {
                        targetX = 0;
                    }

                    output.appendBytes(this.controller.commandSet.setAbsolutePosition(targetX));
                } else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            } else {
                // Alignment codes: -1 left, -2 centre, -3 right, values of 0 or more an absolute
                // dot position; other negatives raise 106.
                if (offset == -2) {
                    output.appendBytes(this.controller.commandSet.alignCenter());
                } else if (offset == -1) {
                    output.appendBytes(this.controller.commandSet.alignLeft());
                } else if (offset == -3) {
                    output.appendBytes(this.controller.commandSet.alignRight());
                } else if (offset >= 0) {
                    output.appendBytes(this.controller.commandSet.setAbsolutePosition(offset));
                } else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }

            output.appendBytes(this.controller.commandSet.setBitImageMode(0));

            byte[] rasterCommand = this.controller.commandSet.printRaster(rasterData, image.pixelWidth, image.pixelHeight);

            // A null from printRaster raises 106.
            if (rasterCommand == null) {
                throw new PrinterException(106);
            }

            output.appendBytes(rasterCommand);
            output.appendBytes(this.controller.commandSet.alignLeft());
            output.appendBytes(this.controller.commandSet.setAbsolutePosition(0));

        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            // Failures other than PrinterException report 207.
            throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }

        return output.getBytes();
    }

    /**
     * Shifts each row right by the padding bit count, byteWidth*8 - pixelWidth, filling with
     * zeros. For pixelWidth 20 and byteWidth 3 the shift is 4 bits: each output byte is the low
     * nibble of the previous byte followed by the high nibble of the current one.
     */
    private static byte[] shiftBitmapRows(byte[] data, int pixelWidth, int byteWidth) {
        // Whole bytes of shift go to shiftCount, leftover bits to remainderBits.
        int shiftBits = (byteWidth << 3) - pixelWidth;
        int remainderBits = shiftBits % 8;
        int shiftCount = shiftBits / 8;

        int length = data.length;
        byte[] shifted = new byte[length];

        int leftMask;
        // leftMask keeps the low remainderBits bits of the preceding byte and rightMask the bits
        // of the current byte that stay; remainder 0 gives mask 0 and a plain byte copy.
        switch (remainderBits) {
            case 1:
                leftMask = 1;
                break;
            case 2:
                leftMask = 3;
                break;
            case 3:
                leftMask = 7;
                break;
            case 4:
                leftMask = 15;
                break;
            case 5:
                leftMask = 31;
                break;
            case 6:
                leftMask = 63;
                break;
            case 7:
                leftMask = 127;
                break;
            default:
                leftMask = 0;
                break;
        }

        int rightMask = 255 - leftMask;
        int index = 0;

        for (int row = 0; row < length / byteWidth; row++) {
            for (int col = 0; col < byteWidth; col++) {
                // The first shiftCount bytes of each row become zero.
                if (col < shiftCount) {
                    shifted[index] = 0;
                } else {
                    int sourceIndex = col - shiftCount;
                    int primaryByte = 0;
                    if (sourceIndex >= 0) {
                        primaryByte = data[index - shiftCount];
                    }
                    --sourceIndex;
                    int secondaryByte = 0;
                    if (sourceIndex >= 0) {
                        secondaryByte = data[index - shiftCount - 1];
                    }
                    // The first source byte of a row has no predecessor, so its shifted-in bits
                    // are zero.
                    shifted[index] = (byte) (((secondaryByte & leftMask) << 8 - remainderBits) | ((primaryByte & rightMask) >> remainderBits));
                }
                index++;
            }
        }

        return shifted;
    }

    /**
     * Vertical counterpart of convertToDots.
     */
    private int convertToVerticalDots(int sourceUnit, int targetUnit, int length) {
        return this.controller.convertVertical(sourceUnit, targetUnit, length);
    }

    /**
     * Replaces pendingDelayMs with the controller's estimate for this output, whereas advanceWait
     * adds to it.
     */
    private void setWaitTime(int mode, int length) {
        this.pendingDelayMs = this.controller.delayFor(mode, length);
    }

    /**
     * Sends with a fixed 60000 ms reply wait, ignoring pendingDelayMs, and without writing to the
     * log.
     */
    private void sendDataTimeout(Object output, byte[] data) throws PrinterException {
        this.sendAndWaitReply(data, true, 60000L);
    }

    /**
     * Builds the mode 8 raster command. Width above 8192 or height above 26208 is refused with
     * 114/206 before anything is built.
     */
    private byte[] buildRasterBitmap(PrintImage image) throws PrinterException {
        if (image.width > 8192 || image.height > 26208) {
            throw new PrinterException(114, 206);
        }

        CommandBuffer builder = new CommandBuffer();
        try {
            boolean needsAbsolutePosition = false;

            if (!this.statusSent) {
                builder.appendBytes(this.controller.commandSet.prepareLine());
                this.statusSent = true;
            }

            builder.appendBytes(this.controller.commandSet.beginBitmap());

            int alignment = image.alignment;
            int dotSize = this.controller.getDotSize();
            int totalWidth = this.toHorizontalDots(this.recLineWidth);

            // With rightRotation 259, centre stays, -1 and -3 swap, and absolute offsets are
            // mirrored and clamped as in buildBitmapCommands; the rotation flag is then handed to
            // RasterImage.encode.
            if (this.rightRotation == 259) {
                if (alignment == -2) {
                    builder.appendBytes(this.controller.commandSet.alignCenter());
                } else if (alignment == -1) {
                    builder.appendBytes(this.controller.commandSet.alignRight());
                } else if (alignment == -3) {
                    builder.appendBytes(this.controller.commandSet.alignLeft());
                } else if (alignment >= 0) {
                    int targetX = totalWidth - image.pixelWidth * dotSize - alignment;
                    if (targetX < 0) {
                        targetX = 0;
                    }
                    builder.appendBytes(this.controller.commandSet.setAbsolutePosition(targetX));
                } else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }

                needsAbsolutePosition = true;
            } else {
                if (alignment == -2) {
                    builder.appendBytes(this.controller.commandSet.alignCenter());
                } else if (alignment == -1) {
                    builder.appendBytes(this.controller.commandSet.alignLeft());
                } else if (alignment == -3) {
                    builder.appendBytes(this.controller.commandSet.alignRight());
                } else if (alignment >= 0) {
                    builder.appendBytes(this.controller.commandSet.setAbsolutePosition(alignment));
                } else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }

            builder.appendBytes(this.controller.commandSet.setBitImageMode(0));
            // encode receives the rotation flag, the alignment and the line width in dots, and
            // produces the image bytes itself.
            builder.appendBytes(image.rasterImage.encode(needsAbsolutePosition, alignment, totalWidth));
            builder.appendBytes(this.controller.commandSet.alignLeft());
            builder.appendBytes(this.controller.commandSet.setAbsolutePosition(0));
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            // Failures other than PrinterException report 114/207.
            throw new PrinterException(114, 207);
        }

        return builder.getBytes();
    }

    /**
     * Reverses byte order and mirrors the bits of each byte, which reverses the whole bit stream:
     * {0x80, 0x03} becomes {0xC0, 0x01}.
     */
    private static byte[] reverseBitOrder(byte[] data) {
        int length = data.length;
        int index = length - 1;
        byte[] reversed = new byte[length];

        for (int i = 0; i < length; i++) {
            byte value = data[index - i];
            byte result = 0;
            if ((value & 128) != 0) {
                result = 1;
            }
            if ((value & 64) != 0) {
                result = (byte) (result | 2);
            }
            if ((value & 32) != 0) {
                result = (byte) (result | 4);
            }
            if ((value & 16) != 0) {
                result = (byte) (result | 8);
            }
            if ((value & 8) != 0) {
                result = (byte) (result | 16);
            }
            if ((value & 4) != 0) {
                result = (byte) (result | 32);
            }
            if ((value & 2) != 0) {
                result = (byte) (result | 64);
            }
            if ((value & 1) != 0) {
                result = (byte) (result | 128);
            }
            reversed[i] = result;
        }

        return reversed;
    }

    /**
     * Writes a request and collects one reply that starts at the first '7' byte and ends at the
     * next 0 byte, inclusive, waiting at most 2000 ms. Bytes before the reply go to storePending
     * and bytes after it stay in connection.buffer. On timeout the bytes collected so far are
     * returned, which may be none.
     */
    private byte[] readResponse(byte[] data) throws PrinterException {
        // Clears the shared receive buffer so old bytes are not mistaken for this reply.
        this.connection.buffer = new CommandBuffer();
        this.connection.bufferLength = 0;

        CommandBuffer response = new CommandBuffer();

        try {
            this.writeBytesChecked(data);
            long startedAt = System.currentTimeMillis();
            int responseStart = -1;
            int responseEnd = -1;

            while (true) {
                byte[] input = new byte[256];
                int count = 0;

                try {
                    count = this.connection.read(input, 256);
                } catch (DeviceException e) {
                }

                if (count > 0) {
                    int index = 0;
                    // Until the start byte is seen, each chunk is searched for '7'; a chunk
                    // without one is stored as pending device data.
                    if (responseStart < 0) {
                        for (; index < count; index++) {
                            if (input[index] == '7') {
                                responseStart = index;
                                break;
                            }
                        }

                        if (responseStart < 0) {
                            this.connection.buffer.appendPrefix(input, count);
                            this.connection.bufferLength += count;
                            this.connection.storePending(this.connection.buffer.getBytes(), this.connection.bufferLength);
                        } else {
                            if (responseStart > 0) {
                                this.connection.buffer.appendPrefix(input, responseStart);
                                this.connection.bufferLength += responseStart;
                                this.connection.storePending(this.connection.buffer.getBytes(), this.connection.bufferLength);
                            }

                            // Looks for the 0 terminator after the start byte in the same chunk.
                            while (++index < count) {
                                if (input[index] == 0) {
                                    responseEnd = index + 1;
                                    break;
                                }
                            }

                            // A terminator in this chunk completes the reply, and any bytes after
                            // it become the new buffer contents.
                            if (responseStart < responseEnd) {
                                response.append(input, responseStart, responseEnd - responseStart);
                                if (responseEnd < count) {
                                    this.connection.buffer = new CommandBuffer();
                                    this.connection.buffer.append(input, responseEnd, count - responseEnd);
                                    this.connection.bufferLength = count - responseEnd;
                                    this.connection.storePending(this.connection.buffer.getBytes(), this.connection.bufferLength);
                                }
                            } else {
                                // No terminator yet: the rest of the chunk is kept and reading
                                // continues.
                                response.append(input, responseStart, count - responseStart);
                            }
                        }
                    } else {
                        // Later chunks only need the terminator; everything up to and including it
                        // joins the reply.
                        for (; index < count; index++) {
                            if (input[index] == 0) {
                                responseEnd = index + 1;
                                break;
                            }
                        }

                        if (responseEnd < 0) {
                            response.appendPrefix(input, count);
                        } else {
                            response.appendPrefix(input, responseEnd);
                            if (responseEnd < count) {
                                this.connection.buffer = new CommandBuffer();
                                this.connection.buffer.append(input, responseEnd, count - responseEnd);
                                this.connection.bufferLength = count - responseEnd;
                                this.connection.storePending(this.connection.buffer.getBytes(), this.connection.bufferLength);
                            }
                        }
                    }
                }

                if (responseEnd >= 0) {
                    break;
                }

                if (this.connection.bufferLength > 0) {
                    // Leftover buffered bytes are checked for a status; a non-zero status ends the
                    // exchange with an error, 201 and 203 with their own messages.
                    int[] status = this.connection.checkStatus(this.connection.buffer.getBytes(), this.connection.bufferLength);
                    if (status[0] != 0) {
                        if (status[0] == 201) {
                            throw new PrinterException(201, "Cover open", (byte) 0);
                        } else if (status[0] == 203) {
                            throw new PrinterException(203, "Paper empty", (byte) 0);
                        } else {
                            throw new PrinterException(status[0], "Timeout");
                        }
                    }
                }

                // Stops after 2000 ms whether or not a terminator arrived.
                if (System.currentTimeMillis() - startedAt >= 2000L) {
                    break;
                }
            }
        } catch (DeviceException e) {
            if (e.getResultCode() == 1009) {
                throw new PrinterException(108, "The device can not perform the requested operation");
            }

            if (e.getResultCode() == 1010) {
                throw new PrinterException(112, "The device can not perform the requested operation");
            }

            if (e.getResultCode() == 201) {
                throw new PrinterException(114, 201);
            }

            if (e.getResultCode() == 203) {
                throw new PrinterException(114, 203);
            }

            if (e.getResultCode() == 108) {
                throw new PrinterException(108);
            }

            throw new PrinterException(111, "The device can not perform the requested operation");
        }

        return response.getBytes().clone();
    }

    /**
     * Runs readResponse under connection.lock so the exchange cannot interleave with
     * sendAndWaitReply.
     */
    private byte[] exchangeWithDevice(byte[] request, int responseLength) throws PrinterException {
        synchronized (this.connection.lock) {
            return readResponse(request);
        }
    }

    /**
     * Converts from mapMode to unit 1, which the builders treat as dots.
     */
    private int toHorizontalDots(int value) {
        return this.controller.convert(this.mapMode, 1, value);
    }

    /**
     * Removes one stored image from the device if its key is listed. Keys are two ASCII digits, so
     * slot 7 is '0','7' and slot 12 is '1','2'.
     */
    private void deleteBitmap(int slotId) throws PrinterException {
        byte[] statusResponse = readPrinterStatus();
        byte[] bitmapKey = new byte[]{(byte) (0x30 | slotId / 10), (byte) (0x30 | slotId % 10)};

        int index = 0;
        // Walks the key list two bytes at a time; if the key is absent, nothing is sent.
        while (index < statusResponse.length && (statusResponse[index] != bitmapKey[0] || statusResponse[index + 1] != bitmapKey[1])) {
            index += 2;
        }

        if (index >= statusResponse.length) {
            return;
        }

        byte[] deleteCommand;
        // When this key is the only one listed, a shorter request without the key is sent;
        // otherwise the request carries the key.
        if (statusResponse.length == 2 && index == 0) {
            deleteCommand = new byte[]{0x1b, '=', (byte) 1, (byte) 0x1d, '(', 'L', (byte) 5, (byte) 0, 48, 65, 67, 76, 82};
        } else {
            deleteCommand = new byte[]{0x1b, '=', (byte) 1, (byte) 0x1d, '(', 'L', (byte) 4, (byte) 0, 48, 66, bitmapKey[0], bitmapKey[1]};
        }

        this.sendDataTimeout(this, deleteCommand);
    }

    /**
     * Returns 102 divided by the argument, rounded: 34 gives 3; 0 gives Integer.MAX_VALUE because
     * the float division yields infinity.
     */
    public static int dotsToPoints(int pixels) {
        return Math.round(102.0F / pixels);
    }

    /**
     * Only valid after resetPageMode sets station 2. Converts the print area to dots and queues an
     * ESC W command in commandBuffer, which goes out with the next sendBufferedCommands.
     */
    public final void queuePageModeArea() throws PrinterException {
        if (this.pageModeStation != 2) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        CommandBuffer payload = new CommandBuffer();
        int x = this.toHorizontalDots(this.pageModePrintArea[0]);
        int y = this.toVerticalDots(this.pageModePrintArea[1]);
        int width = this.toHorizontalDots(this.pageModePrintArea[2]);
        int height = this.toVerticalDots(this.pageModePrintArea[3]);

        // Each value is split into low and high bytes: a width of 512 dots is written as 0, 2.
        payload.appendBytes(new byte[]{0x1b, 'W', (byte) (x % 256), (byte) (x / 256), (byte) (y % 256), (byte) (y / 256), (byte) (width % 256), (byte) (width / 256), (byte) (height % 256), (byte) (height / 256)});
        payload.appendBytes(new byte[]{});
        this.commandBuffer.add(payload.getBytes());
    }

    /**
     * Restores mapMode, page direction and line spacing values and replaces the symbology list.
     */
    protected final void resetPageModeDefaults() {
        this.mapMode = 1;
        this.pageDirection = 1;
        this.lineHeightMin = 0;
        this.recLineSpacing = 0;
        this.allowedSymbols = new String(new char[]{});
    }

    /**
     * Stops the connection if it is still running, ignoring errors, and drops the reference only
     * once the connection reports that it has stopped; a connection that stays alive remains
     * referenced.
     */
    protected final void closeCommandThread() {
        if (this.connection != null) {
            try {
                if (this.connection.isAlive()) {
                    this.connection.shutdown((byte) 1);
                }
            } catch (Exception e) {
            }

            if (!this.connection.isAlive()) {
                this.connection = null;
            }
        }
    }

    /**
     * Returns 0 when neither rotation is supported; otherwise floor((lineTop - (alignmentMode -
     * lineHeight)) / spacing), for example (576 - 0) / 24 = 24.
     */
    public final int calcPosition(int lineTop, int alignmentMode, int lineHeight, int spacing) {
        if (!this.supportsRotate180 && !this.supportsRotate90) {
            return 0;
        }

        return (int) Math.floor((lineTop - (alignmentMode - lineHeight)) / (float) spacing);
    }

    /**
     * Adds the controller's delay estimate to pendingDelayMs so a later flush waits long enough.
     */
    public final void advanceWait(int reason, int value) {
        this.pendingDelayMs += this.controller.delayFor(reason, value);
    }

    /**
     * Stores bitmap 1 to 20 for later printing, or deletes it when the name is empty. bitmapMode
     * chooses the storage: 0 keeps it in the controller only, 1 re-downloads every slot up to this
     * number, and any other value downloads one keyed image after deleting the old one. Whatever
     * escapes the inner catches is rethrown unchanged through sneakyThrow.
     */
    public final synchronized void setBitmap(int bitmapNumber, String bitmapFileName, int paperWidthMm, int printModeValue, boolean grayscale) throws PrinterException {
        try {
            boolean compressedMode = false;

            // Mode 8 requires hasGraphicsFeature and selects raster encoding.
            if (printModeValue == 8) {
                if (!this.hasGraphicsFeature) {
                    throw new PrinterException(106);
                }
                compressedMode = true;
            }

            if (bitmapNumber <= 0 || bitmapNumber > 20) {
                throw new PrinterException(106, "Bitmap number is invalid.");
            }

            try {
                // An empty name deletes: mode 0 from the controller, mode 2 from the device; mode
                // 1 has no delete and raises 106. A null name goes on to buildFromFile, which
                // rejects it.
                if (bitmapFileName != null && bitmapFileName.length() == 0) {
                    if (this.bitmapMode == 0) {
                        this.controller.releaseBitmap(bitmapNumber);
                        return;
                    }

                    if (this.bitmapMode == 2) {
                        this.deleteBitmap(bitmapNumber);
                        return;
                    }

                    throw new PrinterException(106, "Delete is not supported.");
                }

                // Width arrives in mapMode units; alignment -1 is passed because storing does not
                // position the image.
                PrintImage bitmap = this.buildFromFile(bitmapFileName, paperWidthMm, -1, grayscale, compressedMode);

                if (this.bitmapMode == 0) {
                    if (compressedMode) {
                        // Controller-only storage allows up to 8192 x 26208 pixels for raster
                        // images and 8184 x 2303 otherwise.
                        if (bitmap.pixelWidth > 8192 || bitmap.pixelHeight > 26208) {
                            throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                        }
                    } else if (bitmap.pixelWidth > 8184 || bitmap.pixelHeight > 2303) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    this.controller.storeBitmap(bitmapNumber, bitmap);
                    return;
                }

                if (this.bitmapMode == 1) {
                    int pixelWidth = bitmap.pixelWidth;
                    int pixelHeight = bitmap.pixelHeight;

                    if (pixelWidth > 8184 || pixelHeight > 2304) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    bitmap.bitmap.getPackedData();
                    Thread.sleep(500L);
                    // The new image is stored first so the loop below can read it back from
                    // pageTable with the others.
                    this.controller.storeBitmap(bitmapNumber, bitmap);

                    CommandBuffer payload = new CommandBuffer();
                    // FS q n defines n images in one download, so slots 1 to bitmapNumber are all
                    // appended in order.
                    payload.appendBytes(new byte[]{0x1b, '{', 0});
                    payload.appendBytes(new byte[]{0x1c, 'q', (byte) bitmapNumber});

                    int slot = 0;
                    int payloadLength = 0;

                    // every stored bitmap up to this number is sent again
                    while (slot < bitmapNumber) {
                        int widthLow;
                        int widthHigh;
                        int heightLow;
                        int heightHigh;
                        byte[] packed;
                        int storedLength;
                        try {
                            slot++;
                            PrintImage storedBitmap = (PrintImage) this.controller.pageTable.get(slot);
                            // Sizes are sent in bytes of eight pixels: a 300 x 100 image gives 38
                            // and 13, written as 38, 0, 13, 0.
                            int widthBytes = (storedBitmap.pixelWidth + 7) / 8;
                            int heightBytes = (storedBitmap.pixelHeight + 7) / 8;
                            widthLow = widthBytes % 256;
                            widthHigh = widthBytes / 256;
                            heightLow = heightBytes % 256;
                            heightHigh = heightBytes / 256;
                            packed = storedBitmap.bitmap.getPackedData();
                            storedLength = packed.length;
                            // Length is rounded up to whole 1020-byte units and counted as 1024
                            // each: 2500 becomes 3 x 1024 = 3072.
                            if (this.compressionMode == 0) {
                                storedLength += 1019;
                                storedLength = storedLength / 1020 << 10;
                            }
                        } catch (Exception e1) {
                            // A missing or unreadable slot drops the newly stored image and
                            // reports 106, so a gap in the numbering stops the download.
                            this.controller.releaseBitmap(bitmapNumber);
                            throw new PrinterException(106, "Bitmap number is invalid.");
                        }

                        payloadLength += storedLength;
                        payload.append((byte) widthLow);
                        payload.append((byte) widthHigh);
                        payload.append((byte) heightLow);
                        payload.append((byte) heightHigh);
                        payload.appendBytes(packed);
                    }

                    // The summed length must stay below maxBitmapBytes, otherwise 206 is raised
                    // before anything is sent.
                    if (payloadLength >= this.maxBitmapBytes) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    this.sendDataTimeout(this, payload.getBytes());
                    Thread.sleep(500L);
                    return;
                }

                CommandBuffer builder = new CommandBuffer();
                if (!compressedMode) {
                    byte[] commandPrefix = new byte[]{};
                    CommandBuffer bitmapBuffer = new CommandBuffer();
                    // Two ASCII digit key, as in deleteBitmap.
                    byte[] bitmapKey = new byte[]{(byte) (0x30 | bitmapNumber / 10), (byte) (0x30 | bitmapNumber % 10)};
                    bitmapBuffer.appendBytes(new byte[]{});
                    bitmapBuffer.appendBytes(new byte[]{bitmapKey[0], bitmapKey[1], 1});

                    // Width is rounded up to a multiple of 32 bits: 300 becomes 320, written as
                    // 64, 1.
                    int widthBits = (bitmap.pixelWidth + 31) / 32 << 5;
                    int pixelHeight = bitmap.pixelHeight;
                    int widthLow = widthBits % 256;
                    int widthHigh = widthBits / 256;
                    int heightLow = pixelHeight % 256;
                    int heightHigh = pixelHeight / 256;

                    bitmapBuffer.appendBytes(new byte[]{(byte) widthLow, (byte) widthHigh, (byte) heightLow, (byte) heightHigh});
                    bitmapBuffer.appendBytes(new byte[]{});
                    bitmapBuffer.appendBytes(bitmap.bitmap.getImageData());

                    // Checked against maxBitmapBytes, an 8192-bit width and 2304 rows before the
                    // device is touched.
                    if (bitmapBuffer.length > this.maxBitmapBytes || widthBits > 8192 || pixelHeight > 2304) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    // The old image under this key is deleted before the capacity is read, so the
                    // space it frees is counted.
                    this.deleteBitmap(bitmapNumber);

                    if (bitmapBuffer.length > this.readCapacity()) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    builder.appendBytes(commandPrefix);
                    // Total length as four little-endian bytes: 70000 gives 0x70, 0x11, 0x01,
                    // 0x00.
                    builder.appendBytes(new byte[]{(byte) bitmapBuffer.length, (byte) (bitmapBuffer.length >> 8), (byte) (bitmapBuffer.length >> 16), (byte) (bitmapBuffer.length >> 24)});
                    builder.appendBytes(bitmapBuffer.getBytes());

                } else {
                    byte[] rasterData = null;
                    if (bitmap.rasterImage != null) {
                        rasterData = bitmap.rasterImage.encode(bitmapNumber, true);
                        if (rasterData.length > 393216) {
                            throw new PrinterException(114, 206);
                        }
                    }

                    if (rasterData.length > this.maxBitmapBytes) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    this.deleteBitmap(bitmapNumber);

                    if (rasterData.length > this.readCapacity()) {
                        throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
                    }

                    builder.appendBytes(rasterData);
                }

                // Downloads use the fixed 60-second wait.
                this.sendDataTimeout(this, builder.getBytes());
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Prints an Android bitmap; mode 8 requires hasGraphicsFeature and selects raster encoding,
     * and sendImage chooses the route.
     */
    public final void printBitmap(Bitmap androidBitmap, int maxWidth, int alignment, int printMethod, boolean useCompressedRaster) throws PrinterException {
        boolean compressedEncoding = false;

        if (printMethod == 8) {
            if (!this.hasGraphicsFeature) {
                throw new PrinterException(106);
            }
            compressedEncoding = true;
        }

        try {
            PrintImage bitmap = this.buildFromBitmap(androidBitmap, maxWidth, alignment, useCompressedRaster, compressedEncoding);
            this.sendImage(bitmap, printMethod);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Always prints symbology 204. The second argument becomes moduleHeight, converted to
     * horizontal dots for buildQrCode, and height goes into barcodeHeightParam, which buildQrCode
     * also reads.
     */
    public final void printBarcode(String barcodeData, int symbology, int height, int alignment) throws PrinterException {
        this.barcodeHeightParam = height;
        try {
            this.printBarcodeFull(barcodeData, 204, 1, symbology, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores width and height for buildSymbol, used by 133, 134 and 137, and passes 1 for both
     * module values.
     */
    public final void printBarcodeWithAlign(String barcodeData, int symbology, int width, int height, int alignment) throws PrinterException {
        this.symbolWidth = width;
        this.symbolHeight = height;
        try {
            this.printBarcodeFull(barcodeData, symbology, 1, 1, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Validates the symbology and sizes, encodes the barcode, then routes it like text: into
     * commandBuffer when printMode is 1, into the pending queue when leftRotation is 257 or 258,
     * otherwise wrapped in direction and alignment commands and sent or buffered. moduleSize is a
     * vertical length and moduleHeight a horizontal one, both in mapMode units.
     */
    public final void printBarcodeFull(String barcodeData, int globalBarcodeSymbology, int moduleSize, int moduleHeight, int alignment, int leftMargin) throws PrinterException {
        if (!this.supportsBarcode) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        if (barcodeData == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        int symbology = globalBarcodeSymbology;
        StringTokenizer symbologyTokens = new StringTokenizer("");

        selectTokens:
        {
            // Listed symbologies (101 to 123, 131 to 137, 201, 202, 204, 501) read their tokens
            // from allowedSymbols; anything outside the list and outside 502 to 505 raises 106.
            if (symbology != 201 && symbology != 202 && symbology != 204 && symbology != 501) {
                switch (symbology) {
                    case 101: case 102: case 103: case 104: case 105: case 106: case 107: case 108:
                    case 109: case 110: case 111: case 112: case 113: case 114: case 115: case 116:
                    case 117: case 118: case 119: case 120: case 121: case 122: case 123:
                        break;
                    default:
                        switch (symbology) {
                            case 131: case 132: case 133: case 134: case 135: case 136: case 137:
                                break;
                            default:
                                if (symbology <= 501 || symbology > 505) {
                                    throw new PrinterException(106, "Symbology not supported");
                                }
                                // 502 to 505 are not checked against the allowed symbologies
                                break selectTokens;
                        }
                        break;
                }
            }
            symbologyTokens = new StringTokenizer(this.allowedSymbols, ",");
        }

        // 502 to 505 skipped the token setup, so they count as found
        boolean found = symbology > 501;
        while (symbologyTokens.hasMoreElements()) {
            // Symbology 110 matches a token consisting of the single character with code 110, 'n'.
            if (((String) symbologyTokens.nextElement()).equals(new String(new char[]{(char) symbology}))) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new PrinterException(106, "Symbology not supported");
        }

        // Both module values must be positive; the messages name moduleSize as height and
        // moduleHeight as width.
        if (moduleSize <= 0) {
            throw new PrinterException(106, "Barcode Height is Invalid");
        }

        if (moduleHeight <= 0) {
            throw new PrinterException(106, "Barcode Width is Invalid");
        }

        if (alignment < 0 && (alignment >= 0 || alignment < -3)) {
            throw new PrinterException(106, "Barcode Alignment is Invalid");
        }

        String barcodeText = barcodeData.trim();
        // Vertical and horizontal values are converted separately because the two axes can have
        // different dot densities.
        int heightDots = this.toVerticalDots(moduleSize);
        int widthDots = this.toHorizontalDots(moduleHeight);
        int alignmentDots;
        // Negative alignments are codes and pass unconverted; others become a dot position.
        if (alignment < 0) {
            alignmentDots = alignment;
        } else {
            alignmentDots = this.toHorizontalDots(alignment);
        }

        int lineWidthDots = this.toHorizontalDots(this.recLineWidth);
        int lineMinHeightDots = this.toVerticalDots(this.lineHeightMin);

        if (symbology == 110) {
            if (barcodeText.length() == 0) {
                throw new PrinterException(106, "Not all characters in data are supported by symbology.");
            }

            String prefix = "";

            if (!barcodeText.startsWith("") && !barcodeText.startsWith("") && !barcodeText.startsWith("")) {
                String defaultPrefix = new String("");

                switch (this.internationalCharset) {
                    case 0:
                        break;
                    case 1:
                        prefix = "";
                        break;
                    case 2:
                        prefix = "";
                        break;
                    default:
                        prefix = defaultPrefix;
                        break;
                }

                barcodeText = prefix + barcodeText;
            }
        }

        Barcode encoder = new Barcode(this.connection, this.printSilently);
        CommandBuffer output = new CommandBuffer();

        if (barcodeText.length() == 0) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
        }

        // ESC J 0 prints anything pending, without feeding, before the barcode setup.
        output.appendBytes(new byte[]{0x1b, 'J', 0});
        output.appendBytes(this.controller.commandSet.beginBarcode());
        output.appendBytes(this.controller.commandSet.setBarcodeMode());

        int hriPosition = 0;

        // The leftMargin argument selects the position code passed to buildBarcode: -12 gives 1,
        // -13 gives 2, anything else 0.
        if (leftMargin == -12) {
            hriPosition = 1;
        } else if (leftMargin == -13) {
            hriPosition = 2;
        }

        if (alignment == -1) {
            output.appendBytes(this.controller.commandSet.alignLeft());
        } else if (alignment == -2) {
            output.appendBytes(this.controller.commandSet.alignCenter());
        } else if (alignment == -3) {
            output.appendBytes(this.controller.commandSet.alignRight());
        } else if (alignment >= 0) {
            output.appendBytes(this.controller.commandSet.setAbsolutePosition(alignmentDots));
        }

        byte[] encodedBarcode = null;

        // 204 and 201 encode the text bytes in this.encoding. 201 also uses the row, column and
        // version fields set by printPdf417; 133, 134 and 137 use the stored symbol size; every
        // other symbology goes through buildBarcode.
        if (symbology == 204 || symbology == 201) {
            try {
                if (symbology == 204) {
                    encodedBarcode = Barcode.buildQrCode(barcodeText.getBytes(this.encoding), barcodeText.getBytes(this.encoding).length, widthDots, this.barcodeHeightParam);
                } else {
                    encodedBarcode = Barcode.buildPdfCode(barcodeText.getBytes(this.encoding), barcodeText.getBytes(this.encoding).length, this.barcodeModuleSize, this.barcodeEccLevel, widthDots, moduleSize, this.barcodeVersion);
                }
            } catch (UnsupportedEncodingException e) {
                // an unsupported encoding leaves the barcode empty
                encodedBarcode = null;
            }
        } else if (symbology != 133 && symbology != 134 && symbology != 137) {
            encodedBarcode = encoder.buildBarcode(barcodeText, symbology, heightDots, widthDots, hriPosition, this.charFont);
        } else {
            encodedBarcode = encoder.buildSymbol(barcodeText, symbology, this.toHorizontalDots(this.symbolWidth), this.toHorizontalDots(this.symbolHeight));
        }

        if (this.printMode == 1) {
            ReceiptFormatter formatter = new ReceiptFormatter(this.controller.commandSet, this.connection, this.printSilently);
            formatter.setup(this.mapMode, 1, this.allowedSymbols, this.controller, this.encoding);
            formatter.setConfig(this);

            // The formatter receives -1 for centre and right, so both print as left aligned in
            // collecting mode.
            int imageAlignment = alignment == -2 || alignment == -3 ? -1 : alignment;

            byte[] imageCommand = formatter.printRawImage(encodedBarcode, moduleSize, encoder.getWidth(), imageAlignment, leftMargin);
            this.commandBuffer.add(imageCommand);
            return;
        }

        // With leftRotation 257 or 258 the barcode is queued with its parameters, its text and the
        // current recLineSpacing for setRotation to format later.
        if (this.leftRotation == 258 || this.leftRotation == 257) {
            String printData = String.format("", symbology, moduleSize, moduleHeight, leftMargin) + barcodeText;
            HashMap pendingPrint = new HashMap();
            pendingPrint.put("PrintData", String.format("", printData.length()) + printData + "");
            pendingPrint.put("RecLineSpacing", this.recLineSpacing);
            this.pendingTextItems.add(pendingPrint);
            return;
        }

        // Upright or 259 layouts only need the line spacing mode, which becomes 259 if either
        // direction value is 259. Other directions get an ESC W area sized to the barcode.
        if ((this.pageDirection == 1 || this.pageDirection == 259) && (this.leftRotation == 1 || this.leftRotation == 259)) {
            int lineSpacingMode = 1;
            if (this.pageDirection == 259 || this.leftRotation == 259) {
                lineSpacingMode = 259;
            }
            output.appendBytes(this.controller.commandSet.setLineSpacing(lineSpacingMode));
        } else {
            output.appendBytes(this.controller.commandSet.setLineSpacing(1));
            output.appendBytes(new byte[]{});
            output.appendBytes(new byte[]{});

            int logicalWidth = lineWidthDots;
            int logicalWidthLow = logicalWidth % 256;
            int logicalWidthHigh = logicalWidth / 256;

            int dataWidth = encoder.getWidth();
            int dataWidthLow = dataWidth % 256;
            int dataWidthHigh = dataWidth / 256;

            // x and y stay 0; width is the line width and height the encoder width, so a 576-dot
            // line and a 300-dot barcode give 64, 2, 44, 1.
            byte[] positionBytes = new byte[10];
            positionBytes[0] = 0x1b;
            positionBytes[1] = 'W';
            positionBytes[6] = (byte) logicalWidthLow;
            positionBytes[7] = (byte) logicalWidthHigh;
            positionBytes[8] = (byte) dataWidthLow;
            positionBytes[9] = (byte) dataWidthHigh;
            output.appendBytes(positionBytes);

            if (this.pageDirection == 258) {
                output.appendBytes(new byte[]{});
            }

            if (this.pageDirection == 257) {
                output.appendBytes(new byte[]{});
            }

            // Feeds the barcode height minus the minimum line height minus 3 dots: 100 - 24 - 3
            // gives ESC J 73; a result of 0 or less adds no feed.
            int advance = heightDots - lineMinHeightDots - 3;
            if (advance > 0) {
                output.appendBytes(new byte[]{0x1b, 'J', (byte) advance});
            }
        }

        // For directions 257 and 258 with position code 1, paper feeds by the font's
        // charSpacingTable entry plus the minimum line height before the barcode.
        if ((this.pageDirection == 257 || this.pageDirection == 258) && hriPosition % 48 == 1) {
            output.appendBytes(new byte[]{0x1b, 'J', (byte) (BaseDevice.parseIntList(this.charSpacingTable)[this.charFont] + lineMinHeightDots)});
        }

        output.appendBytes(encodedBarcode);

        if (this.pageDirection == 257 || this.pageDirection == 258) {
            if (hriPosition % 48 > 0) {
                output.appendBytes(new byte[]{0x1b, 'J', (byte) lineMinHeightDots});
            }

            output.appendBytes(new byte[]{0x1b, 'J', 0});
            output.appendBytes(new byte[]{});
            output.appendBytes(new byte[]{});
        }

        // Alignment and position are reset so following output starts at the left margin.
        output.appendBytes(this.controller.commandSet.alignLeft());
        output.appendBytes(this.controller.commandSet.setAbsolutePosition(0));

        // Buffered barcodes add a delay estimate; direct ones replace it before the send waits.
        if (this.buffering) {
            this.advanceWait(5, 1);
            this.pendingChunks.add(output.getBytes());
        } else {
            this.setWaitTime(5, 1);
            sendData(this, output.getBytes());
        }
    }

    /**
     * Stores rows, columns and version for buildPdfCode and prints symbology 201, with height as
     * the vertical module value and width as the horizontal one.
     */
    public final void printPdf417(String data, int rows, int columns, int width, int height, int version, int alignment) throws PrinterException {
        this.barcodeModuleSize = rows;
        this.barcodeEccLevel = columns;
        this.barcodeVersion = version;
        try {
            this.printBarcodeFull(data, 201, height, width, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Same as printBitmap, but the image is read from a file or file URL through buildFromFile.
     */
    public final void printTextBitmap(String bitmapFileName, int maxWidth, int alignment, int printMode, boolean useCompressedRaster) throws PrinterException {
        boolean compressedEncoding = false;

        if (printMode == 8) {
            if (!this.hasGraphicsFeature) {
                throw new PrinterException(106);
            }
            compressedEncoding = true;
        }

        try {
            PrintImage bitmap = this.buildFromFile(bitmapFileName, maxWidth, alignment, useCompressedRaster, compressedEncoding);
            this.sendImage(bitmap, printMode);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Same as printBitmap, but the image is decoded from a byte array.
     */
    public final void printRawBitmap(byte[] bitmapData, int maxWidth, int alignment, int printMode, boolean useCompressedRaster) throws PrinterException {
        boolean compressedEncoding = false;

        if (printMode == 8) {
            if (!this.hasGraphicsFeature) {
                throw new PrinterException(106);
            }
            compressedEncoding = true;
        }

        try {
            PrintImage bitmap = this.buildFromBytes(bitmapData, maxWidth, alignment, useCompressedRaster, compressedEncoding);
            this.sendImage(bitmap, printMode);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Builds the default bitmap command using printBitmap; apart from that and the
     * forceRegularCommand case, the sequence matches buildBitmapCommands. PrinterException leaves
     * through sneakyThrow, since the method declares none.
     */
    public final byte[] buildBitmapCommand(PrintImage image, boolean forceRegularCommand) {
        try {
            CommandBuffer output = new CommandBuffer();
            try {
                boolean needsRowShift = false;

                if (!this.statusSent) {
                    output.appendBytes(this.controller.commandSet.prepareLine());
                    this.statusSent = true;
                }

                output.appendBytes(this.controller.commandSet.beginBitmap());

                byte[] rasterData = image.bitmap.getImageData();
                int offset = image.alignment;
                int dotSize = this.controller.getDotSize();

                // Rotates when rightRotation is 259, or when forceRegularCommand is set and the
                // base rotation is 259.
                if (this.rightRotation == 259 || (forceRegularCommand && this.rotation == 259)) {
                    needsRowShift = true;
                }

                if (needsRowShift) {
                    rasterData = reverseBitOrder(shiftBitmapRows(rasterData, image.pixelWidth, image.width));

                    if (offset == -2) {
                        output.appendBytes(this.controller.commandSet.alignCenter());
                    } else if (offset == -1) {
                        output.appendBytes(this.controller.commandSet.alignRight());
                    } else if (offset == -3) {
                        output.appendBytes(this.controller.commandSet.alignLeft());
                    } else if (offset >= 0) {
                        int targetX = this.toHorizontalDots(this.recLineWidth) - image.pixelWidth * dotSize - offset;

                        if (targetX < 0) {
                            targetX = 0;
                        }

                        output.appendBytes(this.controller.commandSet.setAbsolutePosition(targetX));
                    } else {
                        throw new PrinterException(106, "Alignment is invalid or too long");
                    }
                } else {
                    if (offset == -2) {
                        output.appendBytes(this.controller.commandSet.alignCenter());
                    } else if (offset == -1) {
                        output.appendBytes(this.controller.commandSet.alignLeft());
                    } else if (offset == -3) {
                        output.appendBytes(this.controller.commandSet.alignRight());
                    } else if (offset >= 0) {
                        output.appendBytes(this.controller.commandSet.setAbsolutePosition(offset));
                    } else {
                        throw new PrinterException(106, "Alignment is invalid or too long");
                    }
                }

                output.appendBytes(this.controller.commandSet.setBitImageMode(0));
                output.appendBytes(this.controller.commandSet.printBitmap(rasterData, image.pixelWidth, image.pixelHeight));
                output.appendBytes(this.controller.commandSet.alignLeft());
                output.appendBytes(this.controller.commandSet.setAbsolutePosition(0));
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                throw new PrinterException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
            }

            return output.getBytes();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Changes the length unit and rescales every stored length from the old unit to the new one.
     * Values outside 1 to 4, or the current mode, are ignored without error.
     */
    public final synchronized void setMapMode(int newMapMode) throws PrinterException {
        if (newMapMode != 1 && newMapMode != 2 && newMapMode != 3 && newMapMode != 4 || newMapMode == this.mapMode) {
            return;
        }

        // Conversions read the old mapMode, so it is replaced only after all of them.
        this.recLineWidth = this.convertToDots(this.mapMode, newMapMode, this.recLineWidth);
        this.lineHeightMin = this.convertToVerticalDots(this.mapMode, newMapMode, this.lineHeightMin);
        this.recLineSpacing = this.convertToVerticalDots(this.mapMode, newMapMode, this.recLineSpacing);

        this.pageModeArea[0] = this.convertToDots(this.mapMode, newMapMode, this.pageModeArea[0]);
        this.pageModeArea[1] = this.convertToVerticalDots(this.mapMode, newMapMode, this.pageModeArea[1]);

        this.pageModePrintArea[0] = this.convertToDots(this.mapMode, newMapMode, this.pageModePrintArea[0]);
        this.pageModePrintArea[1] = this.convertToVerticalDots(this.mapMode, newMapMode, this.pageModePrintArea[1]);
        this.pageModePrintArea[2] = this.convertToDots(this.mapMode, newMapMode, this.pageModePrintArea[2]);
        this.pageModePrintArea[3] = this.convertToVerticalDots(this.mapMode, newMapMode, this.pageModePrintArea[3]);

        this.pageModeHorizontalPosition = this.convertToDots(this.mapMode, newMapMode, this.pageModeHorizontalPosition);
        this.pageModeVerticalPosition = this.convertToVerticalDots(this.mapMode, newMapMode, this.pageModeVerticalPosition);

        this.mapMode = newMapMode;
    }

    /**
     * Requires page mode (station 2) and a non-negative value, kept in mapMode units.
     */
    public final void setPageModeHorizontal(int horizontalPosition) throws PrinterException {
        if (this.pageModeStation != 2 || horizontalPosition < 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        this.pageModeHorizontalPosition = horizontalPosition;
    }

    /**
     * Requires page mode and a direction from 1 to 4.
     */
    public final void setPageModeDirection(int printDirection) throws PrinterException {
        if (this.pageModeStation != 2 || printDirection != 1 && printDirection != 2 && printDirection != 3 && printDirection != 4) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        this.pageModePrintDirection = printDirection;
    }

    /**
     * Parses "x,y,width,height" in mapMode units and accepts it only if it fits inside
     * pageModeArea. With an area of 576,2000, "0,0,576,1000" passes and "100,0,500,10" fails
     * because 100 + 500 exceeds 576.
     */
    public final void setPageModeArea(String pageModeArea) throws PrinterException {
        int[] values = new int[4];
        String[] tokens = null;
        boolean validArea = false;

        if (this.pageModeStation == 2) {
            tokens = pageModeArea.split(",");
            int tokenCount = 0;

            // Tokens after the fourth are ignored; a non-numeric token throws
            // NumberFormatException out of this method.
            for (String token : tokens) {
                values[tokenCount] = Integer.parseInt(token);
                tokenCount++;

                if (tokenCount >= 4) {
                    break;
                }
            }

            // Fewer than four values, or not being in page mode, leaves validArea false and raises
            // 106.
            if (tokenCount == 4) {
                validArea = values[0] >= 0 && this.pageModeArea[0] >= values[0] && values[1] >= 0 && this.pageModeArea[1] >= values[1];

                int offsetX = values[0] + values[2];
                int offsetY = values[1] + values[3];

                if (offsetX < 0 || this.pageModeArea[0] < offsetX || offsetY < 0 || this.pageModeArea[1] < offsetY) {
                    validArea = false;
                }
            }
        }

        if (!validArea) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        this.pageModePrintArea[0] = values[0];
        this.pageModePrintArea[1] = values[1];
        this.pageModePrintArea[2] = values[2];
        this.pageModePrintArea[3] = values[3];
    }

    /**
     * Drains unread input, then writes in packets of up to 3072 bytes, pausing 30 ms before each.
     * After each full 3072 bytes it reads one reply block and raises DeviceException for a
     * non-zero status; 7000 bytes go out as 3072, 3072 and 856.
     */
    protected final void writeBytes(byte[] dataToWrite) throws DeviceException {
        try {
            int blockSize = 256;
            int maxPacketSize = 3072;
            int[] bStatus = new int[2];

            this.connection.buffer = new CommandBuffer();
            this.connection.bufferLength = 0;

            byte[] tempBuffer = new byte[256];

            // drain whatever the device has already sent
            for (int bytesLen = tempBuffer.length; bytesLen > 0; bytesLen = this.connection.read(tempBuffer, bytesLen)) {
            }

            if (dataToWrite != null) {
                int dataLen = dataToWrite.length;
                int offset = 0;
                int totalWritten = 0;
                int sendCount;

                for (; dataLen > 0; dataLen -= sendCount) {
                    try {
                        Thread.sleep(30L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (dataLen >= maxPacketSize) {
                            sendCount = maxPacketSize;
                        } else {
                            sendCount = dataLen;
                        }

                        byte[] temp = new byte[sendCount];
                        System.arraycopy(dataToWrite, offset, temp, 0, sendCount);
                        this.connection.write(temp);
                        totalWritten += sendCount;

                        // The counter is reduced by 3072 after each check, so a check happens once
                        // per 3072 bytes written.
                        if (maxPacketSize <= totalWritten) {
                            byte[] readBuffer = new byte[blockSize];
                            int readBytes = this.connection.read(readBuffer, blockSize);
                            for (int index = 0; index < readBytes; index++) {
                                this.connection.buffer.append(readBuffer[index]);
                            }

                            this.connection.bufferLength += readBytes;
                            if (this.connection.bufferLength > 0) {
                                bStatus[0] = 0;
                                bStatus[1] = 0;
                                bStatus = this.connection.checkStatus(this.connection.buffer.getBytes(), this.connection.bufferLength);
                                this.connection.storePending(this.connection.buffer.getBytes(), this.connection.bufferLength);

                                // Bytes from index bStatus[1] onward stay in the buffer: 10
                                // buffered bytes with bStatus[1] 4 leave 6.
                                int remainingLength = this.connection.bufferLength - bStatus[1];
                                byte[] remaining = new byte[remainingLength];
                                System.arraycopy(this.connection.buffer.getBytes(), bStatus[1], remaining, 0, remainingLength);
                                this.connection.buffer = new CommandBuffer();
                                this.connection.buffer.appendBytes(remaining);
                                this.connection.bufferLength = remainingLength;

                                if (bStatus[0] != 0) {
                                    throw new DeviceException(bStatus[0]);
                                }
                            }
                            totalWritten -= maxPacketSize;
                        }
                    } catch (DeviceException e) {
                        throw e;
                    } catch (Exception e) {
                        // Failures other than DeviceException become device code 1009, which
                        // callers map to 108.
                        throw new DeviceException(1009);
                    }

                    offset += sendCount;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // writeBytes under the name the callers in this class use
    private void writeBytesChecked(byte[] dataToWrite) throws DeviceException {
        writeBytes(dataToWrite);
    }

    /**
     * Requires page mode and a non-negative value, kept in mapMode units.
     */
    public final void setPageModeVertical(int i) throws PrinterException {
        if (this.pageModeStation != 2 || i < 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        this.pageModeVerticalPosition = i;
    }

    /**
     * Prints text on the route set by printMode, rotation and buffering. A null string raises 106
     * on every route; an empty string raises 106 only on the direct route.
     */
    public final void printString(String stringToPrint) throws PrinterException {
        ReceiptFormatter formatter;

        if (stringToPrint == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        this.firstTextPending = true;

        HashMap pendingItem;
        byte[] output;

        if (this.printMode == 1) {
            formatter = new ReceiptFormatter(this.controller.commandSet, this.connection, this.printSilently);
            formatter.setup(this.mapMode, 1, this.allowedSymbols, this.controller, this.encoding);
            formatter.setConfig(this);
            // Collecting mode stores formatted page data in commandBuffer without sending.
            output = formatter.formatPageData(stringToPrint);
            this.commandBuffer.add(output);
        } else if (this.rotation == 258 || this.rotation == 257) {
            String printData = new String(new byte[]{}).concat(stringToPrint);

            pendingItem = new HashMap();
            pendingItem.put("PrintData", printData);
            pendingItem.put("RecLineSpacing", this.recLineSpacing);
            this.pendingTextItems.add(pendingItem);
        } else if (stringToPrint == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        } else if (stringToPrint.length() <= 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        } else {
            formatter = new ReceiptFormatter(this.controller.commandSet, this.connection, this.printSilently);

            // firstTextPending was set just above, so the formatter always receives the current
            // rotation here.
            int useRotation = this.firstTextPending ? this.rotation : 1;
            formatter.setup(this.mapMode, useRotation, this.allowedSymbols, this.controller, this.encoding);
            formatter.setConfig(this);
            output = formatter.formatText(stringToPrint, this.statusSent);

            // While buffering, the text is queued and its print time added; otherwise the delay is
            // replaced by this text's print time and it is sent.
            if (this.buffering && this.firstTextPending) {
                this.firstTextPending = false;
                this.pendingChunks.add(output);
                this.pendingDelayMs += formatter.getPrintTime();
            } else {
                this.pendingDelayMs = formatter.getPrintTime();
                sendData(this, output);
            }

            // Records whether the text ended at line start; the bitmap builders read this to
            // decide on prepareLine.
            this.statusSent = formatter.isAtLineStart();
        }
    }

    /**
     * Writes without waiting for a reply and without logging.
     */
    protected final void sendRawNoWait(byte[] dataToSend) throws PrinterException {
        this.sendDataWait(null, dataToSend, false);
    }

    public final int getMapMode() {
        return this.mapMode;
    }

    /**
     * Returns "width,height", for example "576,2000", in page mode, and an empty string otherwise.
     */
    public final String getPageModeArea() {
        String result = "";

        if (this.pageModeStation == 2) {
            result = this.pageModeArea[0] + "," + this.pageModeArea[1];
        }

        return result;
    }

    public final int getPageModeDescriptor() {
        return this.pageModeDescriptor;
    }

    public final int getPageModeHorizontalPosition() {
        return this.pageModeHorizontalPosition;
    }

    /**
     * Returns "x,y,width,height" in page mode, and an empty string otherwise.
     */
    public final String getPageModePrintArea() {
        String result = "";

        if (this.pageModeStation == 2) {
            result = this.pageModePrintArea[0] + "," + this.pageModePrintArea[1] + "," + this.pageModePrintArea[2] + "," + this.pageModePrintArea[3];
        }

        return result;
    }

    public final int getPageModePrintDirection() {
        return this.pageModePrintDirection;
    }

    public final int getPageModeStation() {
        return this.pageModeStation;
    }

    public final int getPageModeVerticalPosition() {
        return this.pageModeVerticalPosition;
    }

    public final int getRecLineSpacing() {
        return this.recLineSpacing;
    }

    public final int getRecLineWidth() {
        return this.recLineWidth;
    }

    /**
     * Applies the font's entries from the comma tables; a font number past a table's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public final synchronized void setFontSettings(int fontNumber) {
        BaseDevice.parseIntList(this.rotationTable);
        int[] lineHeightTbl = BaseDevice.parseIntList(this.lineSpacingTable);
        int[] charSpacingTbl = BaseDevice.parseIntList(this.charSpacingTable);
        int[] densityTbl = BaseDevice.parseIntList(this.leftMarginTable);
        int[] modeTbl = BaseDevice.parseIntList(this.widthTable);

        this.charFont = densityTbl[fontNumber];

        // The table entry is in unit 1 and converted to mapMode; line spacing is raised to at
        // least this height.
        int lineHeightDots = this.convertToVerticalDots(1, this.mapMode, lineHeightTbl[fontNumber]);
        this.lineHeightMin = lineHeightDots;

        if (lineHeightDots > this.recLineSpacing) {
            this.recLineSpacing = lineHeightDots;
        }

        this.densityIndex = modeTbl[fontNumber];

        int lineSpacingDots = this.toVerticalDots(this.recLineSpacing);
        int recLineWidthDots = this.toHorizontalDots(this.recLineWidth);
        int lineMinDots = this.toVerticalDots(this.lineHeightMin);

        // Recomputes the derived values from the new spacing, and characters per line from the
        // font's charSpacingTable entry.
        this.lineSpacingScale = dotsToPoints(lineSpacingDots);
        this.recCharsPerLine = this.scaleByCodePage(charSpacingTbl[fontNumber]);

        this.calcPosition(recLineWidthDots, lineHeightTbl[0], lineMinDots, lineSpacingDots);
    }

    /**
     * Sends with logging and a reply wait, like the internal paths.
     */
    protected final void sendRawData(byte[] dataToSend) throws PrinterException {
        this.sendData(null, dataToSend);
    }

    /**
     * Sets line spacing in mapMode units. Above 255 vertical dots it becomes 255 dots expressed in
     * mapMode; below lineHeightMin it is raised to lineHeightMin. With 1 unit = 1 dot, 300 becomes
     * 255 and 10 becomes 24 when the minimum is 24.
     */
    public final synchronized void setRecLineSpacing(int desiredLineSpacing) throws PrinterException {
        if (desiredLineSpacing <= 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        if (this.toVerticalDots(desiredLineSpacing) > 255) {
            desiredLineSpacing = this.convertToVerticalDots(1, this.mapMode, 255);
            this.recLineSpacing = desiredLineSpacing;
        } else if (this.lineHeightMin > desiredLineSpacing) {
            this.recLineSpacing = this.lineHeightMin;
        } else {
            this.recLineSpacing = desiredLineSpacing;
        }

        int lineSpacingDots = this.toVerticalDots(this.recLineSpacing);
        int recLineWidthDots = this.toHorizontalDots(this.recLineWidth);
        int lineMinDots = this.toVerticalDots(this.lineHeightMin);
        int[] lineHeightTbl = BaseDevice.parseIntList(this.lineSpacingTable);

        this.lineSpacingScale = dotsToPoints(lineSpacingDots);
        this.calcPosition(recLineWidthDots, lineHeightTbl[0], lineMinDots, lineSpacingDots);
    }

    /**
     * A percentage of 0 means 100, and values outside 0 to 100 raise 106. The command goes out
     * through printString, so it follows the same collecting, queuing and buffering rules as text.
     */
    public final void cutPaper(int cutPercent) throws PrinterException {
        String cutCommand;

        if (!this.supportsCut) {
            throw new PrinterException(106, "The receipt printer does not have paper cutting ability");
        }

        if (cutPercent == 0) {
            cutPercent = 100;
        }

        if (cutPercent < 0 || cutPercent > 100) {
            throw new PrinterException(106, "The invalid percentage was specified");
        }

        // Of the rotations setRotation stores, only 1 and 259 pass this test; for 257 and 258
        // nothing is sent.
        if (this.rotation == 1 || (this.rotation & 259) == 259) {
            cutCommand = "" + cutPercent + "";
            this.printString(cutCommand);
        }
    }

    /**
     * Type 2 sends GS FF and requires bit 2 of cutCapability; type 8 sends FF; other types raise
     * 106.
     */
    public final void formFeed(int cutType) throws PrinterException {
        byte[] output;

        if (cutType == 2) {
            if ((this.cutCapability & 2) != 2) {
                throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            output = new byte[]{0x1d, 0xc};
        } else {
            if (cutType != 8) {
                throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            output = new byte[]{0xc};
        }

        // Buffered output adds a delay estimate; a direct send keeps the current pendingDelayMs.
        if (this.buffering) {
            this.pendingChunks.add(output);
            this.advanceWait(10, 1);
        } else {
            sendData(this, output);
        }
    }

    /**
     * Switches between collecting (1) and direct (3) output. It requires sliceEnabled, page mode
     * and rotation 1. Requesting 2 flushes collected commands but stays in mode 1; 3 flushes and
     * returns to direct; 4 discards them and returns to direct.
     */
    public final void setPrintMode(int requestedPrintMode) throws PrinterException {
        if (!this.sliceEnabled) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        if (this.pageModeStation != 2 || this.rotation != 1) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        int currentPrintMode = this.printMode;

        if (requestedPrintMode == currentPrintMode) {
            return;
        }

        if (requestedPrintMode != 1) {
            if (requestedPrintMode != 2) {
                if (requestedPrintMode != 3 && requestedPrintMode != 4) {
                    return;
                }

                if (requestedPrintMode == 3) {
                    this.sendBufferedCommands();
                }

                // Leaving mode 1 clears the collected commands; requesting 4 while already in mode
                // 3 raises 106.
                if (this.printMode != 3) {
                    this.commandBuffer.removeAllElements();
                    this.printMode = 3;
                } else {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                return;
            }

            // Mode 2 is accepted only while collecting.
            if (currentPrintMode != 1) {
                throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }

            this.sendBufferedCommands();
            this.commandBuffer.removeAllElements();
            return;
        }

        // Entering mode 1 starts with an empty command list.
        this.printMode = requestedPrintMode;
        this.commandBuffer = new Vector();
    }

    /**
     * 11 starts buffering; calling it again while buffering keeps the chunks already collected. 12
     * joins the chunks into one payload and sends it; other values raise 106.
     */
    public final void setBufferMode(int bufferAction) throws PrinterException {
        try {
            if (bufferAction != 11 && bufferAction != 12) {
                throw new PrinterException(106);
            }

            if (bufferAction == 11) {
                if (!this.buffering) {
                    this.buffering = true;
                    this.pendingChunks = new Vector();
                }
                return;
            }

            if (bufferAction != 12) {
                return;
            }

            int chunkCount = this.pendingChunks.size();
            try {
                if (chunkCount > 0) {
                    CommandBuffer flushBuffer = new CommandBuffer();

                    for (int i = 0; i < chunkCount; i++) {
                        flushBuffer.appendBytes((byte[]) this.pendingChunks.elementAt(i));
                    }

                    // pendingDelayMs is still nonzero here, so the single reply wait covers the
                    // estimated time of all buffered output.
                    sendData(this, flushBuffer.getBytes());
                }

                // State is reset only after a successful send; if the send throws, buffering stays
                // on and the chunks are kept.
                this.buffering = false;
                this.pendingFlag = false;
                this.pendingChunks.removeAllElements();
                this.pendingDelayMs = 0L;
            } catch (PrinterException e) {
                throw e;
            } catch (Exception e) {
                throw new PrinterException(111, "The device can not perform the requested operation");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The low 12 bits choose the base rotation; bit 4096 applies it to barcodes and bit 8192 to
     * bitmaps. For 258 | 8192 = 8450: rotation 258, leftRotation 1, rightRotation 258.
     */
    public final void setRotation(int rotationSetting) throws PrinterException {
        int previousRotation = this.rotation;
        int baseRotation = rotationSetting & 4095;

        switch (baseRotation) {
            case 1:
                break;

            default:
                throw new PrinterException(106, "Invalid value specified for rotation");

            case 257:
                if (!this.supportsRotate90) {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;

            case 258:
                if (!this.supportsRotate180) {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;

            case 259:
                break;
        }

        int leftRotationValue = (rotationSetting & 4096) != 0 ? baseRotation : 1;
        int rightRotationValue = (rotationSetting & 8192) != 0 ? baseRotation : 1;

        // Returning to 1 or 259 from another rotation while a line is open sets rotationChanged
        // and treats the line as started.
        if ((baseRotation == 1 || baseRotation == 259) && previousRotation != baseRotation && !this.statusSent) {
            this.rotationChanged = true;
            this.statusSent = true;
        }

        // Queued items are formatted with the previous rotation, because the fields are updated
        // only at the end, and are sent or buffered; pageIndex then restarts at 900.
        if (this.pendingTextItems.size() > 0) {
            ReceiptFormatter formatter = new ReceiptFormatter(this.controller.commandSet, this.connection, this.printSilently);
            formatter.setup(this.mapMode, this.rotation, this.allowedSymbols, this.controller, this.encoding);
            formatter.setConfig(this);
            byte[] pageData = formatter.formatPages(this.pendingTextItems, previousRotation);

            if (this.buffering) {
                this.pendingChunks.add(pageData);
            } else {
                sendData(this, pageData);
            }

            this.pendingTextItems.clear();
            this.pendingTextItems = new ArrayList();
            this.controller.pageIndex = 900;
        }

        this.rotation = baseRotation;
        this.leftRotation = leftRotationValue;
        this.rightRotation = rightRotationValue;
    }

    /**
     * Vertical counterpart of toHorizontalDots, converting from mapMode to unit 1.
     */
    protected final int toVerticalDots(int height) {
        return this.controller.convertVertical(this.mapMode, 1, height);
    }

    /**
     * Returns 0 when neither rotation is supported; otherwise codePage divided by value, for
     * example 936 / 12 = 78. A value of 0 throws ArithmeticException.
     */
    public final int scaleByCodePage(int value) {
        if (!this.supportsRotate180 && !this.supportsRotate90) {
            return 0;
        }

        return Math.round(this.codePage / value);
    }

    /**
     * Does nothing here; being protected and non-final, subclasses can override it.
     */
    protected void onInit() {
    }

    /**
     * Enters page mode (station 2), which the page-mode setters and queuePageModeArea require. The
     * area becomes the line width by codePage converted from unit 1 to mapMode, and the print area
     * is zeroed.
     */
    public final void resetPageMode() {
        this.pageModeStation = 2;
        this.pageModeDescriptor = 10;
        this.pageModeVerticalPosition = 0;
        this.pageModeHorizontalPosition = 0;
        this.pageModePrintDirection = 1;

        this.pageModeArea[0] = this.recLineWidth;
        this.pageModeArea[1] = this.convertToDots(1, this.mapMode, this.codePage);

        this.pageModePrintArea[0] = 0;
        this.pageModePrintArea[1] = 0;
        this.pageModePrintArea[2] = 0;
        this.pageModePrintArea[3] = 0;

        // Controller-only bitmap storage adds 5 to the descriptor, giving 15.
        if (this.bitmapMode == 0) {
            this.pageModeDescriptor |= 5;
        }
    }

    /**
     * Discards collected, buffered and queued output without sending it, returns to direct upright
     * printing, then writes the profile's soft and hard resets.
     */
    public final void resetPrinter() throws PrinterException {
        this.pendingDelayMs = 0L;

        if (this.printMode != 3 || this.commandBuffer.size() > 0) {
            this.printMode = 3;
            this.commandBuffer.removeAllElements();
        }

        if (this.buffering || this.pendingChunks.size() > 0) {
            this.buffering = false;
            this.pendingFlag = false;
            this.pendingChunks.removeAllElements();
        }

        if (this.rotation != 1 || this.pendingTextItems.size() > 0) {
            this.rightRotation = 1;
            this.leftRotation = 1;
            this.rotation = 1;
            this.pendingTextItems.clear();
            this.pendingTextItems = new ArrayList();
        }

        try {
            // When a soft reset exists it is written and followed by a 500 ms pause; if that write
            // fails, the method returns without the hard reset.
            byte[] softResetCommand = this.printerProfile.softReset();
            if (softResetCommand != null) {
                this.writeBytesChecked(softResetCommand);
                this.sleep(500L);
            }
        } catch (DeviceException e) {
            return;
        }

        byte[] hardResetCommand = this.printerProfile.hardReset();

        try {
            // Failures writing the hard reset are ignored.
            this.writeBytesChecked(hardResetCommand);
        } catch (DeviceException e) {
        }
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves unchanged; callers write
        // throw sneakyThrow(t) so the compiler sees their method end there.
        throw (T) thrown;
    }
}
