/*
 * Wraps one CustomerDisplay session behind integer result codes. connectLib builds a
 * PrinterConfig, connects it by network or serial, and on success creates the device with the
 * current encoding. The display methods all need a prior successful connect. Every display method
 * except displayCheck catches its failures: PrinterException is mapped through ErrCode and any
 * other exception becomes 1104. lastError holds the text of the latest connect failure until
 * getLastError reads it. setEncoding may be called before or after connecting.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.error.PrinterException;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public class CsjPosLib {
	private static int versionCode=0x000000cb; //2.03
	private static String versionName="2.03";
	
	/**
	 * Snapshot of the runtime's charsets taken once at class load; setEncoding matches names
	 * against it.
	 */
	private static SortedMap charsets=Charset.availableCharsets(); 
	
	/**
	 * Port used by the two-argument connectLib overload.
	 */
	private static int defaultPort=9200;
	/**
	 * Floor in milliseconds for any timeout reaching the four-argument connectLib.
	 */
	private static int minTimeout=1000;

	private int networkTimeout=4000;
	private int serialTimeout=8000;
	private int usbTimeout=8000;

	/**
	 * The live display session; null means not connected. Display methods return 1002 while it is
	 * null, and connectLib returns 1001 while it is set.
	 */
	private CustomerDisplay device;
	/**
	 * Set by a failed connect; cleared by the next connect attempt or by getLastError.
	 */
	private String lastError="";

	/**
	 * Charset name passed to CustomerDisplay on connect, so an encoding chosen before connecting
	 * still applies.
	 */
	private String encoding="";

	// Maps an exception error code to the library's result code
	private static int ErrCode(int errNo) {
		int errCode;

		// 108 gives 1102 and 111 gives 1104; 106 and every unlisted value give 1101, so
		// ErrCode(999) is 1101.
		switch(errNo) {
		case 106:
			errCode=1101;
			break;
		case 108: 
			errCode=1102; 
			break;
		case 111: 
			errCode=1104; 
			break;
		default: 
			errCode=1101; 
			break;
		}

		return errCode;
	}

	public int getVersionCode() {		
		return versionCode;
	}
	
	public String getVersionName() {		
		return versionName;		
	}
	
	
	/**
	 * Read-once: the message is cleared on return, so a second call without a new failure yields
	 * an empty string.
	 */
	public String getLastError() {
		String msg=lastError;
		lastError="";
		return msg;		
	}
		
	/**
	 * Returns 1101 for a null context and 0 otherwise; the context is not stored.
	 */
	public int setContext(Context context) {		
        int errorCode = 0;
        if (context == null) {
        	errorCode = 1101;
        }
		
		return errorCode;		
	}

	public int connectLib(int interfaceType, UsbDevice usbDevice) {
		lastError="";

		try {
			if (device != null) {
				return 1001;
			}

			new PrinterConfig((byte) 8);
			// a USB device is always rejected as a bad parameter
			return 1101;
		}
		catch(Exception e) {
			// Only reached if building PrinterConfig throws; device is null here, so disconnectLib
			// just returns 1002, which is ignored.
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
	 * Chooses the timeout by interface: 0 uses networkTimeout (4000), 1 and 2 use serialTimeout
	 * (8000), 3 uses usbTimeout (8000), and any other value uses 8000. Type 3 gets a timeout, but
	 * the four-argument overload has no case for it and returns 1101.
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
	
	/**
	 * Connects a fresh PrinterConfig and wraps it in a CustomerDisplay only when the result is 0.
	 * Any non-zero result leaves device null, so the call can simply be repeated.
	 */
	public int connectLib(int interfaceType, String address, int port, int timeout) {
        int errorCode = 0;
		lastError="";
		
		try {
			if (device != null) {
				return 1001;
			}
			
			PrinterConfig config = new PrinterConfig((byte) 8);
			
            // Raises short timeouts to minTimeout, so 200 ms becomes 1000 ms.
            if (timeout < minTimeout) {
            	timeout = minTimeout;
            }
            
            try {
				switch (interfaceType) {
				case 0:
					// network connection using the port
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
	        	// The detail code chooses the result: 60001 gives 1004, 60003 gives 1005, and any
	        	// other detail gives 1003. The message is kept for getLastError.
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
	        
			if (errorCode == 0) {
        		device = new CustomerDisplay(encoding, config);
        	}        	
		}
		catch(Exception e) {
			// Any other failure, including one from the CustomerDisplay constructor, ends in 1104;
			// device is still null, so disconnectLib only returns 1002.
			Log.e("CSJPOSLib",e.toString());
	    	lastError=e.toString();
			disconnectLib();			
	    	errorCode = 1104;
		}		
		return errorCode;		
	}
	
	/**
	 * Clears device only when its disconnect returns 0. A non-zero result keeps the session, so
	 * connectLib keeps returning 1001 until a later disconnect succeeds. Returns 1002 with no
	 * session or when disconnect throws.
	 */
	public int disconnectLib() {
        int errorCode = 0;
        
		try {
			if (device != null) {
	            errorCode = device.disconnect();
			}
			else {
				errorCode = 1002;
			}
			
			if (errorCode == 0) { 
				device = null; 
			}
		}
		catch(Exception e) {
        	Log.e("CSJPOSLib",e.toString());
        	errorCode = 1002;
		}	
		
        return errorCode;
	}
				
	/**
	 * Accepts a name that equals, case-sensitively, a charset's canonical name or, failing that,
	 * one of its aliases. A null or unknown name returns 1101 and changes nothing.
	 */
	public int setEncoding(String encoding) {
		boolean found = false;
		Iterator cursor = charsets.values().iterator();
		while (cursor.hasNext()){
			Charset charset = (Charset)cursor.next();
			if (charset.name().equals(encoding)) {
				found = true;
				break;
			}				
		}		
		
		if (!found) {
			cursor = charsets.values().iterator();
			while (cursor.hasNext()){
				Charset charset = (Charset)cursor.next();
				for (String alias : charset.aliases()) {
					if (alias.equals(encoding)) {
						found = true;
						break;
					}
				}
				
				if (found) { break; }
			}
		}
		
		// A match is applied to a live display at once and also stored, so later connections use
		// it too.
		if (found) {			
			if (device != null) {
				device.setEncoding(encoding);
			}
			this.encoding = encoding;
			return 0;			
		}
		else {
			return 1101;
		}
		
	}
	
	/**
	 * Each display method from here on follows this pattern: 1002 without a session, otherwise the
	 * device's own result, PrinterException mapped through ErrCode, and 1104 for any other
	 * exception.
	 */
	public int setCodePage(int codePage) {			
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setCodePage(codePage);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	public int setInternationalCharacterset(int intl) {
		int errorCode = 0;
				
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setInternationalCharacterset(intl);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	public int blinkDisplay(int cycle) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.blinkDisplay(cycle);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	public int clearDisplayLib(int resv) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.clearDisplay(resv);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}

	/**
	 * Unlike its neighbours this catches nothing, so an exception from displayCheck reaches the
	 * caller.
	 */
	public int displayCheck() {
		int errorCode = 0;
	
		if(device==null) {
			errorCode=1002;
		} else {
			errorCode=device.displayCheck();
		}
				
		return errorCode; 
	}
	
	public int displayData(byte[] b) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.displayData(b);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;		 
	}
			
	public int displayTextLib(String szText, boolean lineClear) {
		int errorCode = 0;
				
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.displayText(szText,lineClear);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;	
	}
	
	public int initializeDisplay() {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.initializeDisplay();			
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;		
	}
	
	public int moveCursor(int direction, int column) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.moveCursor(direction, column);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	/**
	 * result needs at least one element; result[0] carries the status, 0 on success, and the
	 * returned array stays empty on any failure.
	 */
	public byte[] readData(int len, int[] result) {
		byte[] b=new byte[0];
		result[0] = 0;
				
		try {
			if(device==null) {
				result[0] = 1002;
			} else {
				b=device.readBytes(len);
			}
		} catch (PrinterException e) {
			result[0] = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			result[0] = 1104;
		} 
		
		return b;		
	}
	
	public int setCursorPosition(int cur_row, int cur_col) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setCursorPosition(cur_row, cur_col);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 

		return errorCode;
	}
	
	public int setCursorTypeLib(int shape) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setCursorType(shape);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	public int setDisplayConfig(int mode) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setDisplayConfig(mode);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;		
	}
	
	public int setDisplayMode(int mode) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.setDisplayMode(mode);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
	/**
	 * Passes the bytes to the device as given, with the same result codes as the other display
	 * methods.
	 */
	public int writeData(byte[] data) {
		int errorCode = 0;
		
		try {
			if(device==null) {
				errorCode=1002;
			} else {
				errorCode=device.writeData(data);
			}
		} catch (PrinterException e) {
			errorCode = ErrCode(e.getErrorCode());
		} catch (Exception e) {
			errorCode = 1104;
		} 
		
		return errorCode;
	}
	
}
