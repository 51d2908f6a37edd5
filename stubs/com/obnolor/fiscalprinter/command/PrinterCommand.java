package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: a command sent whole with ObnolorFiscalPrinter.executeCommand, carrying the operator's
 * password (the app never names this type; BeginNonFiscalDocument and CloseNonFiscal extend it).
 */
public abstract class PrinterCommand {

    private int password;

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }
}
