package net.posprinter.utils;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Xprinter POS SDK command builder for 80 mm printers
 * (net.posprinter.utils.DataForSendToPrinterPos80), which no registry serves: only the commands
 * Printer.java calls, each as its ESC/POS bytes (the QR code ones are the GS ( k commands).
 */
public class DataForSendToPrinterPos80 {

    /** LF: print the buffer and feed one line. */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    /** GS V m n: select cut mode m and cut (m 65/66: feed n dots, then cut). */
    public static byte[] selectCutPagerModerAndCutPager(int m, int n) {
        return new byte[]{0x1D, 0x56, (byte) m, (byte) n};
    }

    /** ESC p m t1 t2: pulse on drawer pin m, on for t1 x 2 ms, off for t2 x 2 ms. */
    public static byte[] creatCashboxContorlPulse(int m, int t1, int t2) {
        return new byte[]{0x1B, 0x70, (byte) m, (byte) t1, (byte) t2};
    }

    /** ESC M n: select character font n. */
    public static byte[] selectFont(int n) {
        return new byte[]{0x1B, 0x4D, (byte) n};
    }

    /** ESC t n: select character code table n. */
    public static byte[] selectCharacterCodePage(int n) {
        return new byte[]{0x1B, 0x74, (byte) n};
    }

    /** GS ! n: select character size (width times in bits 4-7, height times in bits 0-3). */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /** ESC a n: justification, 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** GS ( k, cn 49 fn 67: QR code module size n dots. */
    public static byte[] SetsTheSizeOfTheQRCodeSymbolModule(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) n};
    }

    /** GS ( k, cn 49 fn 69: QR code error correction level n (48 L, 49 M, 50 Q, 51 H). */
    public static byte[] SetsTheErrorCorrectionLevelForQRCodeSymbol(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) n};
    }

    /** GS ( k pL pH, cn 49 fn 80 m 48: store the QR code data (UTF-8), pL + pH x 256 = data length + 3. */
    public static byte[] StoresSymbolDataInTheQRCodeSymbolStorageArea(String code) {
        byte[] data = code.getBytes(StandardCharsets.UTF_8);
        int length = data.length + 3;
        byte[] command = new byte[8 + data.length];
        command[0] = 0x1D;
        command[1] = 0x28;
        command[2] = 0x6B;
        command[3] = (byte) length;
        command[4] = (byte) (length >> 8);
        command[5] = 0x31;
        command[6] = 0x50;
        command[7] = 0x30;
        System.arraycopy(data, 0, command, 8, data.length);
        return command;
    }

    /** GS ( k, cn 49 fn 81 m 48: print the stored QR code. */
    public static byte[] PrintsTheQRCodeSymbolDataInTheSymbolStorageArea() {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
    }
}
