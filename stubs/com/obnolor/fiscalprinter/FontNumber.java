package com.obnolor.fiscalprinter;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: a font number of the printer (Obnolor.nonFiscalDoc makes one for font 1).
 */
public class FontNumber {

    private final int value;

    public FontNumber(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
