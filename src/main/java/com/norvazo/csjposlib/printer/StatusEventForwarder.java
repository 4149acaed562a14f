/*
 * Relays status updates to the owning CsjPosLibBase: if a status listener is set it receives the
 * code and logSE records it; otherwise the event is dropped unlogged.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.escpos.StatusListener;

final class StatusEventForwarder implements StatusListener {
	private CsjPosLibBase printer;
	
	StatusEventForwarder(CsjPosLibBase printer) {
		this.printer=printer;
	}
	
	@Override
	public final void onStatusUpdateEvent(int status) {
		if (printer.statusUpdateListener!=null) {
			printer.statusUpdateListener.onStatusUpdateEvent(status);						
			printer.logSE(status);
		}
	}
	
}
