package uy.com.dormelin.prewebapp.print.impl.btutils;

/**
 * Fixed ESC/POS commands sent before a print job.
 */
public class Command {

    // ESC @: initialize the printer
    public static final byte[] ESC_Init = new byte[]{0x1B, 0x40};

    // LF: print and line feed
    public static final byte[] LF = new byte[]{0x0A};
}
