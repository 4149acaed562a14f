/*
 * Abstract base for printer front ends that manage one Connection and report results as integer
 * codes. connectLib builds a PrinterConfig and connects it by network (after a prepare step) or
 * serial. On success it wraps the config in a Connection wired to two per-instance forwarders and
 * to any extra data already set. The forwarders pass incoming data and status to the user's
 * listeners, then to the subclass hooks logDE and logSE. Listeners and extra data may be set
 * before or after connecting.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.escpos.DataEventListener;
import com.norvazo.csjposlib.escpos.StatusListener;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class CsjPosLibBase {
	private static int versionCode=0x000000cb; //2.03
	private static String versionName="2.03";
	
	/**
	 * Port used when connectLib is given no port.
	 */
	private static int defaultPort=9210;
	private static int minTimeout=1000;

	private int networkTimeout=4000;
	private int serialTimeout=8000;
	private int usbTimeout=8000;

	private Connection connection;
	private String lastError="";

	/**
	 * Built once per instance and attached to every new Connection, so callbacks always read this
	 * object's current listeners.
	 */
	private DataEventListener dataEventHandler=new DataEventForwarder(this);
	private StatusListener statusEventHandler=new StatusEventForwarder(this);
	
	/**
	 * Volatile, so that a write here is visible to whatever thread runs the forwarders that read
	 * these fields.
	 */
	volatile DataListener dataListener = null;
	volatile StatusUpdateListener statusUpdateListener = null;
	
	/**
	 * Extra bytes given to each Connection at creation and re-sent by the two-argument
	 * setDataEventCallback.
	 */
	private volatile byte[] dataEventExtra=null;
	
	/**
	 * Called by the forwarders right after the listener, and only when a listener is set.
	 */
	public abstract void logDE(byte b[]);
	public abstract void logSE(int status);

	public int setContext(Context context) {
        int errorCode = 0;
        if (context == null) {
        	errorCode = 1101;
        }
		
		return errorCode;		
	}
	
	public int getVersionCode() {		
		return versionCode;
	}
	
	public String getVersionName() {		
		return versionName;		
	}

	public int connectLib(int interfaceType, UsbDevice usbDevice) {
		lastError="";

		try {
			if (connection != null) {
				return 1001;
			}

			new PrinterConfig((byte) 16);
			// a USB device is always rejected as a bad parameter
			return 1101;
		}
		catch(Exception e) {
			Log.e("CSJPOSLib",e.toString());
			lastError=e.toString();
			disconnectLib();
			return 1104;
		}
	}
			
	public int connectLib(int interfaceType, String address) {		
		return connectLib(interfaceType, address, defaultPort);
	}
	
	/**
	 * Timeouts by interface: 0 uses 4000, 1 and 2 use 8000, 3 uses 8000, and any other value uses
	 * 8000. Type 3 then falls to 1101 in the four-argument overload.
	 */
	public int connectLib(int interfaceType, String address, int port) {
		int timeout;

		switch (interfaceType) {
		case 0:
			timeout=networkTimeout;
			break;
		case 1:			
		case 2:
			timeout=serialTimeout;
			break;
		case 3:
			timeout=usbTimeout;
			break;
		default:
			timeout=8000;
		}
		
		return connectLib(interfaceType, address, port, timeout);
	}

	public int connectLib(int interfaceType, String address, int port, int timeout) {
        int errorCode = 0;
		lastError="";
		
		try {
			if (connection != null) {
				return 1001;
			}				
			
			PrinterConfig config = new PrinterConfig((byte) 16);
			
            if (timeout < minTimeout) {
            	timeout = minTimeout;
            }
            
            try {
				// For type 0, prepare runs before connect with the same address and timeout; a
				// PrinterException from either goes to the detail-code mapping below.
				switch (interfaceType) {
				case 0:
					// network connection using the port
					config.prepare(address, timeout);
					errorCode = config.connect(address, port, timeout);
					break;
				case 1:
					errorCode = config.connect(address, false, timeout);
					break;
				case 2:
					errorCode = config.connect(address, true, timeout);
					break;
				default:
					errorCode = 1101;
				}
	        } catch (PrinterException e) {
	        	if(e.getDetailCode()==60001) {
	        		errorCode = 1004;
	        	}
	        	else if(e.getDetailCode()==60003) {
	        		errorCode = 1005;
	        	} else {
	        		errorCode = 1003;
	        	}	        				
				Log.e("CSJPOSLib",e.getMessage()+" ("+e.getErrorCode()+","+e.getDetailCode()+")");
				lastError=e.getMessage();
			}
	        
			// Listeners and extra data are attached only after a successful connect; a failure
			// leaves connection null, so the call can be retried.
			if (errorCode == 0) {
				connection=new Connection(config);
				connection.setDataListener(dataEventHandler);
	        	connection.setStatusListener(statusEventHandler);
	        	connection.setExtraData(dataEventExtra);
        	}	        	
		}
		catch(Exception e) {
			Log.e("CSJPOSLib",e.toString());
	    	lastError=e.toString();
			disconnectLib();			
	    	errorCode = 1104;
		}		
		return errorCode;		
	}
		
	/**
	 * Drops the connection only when its disconnect returns 0; otherwise connectLib keeps
	 * returning 1001.
	 */
	public int disconnectLib() {
        int errorCode = 0;
        
		try {
			if (connection != null) {
	            errorCode = connection.disconnect();
			}
			else {
				errorCode = 1002;
			}
			
			if (errorCode == 0) { 
				connection = null; 
			}
		}
		catch(Exception e) {
        	Log.e("CSJPOSLib",e.toString());
        	errorCode = 1002;
		}	
		
        return errorCode;
	}
		
	public String getLastError() {
		String msg=lastError;
		lastError="";
		return msg;		
	}
	
	/**
	 * Replaces only the listener; extra data set earlier stays in place.
	 */
	public int setDataEventCallback(DataListener dataListener) {
		this.dataListener=dataListener;		
		return 0;
	}

	/**
	 * Stores extra for future connections and, if connected, passes it to the live connection at
	 * once.
	 */
	public int setDataEventCallback(DataListener dataListener, byte[] extra) {
		this.dataListener=dataListener;
		this.dataEventExtra=extra;
		if (connection!=null) {
			connection.setExtraData(dataEventExtra);
		}
		
		return 0;
	}
	
	public int setStatusUpdateEventCallback(StatusUpdateListener statusUpdateListener) {
		this.statusUpdateListener=statusUpdateListener;
		return 0;
	}
	
}
