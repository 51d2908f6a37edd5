package ru.norvilio.norvilio.light;

class NoOpListener implements SocketClient.OnMessageReceived {
    final MainActivity this$0;

    NoOpListener(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    /**
     * Incoming messages and connection events are both ignored by this listener.
     */
    public void messageReceived(String str) {
    }

    public void onConnected() {
    }
}
