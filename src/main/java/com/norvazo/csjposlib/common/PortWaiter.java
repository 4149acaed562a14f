package com.norvazo.csjposlib.common;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks a device's SNMP agent (SNMPv1 GET of hrDeviceStatus.1, RFC 2790) whether it runs.
 * poll returns 2 when the device answers running(2), 0 when it answers any other state, and -1
 * when no valid answer comes within the time given.
 */
public final class PortWaiter {
	// 1.3.6.1.2.1.25.3.2.1.5.1
	private static final byte[] STATUS_OID = {43, 6, 1, 2, 1, 25, 3, 2, 1, 5, 1};
	private int requestId = 1;

	public int poll(int port, String address, String community, int timeoutMs) {
		// The mask keeps the id non-negative, so its four bytes read back unchanged through
		// readInt's sign extension.
		int id = requestId++ & 0x7FFFFFFF;
		try (DatagramSocket socket = new DatagramSocket()) {
			// SNMPv1 (version 0) message: community, then a GetRequest (0xA0) with request-id,
			// error-status 0, error-index 0 and one varbind of the OID with a NULL value.
			byte[] request = tlv(0x30, concat(tlv(2, new byte[]{0}), tlv(4, community.getBytes("US-ASCII")),
					tlv(0xA0, concat(tlv(2, intBytes(id)), tlv(2, new byte[]{0}), tlv(2, new byte[]{0}),
							tlv(0x30, tlv(0x30, concat(tlv(6, STATUS_OID), tlv(5, new byte[0]))))))));
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), port));
			// A timeout of 0 would make receive wait forever, so 1 ms is the floor.
			socket.setSoTimeout(Math.max(1, timeoutMs));
			byte[] buf = new byte[512];
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			socket.receive(reply);
			// message: version, community, GetResponse (request-id, error-status, error-index, varbinds)
			int[] pos = {0};
			enter(buf, pos, 0x30);
			skip(buf, pos);
			skip(buf, pos);
			enter(buf, pos, 0xA2);
			// A reply carrying another request id, or a nonzero error-status, gives -1.
			if (readInt(buf, pos) != id || readInt(buf, pos) != 0)
				return -1;
			skip(buf, pos);
			enter(buf, pos, 0x30);
			enter(buf, pos, 0x30);
			// Skips the OID; a value that is not an INTEGER throws and so gives -1.
			skip(buf, pos);
			return readInt(buf, pos) == 2 ? 2 : 0;
		} catch (Exception e) {
			// An unknown host, a timeout, a wrong tag or a reply cut short all end here.
			return -1;
		}
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Above 127 the long form 0x82 with two length bytes is used: 300 becomes 82 01 2C.
		if (value.length > 127) {
			out.write(0x82);
			out.write(value.length >> 8);
		}
		out.write(value.length & 0xFF);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] intBytes(int value) {
		return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	// Reads a tag and a length at pos; leaves pos at the value and returns the value's length.
	private static int header(byte[] buf, int[] pos) {
		pos[0]++;
		int len = buf[pos[0]++] & 0xFF;
		// Long form: the low seven bits count the length bytes, so 81 C8 means 200.
		if (len > 127) {
			int n = len & 0x7F;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (buf[pos[0]++] & 0xFF);
		}
		return len;
	}

	private static void enter(byte[] buf, int[] pos, int tag) {
		if ((buf[pos[0]] & 0xFF) != tag)
			throw new IllegalArgumentException("unexpected tag " + buf[pos[0]]);
		header(buf, pos);
	}

	private static void skip(byte[] buf, int[] pos) {
		int len = header(buf, pos);
		pos[0] += len;
	}

	private static int readInt(byte[] buf, int[] pos) {
		if (buf[pos[0]] != 2)
			throw new IllegalArgumentException("not an integer");
		int len = header(buf, pos);
		// Sign-extends from the first value byte: FF reads as -1, 00 80 as 128.
		int value = buf[pos[0]] < 0 ? -1 : 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[pos[0]++] & 0xFF);
		return value;
	}
}
