/*
 * Wraps one PrinterDevice connection behind methods that return integer result codes instead of
 * throwing. The connectLib overloads build a PrinterConfig, open a LAN, Bluetooth or USB link,
 * then pick a device class from the config's printer type and initialise it. Every other command
 * forwards to the shared printer field, which is null until a connection succeeds and null again
 * after a successful disconnectLib. Arguments are checked or remapped by the private helpers
 * before forwarding, and a thrown PrinterException is turned into a library code by
 * translateError. The context and encoding are stored per instance, so later connections and
 * printer searches can use them.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.norvazo.csjposlib.model.PrintParams;
import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.discovery.PrinterInfo;
import com.norvazo.csjposlib.discovery.PrinterSearcher;
import com.norvazo.sdk.CitizenPrinterInfo;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public class PrinterLib {

	/**
	 * Returned as-is by getVersionCode and getVersionName; nothing in this class changes either
	 * value.
	 */
	private static int versionCode = 203;
	private static String versionName = "2.03";

	/**
	 * A snapshot of the runtime's charsets, taken once when the class loads; setEncoding checks
	 * names and aliases against it.
	 */
	private static SortedMap charsets = Charset.availableCharsets();

	/**
	 * The port used by the two-argument connectLib; the three- and four-argument forms take the
	 * port as param instead.
	 */
	private static int defaultPort = 9100;
	/**
	 * The floor applied to a connect timeout, so a request of 500 ms becomes 1000 ms.
	 */
	private static int minTimeout = 1000;
	
	/**
	 * These are the default timeouts that the shorter connectLib overloads pick by connection
	 * type. A USB connect uses usbTimeout even when a timeout is passed in explicitly.
	 */
	private int ipTimeout = 4000;
	private int bluetoothTimeout = 8000;
	private int usbTimeout = 8000;
	/**
	 * Needed for USB connections and printer searches; it stays null until setContext receives a
	 * non-null value.
	 */
	private Context context = null;
	/**
	 * Set by failed connects and cleared by getLastError, so each message is reported once.
	 */
	private String lastError = "";
	/**
	 * Kept even while disconnected, so each newly created device is built with the last encoding
	 * that setEncoding accepted.
	 */
	private String encoding = "";
	/**
	 * The live device; null means not connected, and most commands return 1002 in that case.
	 */
	private PrinterDevice printer;

	// Maps 0/1/2 to the internal alignment codes; other negative values are invalid.
	private static int mapAlignment(int alignment) {
		// Values of 3 and above pass through unchanged. For example, 0 gives -1, 2 gives -3, 5
		// gives 5 and -4 gives 1101, and callers test for 1101 to reject the argument.
		switch (alignment) {
		case 0:
			return -1;

		case 1:
			return -2;

		case 2:
			return -3;

		default:
			if (alignment < 0)
				return 1101;
			break;
		}

		return alignment;
	}

	// -11 stands for "no offset"; any other negative offset is invalid.
	private static int checkOffset(int offset) {
		// This test has to come before the general negative test, because -11 is itself negative.
		// For example, -11 stays -11, -5 gives 1101 and 40 stays 40.
		if (offset == -11) {
			return -11;
		} else if (offset < 0) {
			return 1101;
		} else {
			return offset;
		}
	}

	/**
	 * Uses the same mapping as mapAlignment: 0, 1 and 2 become -1, -2 and -3, other non-negative
	 * values pass through, and negatives give 1101. In this class it is applied to the alignment
	 * arguments of the bitmap methods.
	 */
	private static int mapDensity(int density) {
		switch (density) {
		case 0:
			return -1;

		case 1:
			return -2;

		case 2:
			return -3;

		default:
			if (density < 0)
				return 1101;
			break;
		}

		return density;
	}

	// Maps the error and detail codes of a PrinterException to a library result code.
	private static int translateError(int statusCode, int printerModel) {
		// Callers pass the exception's error code first and its detail code second. For example,
		// (108, any) gives 1102 and (114, 203) gives 1202.
		switch (statusCode) {
		case 108:
			return 1102;

		case 109:
			return 1103;

		case 111:
			return 1104;

		case 112:
			return 1105;

		// Only error 114 looks at the second argument. An unlisted detail such as (114, 999)
		// breaks out of the inner switch and ends at 1101, as does any unlisted error code.
		case 114:
			switch (printerModel) {
			case 201:
				return 1201;

			case 203:
				return 1202;

			case 206:
				return 1204;

			case 207:
				return 1203;
			}

			break;
		}

		return 1101;
	}


    /**
     * Resets the device and returns 0. It returns 1002 when not connected, the translated code on
     * a PrinterException, and 1104 on any other exception.
     */
    public int clearOutput()
    {
        try
        {
            if(printer != null) {
                printer.resetPrinter();
            }
            else {
                return 1002;
            }
        }
        catch(PrinterException exception)
        {
        	return translateError(exception.getErrorCode(), exception.getDetailCode());
        } catch (Exception exception) {
        	return 1104;
        }
        return 0;
    }


    /**
     * Uses the same result pattern as clearOutput, but calls queuePageModeArea on the device.
     */
    public int clearPrintArea()
    {
        try
        {
            if(printer != null) {
            	printer.queuePageModeArea();
            }
            else {
                return 1002;
            }
        }
        catch(PrinterException exception)
        {
        	return translateError(exception.getErrorCode(), exception.getDetailCode());
        } catch (Exception exception) {
        	return 1104;
        }
        return 0;
    }


    /**
     * Connects over USB to the given device. Any type other than 3 leaves the result at its
     * starting 1101, and nothing is opened.
     */
    public int connectLib(int type, UsbDevice usbDevice)
    {
        // Cleared first so that getLastError reports only this attempt's failure.
        lastError = "";

        try {
            // An existing connection is kept and 1001 is returned; call disconnectLib before
            // connecting again.
            if(printer != null) {
                return 1001;
            }

            PrinterConfig config = new PrinterConfig((byte) 1);
            int rtnValue = 1101;
            switch (type) {
            case 3:
                try {
                    rtnValue = config.connectUsb(context, usbDevice, usbTimeout);
                } catch (PrinterException printerException) {
                    // Detail 60001 gives 1004, detail 60003 gives 1005, and any other detail gives
                    // 1003.
                    rtnValue = printerException.getDetailCode() != 60001 ? ((printerException.getDetailCode() != 60003) ? 1003 : 1005) : 1004;
                    Log.e("CSJPOSLib", printerException.getMessage() + " (" + printerException.getErrorCode() + "," + printerException.getDetailCode() + ")");
                    lastError = printerException.getMessage();
                }
                break;
            }

            // A device object is created only after the link reports 0. A config.printerType of 2
            // selects the connection class named here, and any other value selects ThermalPrinter.
            if(rtnValue == 0)
            {
                if(config.printerType == 2)
                    printer = new CitizenPrinterConnection(encoding, config);
                else
                    printer = new ThermalPrinter(encoding, config);
                try
                {
                    // If initialisation or the page-mode reset throws, the opened link is closed
                    // through disconnectLib and the caller gets 1003.
                    printer.initPrinter();
                    printer.resetPageMode();
                }
                catch(PrinterException printerException)
                {
                    disconnectLib();
                    rtnValue = 1003;
                }
            }

            return rtnValue;
        } catch (Exception exception) {
            // Any unexpected exception is logged and kept for getLastError. The link is then
            // dropped and 1104 is returned from the end of the method.
            Log.e("CSJPOSLib", exception.toString());
            lastError = exception.toString();
            disconnectLib();
        }
        return 1104;
    }


    /**
     * Uses defaultPort and the timeout configured for the type: 0 for LAN, 1 and 2 for Bluetooth,
     * and 3 for USB. Unknown types get 8000, and then the four-argument form rejects them with
     * 1101.
     */
    public int connectLib(int type, String target)
    {
        int timeout = 0;
        switch (type) {
        case 0:
            timeout = ipTimeout;
            break;
        case 1:
        case 2:
            timeout = bluetoothTimeout;
            break;
        case 3:
            timeout = usbTimeout;
            break;
        default:
            timeout = 8000;
        }

        return connectLib(type, target, defaultPort, timeout);
    }


    /**
     * Chooses the timeout the same way as the two-argument form and passes param on as the port.
     */
    public int connectLib(int type, String target, int param)
    {
        int timeout = 0;
        switch (type) {
        case 0:
            timeout = ipTimeout;
            break;
        case 1:
        case 2:
            timeout = bluetoothTimeout;
            break;
        case 3:
            timeout = usbTimeout;
            break;
        default:
            timeout = 8000;
        }

        return connectLib(type, target, param, timeout);
    }


    /**
     * The main connect path for LAN (type 0), Bluetooth (types 1 and 2, which differ only in the
     * boolean passed to connectBluetooth) and USB (type 3). Any other type keeps the initial 1101.
     */
    public int connectLib(int type, String target, int param, int timeout)
    {
        int result = 1101;
        lastError = "";

        try
        {
            if(printer != null) {
                return 1001;
            }

            PrinterConfig config = new PrinterConfig((byte) 1);

            // For example, a timeout of 300 is raised to minTimeout, 1000.
            if(timeout < minTimeout) {
            	timeout = minTimeout;
            }

            switch (type) {
            case 0:
                try
                {
                    result = config.connectLan(target, param, timeout);
                }
                catch(PrinterException printerException)
                {
                    // Uses the same detail-code mapping as the USB overload: 60001 gives 1004,
                    // 60003 gives 1005, and anything else gives 1003.
                    result = printerException.getDetailCode() != 60001 ? ((printerException.getDetailCode() != 60003) ? 1003 : 1005) : 1004;
                    Log.e("CSJPOSLib", printerException.getMessage() + " (" + printerException.getErrorCode() + "," + printerException.getDetailCode() + ")");
                    lastError = printerException.getMessage();
                }
                break;
            case 1:
                try
                {
                    result = config.connectBluetooth(target, false, timeout);
                }
                catch(PrinterException printerException)
                {
                    result = printerException.getDetailCode() != 60001 ? ((printerException.getDetailCode() != 60003) ? 1003 : 1005) : 1004;
                    Log.e("CSJPOSLib", printerException.getMessage() + " (" + printerException.getErrorCode() + "," + printerException.getDetailCode() + ")");
                    lastError = printerException.getMessage();
                }
                break;
            case 2:
                try
                {
                    result = config.connectBluetooth(target, true, timeout);
                }
                catch(PrinterException printerException)
                {
                    result = printerException.getDetailCode() != 60001 ? ((printerException.getDetailCode() != 60003) ? 1003 : 1005) : 1004;
                    Log.e("CSJPOSLib", printerException.getMessage() + " (" + printerException.getErrorCode() + "," + printerException.getDetailCode() + ")");
                    lastError = printerException.getMessage();
                }
                break;
            case 3:
                try
                {
                    // USB ignores target, param and the timeout argument; it passes a null device
                    // and the usbTimeout field.
                    result = config.connectUsb(context, null, usbTimeout);
                }
                catch(PrinterException printerException)
                {
                    result = printerException.getDetailCode() != 60001 ? ((printerException.getDetailCode() != 60003) ? 1003 : 1005) : 1004;
                    Log.e("CSJPOSLib", printerException.getMessage() + " (" + printerException.getErrorCode() + "," + printerException.getDetailCode() + ")");
                    lastError = printerException.getMessage();
                }
                break;
            }
            // Uses the same device selection and initialisation as the USB overload; a failed
            // initialisation closes the link and returns 1003.
            if(result == 0)
            {
                if(config.printerType == 2)
                    printer = new CitizenPrinterConnection(encoding, config);
                else
                    printer = new ThermalPrinter(encoding, config);
                try
                {
                    printer.initPrinter();
                    printer.resetPageMode();
                }
                catch(PrinterException printerException)
                {
                    disconnectLib();
                    result = 1003;
                }
            }
        }
        catch (Exception exception)
        {
            // Any other exception is logged, stored for getLastError, the link is dropped, and the
            // result becomes 1104.
            Log.e("CSJPOSLib", exception.toString());
            lastError = exception.toString();
            disconnectLib();
            result = 1104;
        }

        return result;
    }


    public int cutPaper(int type) {
    	
        // Accepts types -1 to -4 and 0 to 100. For example, -5 and 101 return 1101 without
        // touching the device.
        if(type != -4 && type != -3 &&
           type != -2 && type != -1 &&
           (type < 0 || 100 < type)) {
            return 1101;
        }

        int result = 1104;
        try
        {
            if(printer != null)
            {
                // The four negative types send fixed byte sequences through printString, turned
                // into a String with the platform default charset. Non-negative types go to the
                // device's cutPaper.
                if(type == -1) {
	                printer.printString((new String(new byte[] {
	                    0x1b, 0x7c, 0x50
	                })));
                }
                else if(type == -2) {
	                printer.printString((new String(new byte[] {
	                    0x1b, 0x7c, 0x39, 0x30, 0x50
	                })));
                }
                else if(type == -3) {
	                printer.printString((new String(new byte[] {
	                    0x1b, 0x7c, 0x66, 0x50
	                })));
                }
                else if(type == -4) {
	                printer.printString((new String(new byte[] {
	                    0x1b, 0x7c, 0x39, 0x30, 0x66, 0x50
	                })));
                }
                else {
                    printer.cutPaper(type);
                }

                result = 0;
            }
            else
            {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
            result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch (Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Returns the device's own disconnect result, or 1002 when there was no device.
     */
    public int disconnectLib()
    {
        try
        {
            int result = 1002;
            if(printer != null) {
                result = printer.disconnect();
            }
            // The field is cleared only on a 0 result. After a failed disconnect the device stays
            // set, and connectLib keeps returning 1001.
            if(result == 0) {
                printer = null;
            }

            return result;
        }
        catch(Exception exception)
        {
            // An exception leaves the field unchanged and reports 1002.
            Log.e("CSJPOSLib", exception.toString());
        }

        return 1002;
    }


    /**
     * This is a read-and-clear: a second call straight afterwards returns an empty string.
     */
    public String getLastError()
    {
        String error = lastError;
        lastError = "";

        return error;
    }


    /**
     * Falls back to 1 both when not connected and when the device throws, so those cases look the
     * same as a real value of 1.
     */
    public int getMapMode() {
    	try
    	{
    		if(printer != null) {
    			return printer.getMapMode();
    		}
    	}
    	catch(Exception exception)
    	{
    	}

    	return 1;
    }


    /**
     * The page-mode getters return the device's value. When disconnected, or when the device
     * throws, they return a default instead: an empty string for strings and 0 for ints.
     * Exceptions are swallowed.
     */
    public String getPageModeArea()
    {
        try
        {
        	if(printer != null) {
        		return printer.getPageModeArea();
        	}
        }
        catch(Exception exception)
        {
        }

        return "";
    }


    public int getPageModeDescriptor()
    {
        try
        {
        	if(printer != null) {
        		return printer.getPageModeDescriptor();
        	}
        }
        catch(Exception exception)
        {
        }

        return 0;
    }


    public int getPageModeHorizontalPosition()
    {
    	try
    	{
    		if(printer != null) {
    			return printer.getPageModeHorizontalPosition();
    		}
    	}
    	catch(Exception exception)
    	{
    	}

    	return 0;
    }


    public String getPageModePrintArea()
    {
        try
        {
        	if(printer != null) {
        		return printer.getPageModePrintArea();
        	}
        }
        catch(Exception exception)
        {
        }

        return "";
    }


    public int getPageModePrintDirection()
    {
        try
        {
        	if(printer != null) {
        		return printer.getPageModePrintDirection();
        	}
        }
        catch(Exception exception)
        {
        }

        return 0;
    }


    public int getPageModeStation()
    {
        try
        {
        	if(printer != null) {
        		return printer.getPageModeStation();
        	}
        }
        catch(Exception exception)
        {
        }

        return 0;
    }


    public int getPageModeVerticalPosition()
    {
    	try
    	{
    		if(printer != null) {
    			return printer.getPageModeVerticalPosition();
    		}
    	}
    	catch(Exception exception)
    	{
    	}

    	return 0;
    }


    public int getRecLineSpacing()
    {
        try
        {
        	if(printer != null) {
        		return printer.getRecLineSpacing();
        	}
        }
        catch(Exception exception)
        {
        }

        return 0;
    }


    /**
     * Unlike the other getters, this one falls back to 1 rather than 0.
     */
    public int getRecLineWidth()
    {
        try
        {
        	if(printer != null) {
        		return printer.getRecLineWidth();
        	}
        }
        catch(Exception exception)
        {
        }

        return 1;
    }


    public int getVersionCode()
    {
        return versionCode;
    }


    public String getVersionName()
    {
        return versionName;
    }


    /**
     * The type goes unchanged to the device's formFeed; on success the result is 0 rather than a
     * device value.
     */
    public int markFeed(int type)
    {
        int rtnValue;

        try {
            if (printer != null) {
                printer.formFeed(type);
                return 0;
            }
            else {
                return 1002;
            }
        }
        catch(PrinterException printerException) {
            rtnValue = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch (Exception exception) {
            rtnValue = 1104;
        }

        return rtnValue;
    }


    /**
     * Returns the device's own openDrawer result; pin and delay are not checked here.
     */
    public int openDrawer(int pin, int delay)
    {
        int result;

        try {
            if (printer != null) {
                result = printer.openDrawer(pin, delay);
            }
            else {
                return 1002;
            }
        }
        catch(PrinterException printerException) {
            result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch (Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * The mode goes unchanged to setPrintMode. A thrown PrinterException is translated,
     * and anything else gives 1104.
     */
    public int pageModePrint(int mode)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
            	// The mode is not checked here, so any range check happens only inside
            	// setPrintMode.
            	printer.setPrintMode(mode);
            	result = 0;
            }
            else
            {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
            result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch (Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Maps the caller's symbology code to the device's code, and several inputs can share one
     * output. For example, 103 and 105 both become 103, 104 and 106 both become 104, and 112
     * becomes 123.
     */
    public int printBarCode(String target, int type, int height, int width, int align, int hriPosition)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                int id = 0;
                // Any type not listed returns 1101 before alignment or the HRI position is looked
                // at.
                switch (type) {
                case 101:
                    id = 101;
                    break;
                case 102:
                    id = 102;
                    break;
                case 103:
                case 105:
                    id = 103;
                    break;
                case 104:
                case 106:
                    id = 104;
                    break;
                case 107:
                    id = 106;
                    break;
                case 108:
                    id = 107;
                    break;
                case 109:
                    id = 108;
                    break;
                case 110:
                    id = 109;
                    break;
                case 111:
                    id = 110;
                    break;
                case 112:
                    id = 123;
                    break;
                case 131:
                    id = 131;
                    break;
                case 132:
                    id = 132;
                    break;
                case 135:
                    id = 135;
                    break;
                case 136:
                    id = 136;
                    break;
                default:
                    return 1101;
                }

                int alignment = mapAlignment(align);
                if(alignment == 1101) {
                    return alignment;
                }
                int hri = -11;
                // HRI positions 0, 1 and 2 map to -11, -12 and -13; anything else returns 1101.
                switch (hriPosition) {
                case 0:
                    hri = -11;
                    break;
                case 1:
                    hri = -12;
                    break;
                case 2:
                    hri = -13;
                    break;
                default:
                    return 1101;
                }

                // Height and width are passed on without checks here.
                printer.printBarcodeFull(target, id, height, width, alignment, hri);

                result = 0;
            }
            else
            {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * The short forms fill in -11 for the offset, which checkOffset keeps as its no-offset value,
     * and 0 for the flag.
     */
    public int printBitmapLib(Bitmap bitmap, int alignment) {
    	return printBitmapLib(bitmap, -11, alignment, 0);
    }


    public int printBitmapLib(Bitmap bitmap, int offset, int alignment) {
    	return printBitmapLib(bitmap, offset, alignment, 0);
    }


    /**
     * Prints an in-memory Bitmap after the offset passes checkOffset and the alignment value
     * passes mapDensity; either failing returns 1101.
     */
    public int printBitmapLib(Bitmap bitmap, int offset, int alignment, int flag)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                offset = checkOffset(offset);
                if(offset == 1101) {
					return offset;
				}
                int nvEditScale = mapDensity(alignment);
                if(nvEditScale == 1101) {
					return nvEditScale;
				}

            	// Halftone is off only when bits 4 to 7 of the flag equal 2. For example, flag
            	// 0x28 turns it off, while 0x18 and 0 keep it on.
            	boolean isHalftone = ((flag & 0xf0) != 32);

            	// The low four bits keep 8 or 2 as they are; every other value, including 0 and
            	// combinations such as 0xA, becomes 1.
            	int maskedFlag = flag & 0xf;
            	if(maskedFlag == 8) {
            		maskedFlag = 8;
            	}
            	else if(maskedFlag == 2) {
            		maskedFlag = 2;
            	}
            	else {
            		maskedFlag = 1;
            	}

                printer.printBitmap(bitmap, offset, nvEditScale, maskedFlag, isHalftone);

                result = 0;
            } else {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int printBitmapLib(String fileName, int alignment) {
    	return printBitmapLib(fileName, -11, alignment, 0);
    }


    public int printBitmapLib(String fileName, int offset, int alignment) {
    	return printBitmapLib(fileName, offset, alignment, 0);
    }


    /**
     * Uses the same checks and flag decoding as the Bitmap overload, but hands the file name to
     * printTextBitmap.
     */
    public int printBitmapLib(String fileName, int offset, int alignment, int flag)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                offset = checkOffset(offset);
                if(offset == 1101) {
					return offset;
				}

                int nvEditScale = mapDensity(alignment);
                if(nvEditScale == 1101) {
					return nvEditScale;
				}

            	boolean isHalftone = ((flag & 0xf0) != 32);

            	int maskedFlag = flag & 0xf;
            	if(maskedFlag == 8) {
            		maskedFlag = 8;
            	}
            	else if(maskedFlag == 2) {
            		maskedFlag = 2;
            	}
            	else {
            		maskedFlag = 1;
            	}

                printer.printTextBitmap(fileName, offset, nvEditScale, maskedFlag, isHalftone);

                result = 0;
            } else {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int printBitmapLib(byte data[], int alignment) {
    	return printBitmapLib(data, -11, alignment, 0);
    }


    public int printBitmapLib(byte data[], int offset, int alignment) {
    	return printBitmapLib(data, offset, alignment, 0);
    }


    public int printBitmapLib(byte data[], int offset, int alignment, int flag)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                offset = checkOffset(offset);
                if(offset == 1101) {
					return offset;
				}

                int nvEditScale = mapDensity(alignment);
                if(nvEditScale == 1101) {
					return nvEditScale;
				}

                // The halftone test is the same as in the other overloads: off only when bits 4 to
                // 7 equal 2.
                boolean isHalftone = ((flag & 0xf0) != 32);

            	// Unlike the other overloads, this tests the low bits one at a time: bit 1 first,
            	// then 2, then 8. For example, 0x0A gives 2, 0x09 gives 1, 0x08 gives 8, and 0
            	// keeps the default 1.
            	int maskedFlag = 1;
                if((flag & 0x1) == 1) {
            		maskedFlag = 1;
                }
                else if((flag & 0x2) == 2) {
                	maskedFlag = 2;
            	}
                else if((flag & 0x8) == 8) {
                	maskedFlag = 8;
            	}


                printer.printRawBitmap(data, offset, nvEditScale, maskedFlag, isHalftone);

                result = 0;
            } else {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }

    /**
     * Passes the raw bytes through and returns the device's own result.
     */
    public int printData(byte data[])
    {
        int result = 1104;
        try
        {
            if(printer != null) {
                result = printer.printData(data);
            } else {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Only symbologies 133, 134 and 137 are accepted; any other type returns 1101.
     * Alignment is validated first.
     */
    public int printGS1DataBarStacked(String data, int type, int width, int height, int align)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                int alignValue = mapAlignment(align);
                if(alignValue == 1101) {
                    return alignValue;
                }
                int symbology = 0;
                switch (type) {
                    case 133:
                        symbology = 133;
                        break;

                    case 134:
	                    symbology = 134;
	                    break;

	                case 137:
	                    symbology = 137;
	                    break;

	                default:
	                    return 1101;
                }
                if(symbology == 1101) {
                    return 1101;
                }

                // Width and height are passed unchecked, in that order, together with the mapped
                // alignment.
                printer.printBarcodeWithAlign(data, symbology, width, height, alignValue);

                result = 0;
            } else {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * The number is not checked here; the result is the device's own.
     */
    public int printNVBitmap(int number)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
				result = printer.printNVBitmap(number);
			}
			else {
				result = 1002;
			}
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Sends the string unchanged; the result is 0 once printString returns.
     */
    public int printNormal(String target)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                printer.printString(target);
                result = 0;
            } else {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }

    /**
     * Only the alignment is checked. Type, columns, rows, module width and callback go unchanged
     * to printPdf417.
     */
    public int printPDF417(String target, int type, int columns, int rows, int moduleWidth, int callback, int align)
    {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                int alignment = mapAlignment(align);
                if(alignment == 1101) {
                    return alignment;
                }

                printer.printPdf417(target, type, columns, rows, moduleWidth, callback, alignment);

                result = 0;
            }
            else
            {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }

    /**
     * Font, style, width and alignment are forwarded unchanged, and the device's result is
     * returned.
     */
    public int printPaddingText(String text, int font, int style, int width,
            int align)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
				result = printer.printPaddingText(text, font, style, width, align);
			}
			else {
				result = 1002;
			}
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * The align argument is the alignment, 0/1/2 as in mapAlignment; version and model are
     * passed unchanged.
     */
    public int printQRCode(String target, int version, int model, int align) {
        int result = 1104;
        try
        {
            if(printer != null)
            {
                // An alignment outside 0 to 2 that is still non-negative passes through unmapped,
                // as described for mapAlignment.
                int alignment = mapAlignment(align);
                if(alignment == 1101) {
                    return alignment;
                }

                printer.printBarcode(target, version, model, alignment);

                result = 0;
            }
            else
            {
                result = 1002;
            }
        } catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Unlike printQRCode, this passes the alignment to the device without mapAlignment.
     */
    public int printText(String target, int alignment, int attribute, int textSize)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
                result = printer.printText(target, alignment, attribute, textSize);
            }
            else {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    /**
     * Renders the text onto an Android bitmap with the given Typeface and then prints it as an
     * image. It validates the arguments, measures every line to size the bitmap, draws each line
     * aligned within the widest one, and sends the bitmap to printBitmap.
     */
    public int printTextLocalFont(String string, int alignment, Typeface typeface, int fontSize, int style,
                                       int baseWidth, int scalePercent)
    {
        // Starts at 1101, so an empty or null string, which skips the checks below, still ends
        // with 1101 and prints nothing.
        int result = 1101;
        try
        {
            if(printer != null)
            {
            	boolean isErrorOccurred = true;
            	Bitmap workBitmap = null;

            	boolean isAlign = true;

            	// The checks run in order and stop at the first failure: alignment must be 0, 1 or
            	// 2, and fontSize must not be negative. Style must be 0 or have at least one of
            	// bits 0x8, 0x10, 0x80, 0x100 or 0x200 set, so 0x4 fails and 0xC passes. baseWidth
            	// and scalePercent must each be 1 to 1000.
            	if (string == null || string.length() <= 0) {
            		// nop
            	} else if (
            			alignment != 1 &&
            			alignment != 0 &&
            			alignment != 2
            	) {
            		isAlign = false;
            	} else if (fontSize < 0) {
            		isAlign = false;
            	} else if (
            			style != 0 &&
            			0x8 != (style & 0x8) &&
            			0x10 != (style & 0x10) &&
            			0x80 != (style & 0x80) &&
            			0x100 != (style & 0x100) &&
            			0x200 != (style & 0x200)
            	) {
            		isAlign = false;
            	} else if (baseWidth <= 0 || baseWidth > 1000) {
            		isAlign = false;
            	} else if (scalePercent <= 0 || scalePercent > 1000) {
            		isAlign = false;
            	}

        		// A failed check clears the flag, which skips rendering and printing and returns
        		// 1101.
        		if (!isAlign) {
        			workBitmap = null;
            		result = 1101;
            		isErrorOccurred = true;
            	} else {
                	PrintParams printParams = new PrintParams();
                	printParams.alignment = alignment;
                	printParams.fontSize = fontSize;
                	printParams.typeface = typeface;
                	printParams.style = style;
                	printParams.baseWidth = baseWidth;
                	printParams.scalePercent = scalePercent;
                	// Taken from the device when rendering starts; every line is later given at
                	// least this height.
                	printParams.lineSpacing = printer.getRecLineSpacing();

                	// Each style bit becomes its own paint setting, so bold, inverse, underline,
                	// italic and strikethrough can be combined.
                	boolean isBold = (0 != (printParams.style & 0x8));
                	boolean isInvert = (0 != (printParams.style & 0x10));
                	boolean isUnderline = (0 != (printParams.style & 0x80));
                	boolean isItalic = (0 != (printParams.style & 0x100));
                	boolean isStrikethrough = (0 != (printParams.style & 0x200));

                    if (string == null || string.length() == 0) {
                    	printParams.bitmap = null;
                    	result = 1101;
                    	isErrorOccurred = true;
                    } else {
                    	// The text size scales the font size by dpiScale/72 and by
                    	// scalePercent/100. fontScale then sets the horizontal stretch to
                    	// baseWidth/scalePercent. For example, scalePercent 200 with baseWidth 100
                    	// doubles the size but gives a scale of 0.5.
                    	float dpiScale = (printParams.fontSize * printParams.dpiScale / 72) * (printParams.scalePercent / 100.0f);
                    	float fontScale = ((float)printParams.baseWidth / ((float)printParams.scalePercent));
                    	int fontColor;
                    	int backColor;
                    	// Inverse mode swaps the colours: white text, with black filled behind
                    	// each line during drawing.
                    	if (isInvert) {
                    		fontColor = Color.WHITE;
                    		backColor = Color.BLACK;
                    	} else {
                    		fontColor = Color.BLACK;
                    		backColor = Color.WHITE;
                    	}
                        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(fontColor);
                        paint.setTextScaleX(fontScale);
                        if (printParams.typeface != null) {
                            paint.setTypeface(printParams.typeface);
                        }
                        paint.setFakeBoldText(isBold);
                        paint.setUnderlineText(isUnderline);
                        if (isItalic) {
                        	// A negative skew slants glyphs to the right; the extra width this
                        	// adds at the end of a line is counted separately below.
                        	paint.setTextSkewX(-0.25f);
                        } else {
                        	paint.setTextSkewX(0.0f);
                        }
                        paint.setStrikeThruText(isStrikethrough);
                        paint.setTextSize(dpiScale);

                        Layout.Alignment localeAlignment;
                        localeAlignment = Layout.Alignment.ALIGN_NORMAL;

                        // Limit 0 drops trailing empty strings, so "A\n\n" gives one line and "\n"
                        // gives none. An empty result is replaced by a single space so that a
                        // bitmap is still made.
                        String[] lines = string.split("\n", 0);
                        if (lines.length == 0) {
                        	lines = new String[1];
                        	lines[0] = " ";
                        }

                        // The first pass measures every line to find the bitmap size; the second
                        // pass draws using the same measurements.
                        float sumHeight = 0.0f;
                        float printWidth = 0.0f;
                        for (int i=0; i<lines.length; i++) {
                        	// strip trailing spaces, control characters and ideographic spaces
                        	char[] workString = lines[i].toCharArray();
	                        // For example, "AB \t" trims to "AB". A line holding only spaces trims
	                        // to empty and is then replaced by one space, so it still measures and
	                        // takes up a row.
	                        int end = workString.length;
							for(;end>0;end--){
								char ch = workString[end-1];
								if(ch>0x20 && ch!=0x3000){
									break;
								}
							}
	                        lines[i] = lines[i].substring(0,end);
                        	if (lines[i].length() == 0) {
                        		lines[i] = " ";
                        	}
                        	float lineWidth = paint.measureText(lines[i]);
                        	if (isItalic) {
                        		String buff = lines[i];
                        		// Italic adds a quarter of the last character's width, scaled by
                        		// scalePercent/baseWidth. For example, a 20-pixel last character
                        		// with both values at 100 adds 5.
                        		lineWidth += ((paint.measureText(buff.substring(buff.length()-1)) * 0.25f) * printParams.scalePercent) / printParams.baseWidth;
                        	}
                        	// The width is rounded up so the layout is at least as wide as the
                        	// measured line.
                        	StaticLayout layout = new StaticLayout(lines[i], paint, (int)Math.ceil(lineWidth), localeAlignment, 1.0f, 0.0f, false);
                        	float height = layout.getHeight();
                        	// Lines shorter than the device line spacing are padded up to it; for
                        	// example, a 20-pixel line with spacing 30 counts as 30.
                        	if (height < printParams.lineSpacing) {
                        		height = printParams.lineSpacing;
                        	}
                        	sumHeight += height;
                        	if (printWidth < lineWidth) {
                        		printWidth = lineWidth;
                        	}
                            // Success is marked as soon as any line is measured. The result is
                            // already 0 before the bitmap exists, so a later failure is reported
                            // only through the catch blocks.
                            isErrorOccurred = false;
                            result = 0;
                        }
                        // The bitmap is sized to the widest line and the summed heights, each
                        // rounded up. RGB_565 has no alpha channel, so the whole bitmap is painted
                        // white first.
                        printParams.bitmap = Bitmap.createBitmap((int)Math.ceil(printWidth), (int)Math.ceil(sumHeight), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(printParams.bitmap);

                        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                        backPaint.setStyle(Paint.Style.FILL);
                        backPaint.setColor(Color.WHITE);
                        canvas.drawPaint(backPaint);

                        // The same paint then fills each line's own rectangle with the background
                        // colour, so in inverse mode the black band is only as wide as that line.
                        backPaint.setColor(backColor);

                        float offsetW = 0.0f;
                        float offsetH = 0.0f;
                        for (int i=0; i<lines.length; i++) {
                        	// Repeats the first pass's width and layout calculation, so each line
                        	// fits inside the bitmap sized earlier; the two passes have to stay in
                        	// step.
                        	float lineWidth = paint.measureText(lines[i]);
                        	float lastChar = 0.0f;
                        	if (isItalic) {
                        		String buff = lines[i];
                        		lastChar = ((paint.measureText(buff.substring(buff.length()-1)) * 0.25f) * printParams.scalePercent) / printParams.baseWidth;
                        		lineWidth += lastChar;
                        	}
                        	StaticLayout layout = new StaticLayout(lines[i], paint, (int)Math.ceil(lineWidth), localeAlignment, 1.0f, 0.0f, false);
                        	float height = layout.getHeight();

                        	// Offsets are measured against the widest line. Alignment 0 keeps the
                        	// line at the left edge, and right alignment with printWidth 200 and
                        	// lineWidth 110 gives 90.
                        	switch (printParams.alignment) {
                        	case 0: {
                        		offsetW = 0.0f;
                        		break;
                        	}

                        	case 1: {
                        		// lineWidth and printWidth both hold the overhang. For example,
                        		// printWidth 200 and line 100 with overhang 10 (110) give 45.
                        		offsetW = (printWidth - lineWidth) / 2.0f;
                        		break;
                        	}

                        	case 2: {
                        		offsetW = printWidth - lineWidth;
                        		break;
                        	}
                        	}
                        	// The translate is undone after drawing, so the next line starts from
                        	// the origin again and is moved only by the accumulated height.
                        	canvas.translate(offsetW, offsetH);
                        	canvas.drawRect(0, 0, lineWidth, height, backPaint);
                        	layout.draw(canvas);
                        	canvas.translate(-offsetW, -offsetH);
                        	// Advances by the same padded height used for sumHeight, so the last
                        	// line ends at the bottom edge of the bitmap.
                        	offsetH += (height < printParams.lineSpacing) ? printParams.lineSpacing: height;
                        }
                        canvas.save();
                        canvas.restore();
                        workBitmap = printParams.bitmap;
                    }
            	}

				// The alignment goes through mapDensity here too, as in the bitmap methods. The
				// image is sent with no offset (-11), flag 1 and halftone on.
				if (!isErrorOccurred) {
	                int nvEditScale = mapDensity(alignment);
	                if(nvEditScale == 1101) {
						return nvEditScale;
					}

	                printer.printBitmap(workBitmap, -11, nvEditScale, 1, true);
				}
            }
            else
            {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }

    /**
     * There is no try block here; this returns the device's printerCheck result, or 1002 when not
     * connected.
     */
    public int printerCheck()
    {

        int result = 1002;
        if(printer != null) {
            result = printer.printerCheck();
        }
        return result;
    }


    /**
     * pResult must hold at least one element and receives 0, 1002, a translated code or 1104. The
     * returned array stays empty unless the device read succeeds.
     */
    public byte[] readData(int size, int pResult[])
    {
		pResult[0] = 0;
		byte data[] = new byte[0];

        try
        {
            if(printer != null)
            {
                data = printer.readData(size);
            }
            else
            {
            	pResult[0] = 1002;
            }
        }
        catch(PrinterException printerException) {
        	pResult[0] = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
        	pResult[0] = 1104;
        }

		return data;
    }


    /**
     * The type goes unchanged to setRotation.
     */
    public int rotatePrint(int type)
    {
        int result;
        try
        {
            if(printer != null) {
				printer.setRotation(type);
				result = 0;
			}
			else {
				result = 1002;
			}
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch (Exception exception) {
            result = 1104;
        }

        return result;
    }


	/**
	 * Runs a search on the given port and copies each found PrinterInfo into a new info record.
	 */
	public CitizenPrinterInfo[] searchCitizenPrinter(int port, int timeout, int[] errorCode)
	{
		int[] searchResult = new int[1];
		PrinterSearcher searcher = null;
		CitizenPrinterInfo citizenInfo[] = null;
		PrinterInfo found[] = null;

		try {
			searcher = new PrinterSearcher();
			searcher.setContext(context);
			// The status goes into a local array first, so errorCode may be null; a non-zero
			// status returns an empty array.
			searcher.searchESCPOSPrinter(port, timeout, searchResult);

			if(errorCode != null) {
				errorCode[0] = searchResult[0];
			}
			if(searchResult[0] != 0) {
				return new CitizenPrinterInfo[0];
			}

			// The results come from a static accessor on PrinterSearcher, not from the searcher
			// instance.
			found = PrinterSearcher.getFoundPrinters();
			citizenInfo = new CitizenPrinterInfo[found.length];

			for(int i=0; i<citizenInfo.length; i++) {
				citizenInfo[i] = new CitizenPrinterInfo();
				// For port 0, the found model goes into ipAddress and the address into macAddress,
				// with no Bluetooth address or device name. For other ports, only bdAddress and
				// deviceName are filled.
				if(port == 0) {
					citizenInfo[i].ipAddress = found[i].model;
					citizenInfo[i].macAddress = found[i].address;
					citizenInfo[i].bdAddress = "";
				} else {
					citizenInfo[i].ipAddress = "";
					citizenInfo[i].macAddress = "";
					citizenInfo[i].bdAddress = found[i].address;
				}
				citizenInfo[i].deviceName = (port == 0) ? "" : found[i].name;
			}
		} catch(Exception exception) {
			// Any exception gives an empty array and, when an array was supplied, sets errorCode
			// to 1104.
			if(errorCode != null) {
				errorCode[0] = 1104;
			}
			return new CitizenPrinterInfo[0];
		}

		return citizenInfo;
	}


	public String[] searchESCPOSPrinter(int port, int timeout, int[] errorCode)
    {
		PrinterSearcher printerfinder = null;
		String[] ipAddress = null;

		try {
			printerfinder = new PrinterSearcher();
			printerfinder.setContext(context);

			// With an errorCode array, the searcher fills it directly; with null, the plain
			// searchPrinter call is used instead. An exception gives an empty array.
			if(errorCode != null) {
				ipAddress = printerfinder.searchESCPOSPrinter(port, timeout, errorCode);
			} else {
				ipAddress = printerfinder.searchPrinter(port, timeout);
			}
		} catch(Exception exception) {
			if(errorCode != null) {
				errorCode[0] = 1104;
			}
			return new String[0];
		}

		return ipAddress;
	}


    /**
     * A null context is refused with 1101, and the previous context is kept.
     */
    public int setContext(Context cont)
	{
		int result = 1101;

		if (cont != null) {
			context = cont;
			result = 0;
		}

		return result;
	}


    /**
     * Canonical names are checked first, then each charset's aliases. Both comparisons are exact
     * String.equals, so case matters: "utf-8" passes only if it is listed as an alias.
     */
    public int setEncoding(String encoding)
    {
    	boolean match = false;

        for(Iterator itr = charsets.values().iterator(); itr.hasNext();)
        {
            Charset charset = (Charset)itr.next();
            if(charset.name().equals(encoding)) {
            	match = true;
                break;
            }
        }

        if(!match)
        {
            // The outer loop stops after an alias match because its condition tests match; the
            // inner break only leaves the alias loop.
            for(Iterator itr = charsets.values().iterator(); itr.hasNext() && !match;)
            {
                Charset charset = (Charset)itr.next();
                for(Iterator aliases = charset.aliases().iterator(); aliases.hasNext();)
                {
                    String alias = (String)aliases.next();
                    if(alias.equals(encoding)) {
                    	match = true;
                        break;
                    }
                }
            }

            // An unknown name returns 1101 and leaves both the device and the stored encoding
            // unchanged.
            if(!match) {
                return 1101;
            }
        }

        // A connected device switches now, and the field keeps the name for devices created by
        // later connects.
        if(printer != null) {
            printer.setEncoding(encoding);
        }
        this.encoding = encoding;

        return 0;
    }


    /**
     * The mode goes unchanged to the device; without a device this returns 1002 straight away.
     */
    public int setMapMode(int mapMode)
    {
		int result;

		try {
			if(printer != null) {
				printer.setMapMode(mapMode);
				result = 0;
			}
			else {
				return 1002;
			}
		}
		catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
		} catch(Exception exception) {
			result = 1104;
		}

		return result;
	}


    public int setNVBitmapLib(int number, String fileName, int offset)
    {
    	// Fills in 0 for the flag, which keeps halftone on and selects 4.
    	return setNVBitmapLib(number, fileName, offset, 0);
    }


    /**
     * Stores a bitmap file under the given number. The offset goes through checkOffset, but unlike
     * printBitmapLib there is no alignment argument to map.
     */
    public int setNVBitmapLib(int number, String fileName, int offset, int flag)
    {
		int result = 1104;

		try {
			if(printer != null) {
				offset = checkOffset(offset);
				if(offset == 1101) {
					return offset;
				}

				boolean isHalftone = ((flag & 0xf0) != 32);
				// Low bits equal to 8 select 8, and every other value, including 0, selects 4.
				// Halftone is off only when bits 4 to 7 equal 2, as in the print methods.
				int maskedFlag = (flag & 0xf);

				printer.setBitmap(number, fileName, offset, (maskedFlag == 8) ? 8 : 4, isHalftone);


				result = 0;
			} else {
				result = 1002;
			}
		}
		catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
		} catch(Exception exception) {
			result = 1104;
		}

		return result;
    }


    public int setPageModeHorizontalPosition(int position)
    {
        int result = 1104;
        try
        {
        	if(printer != null) {
        		// The position is not checked here; the device decides what range it accepts.
        		printer.setPageModeHorizontal(position);
        		result = 0;
        	}
        	else {
        		result = 1002;
        	}
        }
        catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int setPageModePrintArea(String area)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
            	// The area string goes unchanged to setPageModeArea, which parses or rejects it.
            	printer.setPageModeArea(area);
            	result = 0;
            }
            else {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int setPageModePrintDirection(int direction)
    {
        int result = 1104;
        try
        {
        	if(printer != null) {
        		// The direction goes to the device unchanged; a PrinterException from it is
        		// translated.
        		printer.setPageModeDirection(direction);
        		result = 0;
        	}
        	else {
        		result = 1002;
        	}
        }
        catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


	public int setPageModeVerticalPosition(int position)
	{
		int result = 1104;
		try
		{
			if(printer != null) {
				// Uses the same pattern as the horizontal setter, with the position passed
				// unchanged to setPageModeVertical.
				printer.setPageModeVertical(position);
				result = 0;
			} else {
				result = 1002;
			}
		}
		catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
		} catch(Exception exception) {
			result = 1104;
		}

		return result;
	}


	public int setRecLineSpacing(int spacing)
	{
		int result = 1104;
		try
		{
			if(printer != null) {
				// The spacing is not checked here. printTextLocalFont reads it back as the minimum
				// height of each rendered line.
				printer.setRecLineSpacing(spacing);
				result = 0;
			} else {
				result = 1002;
			}
		}
		catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
		} catch(Exception exception) {
			result = 1104;
		}

		return result;
	}


    public int setRecLineWidth(int width)
    {
        int result = 1104;
		try
		{
			if(printer != null) {
				// The width goes to the device unchanged; getRecLineWidth reads it back, or gives
				// 1 when that fails.
				printer.setRecLineWidth(width);
				result = 0;
			} else {
				result = 1002;
			}
		}
		catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
		} catch(Exception exception) {
			result = 1104;
		}

		return result;
    }

	public int status()
	{
		// Returns 0, not 1002, when not connected, so a 0 here does not prove a device is present.
		int result = 0;
		if (printer != null) {
			result = printer.status();
		}
		return result;
	}

	public int status(int parentWidth)
	{
		int result = 0;
		if (printer != null) {
			// Passes parentWidth to the device; without a device it returns 0, as the other
			// overload does.
			result = printer.status(parentWidth);
		}
		return result;
	}

    /**
     * The action goes unchanged to setBufferMode; the result is 0 once the call returns
     * without throwing.
     */
    public int transactionPrint(int action)
    {
        int result = 1104;
        try
        {
        	if(printer != null) {
        		// A PrinterException from setBufferMode is translated; any other exception gives
        		// 1104.
        		printer.setBufferMode(action);
        		result = 0;
        	}
        	else {
        		result = 1002;
        	}
        }
        catch(PrinterException printerException) {
			result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int unitFeed(int value)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
            	// Returns the device's own unitFeed result; the value is not checked here.
            	result = printer.unitFeed(value);
            }
            else {
            	result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
        	result = 1104;
        }

        return result;
    }


    public int watermarkPrint(int x, int y, int width, int height, int orientation)
    {
        int result = 1104;
        try
        {
            if(printer != null) {
				// The position, size and orientation go unchanged to setPrintArea; the result is 0
				// once the call returns.
				printer.setPrintArea(x, y, width, height, orientation);
				result = 0;
			}
			else {
				result = 1002;
			}
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }


    public int writeData(byte data[])
    {
        int result = 1104;
        try
        {
            if(printer != null) {
                // Like printData, but calls the device's writeData and returns its result.
                result = printer.writeData(data);
            }
            else {
                result = 1002;
            }
        }
        catch(PrinterException printerException) {
        	result = translateError(printerException.getErrorCode(), printerException.getDetailCode());
        } catch(Exception exception) {
            result = 1104;
        }

        return result;
    }

}
