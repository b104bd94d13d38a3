/** Test helper: a NetworkListener that ignores everything it is not made to hear. */
class NetworkListenerAdapter implements NetworkListener {

    /**
     * Every handler is empty, so a test overrides only the events it checks.
     */
    public void onStateChanged(int type) {
    }

    public void onMessageReceived(Message msg) {
    }

    public void onMessageSent(Message msg) {
    }

    public void onDisconnected() {
    }

    public void onSlotLost(int slot) {
    }

    public void onError(int error) {
    }

    public void onSlotConnected(int slot) {
    }
}
