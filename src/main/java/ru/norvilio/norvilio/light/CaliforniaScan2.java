/*
 * Turns one camera-scanned mark into a stored mark and a basket line, all inside the constructor,
 * so creating the object is the whole action.
 */
package ru.norvilio.norvilio.light;

/**
 * A bottle mark scanned with the camera while the catalogue is open (API groups "california",
 * "m.two", "valet", "build", "matrica"). The caller passes the GTIN and the counter (serial) it has
 * cut out of the code, or the whole code and null: then the code is read as a GS1 DataMatrix,
 * "01" + GTIN (14 digits) + "21" + serial up to the first GS separator. As with a mark from the
 * barcode scanner (BarcodeProcess), the mark is recorded in the mark table, in stock, and the
 * product whose barcode is the GTIN without its first digit goes to the basket with this mark
 * (productSelect, which also checks the mark with the marking service when one is set up).
 */
class CaliforniaScan2 {

    CaliforniaScan2(MainActivity mainActivity, String code, String schet) {
        String gtin = code;
        String serial = schet;
        String fullCode = "";
        if (serial == null) {
            String first = code.split("\u001D")[0];
            // The first group must be longer than 18 characters so that the serial is non-empty;
            // for example "0104601234567890" + "21ABC123" gives GTIN 04601234567890, serial ABC123
            // and product barcode 4601234567890.
            if (first.length() <= 18 || !first.startsWith("01") || !first.startsWith("21", 16)) {
                mainActivity.redToast("Марка не распознана");
                return;
            }
            gtin = first.substring(2, 16);
            serial = first.substring(18);
            // fullCode stays empty when the caller passed the serial itself.
            fullCode = code;
        }
        Mark mark = new Mark();
        mark.setIdprod(0);
        mark.setGtin(gtin);
        mark.setSerial(serial);
        mark.insertToBase(mainActivity);
        mainActivity.productSelect(gtin.substring(1), 0, gtin, serial, true, fullCode);
    }
}
