package net.posprinter.posprinterface;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) callback
 * for the result of a port operation.
 */
public interface UiExecute {
    void onsucess();

    void onfailed();
}
