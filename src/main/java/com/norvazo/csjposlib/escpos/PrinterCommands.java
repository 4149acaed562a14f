/*
 * Builds ESC/POS command byte arrays for the CommandSet interface; nothing is sent here, and each
 * method returns the bytes for one command or a short run of them. Most methods pack their
 * arguments straight into parameter bytes, some write them as ASCII decimal text, and a few check
 * ranges first and throw PrinterException 7001 with a message. printBitmap and printRaster turn a
 * 1-bit bitmap, whose rows are padded to a multiple of 4 bytes, into bit-image or raster commands.
 */
package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class PrinterCommands implements CommandSet
{
	/**
	 * ESC a with the value appended as decimal text, so 2 becomes the digit character '2'.
	 */
	private static byte[] selectJustification(int justification)
	{
		return (new String(new byte[] { 27, 97 }) + justification).getBytes();
	}

	/**
	 * Accepts 0 to max inclusive.
	 */
	private static void checkRange(int value, int max, String name) throws PrinterException
	{
		if ((value < 0) || (value > max))
			throw new PrinterException(7001, name + " value specified is incorrect\nValid values 0<=n<=" + max);
	}

	// Splits a 1-bit bitmap into bands of 24 dot rows, column bytes ordered for ESC * mode 33.
	private static List buildBitImageBands(byte[] data, int width, int height) throws PrinterException
	{
		// Source rows are padded to whole 32-bit words: width 100 gives (131 / 32) << 2 = 16 bytes
		// per row. Bands hold 3 bytes per column, for at most 1023 columns.
		int rowBytes = (width + 31) / 32 << 2;
		List bands = new ArrayList();
		int bandLength = (width <= 1023 ? width : 1023) * 3;
		int row = 0;
		int mask = 128;
		while (row < height)
		{
			try
			{
				byte[] band = new byte[bandLength];
				// For each column, three bytes cover 24 dot rows from the top, most significant
				// bit first, and rows past the height or past the data stay 0. mask picks the
				// column's bit in its source byte: it restarts at 128 on each byte boundary and
				// halves per column.
				for (int column = 0; column < width; column++)
				{
					if (column % 8 == 0) {
						mask = 128;
					}
					int dotRow = row;
					for (int part = 0; part < 3; part++) {
						int bits = 0;
						for (int bit = 7; bit >= 0; bit--) {
							int source = rowBytes * dotRow + column / 8;
							if ((dotRow < height) && (source < data.length)) {
								bits += ((data[source] & 0xFF & mask) == 0 ? 0 : 1) << bit;
							}
							dotRow++;
						}
						int target = 3 * column + part;
						if (target < bandLength)
							band[target] = (byte)bits;
					}

					mask /= 2;
				}

				bands.add(band);
				row += 24;
			} catch (Exception e) {
				throw new PrinterException(106);
			}
		}

		return bands;
	}

	@Override
	public final byte[] setLineSpacing(int spacing)
	{
		return new byte[] { 27, 51, (byte)spacing };
	}

	@Override
	public final byte[] setCodePage(int codePage)
	{
		return new byte[] { 28, 67, (byte)codePage };
	}

	@Override
	public final byte[] setRightSpacing(int spacing) throws PrinterException
	{
		checkRange(spacing, 255, "Right Spacing");
		return new byte[] { 27, 32, (byte)spacing };
	}

	@Override
	public final byte[] setLeftMargin(int margin)
	{
		// GS L nL nH: 300 gives 44, 1.
		return new byte[] { 29, 76, (byte)(margin % 256), (byte)(margin / 256) };
	}

	@Override
	public final byte[] setDoubleStrikeOn()
	{
		return new byte[] { 27, 71, 1 };
	}

	@Override
	public final byte[] setDoubleStrikeOff()
	{
		return new byte[] { 27, 71, 0 };
	}

	@Override
	public final byte[] setUnderlineOff() throws PrinterException
	{
		return setUnderline(0);
	}

	@Override
	public final byte[] selectQrModel2()
	{
		return new byte[] { 29, 40, 78, 2, 0, 48, 50 };
	}

	@Override
	public final byte[] selectQrModel1()
	{
		return new byte[] { 29, 40, 78, 2, 0, 48, 49 };
	}

	@Override
	public final byte[] setInvertOn()
	{
		return new byte[] { 29, 66, 1 };
	}

	@Override
	public final byte[] setInvertOff()
	{
		return new byte[] { 29, 66, 0 };
	}

	@Override
	public final byte[] alignLeft()
	{
		return selectJustification(0);
	}

	@Override
	public final byte[] alignRight() {
		return selectJustification(2);
	}

	@Override
	public final byte[] alignCenter() {
		return selectJustification(1);
	}

	@Override
	public final byte[] enableKanjiMode()
	{
		return new byte[] { 28, 38 };
	}

	@Override
	public final byte[] setUpsideDownOn() {
		return new byte[] { 27, 123, 1 };
	}

	@Override
	public final byte[] setUpsideDownOff()
	{
		return new byte[] { 27, 123, 0 };
	}

	@Override
	public final byte[] queryPrinterStatus()
	{
		return new byte[] { 16, 20, 8, 1, 3, 20, 1, 6, 2, 8 };
	}

	@Override
	public final byte[] enableAutoStatusBack()
	{
		return new byte[] { 29, 97, 15 };
	}

	@Override
	public final byte[] printBuffer()
	{
		// ESC J 0 prints the buffer without feeding.
		return printAndFeedDots(0);
	}

	@Override
	public final byte[] printRaster(byte[] data, int width, int height) throws PrinterException
	{
		int widthBytes;
		// GS v 0 in normal mode, with the width in bytes and the height in dots as little-endian
		// pairs; width 100 gives 16, 0. data is copied as is, so it must already hold height rows
		// of that many bytes.
		if ((width > 8184) || (height > 2303)) {
			throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
		}

		widthBytes = (width + 31) / 32 * 4;
		byte[] header = { 29, 118, 48, 0, (byte)(widthBytes % 256), (byte)(widthBytes / 256), (byte)(height % 256), (byte)(height / 256) };
		byte[] command = new byte[data.length + 8];
		int pos = 0;
		for (int j = 0; j < 8; j++) {
			command[pos] = header[j];
			pos++;
		}

		for (int j = 0; j < data.length; j++) {
			command[pos] = data[j];
			pos++;
		}

		return command;
	}

	@Override
	public final byte[] setCharacterSize(int width, int height)
	{
		// GS ! with 16 for double width and 1 for double height; any other size leaves that half
		// at normal.
		byte[] command = { 29, 33, 0 };
		if (width == 2) command[2] = 16;
		if (height == 2) command[2] |= 1;

		return new String(command).getBytes();
	}

	@Override
	public final byte[] printBitmap(byte[] data, int width, int height) throws PrinterException
	{
		// Each band becomes ESC * 33 nL nH, its bytes and ESC J 0, so 8 bytes of framing per band.
		// Width 100 and height 50 give bands at rows 0, 24 and 48, each 300 bytes with nL 100, for
		// 924 bytes in all.
		List bands = buildBitImageBands(data, width, height);
		int total = 0;
		for (int k = 0; k < bands.size(); k++) {
			byte[] band = (byte[])bands.get(k);
			total += band.length + 8;
		}
		byte[] command = new byte[total];
		int pos = 0;
		for (int j = 0; j < bands.size(); j++) {
			byte[] band = (byte[])bands.get(j);

			byte[] header = { 27, 42, 33, (byte)(band.length / 3 % 256), (byte)(band.length / 3 / 256) };

			byte[] feed = { 27, 74, 0 };

			for (int n = 0; n < 5; n++) {
				command[pos] = header[n];
				pos++;
			}
			for (int n = 0; n < band.length; n++) {
				command[pos] = band[n];
				pos++;
			}
			for (int n = 0; n < 3; n++) {
				command[pos] = feed[n];
				pos++;
			}
		}
		return command;
	}

	@Override
	public final byte[] setCharacterScale(int horizontal, int vertical) throws PrinterException
	{
		// Scales are given from 1 and sent from 0, and 0 is taken as 1. Horizontal 2 and vertical
		// 3 give (1 << 4) | 2 = 18; after the decrement each must be 0 to 7.
		if (vertical > 0) {
			vertical--;
		}

		if (horizontal > 0) {
			horizontal--;
		}

		checkRange(horizontal, 7, "Horizontal Scale");
		checkRange(vertical, 7, "Vertical Scale");
		byte high = (byte)(horizontal << 4);
		byte low = (byte)vertical;
		byte scale = (byte)(high | low);
		if ((scale < 0) || (scale > 255))
			throw new PrinterException(7001, "Invalid scale value assigned");
		return new String(new byte[] { 29, 33, scale }).getBytes();
	}

	@Override
	public final byte[] setMotionUnits(int horizontal, int vertical)
	{
		return new byte[] { 29, 80, (byte)horizontal, (byte)vertical };
	}

	@Override
	public final byte[] printNvGraphic(int number, int mode)
	{
		byte[] digits = null;
		// Mode 1 gives FS p n 0. Any other mode gives GS ( L with function 69, the number as two
		// zero-padded ASCII digits (5 becomes '0', '5') and scale 1, 1.
		if (mode == 1) {
			return new byte[] { 28, 112, (byte)number, 0 };
		}

		try {
			digits = String.format("%02d", number).getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		return new byte[] { 29, 40, 76, 6, 0, 48, 69, digits[0], digits[1], 1, 1 };
	}

	@Override
	public final byte[] setCut(int percent) throws PrinterException
	{
		String command = new String(new byte[] { 29, 86 });
		// 0 counts as 100. 100 appends the digit '0' and 1 to 99 append '1' to GS V; anything else
		// is refused.
		if (percent == 0)
			percent = 100;
		if ((percent > 0) && (percent < 100))
			command = command + "1";
		else if (percent == 100)
			command = command + "0";
		else
			throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
		return command.getBytes();
	}

	@Override
	public final byte[] feedAndCut(int percent) throws PrinterException
	{
		int function;
		// Same ranges as setCut, but as GS V m n, with m 65 for 0 or 100 and 66 for 1 to 99, and n
		// 0.
		if ((percent == 0) || (percent == 100))
			function = 65;
		else if ((percent > 0) && (percent < 100))
			function = 66;
		else
			throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
		return new byte[] { 29, 86, (byte)function, 0 };
	}

	@Override
	public final byte[] printAndFeedLines(int lines) throws PrinterException
	{
		checkRange(lines, 255, "Line feed value");
		return new byte[] { 27, 100, (byte)lines };
	}

	@Override
	public final byte[] printAndFeedDots(int dots)
	{
		return new byte[] { 27, 74, (byte)dots };
	}

	@Override
	public final byte[] setFontTypeface(int typeface) throws PrinterException
	{
		// The remainder by 48 must be 0 to 2, so both 1 and 49 pass. ESC M takes the value as
		// given, and FS ( A gets face 0 only for typeface 0, otherwise 2.
		checkRange(typeface % 48, 2, "Font type face values");
		int face = typeface == 0 ? 0 : 2;
		return new byte[] { 27, 77, (byte)typeface, 28, 40, 65, 2, 0, 48, (byte)face };
	}

	@Override
	public final byte[] setUnderline(int thickness) throws PrinterException
	{
		// Same remainder check as setFontTypeface. The value is appended as decimal text to both
		// ESC - and FS -, so 1 becomes the character '1'.
		checkRange(thickness % 48, 2, "Underline thickness");
		String escCommand = new String(new byte[] { 27, 45 });
		escCommand = escCommand + thickness;
		String fsCommand = new String(new byte[] { 28, 45 });
		fsCommand = fsCommand + thickness;
		return (escCommand + fsCommand).getBytes();
	}

	@Override
	public final byte[] setCompositeMode(int mode) {
		byte[] upsideDown = { 27, 123 };
		byte[] rotation = { 27, 86 };
		String command;
		// The mode picks the ESC { and ESC V digits: 1 gives 0 and 0, 257 gives 0 and 1, 258 gives
		// 1 and 1, and 259 gives 1 and 0. Any other mode returns null.
		switch (mode)
		{
		case 1:
			command = new String(upsideDown) + 0 + new String(rotation) + 0;
			break;
		case 257:
			command = new String(upsideDown) + 0 + new String(rotation) + 1;
			break;
		case 258:
			command = new String(upsideDown) + 1 + new String(rotation) + 1;
			break;
		case 259:
			command = new String(upsideDown) + 1 + new String(rotation) + 0;
			break;
		default:
			return null;
		}
		return command.getBytes();
	}

	// DLE DC4 8: clears the receive and print buffers
	@Override
	public final byte[] softReset()
	{
		return new byte[] { 16, 20, 8, 1, 3, 20, 1, 6, 2, 8 };
	}

	// ESC @: initializes the printer
	@Override
	public final byte[] hardReset()
	{
		return new byte[] { 27, 64 };
	}

	@Override
	public final byte[] initCommand()
	{
		// Initialization uses the same ESC @ as hardReset.
		return hardReset();
	}

	// LF: ends the line in progress
	@Override
	public final byte[] prepareLine()
	{
		return new byte[] { 10 };
	}

	// ESC 3 24: line spacing of one 24-dot band
	@Override
	public final byte[] beginBitmap()
	{
		return setLineSpacing(24);
	}

	// ESC 2: default line spacing
	@Override
	public final byte[] beginBarcode()
	{
		return new byte[] { 27, 50 };
	}

	// ESC ! 0: plain characters for the human readable text
	@Override
	public final byte[] setBarcodeMode()
	{
		return new byte[] { 27, 33, 0 };
	}

	// ESC $ nL nH: absolute horizontal print position in dots
	@Override
	public final byte[] setAbsolutePosition(int position)
	{
		return new byte[] { 27, 36, (byte)(position % 256), (byte)(position / 256) };
	}

	// ESC U n: unidirectional printing on (1) or off (0)
	@Override
	public final byte[] setBitImageMode(int mode)
	{
		return new byte[] { 27, 85, (byte)mode };
	}
}
