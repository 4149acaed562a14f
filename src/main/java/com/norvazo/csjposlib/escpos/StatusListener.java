package com.norvazo.csjposlib.escpos;

/**
 * Receives an event device's status changes: 2001 online, 2002 offline.
 */
public interface StatusListener {
	/**
	 * WatchThread calls this on its own thread, once each time the status changes to a new nonzero
	 * value.
	 */
	void onStatusUpdateEvent(int status);
}
