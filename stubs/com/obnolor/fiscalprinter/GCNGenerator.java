package com.obnolor.fiscalprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: makes the nomenclature code of an item (tag 1162) for the code types the app uses ("02",
 * "03", "05", "5408", Obnolor.generateKTN): two bytes of the code type (0x0002, 0x0003, 0x0005,
 * 0x5408), the GTIN as a six-byte number, then the serial number (none when null).
 */
public class GCNGenerator {

    public static byte[] generate02(Long gtin, String serial) {
        return generate(0x0002, gtin, serial);
    }

    public static byte[] generate03(Long gtin, String serial) {
        return generate(0x0003, gtin, serial);
    }

    public static byte[] generate05(Long gtin, String serial) {
        return generate(0x0005, gtin, serial);
    }

    public static byte[] generate5408(Long gtin, String serial) {
        return generate(0x5408, gtin, serial);
    }

    private static byte[] generate(int codeType, long gtin, String serial) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(codeType >> 8);
        out.write(codeType);
        for (int shift = 40; shift >= 0; shift -= 8) {
            out.write((int) (gtin >> shift));
        }
        if (serial != null) {
            byte[] bytes = serial.getBytes(Charset.forName("IBM866"));
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
