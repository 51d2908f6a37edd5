package com.obnolor.util;

import java.io.File;

/**
 * Stand-in for com.obnolor.util.SysUtils of the Obnolor fiscal printer driver, which no registry
 * serves: only getFilesPath(), the folder where Obnolor.configure writes the JavaPOS configuration
 * (jpos.xml). It takes no Context, so it is the folder named by the System property
 * obnolor.filesPath, else java.io.tmpdir (on Android the app's own cache folder); always with a
 * trailing separator, since callers append the file name.
 */
public class SysUtils {

    public static String getFilesPath() {
        String path = System.getProperty("obnolor.filesPath", System.getProperty("java.io.tmpdir"));
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
