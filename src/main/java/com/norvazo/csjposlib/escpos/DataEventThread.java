/*
 * While the owner's eventRunning flag is set, reads event data from its connection about every 100
 * ms and passes each non-empty block to the data listener, logging any exception and carrying on.
 */
package com.norvazo.csjposlib.escpos;

import android.util.Log;

final class DataEventThread extends Thread
{
	private EventDevice owner;

	public DataEventThread(EventDevice device)
	{
		owner = device;
	}

	@Override
	public final void run() {
		while (owner.eventRunning) {
			try {
				byte[] data = owner.connection.readEventData();
				if ((data.length > 0) && (owner.dataListener != null))
					owner.dataListener.onDataEvent(data);
			} catch (Exception e) {
				Log.e("Event", e.toString());
			}
			try {
				if (owner.eventRunning)
					Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}
}
