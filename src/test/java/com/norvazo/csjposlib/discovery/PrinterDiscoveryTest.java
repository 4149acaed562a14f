/*
 * Tests how ESCPOSPrinter searches for printers over Bluetooth and over the network, and checks
 * DiscoveryManager's little-endian int reader. The Bluetooth search lists the bonded devices of a
 * shadowed adapter. The network test uses the ip tool to build a namespace linked to the host by a
 * veth pair. It runs NetworkDiscoveryRun in a child JVM inside that namespace, while a thread here
 * answers the UDP queries as the printer. The reply is laid out with DiscoveryManager's own tags
 * and offsets, so it follows any change to that layout.
 */
package com.norvazo.csjposlib.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.norvazo.sdk.CitizenPrinterInfo;
import com.norvazo.sdk.ESCPOSPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryTest {
	/**
	 * Address of the host end of the veth pair. The responder answers from it, and
	 * NetworkDiscoveryRun expects the found printer to carry it.
	 */
	static final String RESPONDER_IP = "10.213.0.1";

	@Test
	public void listsPairedBluetoothPrinter() {
		Context context = ApplicationProvider.getApplicationContext();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The search reads bonded devices, which the shadow adapter only reports while enabled.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:01:90:AB:CD:EF");
		shadowOf(device).setName("CT-S310II");
		// BluetoothClass has no public constructor, so reflection builds one with the imaging
		// major class.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
		BluetoothDevice noClass = adapter.getRemoteDevice("00:01:90:AB:CD:F0"); // reports no Bluetooth class
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(device, noClass)));

		ESCPOSPrinter printer = new ESCPOSPrinter();
		printer.setContext(context);
		int[] result = new int[1];
		// result[0] receives the status code, and found holds one entry per listed device.
		CitizenPrinterInfo[] found = printer.searchCitizenPrinter(1, 0, result);

		assertEquals(0, result[0]);
		// The device without a class is listed too, so both bonded devices come back.
		assertEquals(2, found.length);
		// The order of found is not fixed, so the named device is picked out by address.
		CitizenPrinterInfo ct = found[0].bdAddress.equals("00:01:90:AB:CD:EF") ? found[0] : found[1];
		assertEquals("CT-S310II", ct.deviceName);
		assertEquals("00:01:90:AB:CD:F0", (ct == found[0] ? found[1] : found[0]).bdAddress);
	}

	@Test
	public void replyIntsReadTheirBytesUnsigned() {
		// Bytes 80 FF 34 12 read little-endian give 0x1234FF80. If 0x80 or 0xFF were
		// sign-extended, the upper bytes would turn to FF and the value would differ.
		assertEquals(0x1234FF80, DiscoveryManager.readIntLE(new byte[]{(byte) 0x80, (byte) 0xFF, 0x34, 0x12}, 0));
	}

	/**
	 * The search broadcasts on every non-loopback interface, so it runs (NetworkDiscoveryRun) in a
	 * JVM inside a network namespace of its own, whose only interface is one end of a veth pair;
	 * this test answers at the other end as the printer. No packet leaves the machine. Needs root.
	 */
	@Test
	public void findsNetworkPrinterOverVethPair() throws Exception {
		// The pid keeps the namespace and link names unique per test JVM. "vdh" plus a pid stays
		// within Linux's 15-character limit on interface names.
		long pid = ProcessHandle.current().pid();
		String ns = "lib2disc" + pid, host = "vdh" + pid, peer = "vdp" + pid;
		// Created unbound so address reuse can be set before binding. The socket must be bound
		// before the child JVM starts querying.
		try (DatagramSocket responder = new DatagramSocket(null)) {
			responder.setReuseAddress(true);
			// Port 7303 on every local address, so queries arriving on the host end of the veth
			// pair reach it.
			responder.bind(new InetSocketAddress(7303));
			// Receive returns every 200 ms, so the answering loop can notice the interrupt.
			responder.setSoTimeout(200);
			ip("netns", "add", ns);
			ip("link", "add", host, "type", "veth", "peer", "name", peer, "netns", ns);
			ip("addr", "add", RESPONDER_IP + "/24", "dev", host);
			ip("link", "set", host, "up");
			ip("-n", ns, "addr", "add", "10.213.0.2/24", "dev", peer);
			ip("-n", ns, "link", "set", peer, "up");
			ip("-n", ns, "link", "set", "lo", "up");
			// The default route points to the host end, so traffic from the namespace has a way
			// out.
			ip("-n", ns, "route", "add", "default", "via", RESPONDER_IP);

			Thread answering = new Thread(() -> answerQueries(responder));
			answering.start();
			// The child uses this same java binary and class path, with JIT compilation limited to
			// its first tier.
			List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns,
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path")));
			// Copies the robolectric.* system properties so Robolectric in the child is set up
			// like it is in this JVM.
			for (String name : System.getProperties().stringPropertyNames())
				if (name.startsWith("robolectric."))
					command.add("-D" + name + "=" + System.getProperty(name));
			// JUnitCore exits with 0 only when every test in NetworkDiscoveryRun passes.
			command.addAll(Arrays.asList("org.junit.runner.JUnitCore", NetworkDiscoveryRun.class.getName()));
			Process run = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so the child cannot block on a full output
			// pipe.
			String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int exit = run.waitFor();
			// The interrupt is seen within one 200 ms receive timeout, so the join returns soon
			// after.
			answering.interrupt();
			answering.join();
			// The child's output becomes the failure message.
			assertEquals(output, 0, exit);
		} finally {
			// Deleting the namespace also removes the veth pair, because one of its ends lives
			// inside it.
			ip("netns", "del", ns);
		}
	}

	// The printer's side: answers each query from the namespace with a 180-byte reply.
	private static void answerQueries(DatagramSocket socket) {
		// One buffer is reused for every query. Only the tag at its start is read.
		byte[] buf = new byte[1024];
		while (!Thread.currentThread().isInterrupted()) {
			DatagramPacket query = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(query);
			} catch (SocketTimeoutException e) {
				// A timeout only returns to the interrupt check.
				continue;
			} catch (Exception e) {
				// Any other receive error, such as a closed socket, ends the thread.
				return;
			}
			byte[] tag = Arrays.copyOf(buf, DiscoveryManager.queryTag.length);
			// Packets from any other source, or without the query tag at the start, get no reply.
			if (!query.getAddress().getHostAddress().equals("10.213.0.2") || !Arrays.equals(tag, DiscoveryManager.queryTag))
				continue;
			// A zero-filled reply, with spaces from productOffset up to flagsOffset.
			byte[] reply = new byte[180];
			Arrays.fill(reply, DiscoveryManager.productOffset, DiscoveryManager.flagsOffset, (byte) ' ');
			// The response tag goes at the start, where the search looks for it.
			System.arraycopy(DiscoveryManager.responseTag, 0, reply, 0, DiscoveryManager.responseTagLength);
			// NetworkDiscoveryRun expects these six bytes to come back as the MAC
			// "00:11:22:aa:bb:cc".
			System.arraycopy(new byte[]{0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, 0, reply, DiscoveryManager.macOffset, 6);
			byte[] name = "CT-S4000".getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(name, 0, reply, DiscoveryManager.nameOffset, name.length);
			try {
				// The reply goes to the source address and port of the query.
				socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Runs the ip tool and throws with its combined output on a nonzero exit. Output is read
	 * before waitFor so the process cannot stall.
	 */
	private static void ip(String... args) throws Exception {
		List<String> command = new ArrayList<>(Collections.singletonList("ip"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException(command + ": " + output);
	}
}
