package com.norvazo.csjposlib.escpos;

import android.util.Log;
import com.norvazo.csjposlib.core.port.ProtocolConstants;

final class StatusThread extends Thread
{
	private EventDevice owner;

	public StatusThread(EventDevice paramEventDevice)
	{
		owner = paramEventDevice;
	}

	@Override
	public final void run() {
		byte[] arrayOfByte = new byte[512];
		boolean bool = false;
		int i = 0;

		while (owner.running)
		{
			// Holds the connection lock so reconnects and status queries do not overlap other
			// connection use.
			locked:
			synchronized (owner.connection.lock)
			{
				try {
					if (bool) {
						try {
							owner.connection.reconnect();
							if (owner.connection.packetMode) {
								CommandBuffer 命令 = new CommandBuffer();
								命令.append(ProtocolConstants.prefix);
								byte[] arrayOfByte2 = new byte[5];
								arrayOfByte2[1] = 1;
								arrayOfByte2[2] = 83;
								arrayOfByte2[3] = 80;
								arrayOfByte2[4] = 49;
								命令.append(arrayOfByte2);
								owner.connection.write(命令.getBytes());
							}

							bool = false;
							// Setting the counter to 4 makes the status query run on the next pass
							// after reconnecting.
							i = 4;
						} catch (Exception localException1) {
							// waits below, with the lock released
							break locked;
						}
					}
					i++;
					// Every sixth pass queries the status; other passes only drain incoming data.
					if (i > 5) {
						i = 0;
						if (owner.queryStatus() == true) {
							owner.connection.notifyStatus(2001);
						}
						else {
							owner.connection.notifyStatus(2002);
						}
					}
					else
					{
						owner.connection.read(arrayOfByte, 512);
					}
				} catch (Exception localException3) { Log.e("Scanner", localException3.toString());
					owner.connection.notifyStatus(2002);
					// After any failure, offline is reported and the next pass reconnects.
					bool = true;
				}
			}

			EventDevice.sleepWhileRunning(owner);
		}
	}
}
