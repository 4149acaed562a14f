/*
 * Contract for each printer backend: bind an Activity, set up, print a bitmap or raw bytes, and
 * destroy.
 */
package uy.com.dormelin.prewebapp.print;

import android.app.Activity;
import android.graphics.Bitmap;

public interface IPrintService {

	/**
	* Sets up the printer device.
	*/
	public void setup();

	public void destroy();

	public void setActivity(Activity activity);
	public void printBitMap(Bitmap bitmap);
	public void printRaw(byte[] rawBytes);
    public Activity getActivity();
}
