package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.log.DeviceLog;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.core.port.DeviceException;
import com.norvazo.csjposlib.core.port.ProtocolConstants;

/**
 * プリンタデバイスの基底クラス。
 *
 */
public abstract class DeviceBase extends BaseDevice
{
	protected String modelName;

	/**
	 * コンストラクタ。
	 */
	public DeviceBase()
	{
		modelName = "";
		new DeviceLog("CSJPOSLibD");
	}

	protected final byte[] readData(int paramInt) throws PrinterException
	{
		byte[] arrayOfByte2 = new byte[1024];
		byte[] arrayOfByte3 = new byte[0];

		if (paramInt < 0)
			throw new PrinterException(1101);
		// The wait is measured in milliseconds from now; zero still allows one read attempt.
		long l = System.currentTimeMillis() + paramInt;
		int k = 0;
		do {
			try {
				int i = connection.read(arrayOfByte2, 1024);
				if (i > 0) {
					k += i;
					byte[] arrayOfByte1 = new byte[k];
					System.arraycopy(arrayOfByte3, 0, arrayOfByte1, 0, arrayOfByte3.length);
					System.arraycopy(arrayOfByte2, 0, arrayOfByte1, arrayOfByte3.length, i);
					arrayOfByte3 = arrayOfByte1;
				}

				// Reading stops on a short read, or on an empty read once some data has come in; a
				// full 1024-byte read keeps reading.
				if (((i > 0) && (i < 1024)) || ((i == 0) && (k > 0)))
					break;
			} catch (DeviceException localDeviceException) {
				if (localDeviceException.getResultCode() == 1009)
					throw new PrinterException(108);
				// Result 1010 is ignored so the loop retries until the deadline passes.
				if (localDeviceException.getResultCode() != 1010)
					throw new PrinterException(111);
			}

			try
			{
				Thread.sleep(5L);
			} catch (Exception localException) {
			}
		}while (System.currentTimeMillis() < l);

		if (connection.packetMode) {
			// collect the payloads of all 0x7F 'D' 'T' packets (2-byte big-endian length)
			byte[] arrayOfByte1 = new byte[0];
			int m = 0;
			for (int j = 0; j < arrayOfByte3.length - 4; j++)
				if ((arrayOfByte3[(j + 0)] == 127) && (arrayOfByte3[(j + 1)] == 68) && (arrayOfByte3[(j + 2)] == 84)) {
					int n = ((arrayOfByte3[(j + 3)] & 0xFF) << 8) + (arrayOfByte3[(j + 4)] & 0xFF);
					j += 5;
					// A packet cut off by the end of the buffer stops parsing; payloads collected
					// before it are kept.
					if (n > arrayOfByte3.length - j)
						break;
					m += n;
					byte[] arrayOfByte4 = new byte[m];
					System.arraycopy(arrayOfByte1, 0, arrayOfByte4, 0, arrayOfByte1.length);
					System.arraycopy(arrayOfByte3, j, arrayOfByte4, arrayOfByte1.length, n);
					// Minus one, because the loop increment moves to the byte after the payload.
					j += n - 1;
					arrayOfByte1 = arrayOfByte4;
				}
			return arrayOfByte1;
		}

		return arrayOfByte3;
	}

	protected final void writeData2(byte[] paramArrayOfByte) throws PrinterException
	{
		try
		{
			CommandBuffer 命令 = new CommandBuffer();
			if (paramArrayOfByte == null) {
				throw new PrinterException(1101);
			}
			try
			{
				if (connection.packetMode)
				{
					命令.append(ProtocolConstants.prefix);
					byte[] arrayOfByte = new byte[4];
					// 2-byte big-endian length, as in the replies readData parses
					arrayOfByte[0] = ((byte)(paramArrayOfByte.length >> 8));
					arrayOfByte[1] = ((byte)paramArrayOfByte.length);
					arrayOfByte[2] = 68;
					arrayOfByte[3] = 48;
					命令.append(arrayOfByte);
				}
				命令.append(paramArrayOfByte);
				connection.write(命令.getBytes());
			}
			catch (DeviceException localDeviceException)
			{
				if (localDeviceException.getResultCode() == 1009)
					throw new PrinterException(108);
				if (localDeviceException.getResultCode() == 1010)
					throw new PrinterException(112);
				throw new PrinterException(111);
			}
		}
		catch (Throwable localThrowable)
		{
			// The PrinterException passes through as it is.
			throw rethrowUnchecked(localThrowable);
		}
	}

	protected final void disconnect2()
	{
		if (connection != null) {
			try {
				if (connection.isAlive())
					connection.shutdown((byte) 8);
			}
			catch (Exception localException) {
			}
			// The connection is dropped only when shutdown really closed it.
			if (!connection.isAlive())
				connection = null;
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable) throws T
	{
		throw (T) paramThrowable;
	}
}
