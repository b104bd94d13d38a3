/*
 * Drives a whole two-phone Bluetooth game. The host runs in this JVM and is worked through Phone's
 * key presses, while JoiningPhone runs in a child JVM. The child's printed lines are collected,
 * and its input takes commands. Each step waits on one side and then on the other, either for a
 * line from the child or for a change in the host's canvas or game, so every step relies on the
 * one before it. The lines vector is filled by a reader thread and read only through find.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

public class BluetoothGameTest {

    /**
     * Only grows, and only from the reader thread; Vector's methods are synchronized, so find can
     * scan it while new lines arrive.
     */
    final Vector lines = new Vector();
    PrintStream commands;

    /**
     * The real game hosts a Bluetooth game and a second phone in its own JVM joins it:
     * it gets a slot, its name reaches the lobby, the game reaches it, and moves cross
     * both ways; a dropped link is reconnected and play goes on; a phone gone for good
     * is reported, and the host goes back to its menu.
     */
    @Test
    public void aPhoneJoinsPlaysAndDropsOut() throws Exception {
        Phone.bluetooth();
        String host = LocalDevice.getLocalDevice().getBluetoothAddress();
        DotsAndBoxesCanvas canvas = Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN); // new game, player 2:
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT); // a Bluetooth player
        Phone.startThreeByTwoBoard();
        Phone.waitFor(() -> DotsAndBoxesCanvas.screenState == 7);

        // The child joins the same emulated Bluetooth world by using the same RMI registry port as
        // this JVM; stderr is merged so that one reader drains everything it prints.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
                "JoiningPhone", host, "JOINER").redirectErrorStream(true).start();
        try {
            commands = new PrintStream(phone.getOutputStream(), true);
            BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
            new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; )
                        lines.addElement(line);
                } catch (Exception e) {
                }
            }).start();
            play(canvas);
        } finally {
            // Runs even when an assertion fails, so no child JVM outlives the test.
            phone.destroy();
        }
    }

    void play(DotsAndBoxesCanvas canvas) throws Exception {
        // waitForLine returns the earliest line with the prefix, so each prefix waited on here
        // must first appear at the moment it is expected.
        assertEquals("the first free slot", "slot 0", waitForLine("slot"));
        Phone.waitFor(() -> "JOINER".equals(canvas.game.players[1].label));
        // slots maps the host's player 1 to the connection slot the phone was given.
        assertEquals(0, canvas.game.slots[1]);

        Phone.press(Phone.FIRE); // start
        String[] info = waitForLine("received 2").split(" ");
        // The line is "received 2" followed by the payload bytes in decimal, so the bytes start at
        // the third word.
        byte[] payload = new byte[info.length - 2];
        for (int i = 0; i < payload.length; i++)
            payload[i] = Byte.parseByte(info[i + 2]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        assertEquals(2, in.readByte());
        assertEquals("PLAYER 1", in.readUTF());
        // The five bytes after each name are skipped unchecked.
        in.skip(5);
        assertEquals("JOINER", in.readUTF());
        in.skip(5);
        assertEquals("width", 3, in.readByte());
        assertEquals("height", 2, in.readByte());
        assertEquals("squares", 4, in.readByte());
        Phone.waitFor(() -> DotsAndBoxesCanvas.screenState == 2000);

        movesCrossBothWays(canvas.game);

        // The phone closes only its raw L2CAP link and keeps its service open, so the host can
        // connect to it again.
        commands.println("drop");
        assertEquals("lost", waitForLine("lost"));
        waitForLine("reconnected");
        Phone.waitFor(() -> canvas.game.phase == 1 && canvas.btServer.isSlotConnected(0));
        movesCrossBothWays(canvas.game); // play goes on

        commands.println("close");
        Phone.waitFor(() -> DotsAndBoxesCanvas.dialogOpen && "EXIT".equals(DotsAndBoxesCanvas.bottomStatus));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the menu", 5, DotsAndBoxesCanvas.screenState);
    }

    /** Plays until a move of the host has reached the phone and one of the phone has reached the host. */
    void movesCrossBothWays(GameBoard game) {
        // A wall that closes a box keeps the turn, so the loop may go round several times before
        // each side has moved.
        boolean hostMoved = false, phoneMoved = false;
        while (!hostMoved || !phoneMoved) {
            Phone.waitFor(() -> game.phase == 1 || DotsAndBoxesCanvas.dialogOpen);
            if (DotsAndBoxesCanvas.dialogOpen) { // whose turn it is
                Phone.press(Phone.FIRE);
                continue;
            }
            int[] wall = BoardRulesTest.firstEmptyWall(game.model);
            // The last byte is 0 on the host's move and 1 on the phone's, the same as currentIndex
            // in each branch.
            if (game.currentIndex == 0) {
                Phone.moveCursorTo(game.model, wall);
                // The first press picks the cell and the second draws its wall.
                Phone.press(Phone.FIRE, Phone.FIRE);
                waitForLine("received 1 " + wall[0] + " " + wall[1] + " " + wall[2] + " 0");
                hostMoved = true;
            } else {
                commands.println("send 1 " + wall[0] + " " + wall[1] + " " + wall[2] + " 1");
                phoneMoved = true;
            }
            // Waits until the host's board holds the wall, so the next round picks from a board
            // that already has this move.
            Phone.waitFor(() -> game.model.getCell(wall[0], wall[1]).isFilled(wall[2]) && game.phase == 1);
        }
    }

    String waitForLine(String start) {
        // Lines only grow, so the second find returns the line the wait saw.
        Phone.waitFor(() -> find(start) != null);
        return find(start);
    }

    String find(String start) {
        // Scans oldest first and gives null when no line has the prefix.
        for (int i = 0; i < lines.size(); i++)
            if (((String) lines.elementAt(i)).startsWith(start))
                return (String) lines.elementAt(i);
        return null;
    }
}
