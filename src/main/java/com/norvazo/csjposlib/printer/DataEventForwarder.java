package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.escpos.DataListener2;

final class DataEventForwarder implements DataListener2 {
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
