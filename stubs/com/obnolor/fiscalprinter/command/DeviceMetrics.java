package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: the device model (answer of ObnolorFiscalPrinter.readDeviceMetrics; the app never names
 * this type). The model is one of desktop, nano, mobile, cashcore, elves (any other: none of them).
 */
public class DeviceMetrics {

    private final String model;

    public DeviceMetrics(String model) {
        this.model = model;
    }

    public boolean isDesktop() {
        return model.equals("desktop");
    }

    public boolean isObnolorNano() {
        return model.equals("nano");
    }

    public boolean isObnolorMobile() {
        return model.equals("mobile");
    }

    public boolean isCashCore() {
        return model.equals("cashcore");
    }

    public boolean isElves() {
        return model.equals("elves");
    }
}
