package uy.com.dormelin.prewebapp.print.impl.btutils;

/**
 * ESC/POS commands that take a parameter.
 */
public class PrinterCommand {

    /**
     * ESC @: initialize the printer.
     */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * ESC J n: print the buffer and feed the paper n motion units.
     */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        // Only the low 8 bits of feed are sent: 256 becomes 0, so keep the value within 0–255.
        return new byte[]{0x1B, 0x4A, (byte) feed};
    }

    /**
     * GS V 66 n: feed the paper n units and cut it.
     */
    public static byte[] POS_Set_Cut(int cut) {
        // The same 8-bit truncation applies to cut.
        return new byte[]{0x1D, 0x56, 0x42, (byte) cut};
    }

    /**
     * ESC 3 n: set the line spacing to n motion units.
     */
    public static byte[] POS_Set_LineSpace(int space) {
        return new byte[]{0x1B, 0x33, (byte) space};
    }
}
