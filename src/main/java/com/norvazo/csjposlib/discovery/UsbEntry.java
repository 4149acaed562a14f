package com.norvazo.csjposlib.discovery;

/**
 * One printer found by UsbSearcher: the fields of a NetworkEntry plus the revision.
 */
public final class UsbEntry extends NetworkEntry {
	/**
	 * The only field beyond NetworkEntry; null until set.
	 */
	public String revision;
}
