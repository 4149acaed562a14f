package com.norvazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A network scanner: a TCP server on 127.0.0.1 at the scanner port (9210) sends a scan, and an
 * SNMP agent on 127.0.0.1:161 answers the device status (hrDeviceStatus: 2 running, 5 down) that
 * the library polls for the online/offline events. Binding port 161 needs root.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/**
	 * Written by the test thread and read by the SNMP thread for each reply.
	 */
	private volatile int deviceStatus = 2;

	@Test
	public void deliversScanAndOnlineOfflineEvents() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Closing the agent socket at the end makes receive throw, which ends answerStatus.
		try (ServerSocket server = new ServerSocket(9210, 2, local); DatagramSocket agent = new DatagramSocket(new InetSocketAddress(local, 161))) {
			Thread snmp = new Thread(() -> answerStatus(agent));
			snmp.start();
			ByteArrayOutputStream scanned = new ByteArrayOutputStream();
			List<Integer> events = new CopyOnWriteArrayList<>();
			Scanner scanner = new Scanner();
			scanner.setDataEventCallback(data -> {
				synchronized (scanned) {
					scanned.write(data, 0, data.length);
				}
			});
			scanner.setStatusUpdateEventCallback(events::add);
			assertEquals(0, scanner.connect(0, "127.0.0.1"));

			try (Socket device = server.accept(); OutputStream out = device.getOutputStream()) {
				// Event 2001 follows a poll answered with status 2. Only then is the scan sent.
				waitFor(() -> events.contains(2001));
				out.write("4901234567894\r\n".getBytes());
				out.flush();
				waitFor(() -> {
					synchronized (scanned) {
						return scanned.toString().equals("4901234567894\r\n");
					}
				});
				deviceStatus = 5;
				waitFor(() -> events.contains(2002));
				// Online must be the first event, so no offline event came before the status
				// changed.
				assertEquals(Integer.valueOf(2001), events.get(0));
				assertEquals(0, scanner.disconnect());
			}
		}
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	// Answers each GetRequest with a GetResponse whose value is the device status: the request
	// with tag 0xA2 and its NULL value made the INTEGER (each enclosing length grows by one).
	private void answerStatus(DatagramSocket agent) {
		byte[] buf = new byte[512];
		while (!agent.isClosed()) {
			DatagramPacket request = new DatagramPacket(buf, buf.length);
			try {
				agent.receive(request);
			} catch (Exception e) {
				return;
			}
			// The 2-byte NULL (05 00) becomes the 3-byte INTEGER (02 01 status), so the reply is
			// one byte longer. The NULL is left out of the copy.
			byte[] reply = new byte[request.getLength() + 1];
			System.arraycopy(buf, 0, reply, 0, request.getLength() - 2);
			// Every length is a single short-form BER byte, grown in place. This holds only while
			// each length stays under 128.
			reply[1]++;
			// Skips the SEQUENCE header and then the version, e.g. 02 01 00 gives i = 2 + 2 + 1 =
			// 5, the community tag.
			int i = 2 + 2 + reply[3];                     // after the version
			i += 2 + reply[i + 1];                        // after the community
			// 0xA2 is the GetResponse PDU tag, in place of GetRequest's 0xA0.
			reply[i] = (byte) 0xA2;
			reply[i + 1]++;
			i += 2;
			for (int k = 0; k < 3; k++)                   // request-id, error-status, error-index
				i += 2 + reply[i + 1];
			reply[i + 1]++;                               // varbind list
			reply[i + 3]++;                               // varbind
			// Skips the varbind list and varbind headers (4 bytes) and the OID name, landing where
			// the NULL was.
			i += 4 + 2 + reply[i + 5];                    // after the name
			// INTEGER tag 2 and length 1, then the status as a single byte.
			reply[i] = 2;
			reply[i + 1] = 1;
			reply[i + 2] = (byte) deviceStatus;
			try {
				agent.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (Exception e) {
				return;
			}
		}
	}
}
