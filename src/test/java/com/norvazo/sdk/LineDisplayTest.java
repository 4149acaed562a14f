/*
 * Drives LineDisplay against a loopback TCP server playing the device: a background thread accepts
 * one connection, appends every byte it reads to a shared buffer and answers only the
 * readiness-check packet. Each step checks for a 0 result, then awaits the exact bytes that call
 * produced. await empties the buffer, so the next check sees only new output.
 */
package com.norvazo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvazo.csjposlib.driver.port.Port;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A line display on the network: a TCP server on 127.0.0.1 at the display port (9200) keeps what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class LineDisplayTest {
	/**
	 * The server thread and await share this buffer, and both lock on it.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	@Test
	public void showsTextClearsAndSetsTheCursor() throws Exception {
		try (ServerSocket server = new ServerSocket(9200, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread device = new Thread(() -> keep(server));
			device.start();
			LineDisplay display = new LineDisplay();
			assertEquals(0, display.connect(0, "127.0.0.1"));

			assertEquals(0, display.displayText("TOTAL 12.50"));
			// Three command bytes plus the 11 text bytes make the 14 awaited.
			assertArrayEquals(concat(new byte[]{0x1F, 0x72, 0}, "TOTAL 12.50".getBytes()), await(14));
			// Both clear commands are hidden strings (empty): nothing reaches the display.
			assertEquals(0, display.clearDisplay());
			assertEquals(0, display.setCursorPosition(3, 2));
			assertArrayEquals(new byte[]{0x1F, 0x24, 3, 2}, await(4));
			assertEquals(0, display.setCursorType(1));
			assertArrayEquals(new byte[]{0x1F, 0x43, 1}, await(3));

			assertEquals(0, display.disconnect());
			assertEquals(1002, display.displayText("closed"));
		}
	}

	@Test
	public void packetsCarryTheirTwoByteLengthAndAThreeByteReplyAnswersTheCheck() throws Exception {
		try (ServerSocket server = new ServerSocket(9200, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread device = new Thread(() -> keep(server));
			device.start();
			LineDisplay display = new LineDisplay();
			assertEquals(0, display.connect(0, "127.0.0.1"));
			// Reads the private device field and then its connection field through reflection;
			// setting packetMode before anything is sent frames every later write.
			Port port = ReflectionHelpers.getField(ReflectionHelpers.getField(display, "device"), "connection");
			port.packetMode = true;

			// 0x7F, the length (300) high byte first, 'D' '0', then the data
			assertEquals(0, display.displayData(new byte[300]));
			// 300 is 0x012C, which gives length bytes 1 and 44; 305 counts the 5 header bytes and
			// the 300 data bytes, and only the header is compared.
			assertArrayEquals(new byte[]{127, 1, 44, 'D', '0'}, java.util.Arrays.copyOf(await(305), 5));
			assertEquals(0, display.displayCheck());
			assertEquals(0, display.disconnect());
		}
	}

	// Keeps what comes; answers an empty packet (the readiness check's) with 0x7F 'D' 'T'.
	private void keep(ServerSocket server) {
		try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
			byte[] buf = new byte[256];
			for (int n; (n = in.read(buf)) > 0; ) {
				synchronized (received) {
					received.write(buf, 0, n);
				}
				// The check's packet is 5 bytes with a zero length, and it is recognised only when
				// it arrives alone in one read.
				if (n == 5 && buf[0] == 127 && buf[1] == 0 && buf[2] == 0)
					socket.getOutputStream().write(new byte[]{127, 'D', 'T'});
			}
		} catch (Exception e) {
		}
	}

	// Waits for count bytes and takes them.
	private byte[] await(int count) throws InterruptedException {
		// Polls every 10 ms for up to 3 seconds. On timeout it returns the short buffer without
		// resetting it, so the caller's comparison fails; any extra bytes beyond count are
		// returned too.
		long deadline = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (received) {
				if (received.size() >= count) {
					byte[] all = received.toByteArray();
					received.reset();
					return all;
				}
			}
			Thread.sleep(10);
		}
		synchronized (received) {
			return received.toByteArray();
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
