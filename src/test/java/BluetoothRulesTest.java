/*
 * Checks the Bluetooth classes one rule at a time without a second JVM. The tests cover the
 * framing of messages over an in-memory L2CAP link, slot allocation and loss in ConnectionHub, the
 * receive time of a newly joined link, the filtering of found devices, the host's play-again flow
 * and a saved game read back on a joining phone. Every test shares one canvas, started once with
 * Bluetooth. Tests that need the host or client role set canvas.btServer or canvas.btClient
 * themselves before using it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

public class BluetoothRulesTest {

    /**
     * Static and shared by every test, since the phone is started once per class.
     */
    static DotsAndBoxesCanvas canvas;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.bluetooth();
        canvas = Phone.toMainMenu();
    }

    /** An in-memory L2CAP link with the game's MTU of 48 bytes. */
    static class Link implements L2CAPConnection {
        final Vector packets = new Vector();

        public int getTransmitMTU() {
            return 48;
        }

        public int getReceiveMTU() {
            return 48;
        }

        public void send(byte[] data) {
            packets.addElement(data.clone());
        }

        public int receive(byte[] buffer) {
            // An empty queue makes elementAt throw, so every read must match a packet already
            // sent.
            byte[] data = (byte[]) packets.elementAt(0);
            packets.removeElementAt(0);
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }

        public boolean ready() {
            return !packets.isEmpty();
        }

        public void close() {
        }
    }

    @Test
    public void messagesAreFramedInMtuChunksAndReadBack() throws Exception {
        // Both framing methods are private, so they are reached by reflection and made accessible.
        Method send = L2capChannel.class.getDeclaredMethod("sendPacket", Message.class, L2CAPConnection.class);
        Method receive = L2capChannel.class.getDeclaredMethod("receivePacket", L2CAPConnection.class);
        send.setAccessible(true);
        receive.setAccessible(true);
        // No hub and no open link: only the two framing methods are used on this channel.
        L2capChannel channel = new L2capChannel("PHONE", "btl2cap://000000000001:1001", null, 0);
        Link link = new Link();

        // Bytes that differ from one position to the next make a reordered or shifted chunk show
        // up in the comparison.
        byte[] payload = new byte[100];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) (i * 7);
        send.invoke(channel, new Message(payload, 2, 3), link);
        // The first packet holds only the chunk count, here 3.
        assertEquals("a count, then 3 chunks for 6 + 100 bytes", 4, link.packets.size());
        assertArrayEquals(new byte[] {3}, (byte[]) link.packets.elementAt(0));
        // The test expects the last chunk to take the full 48-byte MTU as well.
        assertEquals(48, ((byte[]) link.packets.elementAt(3)).length);
        Message back = (Message) receive.invoke(channel, link);
        assertEquals(2, back.getType());
        assertEquals(3, back.getSource());
        assertArrayEquals(payload, back.getPayload());

        // A null payload still costs a count packet and one chunk, and it comes back as null with
        // the source of -1 kept.
        send.invoke(channel, new Message(null, 6, -1), link);
        assertEquals(2, link.packets.size());
        back = (Message) receive.invoke(channel, link);
        assertEquals(6, back.getType());
        assertEquals(-1, back.getSource());
        assertNull(back.getPayload());
        // Reading back consumes exactly the packets that one message made.
        assertTrue(link.packets.isEmpty());
    }

    @Test
    public void slotsAreKeptForTheirPhonesOnceTheGameStarts() throws Exception {
        final Vector lost = new Vector();
        // Room for two phones.
        ConnectionHub hub = new ConnectionHub("HOST", new UUID("1D622345F4EC40ba8F1A9D69B5459786", false), canvas, 2);
        hub.setListener(null);
        assertEquals(0, hub.allocateSlot("00AA00000001"));
        assertEquals(1, hub.allocateSlot("00AA00000002"));
        assertEquals("the same phone gets its slot again", 0, hub.allocateSlot("00AA00000001"));
        assertEquals("full", -2, hub.allocateSlot("00AA00000003"));

        // A channel is put in by hand so that releaseSlot has one to clear.
        hub.slots[0] = new L2capChannel("ONE", "btl2cap://00AA00000001:1001", hub, 0);
        hub.releaseSlot(0);
        assertNull(hub.slots[0]);
        assertEquals("in the lobby a released slot is free", 0, hub.allocateSlot("00AA00000003"));

        // From here on, a released slot stays with the address that held it: another phone is
        // turned away and the same phone gets it back.
        hub.startSession();
        hub.slots[1] = new L2capChannel("TWO", "btl2cap://00AA00000002:1001", hub, 1);
        hub.releaseSlot(1);
        assertEquals("during a game the slot waits for its phone", -2, hub.allocateSlot("00AA00000004"));
        assertEquals(1, hub.allocateSlot("00AA00000002"));

        L2capChannel dropped = new L2capChannel("THREE", "btl2cap://00AA00000003:1001", hub, 0);
        hub.slots[0] = dropped;
        hub.setListener(new NetworkListenerAdapter() {
            public void onSlotLost(int slot) {
                lost.addElement(new Integer(slot));
            }
        });
        // During a game, removeSlot reports the loss once and leaves the channel and its name in
        // place.
        hub.removeSlot(dropped);
        assertEquals(1, lost.size());
        assertEquals("kept to reconnect", dropped, hub.slots[0]);
        assertEquals("THREE", hub.getSlotName(0));
        hub.closeAll();
    }

    /** A phone that joins more than 20 s after the one before it last sent anything is not timed out at once. */
    @Test
    public void aNewLinkIsNotTimedOutByTheOneBefore() throws Exception {
        ConnectionHub hub = new ConnectionHub("HOST", JoiningPhone.GAME, canvas, 2);
        hub.setListener(null);
        // The hub's activeConnection is made to look long quiet, with its last receive 21000 ms in
        // the past.
        L2capChannel wiring = (L2capChannel) JoiningPhone.field(hub, "activeConnection");
        Field received = L2capChannel.class.getDeclaredField("lastReceiveTime");
        received.setAccessible(true);
        received.setLong(wiring, System.currentTimeMillis() - 21000);

        // the joining phone: a Bluetooth stack of its own, on a thread of its own
        String url = wiring.getServiceUrl();
        L2CAPConnection[] phone = new L2CAPConnection[1];
        // Thread-local stacks let the joining side run a second emulated device in this JVM, and
        // threads that set no stack of their own keep the host's stack.
        Object hostStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostStack);
        Thread joining = new Thread(() -> {
            try {
                BlueCoveImpl.setThreadBluetoothStackID(null);
                BlueCoveImpl.getThreadBluetoothStackID(); // starts this thread's stack
                phone[0] = (L2CAPConnection) Connector.open(url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        joining.start();
        // join returns once Connector.open has connected, so the host side can be checked from
        // here.
        joining.join();
        Phone.waitFor(wiring::isConnected);
        // Had the stale receive time been applied to the new link, the link would have dropped
        // during this pause.
        Phone.sleep(300);
        assertTrue("still connected", wiring.isConnected());
        phone[0].close();
        hub.closeAll();
    }

    /** The device search keeps phones and network access points, and no other devices. */
    @Test
    public void theSearchListsPhonesAndAccessPointsOnly() throws Exception {
        // Devices are passed straight to the discovery callback with no real inquiry; the names
        // only make the cases easier to read.
        BluetoothDiscovery search = new BluetoothDiscovery();
        search.deviceDiscovered(new DeviceEntry("00AA00000001", "PHONE"), new DeviceClass(0x5a020c));
        search.deviceDiscovered(new DeviceEntry("00AA00000002", "ACCESS POINT"), new DeviceClass(0x020300));
        search.deviceDiscovered(new DeviceEntry("00AA00000003", "HEADSET"), new DeviceClass(0x200404));
        search.deviceDiscovered(new DeviceEntry("00AA00000004", "PRINTER"), new DeviceClass(0x040680));
        assertEquals(2, search.getDevices().size());
    }

    /** The host's "play again" sends the new game and gives its first player, a computer, one turn. */
    @Test
    public void playingAgainStartsTheNextPlayersTurnOnce() throws Exception {
        NamedValue[] players = {new NamedValue("HOST", 4), new NamedValue("CPU", 0), new NamedValue("GUEST", 5)};
        // With no client and a fresh server, the canvas acts as the host.
        canvas.btClient = null;
        canvas.btServer = new ConnectionHub("HOST", JoiningPhone.GAME, canvas, 1);
        GameBoard.animated = false;
        canvas.game = canvas.createGame(true, players, 5, 5, 0, false, 4, 0, 0, 0);
        canvas.setScreen(2000);
        canvas.game.showGameOver();
        // The count of walls drawn so far; exactly one more must appear once the computer's turn
        // is over.
        long lines = DotsAndBoxesCanvas.totalLines;
        Phone.press(Phone.LEFT_SOFT); // yes
        assertTrue("who begins", DotsAndBoxesCanvas.dialogOpen);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> canvas.game.currentIndex == 2);
        // The extra pause gives a second computer turn the time to show up in totalLines.
        Phone.sleep(500);
        assertEquals("the computer drew one wall", lines + 1, DotsAndBoxesCanvas.totalLines);
        assertEquals("and the guest's turn came", 2, canvas.game.currentIndex);
        canvas.btServer.closeAll();
        canvas.btServer = null;
    }

    @Test
    public void aSavedGameIsReadBackTheSame() throws Exception {
        NamedValue[] players = {new NamedValue("HOST", 4), new NamedValue("CPU", 1), new NamedValue("GUEST", 5)};
        GameBoard sent = canvas.createGame(true, players, 6, 5, 0, true, 6, 30, 45, -1);
        // Player 2 belongs to connection slot 0, the slot this phone is given below, so that
        // player becomes this phone's own.
        sent.slots[2] = 0;
        canvas.btClient = new ServiceConnection(null, "GUEST", JoiningPhone.CLIENT, canvas);
        canvas.btClient.slot = 0;
        // The saved bytes go through the same method that handles a game sent by a host.
        canvas.receiveGameInfo(sent.saveState());

        GameBoard got = canvas.game;
        assertEquals(3, got.players.length);
        assertEquals("HOST", got.players[0].label);
        assertEquals("GUEST", got.players[2].label);
        assertEquals("this phone's player", 4, got.players[2].type);
        assertEquals("the others play on other phones", 5, got.players[1].type);
        assertArrayEquals(sent.slots, got.slots);
        assertEquals(6, got.model.width);
        assertEquals(5, got.model.height);
        assertEquals(6, got.model.sides);
        // Each cell's walls must match, and cells that were cut away must be null on both boards.
        int holes = 0;
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 6; x++) {
                HexNode a = sent.model.getCell(x, y), b = got.model.getCell(x, y);
                assertEquals(a == null, b == null);
                if (a != null)
                    assertArrayEquals(a.slotState, b.slotState);
                else
                    holes++;
            }
        // The board was generated with holes, so the null branch was really taken.
        assertTrue(holes > 0);
    }
}
