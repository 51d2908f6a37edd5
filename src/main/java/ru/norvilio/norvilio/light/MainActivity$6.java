package ru.norvilio.norvilio.light;

class MainActivity$6 implements SocketClient.OnMessageReceived {
    final MainActivity this$0;

    MainActivity$6(MainActivity mainActivity) {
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
