package com.norvazo.csjposlib.discovery;

/**
 * One printer found by UsbSearcher: the fields of a NetworkEntry plus the revision.
 */
public final class UsbEntry {
	public String model;
	public String address;
	public String name;
	public String port;
	public String serialNumber;
	public String description;
	public String productName;
	public String version;
	public String revision;
}
