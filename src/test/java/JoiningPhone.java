import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.UUID;

/**
 * Test helper, run in a JVM of its own as a second phone on the same emulated
 * Bluetooth world: joins a host's game by its address, as a remembered phone,
 * through the game's own classes (BluetoothDiscovery, DeviceEntry,
 * ServiceConnection). It prints what happens and takes commands on its input:
 * "send TYPE BYTE..." sends a message, "drop" drops the link to the host while
 * its game service stays open, "close" closes it for good.
 */
public class JoiningPhone extends NetworkListenerAdapter implements GameListener {

    /**
     * Must match the UUID the host offers its game service under, or the search finds no record.
     */
    static final UUID GAME = new UUID("1D622345F4EC40ba8F1A9D69B5459786", false);
    static final UUID CLIENT = new UUID("89960040B36F4a75A9151C70771BB21E", false);

    ServiceConnection connection;
    volatile boolean searched = false, named = false;
    final String name;

    JoiningPhone(String name) {
        this.name = name;
    }

    /** args: the host's address and this phone's name. */
    public static void main(String[] args) throws Exception {
        JoiningPhone phone = new JoiningPhone(args[1]);
        BluetoothDiscovery discovery = new BluetoothDiscovery();
        discovery.setListener(phone);
        // Searches the services of a known address, with no device inquiry first.
        discovery.searchServices(new DeviceEntry(args[0], "HOST"), GAME);
        // The search ends on another thread, and the volatile flag makes that visible here.
        while (!phone.searched)
            Thread.sleep(20);
        // Uses the first service record found.
        phone.connection = new ServiceConnection(discovery.getServiceRecords()[0], args[1], CLIENT, phone);
        // The test reads "joining" or "failed" to learn the result of connecting and opening.
        System.out.println(phone.connection.connect() && phone.connection.open() ? "joining" : "failed");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.split(" ");
            if (w[0].equals("send")) {
                // The words after "send TYPE" are the payload bytes, so the payload length is the
                // word count minus 2.
                byte[] payload = new byte[w.length - 2];
                for (int i = 0; i < payload.length; i++)
                    payload[i] = Byte.parseByte(w[i + 2]);
                phone.connection.send(new Message(payload, Integer.parseInt(w[1])));
            } else if (w[0].equals("drop")) {
                // Reaches the private channel and closes only its accepted L2CAP connection. The
                // ServiceConnection and its service stay open, so the host can reconnect.
                Object channel = field(phone.connection, "activeConnection");
                ((L2CAPConnection) field(channel, "acceptedConnection")).close();
            } else if (w[0].equals("close")) {
                phone.connection.close();
            }
        }
        // Input ends when the test destroys this process or closes its pipe, and then the JVM
        // exits.
        System.exit(0);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public void onStateChanged(int slot) { // the host has connected to this phone's service
        // The first state change is the first connection. The name is printed and sent, as type 3,
        // only then; every later change is a reconnection.
        if (!named) {
            named = true;
            System.out.println("slot " + connection.getSlot());
            connection.sendData(name.getBytes(), 3);
        } else {
            System.out.println("reconnected");
        }
    }

    public void onMessageReceived(Message msg) {
        StringBuffer line = new StringBuffer("received " + msg.getType());
        // A message without a payload prints only its type.
        for (int i = 0; msg.getPayload() != null && i < msg.getPayload().length; i++)
            line.append(' ').append(msg.getPayload()[i]);
        System.out.println(line);
    }

    public void onDisconnected() {
        System.out.println("lost");
    }

    public void onDeviceFound() {
    }

    public void onInquiryCompleted() {
    }

    public void onServiceSearchCompleted() {
        searched = true;
    }
}
