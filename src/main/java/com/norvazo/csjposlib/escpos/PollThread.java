package com.norvazo.csjposlib.escpos;

final class PollThread extends Thread
{
	private EventDevice owner;

	public PollThread(EventDevice paramEventDevice)
	{
		owner = paramEventDevice;
	}

	@Override
	public final void run() {
		byte[] arrayOfByte = new byte[256];
		// connection has to be reopened
		boolean bool2 = false;
		int i = 0;
		// reopening the connection is allowed
		boolean bool3 = true;
		// printer answered as online at the last check
		boolean bool4 = true;

		while (owner.running)
		{
			try {
				if ((bool2) && (bool3)) {
					owner.connection.reconnect();
					// After a reconnect, the next pass runs the online check.
					i = 4;
					bool2 = false;
				}

				if (i++ >= 5)
				{
					i = 0;
					if (EventDevice.checkOnline(owner)) {
						bool4 = true;
						owner.connection.notifyStatus(2001);
						bool3 = true;
					}
					else {
						bool4 = false;
						owner.connection.notifyStatus(2002);
						bool2 = true;
						bool3 = true;
					}
				}

				if ((bool3) && (bool4)) {
					if (bool2)
					{
						// After coming back online, one byte is written and up to 10 reads wait
						// for a reply before the link counts as working.
						owner.connection.write(new byte[1]);
						for (int m = 0; (m < 10) && (owner.running); m++) {
							EventDevice.sleepWhileRunning(owner);
							int i2 = owner.connection.read(arrayOfByte, 256);
							if (i2 > 0) {
								bool2 = false;
								break;
							}
						}
					}
					else {
						owner.connection.read(arrayOfByte, 256);
					}
				}
			} catch (Exception localException6) {
				owner.connection.notifyStatus(2002);
				// Reconnecting stays blocked until the next online check succeeds or reports
				// offline.
				bool3 = false;
				bool2 = true;
			}
			EventDevice.sleepWhileRunning(owner);
		}
	}
}
