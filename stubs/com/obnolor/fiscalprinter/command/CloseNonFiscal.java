package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: the command that closes the non-fiscal document.
 */
public class CloseNonFiscal extends PrinterCommand {
}
