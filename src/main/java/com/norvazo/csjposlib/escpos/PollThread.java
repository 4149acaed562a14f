/*
 * Status loop used when the connection is not in packet mode. Every sixth pass it asks checkOnline
 * whether the printer is online and reports 2001 or 2002. Between checks it reads and drops
 * whatever arrives, and after an error it flags the connection for reopening.
 */
package com.norvazo.csjposlib.escpos;

final class PollThread extends Thread
{
	private EventDevice owner;

	public PollThread(EventDevice device)
	{
		owner = device;
	}

	@Override
	public final void run() {
		byte[] buffer = new byte[256];
		// connection has to be reopened
		boolean reconnectNeeded = false;
		int passes = 0;
		// reopening the connection is allowed
		boolean reconnectAllowed = true;
		// printer answered as online at the last check
		boolean online = true;

		while (owner.running)
		{
			try {
				// A reconnect waits until an online check has allowed it again; passes = 4 makes
				// the pass after this one run a check.
				if ((reconnectNeeded) && (reconnectAllowed)) {
					owner.connection.reconnect();
					passes = 4;
					reconnectNeeded = false;
				}

				if (passes++ >= 5)
				{
					passes = 0;
					if (EventDevice.checkOnline(owner)) {
						online = true;
						owner.connection.notifyStatus(2001);
						reconnectAllowed = true;
					}
					else {
						online = false;
						owner.connection.notifyStatus(2002);
						reconnectNeeded = true;
						reconnectAllowed = true;
					}
				}

				if ((reconnectAllowed) && (online)) {
					if (reconnectNeeded)
					{
						// Once online after a failure, sends one zero byte and waits up to ten 200
						// ms rounds for any reply before treating the link as working.
						owner.connection.write(new byte[1]);
						for (int m = 0; (m < 10) && (owner.running); m++) {
							EventDevice.sleepWhileRunning(owner);
							int count = owner.connection.read(buffer, 256);
							if (count > 0) {
								reconnectNeeded = false;
								break;
							}
						}
					}
					else {
						owner.connection.read(buffer, 256);
					}
				}
			} catch (Exception e) {
				owner.connection.notifyStatus(2002);
				reconnectAllowed = false;
				reconnectNeeded = true;
			}
			EventDevice.sleepWhileRunning(owner);
		}
	}
}
