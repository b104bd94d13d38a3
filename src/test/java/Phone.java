import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone, as the host
 * starts it (MIDlet startApp and the game's own main loop), and presses its keys.
 */
public class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static DotsAndBoxesCanvas start() {
        // The game starts once per JVM; later tests reuse the canvas that the first start left in
        // the static field.
        if (DotsAndBoxes.gameCanvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "DotsAndBoxes"});
            waitFor(() -> DotsAndBoxes.gameCanvas != null);
        }
        return DotsAndBoxes.gameCanvas;
    }

    /** Starts BlueCove's emulated Bluetooth world on a free loopback port, for this JVM's phone. */
    static void bluetooth() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed at once so that EmuServer
        // can bind that same port.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        // The phone's BlueCove stack reads these properties to find the emulator's registry on
        // that port.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", port});
    }

    /** From the language screen through loading, the sound question and the title to the main menu. */
    static DotsAndBoxesCanvas toMainMenu() {
        DotsAndBoxesCanvas canvas = start();
        press(FIRE);
        waitFor(() -> DotsAndBoxesCanvas.screenState == 2);
        press(RIGHT_SOFT);
        waitFor(() -> DotsAndBoxesCanvas.screenState == 4);
        press(FIRE);
        waitFor(() -> DotsAndBoxesCanvas.screenState == 5);
        return canvas;
    }

    /** From the player setup: continue, set a board 3 cells wide and 2 high, and start the game. */
    static void startThreeByTwoBoard() {
        press(UP, UP, UP, FIRE);
        org.junit.Assert.assertEquals(10, DotsAndBoxesCanvas.screenState);
        press(DOWN, LEFT, LEFT, DOWN, LEFT, LEFT, LEFT);
        press(UP, UP, FIRE);
    }

    /** Moves the board's cursor to a cell with the arrow keys. */
    static void moveCursorTo(Board board, int[] cell) {
        // Only RIGHT and DOWN are pressed, so the cell is reached only if it lies right of and
        // below the cursor, or if the cursor wraps round.
        while (board.getCursorX() != cell[0])
            press(RIGHT);
        while (board.getCursorY() != cell[1])
            press(DOWN);
    }

    /** Presses each key and lets the game's loop handle it. */
    static void press(int... keys) {
        for (int key : keys) {
            DotsAndBoxes.gameCanvas.keyPressed(key);
            // The 120 ms pause lets the game's own loop handle each key before the next one
            // arrives.
            sleep(120);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds and names the screen the game was left on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting, on screen " + DotsAndBoxesCanvas.screenState);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
