/*
 * Runs a blocking printer search. searchESCPOSPrinter starts a SearchTask on a new thread, waits
 * for it, then trims the 100-slot result buffers down to the reported count. The task calls back
 * into searchAll, which runs three searchers side by side and polls them every 300 ms, or into
 * searchBluetooth; both fill the caller's address array, PrinterInfo array and one-element count
 * array. The PrinterInfo list from the latest search sits in a static field that every instance
 * shares and that getFoundPrinters reads. searchAll and searchBluetooth return 1006 until
 * setContext has supplied a context.
 */
package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Searches for Citizen printers using CSJPOSLib (network and Bluetooth).
 * <p>
 * Interface type values: 0 = network, 1 or 2 = Bluetooth.
 */
public final class PrinterSearcher {

    /** Android context used for searching (searches fail while it is null). */
    Context context = null;

    /** All printers found by last search (for internal use or reuse list). */
    private static PrinterInfo[] foundPrinters = null;

    /**
     * Launches the search task and waits for results.
     *
     * @param searchType Interface type (0 = network, 1 or 2 = Bluetooth).
     * @param option     Search time (0 to 30).
     * @return Addresses of the printers found.
     */
    public final synchronized String[] searchPrinter(int searchType, int option) {
        // The one-element array receives the search's result code, which this overload drops, so
        // its callers only get the address list.
        int[] resultInfo = new int[1];
        return searchESCPOSPrinter(searchType, option, resultInfo);
    }

	/**
	 * Perform a search for network or Bluetooth printers, depending on the interface type.
	 * Returns a list of strings if printers are found.
	 * @param _interfaceType Interface type (0 = network, 1 or 2 = Bluetooth)
	 * @param _searchOption Search time (0 to 30)
	 * @param _resultCode Result code (passed by reference as an 'out' parameter)
	 * @return Printers found (empty if none)
	 */
    public final synchronized String[] searchESCPOSPrinter(int _interfaceType, int _searchOption, int[] _resultCode) {
        // Variables to be used by SearchTask
        String[] searchData = new String[100];
        // Both buffers hold 100 entries; searchAll and searchBluetooth copy into them only when
        // all found entries fit.
        PrinterInfo[] _printerInfo = new PrinterInfo[100];
        // The task writes the count here; if it returns early, for example with 1101 when the
        // search time is outside 0 to 30, the count stays 0 and an empty array is returned.
        int[] _count = new int[1];
        String[] ret;

        // Start searching from a separate thread
        SearchTask task = new SearchTask(this, _interfaceType, _searchOption, searchData, _printerInfo, _count);
        Thread thread = new Thread(task);
        // join blocks the caller until the search ends, and since this method is synchronized, a
        // second search on the same instance waits for the first.
        thread.start();

        try {
            thread.join();
            // Reading the code after join is what makes the value set inside the task's run
            // visible to this thread.
            _resultCode[0] = task.getResultCode();
        } catch (InterruptedException e) {
            // An interrupted wait reports 1104; the copy below still runs with the count as it
            // stands.
            _resultCode[0] = 1104;
        }

        // Copy data to smaller arrays
        ret = new String[_count[0]];
        // With a count of 3, only searchData[0..2] reach the returned array.
        System.arraycopy(searchData, 0, ret, 0, _count[0]);

        // This static list is replaced on every search, failed ones included (a count of 0 leaves
        // it empty), and it is shared by all instances.
        foundPrinters = new PrinterInfo[_count[0]];
        System.arraycopy(_printerInfo, 0, foundPrinters, 0, _count[0]);

        return ret;
    }

	/**
	 * Specify a valid context to use
	 * @param _context Context
	 * @return 0
	 */
    public final int setContext(Context _context) {
        context = _context;
        // Always returns 0; the context is read later by searchAll, searchBluetooth and
        // SearchTask.
        return 0;
    }

