package com.norvazo.csjposlib.discovery;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.norvazo.sdk.CitizenPrinterInfo;
import com.norvazo.sdk.ESCPOSPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network search as a program runs it. PrinterDiscoveryTest runs this class in its own JVM
 * inside a network namespace whose one interface is a veth pair to the responder.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiscoveryRun {
	@Test
	public void findsThePrinterThatAnswers() {
		ESCPOSPrinter printer = new ESCPOSPrinter();
		printer.setContext(ApplicationProvider.getApplicationContext());
		int[] result = new int[1];
		// In the namespace the only thing that can answer is the responder at the far end of the
		// veth pair, so exactly one printer is expected.
		CitizenPrinterInfo[] found = printer.searchCitizenPrinter(0, 2, result);
		assertEquals(0, result[0]);
		assertEquals(1, found.length);
		assertEquals(PrinterDiscoveryTest.RESPONDER_IP, found[0].ipAddress);
		// This is the MAC the responder writes into its reply.
		assertEquals("00:11:22:aa:bb:cc", found[0].macAddress);
	}
}
