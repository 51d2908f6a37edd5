/*
 * Acknowledgement listener for the pending entries in toMonCook. A message equal to a pending key
 * removes that entry from the map. Connection events need no action.
 */
package ru.norvilio.norvilio.light;

/**
 * Listener that drops a key from toMonCook once the socket echoes it back.
 */
class MonCookAckListener implements SocketClient.OnMessageReceived {
    final MainActivity activity;

    MonCookAckListener(MainActivity activity) {
        this.activity = activity;
    }

    public void messageReceived(String message) {
        // Messages that are not keys of toMonCook are ignored; removal itself happens under
        // rlockMonCook.
        if (this.activity.toMonCook.containsKey(message)) {
            this.activity.rlockMonCook.lock();
            this.activity.toMonCook.remove(message);
            this.activity.rlockMonCook.unlock();
        }
    }

    public void onConnected() {
    }
}
