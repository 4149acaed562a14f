package com.norvazo.csjposlib.core.error;

/**
 * Error raised by the printer and display devices: an error code (106 illegal, 108 offline,
 * 109 not found, 111 failure, 112 timeout, 114 extended, 201/203 cover open/paper empty, 1101
 * invalid parameter...) and a detail code (the extended code of 114, or the connect failure
 * 60001/60002/60003).
 */
public class PrinterException extends Exception {
    private final int errorCode;
    private final int detailCode;

    public PrinterException(int errorCode) {
        this(errorCode, null);
    }

    public PrinterException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.detailCode = 0;
    }

    /**
     * The byte argument is ignored; the result equals the two-argument form.
     */
    public PrinterException(int errorCode, String message, byte unused) {
        this(errorCode, message);
    }

    /**
     * The only constructor that sets a detail code; the others leave it 0 and this one leaves the
     * message null.
     */
    public PrinterException(int errorCode, int detailCode) {
        super((String) null);
        this.errorCode = errorCode;
        this.detailCode = detailCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailCode() {
        return detailCode;
    }
}
