package com.norvazo.csjposlib.core.port;

/**
 * Bytes of the packet protocol. Every packet starts with prefix (0x7F), as the replies read in
 * DeviceBase and EventDevice do; two length bytes and a two-letter command follow.
 */
public final class ProtocolConstants {
	/**
	 * Shared by every caller, so the array's contents must not be changed.
	 */
	public static final byte[] prefix = {127};

	private ProtocolConstants() {
	}
}
