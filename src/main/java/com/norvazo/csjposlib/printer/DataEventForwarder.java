/*
 * Relays data events to the owning CsjPosLibBase: if a data listener is set it gets the bytes and
 * logDE records them; otherwise the event is dropped.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.escpos.DataEventListener;

final class DataEventForwarder implements DataEventListener {
	private CsjPosLibBase printer;
	
	DataEventForwarder(CsjPosLibBase printer) {
		this.printer=printer;
	}

	@Override
	public final void onDataEvent(byte[] b) {			
		if (printer.dataListener!=null) {
			printer.dataListener.onDataEvent(b);						
			printer.logDE(b);
		}
	}
	
}
