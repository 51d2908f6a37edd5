package ru.norvilio.norvilio.light;

class NoOpListener implements SocketClient.OnMessageReceived {
    final MainActivity activity;

    NoOpListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Incoming messages and connection events are both ignored by this listener.
     */
    public void messageReceived(String str) {
    }

    public void onConnected() {
    }
}
