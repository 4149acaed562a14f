/*
 * Status loop used in packet mode. Each pass holds the connection lock; every sixth pass calls
 * queryStatus and reports 2001 or 2002, and the others read and drop up to 512 bytes. Any error
 * reports 2002 and makes the next pass reopen the connection.
 */
package com.norvazo.csjposlib.escpos;

import android.util.Log;
import com.norvazo.csjposlib.core.port.ProtocolConstants;

final class StatusThread extends Thread
{
	private EventDevice owner;

	public StatusThread(EventDevice device)
	{
		owner = device;
	}

	@Override
	public final void run() {
		byte[] buffer = new byte[512];
		boolean reconnectNeeded = false;
		int passes = 0;

		while (owner.running)
		{
			locked:
			synchronized (owner.connection.lock)
			{
				try {
					// After a reconnect, the packet-mode request with bytes 0, 1, 83, 80, 49 is
					// resent, and passes = 4 makes the pass after this one query the status.
					if (reconnectNeeded) {
						try {
							owner.connection.reconnect();
							if (owner.connection.packetMode) {
								CommandBuffer command = new CommandBuffer();
								command.append(ProtocolConstants.prefix);
								byte[] request = new byte[5];
								request[1] = 1;
								request[2] = 83;
								request[3] = 80;
								request[4] = 49;
								command.append(request);
								owner.connection.write(command.getBytes());
							}

							reconnectNeeded = false;
							passes = 4;
						} catch (Exception e) {
							// waits below, with the lock released
							break locked;
						}
					}
					passes++;
					if (passes > 5) {
						passes = 0;
						if (owner.queryStatus()) {
							owner.connection.notifyStatus(2001);
						}
						else {
							owner.connection.notifyStatus(2002);
						}
					}
					else
					{
						owner.connection.read(buffer, 512);
					}
				} catch (Exception e) { Log.e("Scanner", e.toString());
					owner.connection.notifyStatus(2002);
					reconnectNeeded = true;
				}
			}

			// Sleeps outside the lock so other users of the connection can take it between passes.
			EventDevice.sleepWhileRunning(owner);
		}
	}
}
