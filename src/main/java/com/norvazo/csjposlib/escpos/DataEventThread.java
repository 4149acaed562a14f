package com.norvazo.csjposlib.escpos;

import android.util.Log;

final class DataEventThread extends Thread
{
	private EventDevice owner;

	public DataEventThread(EventDevice paramEventDevice)
	{
		owner = paramEventDevice;
	}

	@Override
	public final void run() {
		while (owner.eventRunning) {
			try {
				// Errors are logged and the loop goes on; only clearing eventRunning stops it.
				byte[] arrayOfByte = owner.connection.readEventData();
				if ((arrayOfByte.length > 0) && (owner.dataListener != null))
					owner.dataListener.onDataEvent(arrayOfByte);
			} catch (Exception localException) {
				Log.e("Event", localException.toString());
			}
			try {
				if (owner.eventRunning)
					Thread.sleep(100L);
			} catch (Exception localException) {
			}
		}
	}
}
