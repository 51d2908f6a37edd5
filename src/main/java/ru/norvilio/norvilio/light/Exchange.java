/*
 * Two public IP address strings with no behaviour of their own.
 */
package ru.norvilio.norvilio.light;

public class Exchange {
    public String cookIP;
    public String kassaIP;
}
