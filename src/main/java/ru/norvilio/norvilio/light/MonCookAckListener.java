package ru.norvilio.norvilio.light;

/**
 * Listener that drops a key from toMonCook once the socket echoes it back.
 */
class MonCookAckListener implements SocketClient.OnMessageReceived {
    final MainActivity this$0;

    MonCookAckListener(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public void messageReceived(String str) {
        // Messages that are not keys of toMonCook are ignored; removal itself happens under
        // rlockMonCook.
        if (this.this$0.toMonCook.containsKey(str)) {
            this.this$0.rlockMonCook.lock();
            this.this$0.toMonCook.remove(str);
            this.this$0.rlockMonCook.unlock();
        }
    }

    public void onConnected() {
    }
}
