package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: the fiscal storage status (answer of ObnolorFiscalPrinter.fsReadStatus; the app never
 * names this type): number of the last document and the type of the document being made (0 none, 2
 * shift opening, 3 receipt, 5 shift closing).
 */
public class FSStatus {

    private final long docNumber;
    private final DocType docType;

    public FSStatus(long docNumber, int docType) {
        this.docNumber = docNumber;
        this.docType = new DocType(docType);
    }

    public long getDocNumber() {
        return docNumber;
    }

    public DocType getDocType() {
        return docType;
    }

    public static class DocType {

        private final int value;

        public DocType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
