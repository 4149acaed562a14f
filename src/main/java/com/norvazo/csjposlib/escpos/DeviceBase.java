/*
 * Base for printer devices that move raw bytes over the inherited connection. readData gathers a
 * reply until it looks complete or a timeout passes, and writeToDevice sends a command. When the
 * connection is in packet mode, both work with the packet framing. Port errors become
 * PrinterException codes, and closeConnection shuts the port down and drops it once it is no
 * longer alive.
 */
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

	/**
	 * Reads in chunks of up to 1024 bytes, sleeping 5 ms between tries; a negative timeout is
	 * refused, and a timeout of 0 still makes one read. Result code 1010 from the port is ignored
	 * so reading goes on, 1009 becomes 108 and any other code becomes 111.
	 */
	protected final byte[] readData(int timeout) throws PrinterException
	{
		byte[] buffer = new byte[1024];
		byte[] received = new byte[0];

		if (timeout < 0)
			throw new PrinterException(1101);
		long deadline = System.currentTimeMillis() + timeout;
		int total = 0;
		do {
			try {
				int count = connection.read(buffer, 1024);
				if (count > 0) {
					total += count;
					byte[] joined = new byte[total];
					System.arraycopy(received, 0, joined, 0, received.length);
					System.arraycopy(buffer, 0, joined, received.length, count);
					received = joined;
				}

				// A short chunk, or an empty read after some data, ends the reply; a full
				// 1024-byte chunk means more may follow, so the loop goes on.
				if (((count > 0) && (count < 1024)) || ((count == 0) && (total > 0)))
					break;
			} catch (DeviceException e) {
				if (e.getResultCode() == 1009)
					throw new PrinterException(108);
				if (e.getResultCode() != 1010)
					throw new PrinterException(111);
			}

			try
			{
				Thread.sleep(5L);
			} catch (Exception e) {
			}
		}while (System.currentTimeMillis() < deadline);

		if (connection.packetMode) {
			// collect the payloads of all 0x7F 'D' 'T' packets (2-byte big-endian length)
			byte[] payloads = new byte[0];
			int payloadsLength = 0;
			// Stops 4 bytes early so the length bytes at j + 3 and j + 4 are in range. For 7F 44
			// 54 00 02 AA BB the length is 2 and AA BB is kept; a packet whose length runs past
			// the end stops the scan.
			for (int j = 0; j < received.length - 4; j++)
				if ((received[j] == 127) && (received[j + 1] == 68) && (received[j + 2] == 84)) {
					int length = ((received[j + 3] & 0xFF) << 8) + (received[j + 4] & 0xFF);
					j += 5;
					if (length > received.length - j)
						break;
					payloadsLength += length;
					byte[] joined = new byte[payloadsLength];
					System.arraycopy(payloads, 0, joined, 0, payloads.length);
					System.arraycopy(received, j, joined, payloads.length, length);
					// Together with the loop's j++ this moves to the first byte after the payload.
					j += length - 1;
					payloads = joined;
				}
			return payloads;
		}

		return received;
	}

	protected final void writeToDevice(byte[] data) throws PrinterException
	{
		try
		{
			CommandBuffer command = new CommandBuffer();
			// Thrown inside the outer try, so it reaches the caller through rethrowUnchecked
			// unchanged.
			if (data == null) {
				throw new PrinterException(1101);
			}
			try
			{
				if (connection.packetMode)
				{
					command.append(ProtocolConstants.prefix);
					byte[] header = new byte[4];
					// 2-byte big-endian length, as in the replies readData parses
					header[0] = ((byte)(data.length >> 8));
					// For 300 bytes of data the header is 1, 44, 68, 48.
					header[1] = ((byte)data.length);
					header[2] = 68;
					header[3] = 48;
					command.append(header);
				}
				command.append(data);
				connection.write(command.getBytes());
			}
			catch (DeviceException e)
			{
				if (e.getResultCode() == 1009)
					throw new PrinterException(108);
				if (e.getResultCode() == 1010)
					throw new PrinterException(112);
				throw new PrinterException(111);
			}
		}
		catch (Throwable t)
		{
			// The PrinterException passes through as it is.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Shutdown errors are ignored; the field is cleared only when the port reports it is no longer
	 * alive, so a port that stays up is kept.
	 */
	protected final void closeConnection()
	{
		if (connection != null) {
			try {
				if (connection.isAlive())
					connection.shutdown((byte) 8);
			}
			catch (Exception e) {
			}
			if (!connection.isAlive())
				connection = null;
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		// The cast to T is erased at run time, so the original throwable is thrown unchanged,
		// checked or not; the return type only lets callers write throw.
		throw (T) t;
	}
}
