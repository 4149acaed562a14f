package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothDevice;

/**
 * Task that performs printer search (LAN and Bluetooth) in a background thread.
 */
final class SearchTask implements Runnable {

	/** Printer Searcher instance. */
	private PrinterSearcher parent;

	/** Interface type code (0 = network, 1 or 2 = Bluetooth). */
	private int interfaceType;

	/** Search time option (0 to 30). */
	private int searchOption;

	/** Reference to array where to put textual findings (object reference). */
	private String[] data;

	/** Reference to array where to put printer information (object reference). */
	private PrinterInfo[] printerInfo;

	/** Reference to int array where to put found count (object reference). */
	private int[] count;

	/** Returned result code by searching operation. */
	private int resultCode;

	/**
	 * SearchTask.
	 * @param _ps Printer Searcher instance
	 * @param _interfaceType Interface type
	 * @param _searchOption Search time option
	 * @param _data Reference to array where to put textual findings (object reference)
	 * @param _printerInfo Reference to array where to put printer information (object reference)
	 * @param _count Reference to int array where to put found count (object reference)
	 */
	SearchTask(PrinterSearcher _ps, int _interfaceType, int _searchOption, String[] _data, PrinterInfo[] _printerInfo, int[] _count)
	{
		parent = _ps;
		interfaceType = _interfaceType;
		searchOption = _searchOption;
		data = _data;
		printerInfo = _printerInfo;
		count = _count;
	}

	/**
	 * Runs the task; called by thread in separate thread.
	 */
	@Override
	public final void run() { resultCode = searchESCPOSPrinter(); }

	/**
	 * Returns CSJPOS result code of the search.
	 * @return CSJPOS result code associated with the run
	 */
	public final int getResultCode() { return resultCode; }

	/**
	 * Gets the list of printers over the network or Bluetooth, depending on the interface type.
	 * Data are written into data, count, and printerInfo with appropriate size.
	 * @return CSJPOS result code associated to the operation
	 */
	private int searchESCPOSPrinter() {
		// Any search time outside 0 to 30 is rejected with 1101 before any interface is touched.
		if (searchOption < 0 || searchOption > 30) {
			return 1101;
		}

		if (interfaceType == 0) {
			// A network search with time 0 falls through to the final return and gives 1101.
			if (searchOption != 0) {
				return parent.searchAll(searchOption, data, printerInfo, count);
			}
		} else if (interfaceType == 1 || interfaceType == 2) {
			// Time 0 lists already paired devices instead of running discovery; 1505 and 1504 map
			// to 1007 and 1008.
			if (searchOption == 0) {
				// No search time: list the devices without a timed search
				if (parent.context == null) {
					return 1006;
				}
				// The instance is discarded; it is built only for its constructor's side effects
				// on the context before the static getPairedDevices call.
				new BluetoothSearcher(parent.context);
				int[] result = new int[1];
				BluetoothDevice[] devices = BluetoothSearcher.getPairedDevices(result);
				if (result[0] == 1505) {
					return 1007;
				}
				if (result[0] == 1504) {
					return 1008;
				}
				int found = 0;
				for (BluetoothDevice device : devices) {
					// No bounds check: more than 100 paired devices throws
					// ArrayIndexOutOfBoundsException. Unlike searchBluetooth, a null name is
					// stored as is.
					data[found] = device.getAddress();
					printerInfo[found] = new PrinterInfo();
					printerInfo[found].model = "";
					printerInfo[found].address = device.getAddress();
					printerInfo[found].name = device.getName();
					found++;
					// Debug
					device.getAddress();
					device.getName();
					device.getBondState();
					// getBluetoothClass may return null when the device reports no class.
					if (device.getBluetoothClass() != null) {
						device.getBluetoothClass().describeContents();
						device.getBluetoothClass().getDeviceClass();
						device.getBluetoothClass().getMajorDeviceClass();
						device.getBluetoothClass().hashCode();
					}
				}
				count[0] = found;
				if (found > 0) {
					return 0;
				}
				// No paired devices gives 1106, the same code a timed search returns when nothing
				// is found.
				return 1106;
			}
			return parent.searchBluetooth(searchOption, data, printerInfo, count);
		}
		return 1101;
	}

}
