/*
 * Relays one prepared text to a monitor through the owner fragment's socket client: it sends the
 * text once the client connects, and it stops that client when the reply is exactly "OK".
 */
package ru.norvilio.norvilio.light;

class MonitorMessageListener implements SocketClient.OnMessageReceived {
    final SettingsFragment owner;
    final String message;

    MonitorMessageListener(SettingsFragment owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void messageReceived(String message) {
        if(message.equals("OK")) owner.mTcpClient.stopClient();
    }

    @Override
    public void onConnected() {
        owner.mTcpClient.sendMessage(message);
    }
}
