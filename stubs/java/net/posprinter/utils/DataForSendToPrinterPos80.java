package net.posprinter.utils;

/**
 * Stand-in for the XPrinter SDK's (net.posprinter, not served by any package registry) ESC/POS
 * command builder for 80 mm printers.
 */
public class DataForSendToPrinterPos80 {
    /** ESC @ */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }
}
