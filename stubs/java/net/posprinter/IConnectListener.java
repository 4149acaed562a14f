package net.posprinter;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) connection
 * listener: code 1 connected, 2 connection failed.
 */
public interface IConnectListener {
    void onStatus(int code, String connectInfo, String msg);
}
