package net.posprinter;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) connection
 * to one printer.
 */
public interface IDeviceConnection {
    void connect(String info, IConnectListener listener);

    void close();
}
