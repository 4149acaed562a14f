package com.norvazo.csjposlib.escpos;

/**
 * Hands the status that the status thread records on the connection (notifyStatus: 2001 online,
 * 2002 offline) to the status listener, once for each change.
 */
final class WatchThread extends Thread
{
	private EventDevice owner;

	public WatchThread(EventDevice device)
	{
		owner = device;
	}

	@Override
	public final void run() {
		// This starts at 0, so the first nonzero status is always delivered, and a status of 0 is
		// never passed on.
		int delivered = 0;
		while (owner.watchRunning) {
			int status = owner.connection.eventStatus;
			if (status != 0 && status != delivered) {
				delivered = status;
				if (owner.statusListener != null)
					owner.statusListener.onStatusUpdateEvent(status);
			}
			// Interrupts are swallowed. The loop ends only when watchRunning turns false, within
			// about 100 ms of the change.
			try {
				if (owner.watchRunning)
					Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}
}
