package com.norvazo.csjposlib.discovery;

/**
 * Searcher with DiscoveryManager's interface (setOption, start, isRunning, stop, getFoundIps).
 * The library holds no query, port or reply format of its own for this searcher, so it sends
 * nothing: start() returns 2000, the status DiscoveryManager keeps until sending starts, which
 * PrinterSearcher counts as a searcher that did not start, and it finds nothing (1500), so the
 * search's result is DiscoveryManager's.
 */
public final class UsbSearcher {
	/** The search time has nothing to time here. */
	public final void setOption(int newTimeoutSec) {
	}

	public final int start() {
		// stop returns the same 2000; nothing was started to stop.
		return 2000;
	}

	public final boolean isRunning() {
		// Always false, so a caller waiting on isRunning stops at once.
		return false;
	}

	public final int stop() {
		return 2000;
	}

	public final String[] getFoundIps(int[] result) {
		// result needs at least one element; it always gets 1500.
		result[0] = 1500;
		return new String[0];
	}

	public final UsbEntry[] getUsbEntries() {
		return new UsbEntry[0];
	}

	/**
	 * The local non-loopback IPv4 addresses, as DiscoveryManager lists them.
	 */
	public static String[] getLocalIpv4Addresses() {
		// Both callers get one list, built in one place.
		return DiscoveryManager.getLocalIpv4Addresses();
	}
}
