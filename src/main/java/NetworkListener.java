/**
 * Provides a flexible listener interface for network state handling that can be integrated with various
 * network connection types.
 */
public interface NetworkListener {

	/**
	 * Notify the listener when the network state has changed.
	 *
	 * @param type
	 *          The network state type that was changed.
	 */
	void onStateChanged(int type);

	/**
	 * Notify the listener when a message has been received from the network.
	 *
	 * @param msg
	 *          The message received from the network.
	 */
	void onMessageReceived(Message msg);

	/**
	 * Notify the listener when a message has been sent over the network.
	 *
	 * @param msg
	 *          The message sent over the network.
	 */
	void onMessageSent(Message msg);

	/**
	 * Notify the listener when a network connection has been lost.
	 */
	void onDisconnected();

	/**
	 * Notify the listener when the phone of a slot has lost its connection.
	 *
	 * @param slot
	 *          The index of the slot.
	 */
	void onSlotLost(int slot);

	/**
	 * Notify the listener when an error has occurred on the network.
	 *
	 * @param error
	 *          The error code indicating the type of error that occurred.
	 */
	void onError(int error);

	/**
	 * Notify the listener when the connection to the phone of a slot has been made.
	 *
	 * @param slot
	 *          The index of the slot.
	 */
	void onSlotConnected(int slot);

}
