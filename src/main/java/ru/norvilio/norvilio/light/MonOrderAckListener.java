/*
 * Acknowledgement listener for the pending entries in toMonOrder. A message equal to a pending key
 * removes that entry from the map. Connection events need no action.
 */
package ru.norvilio.norvilio.light;

/**
 * Listener that drops a key from toMonOrder once the socket echoes it back.
 */
class MonOrderAckListener implements SocketClient.OnMessageReceived {
    final MainActivity activity;

    MonOrderAckListener(MainActivity activity) {
        this.activity = activity;
    }

    public void messageReceived(String message) {
        // Messages that are not keys of toMonOrder are ignored; removal itself happens under
        // rlockMonOrder.
        if (this.activity.toMonOrder.containsKey(message)) {
            this.activity.rlockMonOrder.lock();
            this.activity.toMonOrder.remove(message);
            this.activity.rlockMonOrder.unlock();
        }
    }

    public void onConnected() {
    }
}
