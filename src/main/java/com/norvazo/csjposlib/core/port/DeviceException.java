package com.norvazo.csjposlib.core.port;

/**
 * Error of the port that carries bytes to and from a device: 1009 offline (link lost or not
 * open), 1010 timeout, or a printer status (108, 201 cover open, 203 paper empty).
 */
public class DeviceException extends Exception {
    private final int resultCode;

    public DeviceException(int resultCode) {
        // The message holds only the code, as in "result 1009".
        super("result " + resultCode);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
