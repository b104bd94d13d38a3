/*
 * Checks the two static key handlers used by menus and name entry: multi-tap typing in T9Input,
 * and selection and value changes in ListMenu. Both keep their state in static fields, so each
 * test sets them up from scratch before pressing keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InputTest {

    @Test
    public void multiTapCyclesDeletesAndStopsAtSixteen() {
        T9Input.setDrawer(null);
        T9Input.setText("");
        for (int i = 0; i < 5; i++)
            T9Input.handleKey(Canvas.KEY_NUM2, 0);
        assertEquals("A, B, C, Ä, 2", "2", T9Input.getText());
        T9Input.handleKey(Canvas.KEY_NUM2, 0);
        assertEquals("and round again", "A", T9Input.getText());
        // A different key ends the pending character, so the first tap on 8 starts a new one after
        // the A.
        T9Input.handleKey(Canvas.KEY_NUM8, 0);
        T9Input.handleKey(Canvas.KEY_NUM8, 0);
        T9Input.handleKey(Canvas.KEY_NUM8, 0);
        T9Input.handleKey(Canvas.KEY_NUM8, 0);
        assertEquals("AÜ", T9Input.getText());
        T9Input.handleKey(Canvas.KEY_NUM1, 0);
        T9Input.handleKey(Canvas.KEY_NUM1, 0);
        assertEquals("AÜ1", T9Input.getText());
        T9Input.handleKey(0, Canvas.RIGHT);
        T9Input.handleKey(Canvas.KEY_NUM1, 0);
        assertEquals("right ends the character", "AÜ11", T9Input.getText());
        // Key code -8 deletes the last character.
        T9Input.handleKey(-8, 0);
        assertEquals("AÜ1", T9Input.getText());
        T9Input.handleKey(Canvas.KEY_NUM3, 0);
        T9Input.handleKey(-8, 0);
        T9Input.handleKey(Canvas.KEY_NUM3, 0);
        assertEquals("the same key again after a delete types a new character", "AÜ1D", T9Input.getText());
        // Each RIGHT commits the character, so every pass would add one, but the text stops
        // growing at sixteen.
        for (int i = 0; i < 20; i++) {
            T9Input.handleKey(Canvas.KEY_NUM3, 0);
            T9Input.handleKey(0, Canvas.RIGHT);
        }
        assertEquals(16, T9Input.getText().length());
        // The test expects false for the star key once the text is full.
        assertEquals(false, T9Input.handleKey(Canvas.KEY_STAR, 0));
    }

    @Test
    public void menusWrapAndAdjustTheirValuesWithLeftAndRight() {
        // Starts the phone so the canvas font the menu uses exists.
        Phone.start();
        String[] labels = {"A", "B", "C"};
        ListMenu.setup(DotsAndBoxesCanvas.font, DotsAndBoxesCanvas.font, 200, null, labels);
        ListMenu.setBounds(20, 300);
        // Only the middle id answers LEFT and RIGHT; the other two are plain items.
        ListMenu.showIds(new int[] {0, 0x08000001, 2});

        ListMenu.handleKey(0, Canvas.UP);
        assertEquals("up from the top wraps to the bottom", 2, ListMenu.getSelectedId());
        ListMenu.handleKey(0, Canvas.DOWN);
        assertEquals(0, ListMenu.getSelectedId());
        assertEquals("left on a plain item does nothing", -1, ListMenu.handleKey(0, Canvas.LEFT));
        ListMenu.handleKey(0, Canvas.DOWN);
        assertEquals(0x08000001, ListMenu.handleKey(0, Canvas.LEFT));
        assertEquals(ListMenu.ACTION_LEFT, ListMenu.action);
        assertEquals(0x08000001, ListMenu.handleKey(0, Canvas.RIGHT));
        assertEquals(ListMenu.ACTION_RIGHT, ListMenu.action);
        assertEquals(0x08000001, ListMenu.handleKey(0, Canvas.FIRE));
        assertEquals(ListMenu.ACTION_NONE, ListMenu.action);
        // Key code -7 is expected to give -2.
        assertEquals(-2, ListMenu.handleKey(-7, 0));
        ListMenu.showStrings(new String[] {"PHONES FOUND:"});
        assertEquals("a new list of texts starts at its top", 0, ListMenu.handleKey(0, Canvas.FIRE));
        ListMenu.setLabel(0x08000001, "NEW");
        // setLabel writes into the array given to setup, so the caller's labels change.
        assertEquals("NEW", labels[1]);
    }
}
