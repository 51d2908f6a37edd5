package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: the printer status (answer of ObnolorFiscalPrinter.readLongPrinterStatus): the printer
 * mode (shift open and not past 24 hours / shift closed) and the firmware build.
 */
public class LongPrinterStatus {

    private final PrinterMode printerMode;
    private final int firmwareBuild;

    public LongPrinterStatus(PrinterMode printerMode, int firmwareBuild) {
        this.printerMode = printerMode;
        this.firmwareBuild = firmwareBuild;
    }

    public PrinterMode getPrinterMode() {
        return printerMode;
    }

    public int getFirmwareBuild() {
        return firmwareBuild;
    }

    public static class PrinterMode {

        private final boolean dayOpened;
        private final boolean dayClosed;

        public PrinterMode(boolean dayOpened, boolean dayClosed) {
            this.dayOpened = dayOpened;
            this.dayClosed = dayClosed;
        }

        public boolean isDayOpened() {
            return dayOpened;
        }

        public boolean isDayClosed() {
            return dayClosed;
        }
    }
}
