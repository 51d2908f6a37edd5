package ru.norvilio.norvilio.light;

/**
 * Listener that drops a key from toMonOrder once the socket echoes it back.
 */
class MonOrderAckListener implements SocketClient.OnMessageReceived {
    final MainActivity this$0;

    MonOrderAckListener(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public void messageReceived(String str) {
        // Messages that are not keys of toMonOrder are ignored; removal itself happens under
        // rlockMonOrder.
        if (this.this$0.toMonOrder.containsKey(str)) {
            this.this$0.rlockMonOrder.lock();
            this.this$0.toMonOrder.remove(str);
            this.this$0.rlockMonOrder.unlock();
        }
    }

    public void onConnected() {
    }
}
