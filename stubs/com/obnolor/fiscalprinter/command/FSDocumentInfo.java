package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: a document found in the fiscal storage: its type (1 registration, 2 shift opening, 3
 * receipt, 5 shift closing, 21 settlement state report) and its date and time.
 */
public class FSDocumentInfo {

    private final int documentType;
    private final PrinterDateTime dateTime;

    public FSDocumentInfo(int documentType, PrinterDateTime dateTime) {
        this.documentType = documentType;
        this.dateTime = dateTime;
    }

    public int getDocumentType() {
        return documentType;
    }

    public PrinterDateTime getDateTime() {
        return dateTime;
    }
}
