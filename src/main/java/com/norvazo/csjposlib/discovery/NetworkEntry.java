package com.norvazo.csjposlib.discovery;

/**
 * One printer found by NetworkSearcher (model holds its IP address, address its MAC address).
 */
public class NetworkEntry {
	/**
	 * Every field is a String and stays null until set.
	 */
	public String model;
	public String address;
	public String name;
	public String port;
	public String serialNumber;
	public String description;
	public String productName;
	public String version;
}
