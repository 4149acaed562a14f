package com.norvazo.csjposlib.discovery;

import java.io.Serializable;

/**
 * Stores information about a printer.
 */
public final class PrinterInfo implements Serializable {

	/** Model. */
	public String model = "";
	/** Address (network, serial, mac, etc.). */
	public String address = "";
	/** Device name. */
	public String name = "";
	/** Printer kind. */
	public int kind;
	/** Port or similar usage. */
	public String port;
	/** Serial number. */
	public String serialNumber;

}
