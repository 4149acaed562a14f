package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class PrinterCommands implements CommandSet
{
	private static byte[] selectJustification(int paramInt)
	{
		return (new String(new byte[] { 27, 97 }) + paramInt).getBytes();
	}

	private static void checkRange(int paramInt1, int paramInt2, String paramString) throws PrinterException
	{
		if ((paramInt1 < 0) || (paramInt1 > paramInt2))
			throw new PrinterException(7001, paramString + " value specified is incorrect\nValid values 0<=n<=" + paramInt2);
	}

	// Splits a 1-bit bitmap into bands of 24 dot rows, column bytes ordered for ESC * mode 33.
	private static List buildBitImageBands(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws PrinterException
	{
		// Bytes per source row: width rounded up to a multiple of 32 dots, then divided by 8; a
		// 100-dot width gives 16 bytes.
		int i = (paramInt1 + 31) / 32 << 2;
		List localArrayList = new ArrayList();
		// Each band carries 3 bytes per column, with at most 1023 columns; wider input is cut off
		// at the right.
		int j = (paramInt1 <= 1023 ? paramInt1 : 1023) * 3;
		int n = 0;
		// Bit mask for the current column inside its source byte; it restarts at 0x80 every 8
		// columns.
		int m = 128;
		while (n < paramInt2)
		{
			try
			{
				byte[] arrayOfByte = new byte[j];
				for (int i2 = 0; i2 < paramInt1; i2++)
				{
					if (i2 % 8 == 0) {
						m = 128;
					}
					int i3 = n;
					// Three stacked bytes per column make one 24-dot band; the top row goes into
					// the high bit of the first byte.
					for (int i4 = 0; i4 < 3; i4++) {
						int i5 = 0;
						for (int i6 = 7; i6 >= 0; i6--) {
							int i7 = i * i3 + i2 / 8;
							// Rows below the image height or past the end of the data stay as zero
							// bits, so the last band is padded.
							if ((i3 < paramInt2) && (i7 < paramArrayOfByte.length)) {
								i5 += ((paramArrayOfByte[i7] & 0xFF & m) == 0 ? 0 : 1) << i6;
							}
							i3++;
						}
						int i1 = 3 * i2 + i4;
						if (i1 < j)
							arrayOfByte[i1] = (byte)i5;
					}

					m /= 2;
				}

				localArrayList.add(arrayOfByte);
				// Each pass consumes 24 source rows; a 50-row image gives 3 bands.
				n += 24;
			} catch (Exception localException1) {
				throw new PrinterException(106);
			}
		}

		return localArrayList;
	}

	@Override
	public final byte[] setLineSpacing(int paramInt)
	{
		return new byte[] { 27, 51, (byte)paramInt };
	}

	@Override
	public final byte[] setCodePage(int paramInt)
	{
		return new byte[] { 28, 67, (byte)paramInt };
	}

	@Override
	public final byte[] setRightSpacing(int paramInt) throws PrinterException
	{
		checkRange(paramInt, 255, "Right Spacing");
		return new byte[] { 27, 32, (byte)paramInt };
	}

	@Override
	public final byte[] setLeftMargin(int paramInt)
	{
		return new byte[] { 29, 76, (byte)(paramInt % 256), (byte)(paramInt / 256) };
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
		return printAndFeedDots(0);
	}

	@Override
	public final byte[] printRaster(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws PrinterException
	{
		int i;
		// The header keeps the width in bytes and the height in dots; both are limited before they
		// are packed.
		if ((paramInt1 > 8184) || (paramInt2 > 2303)) {
			throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
		}

		// Width in bytes, rounded up to a 4-byte boundary; the data is expected to use the same
		// row stride.
		i = (paramInt1 + 31) / 32 * 4;
		byte[] arrayOfByte = { 29, 118, 48, 0, (byte)(i % 256), (byte)(i / 256), (byte)(paramInt2 % 256), (byte)(paramInt2 / 256) };
		byte[] arrayOfByte2 = new byte[paramArrayOfByte.length + 8];
		i = 0;
		for (int j = 0; j < 8; j++) {
			arrayOfByte2[i] = arrayOfByte[j];
			i++;
		}

		for (int j = 0; j < paramArrayOfByte.length; j++) {
			arrayOfByte2[i] = paramArrayOfByte[j];
			i++;
		}

		return arrayOfByte2;
	}

	@Override
	public final byte[] setCharacterSize(int paramInt1, int paramInt2)
	{
		byte[] arrayOfByte = { 29, 33, 0 };
		if (paramInt1 == 2) arrayOfByte[2] = 16;
		if (paramInt2 == 2) arrayOfByte[2] |= 1;

		String str = new String(arrayOfByte);
		return str.getBytes();
	}

	@Override
	public final byte[] printBitmap(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws PrinterException
	{
		List localList = buildBitImageBands(paramArrayOfByte, paramInt1, paramInt2);
		int i = 0;
		for (int k = 0; k < localList.size(); k++) {
			byte[] arrayOfByte = (byte[])localList.get(k);
			i += arrayOfByte.length + 8;
		}
		byte[] arrayOfByte1 = new byte[i];
		int m = 0;
		for (int j = 0; j < localList.size(); j++) {
			byte[] arrayOfByte = (byte[])localList.get(j);

			// The column count is recovered from the band length, since every column takes 3
			// bytes.
			byte[] arrayOfByte2 = { 27, 42, 33, (byte)(arrayOfByte.length / 3 % 256), (byte)(arrayOfByte.length / 3 / 256) };

			// A zero-dot feed prints the band; the next band is placed right after it.
			byte[] arrayOfByte3 = { 27, 74, 0 };

			for (int n = 0; n < 5; n++) {
				arrayOfByte1[m] = arrayOfByte2[n];
				m++;
			}
			for (int n = 0; n < arrayOfByte.length; n++) {
				arrayOfByte1[m] = arrayOfByte[n];
				m++;
			}
			for (int n = 0; n < 3; n++) {
				arrayOfByte1[m] = arrayOfByte3[n];
				m++;
			}
		}
		return arrayOfByte1;
	}

	@Override
	public final byte[] setCharacterScale(int paramInt1, int paramInt2) throws PrinterException
	{
		// Scales arrive as 1..8 and become 0..7; a value of 0 is left as 0 and means the same as
		// 1.
		if (paramInt2 > 0) {
			paramInt2--;
		}

		if (paramInt1 > 0) {
			paramInt1--;
		}

		checkRange(paramInt1, 7, "Horizontal Scale");
		checkRange(paramInt2, 7, "Vertical Scale");
		// The horizontal factor goes into the high nibble and the vertical one into the low
		// nibble; 2x3 gives 0x12.
		byte b1 = new Integer(paramInt1 << 4).byteValue();
		byte b2 = new Integer(paramInt2).byteValue();
		byte b3 = new Integer(b1 | b2).byteValue();
		if ((b3 < 0) || (b3 > 255))
			throw new PrinterException(7001, "Invalid scale value assigned");
		String str = new String(new byte[] { 29, 33, b3 });
		return str.getBytes();
	}

	@Override
	public final byte[] setMotionUnits(int paramInt1, int paramInt2)
	{
		return new byte[] { 29, 80, (byte)paramInt1, (byte)paramInt2 };
	}

	@Override
	public final byte[] printNvGraphic(int paramInt1, int paramInt2)
	{
		byte[] arrayOfByte = null;
		// Mode 1 picks the short form with a raw image number; any other mode sends the image
		// number as two ASCII digits.
		if (paramInt2 == 1) {
			arrayOfByte = new byte[] { 28, 112, (byte)paramInt1, 0 };
			return arrayOfByte;
		}

		try {
			String str = String.format("%02d", new Object[] { Integer.valueOf(paramInt1) });
			arrayOfByte = str.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
		}

		// Numbers above 99 produce more than two digits, and only the first two are used.
		arrayOfByte = new byte[] { 29, 40, 76, 6, 0, 48, 69, arrayOfByte[0], arrayOfByte[1], 1, 1 };

		return arrayOfByte;
	}

	@Override
	public final byte[] setCut(int paramInt) throws PrinterException
	{
		String str = new String(new byte[] { 29, 86 });
		// Zero is taken as a full cut.
		if (paramInt == 0)
			paramInt = 100;
		if ((paramInt > 0) && (paramInt < 100))
			str = str + "1";
		else if (paramInt == 100)
			str = str + "0";
		else
			throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
		return str.getBytes();
	}

	@Override
	public final byte[] feedAndCut(int paramInt) throws PrinterException
	{
		int i;
		// Zero and 100 pick full cut code 'A', and 1..99 picks partial cut 'B'.
		if ((paramInt == 0) || (paramInt == 100))
			i = 65;
		else if ((paramInt > 0) && (paramInt < 100))
			i = 66;
		else
			throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
		return new byte[] { 29, 86, (byte)i, 0 };
	}

	@Override
	public final byte[] printAndFeedLines(int paramInt) throws PrinterException
	{
		checkRange(paramInt, 255, "Line feed value");
		return new byte[] { 27, 100, (byte)paramInt };
	}

	@Override
	public final byte[] printAndFeedDots(int paramInt)
	{
		return new byte[] { 27, 74, (byte)paramInt };
	}

	@Override
	public final byte[] setFontTypeface(int paramInt) throws PrinterException
	{
		// Only the value modulo 48 is checked, so both 0..2 and the ASCII digits '0'..'2' pass.
		checkRange(paramInt % 48, 2, "Font type face values");
		// The second command uses 0 for face 0 and 2 for any other face.
		int i = paramInt == 0 ? 0 : 2;
		return new byte[] { 27, 77, (byte)paramInt, 28, 40, 65, 2, 0, 48, (byte)i };
	}

	@Override
	public final byte[] setUnderline(int paramInt) throws PrinterException
	{
		// As with the font face, both 0..2 and '0'..'2' pass the check; the decimal text of the
		// value is appended.
		checkRange(paramInt % 48, 2, "Underline thickness");
		String str = new String(new byte[] { 27, 45 });
		str = str + paramInt;
		String str2 = new String(new byte[] { 28, 45 });
		str2 = str2 + paramInt;
		return (str + str2).getBytes();
	}

	@Override
	public final byte[] setCompositeMode(int paramInt) {
		byte[] arrayOfByte1 = { 27, 123 };
		byte[] arrayOfByte2 = { 27, 86 };
		String str;
		switch (paramInt)
		{
		// Each case sets upside-down mode (ESC {) and then rotation (ESC V); other codes return
		// null.
		case 1:
			str = new String(arrayOfByte1) + 0 + new String(arrayOfByte2) + 0;
			break;
		case 257:
			str = new String(arrayOfByte1) + 0 + new String(arrayOfByte2) + 1;
			break;
		case 258:
			str = new String(arrayOfByte1) + 1 + new String(arrayOfByte2) + 1;
			break;
		case 259:
			str = new String(arrayOfByte1) + 1 + new String(arrayOfByte2) + 0;
			break;
		default:
			return null;
		}
		return str.getBytes();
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
	public final byte[] setAbsolutePosition(int paramInt)
	{
		return new byte[] { 27, 36, (byte)(paramInt % 256), (byte)(paramInt / 256) };
	}

	// ESC U n: unidirectional printing on (1) or off (0)
	@Override
	public final byte[] setBitImageMode(int paramInt)
	{
		return new byte[] { 27, 85, (byte)paramInt };
	}
}
