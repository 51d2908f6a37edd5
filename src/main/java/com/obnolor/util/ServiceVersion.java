/*
 * Holds the service version string that ServiceVersionUtil parses into a number.
 */
package com.obnolor.util;

public class ServiceVersion {
    public static final String VERSION = "702";
}
