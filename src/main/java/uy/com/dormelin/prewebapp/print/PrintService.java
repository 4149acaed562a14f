/*
 * Holds one process-wide printer backend and routes print requests to it. configure chooses an
 * IPrintService implementation by matching the type string against the PRINTER_ constants,
 * destroys the previous backend, binds the Activity and calls setup. Calling it again with the
 * same type and name only rebinds the Activity. printImage and printRaw forward to the backend and
 * throw unless the last configure matched a known type, so configure must run first.
 */
package uy.com.dormelin.prewebapp.print;

import android.app.Activity;
import android.graphics.Bitmap;

import uy.com.dormelin.prewebapp.print.impl.PrintServiceBT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceCT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceIMIN;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceIMIN2;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceUSBTP;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXP2BT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXP2USB;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPBT;
import uy.com.dormelin.prewebapp.print.impl.PrintServiceXPUSB;

public class PrintService {
	public static final String PRINTER_BT =				"";
	public static final String PRINTER_XP_BT =			"";
	public static final String PRINTER_CT =				"CITIZEN";
	public static final String PRINTER_USB_TP =			"AW_USB";
	public static final String PRINTER_XP_USB =			"XP_USB";
	public static final String PRINTER_XP2_BT =			"";
	public static final String PRINTER_XP2_USB =		"XP2_USB";
	public static final String PRINTER_IMIN1 =			"IMIN1";
    public static final String PRINTER_IMIN1_FALCON =	"IMIN1_FALCON";
	public static final String PRINTER_IMIN2 =	        "IMIN2";

	/**
	 * Created lazily on the first getInstance call and returned by every later call.
	 */
	private static PrintService singleton = null;
	private IPrintService printService;

	/**
	 * Checked by both print methods; false until a configure call matches a known type, and set
	 * back to false by one that matches none.
	 */
	private boolean configured = false;
	private String currentType;
	private String currentName;

	public static PrintService getInstance() {
		if(singleton == null) {
			singleton = new PrintService();
		}
		return singleton;
	}

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private PrintService(){
	}

	/**
	 * Both type and name must be non-null, because equals is called on them.
	 */
	public void configure(Activity activity, String type, String name) {
		if(this.printService != null && type.equals(this.currentType) && name.equals(this.currentName)) {
			// Same printer as before, so the backend is kept and only its Activity is swapped;
			// destroy and setup are skipped.
			if(this.printService.getActivity() != activity) this.printService.setActivity(activity);
			return;
		} else {
			this.currentName = name;
			this.currentType = type;
		}
		// The old backend is destroyed before a replacement is created.
		if(this.printService != null) this.printService.destroy();
		// The first constant equal to the type wins. PrintServiceBT, PrintServiceXPBT and
		// PrintServiceXP2BT receive name; the other backends do not.
		if(this.currentType.equals(PRINTER_BT)) {
			this.printService = new PrintServiceBT(name);
			this.configured = true;
		} else if(this.currentType.equals(PRINTER_CT)) {
			this.printService = new PrintServiceCT();
			this.configured = true;
		} else if(this.currentType.equals(PRINTER_USB_TP)) {
			this.printService = new PrintServiceUSBTP();
			this.configured = true;
        } else if (this.currentType.equals(PRINTER_XP_BT)) {
            this.printService = new PrintServiceXPBT(name);
            this.configured = true;
        } else if (this.currentType.equals(PRINTER_XP_USB)) {
            this.printService = new PrintServiceXPUSB();
            this.configured = true;
        } else if (this.currentType.equals(PRINTER_XP2_BT)) {
            this.printService = new PrintServiceXP2BT(name);
            this.configured = true;
        } else if (this.currentType.equals(PRINTER_XP2_USB)) {
            this.printService = new PrintServiceXP2USB();
            this.configured = true;
        } else if (this.currentType.equals(PRINTER_IMIN1) || this.currentType.equals(PRINTER_IMIN1_FALCON)) {
            // Both IMIN1 variants share one class, and the flag tells them apart: IMIN1_FALCON
            // passes true and plain IMIN1 passes false.
            this.printService = new PrintServiceIMIN2(this.currentType.equals(PRINTER_IMIN1_FALCON));
			this.configured = true;
        } else if (this.currentType.equals(PRINTER_IMIN2)) {
            this.printService = new PrintServiceIMIN();
			this.configured = true;
        } else {
            // For an unknown type no backend is built and setActivity and setup are skipped, so
            // later print calls throw.
            this.configured = false;
            return;
        }
        // The Activity is bound before setup runs.
        this.printService.setActivity(activity);
        this.printService.setup();
	}

	public void printImage(Bitmap bitmap) throws Exception {
		// Throws a plain Exception instead of calling the backend while no known type is
		// configured.
		if(!this.configured) throw new Exception("Impresora NO configurada");
		this.printService.printBitMap(bitmap);
	}

	public void printRaw(byte[] data) throws Exception {
		if(!this.configured) throw new Exception("Impresora NO configurada");
		this.printService.printRaw(data);
	}
}
