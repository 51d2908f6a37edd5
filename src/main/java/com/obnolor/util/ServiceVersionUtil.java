/*
 * Turns the version string into an int by keeping the text before the first hyphen and parsing it.
 */
package com.obnolor.util;

public class ServiceVersionUtil {

    public static int getVersionInt() {
        // For "702" there is no hyphen, so dest is ["702"] and the result is 702.
        String[] dest = ServiceVersion.VERSION.split("-");
        int result = 0;
        try {
            if (dest.length == 0) {
                result = 0;
            } else {
                if (dest[0].equals("")) {
                    result = 0;
                } else {
                    result = Integer.parseInt(dest[0]);
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric leading part is only logged, so the method still returns 0.
            e.printStackTrace();
        }

        return result;
    }
}
