/*
 * Runs a timed Bluetooth discovery and lists paired devices, reaching the adapter through the
 * application context. start checks the adapter, clears earlier results, registers a receiver for
 * found-device broadcasts and starts discovery. A background thread then sleeps searchTime
 * seconds, cancels discovery, unregisters the receiver and clears running. The receiver adds
 * devices to found under that list's lock, so the getters can copy it while discovery is still
 * going. getPairedDevices is static but needs a searcher to have been constructed first, since
 * only the constructor sets appContext.
 */
package com.norvazo.csjposlib.discovery;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Bluetooth discovery for searchTime seconds, and the list of paired devices. Results: 1505 the
 * device has no Bluetooth adapter, 1504 Bluetooth is off, 1500 nothing found, 1104 discovery did
 * not start.
 */
@SuppressLint("MissingPermission")
public final class BluetoothSearcher {
	/** Context of the last searcher made; getPairedDevices reaches the adapter through it. */
	private static Context appContext;

	/**
	 * Seconds the discovery lasts; the timer thread reads it when it starts sleeping, so it must
	 * be set before start.
	 */
	public int searchTime;
	private final ArrayList<BluetoothDevice> found = new ArrayList<>();
	private volatile boolean running;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				synchronized (found) {
					// A device that is broadcast more than once is kept only once, going by
					// BluetoothDevice equality.
					if (device != null && !found.contains(device))
						found.add(device);
				}
			}
		}
	};

	public BluetoothSearcher(Context context) {
		appContext = context.getApplicationContext();
	}

	private static BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private static int check(BluetoothAdapter adapter) {
		if (adapter == null)
			return 1505;
		return adapter.isEnabled() ? 0 : 1504;
	}

	public final int start() {
		final BluetoothAdapter adapter = adapter();
		int result = check(adapter);
		if (result != 0)
			return result;
		synchronized (found) {
			found.clear();
		}
		appContext.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// If discovery does not start, the receiver is unregistered here, because no timer thread
		// will be started to do it.
		if (!adapter.startDiscovery()) {
			appContext.unregisterReceiver(receiver);
			return 1104;
		}
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt cuts the wait short, but discovery is still cancelled and the
					// receiver unregistered.
					Thread.sleep(searchTime * 1000L);
				} catch (InterruptedException e) {
				}
				adapter.cancelDiscovery();
				appContext.unregisterReceiver(receiver);
				running = false;
			}
		}).start();
		return 0;
	}

	public final boolean isRunning() {
		return running;
	}

	public final BluetoothDevice[] getFoundDevices() {
		synchronized (found) {
			return found.toArray(new BluetoothDevice[0]);
		}
	}

	public final String[] getFoundAddresses(int[] result) {
		BluetoothDevice[] devices = getFoundDevices();
		String[] addresses = new String[devices.length];
		for (int i = 0; i < devices.length; i++)
			addresses[i] = devices[i].getAddress();
		// The result is 1500 for an empty list and 0 otherwise; the addresses keep the order in
		// which the devices were found.
		result[0] = devices.length == 0 ? 1500 : 0;
		return addresses;
	}

	public static BluetoothDevice[] getPairedDevices(int[] result) {
		BluetoothAdapter adapter = adapter();
		result[0] = check(adapter);
		if (result[0] != 0)
			return new BluetoothDevice[0];
		return adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
	}
}