    final int searchAll(int timeout, String[] _data, PrinterInfo[] _printerInfo, int[] _count) {
        int resultN;
        int resultL;
        int resultU;
        // Each result holder is preset to 2000 before its getFoundIps call; the final check below
        // treats only 0 as success.
        int[] networkResult = { 2000 };
        int[] lanResult = { 2000 };
        int[] usbResult = { 2000 };

        if (context == null) {
            return 1006;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off the search still runs as long as UsbSearcher reports at least one local
        // IPv4 address; only when there are none does it stop with 1104.
        if (!wm.isWifiEnabled()) {
            String[] localAddresses = UsbSearcher.getLocalIpv4Addresses();
            if (localAddresses.length == 0) {
                return 1104;
            }
        }

        // Acquire multicast lock (Android does not support multicasts by default)
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("lock");
        // The lock is acquired only if the app holds CHANGE_WIFI_MULTICAST_STATE; without that
        // permission the search runs without the lock.
        if (context.getPackageManager().checkPermission(android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            multicastLock.acquire();
        }

        // Start searching
        NetworkSearcher ns = new NetworkSearcher();
        DiscoveryManager ds = new DiscoveryManager(context);
        UsbSearcher us = new UsbSearcher();
        // All three searchers get the same timeout value.
        ns.setOption(timeout);
        ds.setOption(timeout);
        us.setOption(timeout);
        resultN = ns.start();
        resultL = ds.start();
        resultU = us.start();
        // A searcher is polled only if its start returned 0; one that failed to start is never
        // waited on.
        boolean network = resultN == 0;
        boolean lan = resultL == 0;
        boolean usb = resultU == 0;
        boolean searching = network | lan | usb;

        // Wait until it finishes
        while (searching) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) { }
            if (network) {
                network = ns.isRunning();
            }
            if (lan) {
                lan = ds.isRunning();
            }
            if (usb) {
                usb = us.isRunning();
            }
            searching = network | lan | usb;
        }

        // Stop searching
        ns.stop();
        ds.stop();
        us.stop();

        // Release multicast lock
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }

        // Get list of addresses
        String[] networkAddresses;
        String[] addresses;
        String[] usbAddresses;
        networkAddresses = ns.getFoundIps(networkResult);
        addresses = ds.getFoundIps(lanResult);
        usbAddresses = us.getFoundIps(usbResult);
        // Addresses are laid out as network, then DiscoveryManager, then USB; with 2, 1 and 3
        // found they fill _data[0..1], [2] and [3..5]; if the total exceeds _data's length nothing
        // is copied, but _count is still set to the total.
        if (_data.length >= (networkAddresses.length + addresses.length + usbAddresses.length)) {
            System.arraycopy(networkAddresses, 0, _data, 0, networkAddresses.length);
            System.arraycopy(addresses, 0, _data, networkAddresses.length, addresses.length);
            System.arraycopy(usbAddresses, 0, _data, networkAddresses.length + addresses.length, usbAddresses.length);
        }
        _count[0] = networkAddresses.length + addresses.length + usbAddresses.length;

        // Create list of printer info
        NetworkEntry[] netInfo = ns.getNetworkEntries();
        DeviceInfo[] devInfo = ds.getDevices();
        UsbEntry[] usbInfo = us.getUsbEntries();
        // NetworkSearcher entries get kind 0, DiscoveryManager entries kind 1 and UsbSearcher
        // entries kind 2.
        PrinterInfo[] networkPI = new PrinterInfo[0];
        if (netInfo != null && netInfo.length > 0) {
            networkPI = new PrinterInfo[netInfo.length];
            for (int i = 0; i < netInfo.length; i++) {
                networkPI[i] = new PrinterInfo();
                networkPI[i].model = netInfo[i].model;
                networkPI[i].address = netInfo[i].address;
                networkPI[i].name = netInfo[i].name;
                networkPI[i].port = netInfo[i].port;
                networkPI[i].serialNumber = netInfo[i].serialNumber;
                networkPI[i].kind = 0;
                // Debug
                String deviceInfoAddress = netInfo[i].address;
                String deviceInfoName = netInfo[i].model;
                String deviceInfoManirPadded = netInfo[i].name.trim();
                String deviceInfodescription = netInfo[i].description;
                String deviceInfoproductName = netInfo[i].productName;
                String deviceInfoserialNumber = netInfo[i].address;
                String deviceInfoversion = netInfo[i].version;
                String deviceInfoport = netInfo[i].port;
            }
        }
        // LAN
        PrinterInfo[] wifiPI = toWifiInfos(devInfo);
        PrinterInfo[] usbPI = toUsbInfos(usbInfo);
        // PrinterInfo entries follow the same order and the same all-or-nothing fit rule as the
        // addresses.
        if (_printerInfo.length >= (networkPI.length + wifiPI.length + usbPI.length)) {
            System.arraycopy(networkPI, 0, _printerInfo, 0, networkPI.length);
            System.arraycopy(wifiPI, 0, _printerInfo, networkPI.length, wifiPI.length);
            System.arraycopy(usbPI, 0, _printerInfo, networkPI.length + wifiPI.length, usbPI.length);
        }

