/*
 * Drives the running game with key presses to enter a name and change options, then checks that
 * saveSettings and loadSettings bring back names, options, counters and locale, and that
 * BluetoothDiscovery keeps five remembered phones across saveEntries and loadEntries. Phone.start
 * launches the game only while DotsAndBoxes.gameCanvas is null, so both tests act on one game and
 * its static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {

    /** A name typed on the name entry screen, options and statistics survive a save and a load. */
    @Test
    public void settingsAndStatisticsComeBackFromTheRecordStore() {
        DotsAndBoxesCanvas canvas = Phone.toMainMenu();
        assertEquals("this start is counted", 1, DotsAndBoxesCanvas.totalStarts);
        assertTrue("run time is counted", DotsAndBoxesCanvas.totalRunTicks >= 1);

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // player 1's name
        assertEquals(14, DotsAndBoxesCanvas.screenState);
        // One RIGHT_SOFT for each of the eight characters of the default name must empty the
        // field, or the typed name would not come out as BA D.
        for (int i = 0; i < "PLAYER 1".length(); i++)
            Phone.press(Phone.RIGHT_SOFT);
        // Multi-tap entry: key 2 twice gives B, RIGHT closes that letter so the next 2 starts a
        // new A, then 0 gives a space and 3 gives D.
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Phone.RIGHT, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("BA D", DotsAndBoxesCanvas.PLAYER_NAMES[0]);
        assertEquals(6, DotsAndBoxesCanvas.screenState);

        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // options
        // Each RIGHT changes the option row that the DOWNs before it have reached; afterwards
        // vibration and tile display must both be off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertFalse(SoundManager.isVibrationEnabled());
        assertFalse(DotsAndBoxesCanvas.showTiles);
        DotsAndBoxesCanvas.totalRounds = 12;
        DotsAndBoxesCanvas.totalLines = 345;
        // Run ticks keep rising while the game runs, so after the load only a lower bound is
        // checked.
        long ticks = DotsAndBoxesCanvas.totalRunTicks;

        canvas.saveSettings();
        // Every saved value is overwritten and the locale is cleared, so each assert after
        // loadSettings shows that the value came back from the record store.
        DotsAndBoxesCanvas.PLAYER_NAMES[0] = "X";
        SoundManager.setVibrationEnabled(true);
        DotsAndBoxesCanvas.showTiles = true;
        DotsAndBoxesCanvas.totalRounds = DotsAndBoxesCanvas.totalLines = DotsAndBoxesCanvas.totalStarts = 0;
        Localizer.currentLocale = null;
        canvas.loadSettings();

        assertEquals("BA D", DotsAndBoxesCanvas.PLAYER_NAMES[0]);
        assertFalse(SoundManager.isVibrationEnabled());
        assertFalse(DotsAndBoxesCanvas.showTiles);
        assertEquals(12, DotsAndBoxesCanvas.totalRounds);
        assertEquals(345, DotsAndBoxesCanvas.totalLines);
        assertEquals(1, DotsAndBoxesCanvas.totalStarts);
        assertTrue(DotsAndBoxesCanvas.totalRunTicks >= ticks);
        assertEquals("en", Localizer.currentLocale);
    }

    /** The join menu lists the last five phones, renamed when seen again, across a save and a load. */
    @Test
    public void rememberedPhonesKeepTheLastFive() throws Exception {
        Phone.bluetooth();
        Phone.start();
        // Six phones against a limit of five, so the one ending in 1 is dropped.
        for (int i = 1; i <= 6; i++)
            BluetoothDiscovery.putEntry("00AA0000000" + i, "PHONE " + i);
        // A known address keeps its place and only takes the new name, so after the drop it sits
        // at index 1.
        BluetoothDiscovery.putEntry("00AA00000003", "RENAMED");
        BluetoothDiscovery.saveEntries("TEST_DEVICES");
        // Added after the save, so the load must drop it again.
        BluetoothDiscovery.putEntry("00AA00000009", "NEW");
        BluetoothDiscovery.loadEntries("TEST_DEVICES");

        Vector entries = BluetoothDiscovery.getEntries();
        assertEquals(5, entries.size());
        assertEquals("the oldest is dropped", "00AA00000002", ((DeviceEntry) entries.elementAt(0)).getAddress());
        assertEquals("RENAMED", ((DeviceEntry) entries.elementAt(1)).getName());
        assertEquals("PHONE 6", ((DeviceEntry) entries.elementAt(4)).getName());
    }
}
