package net.posprinter.utils;

/**
 * Stand-in for the Xprinter POS SDK command builder for 58 mm printers
 * (net.posprinter.utils.DataForSendToPrinterPos58), which no registry serves: only the commands
 * Printer.java calls, each as its ESC/POS bytes.
 */
public class DataForSendToPrinterPos58 {

    /** LF: print the buffer and feed one line. */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    /** ESC M n: select character font n. */
    public static byte[] selectFont(int n) {
        return new byte[]{0x1B, 0x4D, (byte) n};
    }
}