        // Result: success as soon as one of the searches succeeded
        if (networkResult[0] != 0 && lanResult[0] != 0 && usbResult[0] != 0) {
            if (networkResult[0] == 1500 && lanResult[0] == 1500 && usbResult[0] == 1500) {
                return 1106;
            }
            return 1104;
        }

        return 0;
    }

    /**
     * A null or empty input yields an empty array; otherwise one PrinterInfo of kind 2 per entry,
     * in input order.
     */
    private static PrinterInfo[] toUsbInfos(UsbEntry[] usbInfo) {
        PrinterInfo[] usbPI = new PrinterInfo[0];
        if (usbInfo != null && usbInfo.length > 0) {
            usbPI = new PrinterInfo[usbInfo.length];
            for (int i = 0; i < usbInfo.length; i++) {
                usbPI[i] = new PrinterInfo();
                usbPI[i].model = usbInfo[i].model;
                usbPI[i].address = usbInfo[i].address;
                usbPI[i].name = usbInfo[i].name;
                usbPI[i].port = usbInfo[i].port;
                usbPI[i].serialNumber = usbInfo[i].serialNumber;
                usbPI[i].kind = 2;
                // Debug
                String deviceInfoAddress = usbInfo[i].address;
                String deviceInfoName = usbInfo[i].model;
                String deviceInfoManirPadded = usbInfo[i].name.trim();
                String deviceInfoport = usbInfo[i].port;
                String deviceInfodescription = usbInfo[i].description;
                String deviceInfoproductName = usbInfo[i].productName;
                String deviceInfoversion = usbInfo[i].version;
                String deviceInfoserialNumber = usbInfo[i].revision;
                String deviceInfoflags = usbInfo[i].serialNumber;
            }
        }
        return usbPI;
    }

    /**
     * A null or empty input yields an empty array; otherwise one PrinterInfo of kind 1 per
     * DeviceInfo, in input order.
     */
    private static PrinterInfo[] toWifiInfos(DeviceInfo[] devInfo) {
        PrinterInfo[] wifiPI = new PrinterInfo[0];
        if (devInfo != null && devInfo.length > 0) {
            wifiPI = new PrinterInfo[devInfo.length];
            for (int i = 0; i < devInfo.length; i++) {
                wifiPI[i] = new PrinterInfo();
                wifiPI[i].model = devInfo[i].ipAddress;
                wifiPI[i].address = devInfo[i].macString;
                wifiPI[i].name = devInfo[i].deviceName;
                wifiPI[i].port = devInfo[i].serialNumber;
                wifiPI[i].serialNumber = devInfo[i].localInterfaceIp;
                wifiPI[i].kind = 1;
                // Debug
                String deviceInfoAddress = devInfo[i].macString;
                String deviceInfoName = devInfo[i].ipAddress;
                String deviceInfoManirPadded = devInfo[i].deviceName.trim();
                String deviceInfoproductName = devInfo[i].productName;
                String deviceInfodescription = devInfo[i].description;
                String deviceInfoversion = devInfo[i].version;
                String deviceInfoserialNumber = devInfo[i].revision;
                String deviceInfoflags = devInfo[i].serialNumber;
                int deviceInfoMacHi = devInfo[i].flags;
                int deviceInfoMacLo = devInfo[i].state;
                int deviceInfolocalInterfaceIp = devInfo[i].time;
                int deviceInfoSerialNumber = devInfo[i].value;
                int deviceInfomaskAddress = devInfo[i].extra;
            }
        }
        return wifiPI;
    }

	/**
	 * Returns the list of Citizen printer information found by the last search
	 * @return Citizen printer information (empty if none)
	 */
    public static PrinterInfo[] getFoundPrinters() {
        // Never returns null; before any search it returns a fresh empty array, afterwards the
        // stored array itself, so a caller's changes to it are seen by later callers.
        if (foundPrinters != null) {
            return foundPrinters;
        } else {
            return new PrinterInfo[0];
        }
    }

    /**
     * Bluetooth variant of searchAll: the option becomes the searcher's searchTime, and results go
     * into the same caller-owned buffers and count.
     */
    final int searchBluetooth(int _searchOption, String[] _data, PrinterInfo[] _printerInfo, int[] _count) {
        int ret;

        if (context == null) { return 1006; }
        BluetoothSearcher bluetoothSearcher = new BluetoothSearcher(context);
        bluetoothSearcher.searchTime = _searchOption;
        ret = bluetoothSearcher.start();
        // Start codes 1505 and 1504 map to 1007 and 1008; any other nonzero start code skips
        // polling but still collects results below.
        if(ret == 1505) return 1007;
        if(ret == 1504) return 1008;
        boolean flg = (ret == 0);

        while (flg) {
            // Polls every 300 ms until the searcher stops; an interrupt is logged and polling
            // continues.
            try { Thread.sleep(300); } catch (InterruptedException e) { Log.e("searchBluetoothPrinter", e.getMessage()); }
            flg = bluetoothSearcher.isRunning();
        }

        // Get list of Bluetooth devices
        int[] result = new int[1];
        // Preset to 2000; only a 0 written by getFoundAddresses counts as success below.
        result[0] = 2000;
        String[] bluetoothAddresses = bluetoothSearcher.getFoundAddresses(result);
        // Same all-or-nothing copy as in searchAll: if the addresses do not all fit, none are
        // copied, yet the count is still set.
        if (_data.length >= bluetoothAddresses.length) {
            System.arraycopy(bluetoothAddresses, 0, _data, 0, bluetoothAddresses.length);
        }
        _count[0] = bluetoothAddresses.length;

        // Create list of printer info
        BluetoothDevice[] btInfo = bluetoothSearcher.getFoundDevices();
        PrinterInfo[] bluetoothPI = new PrinterInfo[0];
        // Model is left empty and a null address or name becomes "", so the trim below never sees
        // null; kind stays at its default 0 and port and serialNumber stay null.
        if (btInfo != null && btInfo.length > 0) {
            bluetoothPI = new PrinterInfo[btInfo.length];
            for (int i = 0; i < btInfo.length; i++) {
                bluetoothPI[i] = new PrinterInfo();
                bluetoothPI[i].model = "";
                bluetoothPI[i].address = btInfo[i].getAddress();
                if (bluetoothPI[i].address == null) { bluetoothPI[i].address = ""; }
                bluetoothPI[i].name = btInfo[i].getName();
                if (bluetoothPI[i].name == null) { bluetoothPI[i].name = ""; }
                // Debug
                String deviceInfoAddress = bluetoothPI[i].address;
                String deviceInfoName = bluetoothPI[i].model;
                String deviceInfoManirPadded = bluetoothPI[i].name.trim();
            }
        }
        // Copied only when every entry fits, as with the addresses.
        if (_printerInfo.length >= bluetoothPI.length) {
            System.arraycopy(bluetoothPI, 0, _printerInfo, 0, bluetoothPI.length);
        }

        // Result
        if (result[0] != 0) {
            if (result[0] == 1500) {
                return 1106;
            } else {
                return 1104;
            }
        }
        return 0;
    }

}
