/*
 * Callbacks a serial connection uses to report connection, connection failure, received bytes and
 * I/O errors.
 */
package ru.norvilio.norvilio.light;

interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception exception);
    void onSerialRead(byte[] bytes);
    void onSerialIoError(Exception exception);
}
