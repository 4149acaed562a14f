package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.escpos.EventDevice;

import java.io.ByteArrayOutputStream;

/**
 * The scanner's device: an EventDevice on the link that PrinterConfig opened. Its threads start
 * as soon as it is made (CsjPosLibBase attaches the listeners right after); the online check asks
 * the device's SNMP agent (port 161) at the link's address.
 */
final class Connection extends EventDevice {

	Connection(PrinterConfig config) {
		connection = config.connection;
		connection.eventData = new ByteArrayOutputStream();
		portNumber = 161;
		startThreads();
	}

	public int disconnect() {
		closeConnection();
		return 0;
	}
}
