/*
 * Socket listener that reacts to nothing, for a SocketClient whose messages need no handling.
 */
package ru.norvilio.norvilio.light;

class NoOpListener implements SocketClient.OnMessageReceived {
    final MainActivity activity;

    NoOpListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Incoming messages and connection events are both ignored by this listener.
     */
    public void messageReceived(String message) {
    }

    public void onConnected() {
    }
}
