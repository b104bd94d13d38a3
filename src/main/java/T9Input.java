import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Handles T9 text input by processing key events to enable text composition using the T9 multi-tap input
 * method.
 */
public class T9Input {

    // buffer for input text
    private static StringBuffer text = new StringBuffer(16);

    /**
     * keyMap is indexed by key minus KEY_NUM0, and each key's last entry is its digit.
     */
    private static BitmapFont drawer = null; // the font to be used

    // TimeValue related things ..
    private static int lastKey = -1, cycleIndex = 0, cursorTimer = 0;

    // chars for each and every key
    private static final char[][] keyMap =
            { { ' ', '0' }, { '1' }, { 'A', 'B', 'C', 'Ä', '2' },
                    { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' },
                    { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', 'Ö', '6' },
                    { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', 'Ü', '8' },
                    { 'W', 'X', 'Y', 'Z', '9' } };

    /**
     * sets the drawer that will be used to print the text.
     */
    public static void setDrawer(BitmapFont f) {

        drawer = f;

        // A value of 10 or more means no character is pending, so the next press appends.
        cursorTimer = 10;
    }

    /**
     * set a string as input base ...
     */
    public static void setText(String text) {

        T9Input.text = new StringBuffer(text);
    }

    public static String getText() {

        return text.toString();
    }

    /**
     * paints the text entered so far and the cursor.
     */
    public static void paintText(Graphics g, int y) {

        // cursorTimer counts paint calls, so a pending character commits after 10 frames.
        if (cursorTimer < 10) { // last character still being cycled

            drawer.drawString(g, text.toString(), 120, y, Graphics.TOP
                    | Graphics.HCENTER);
        } else { // print with cursor

            drawer.drawString(g, text.toString() + "_", 120, y, Graphics.TOP | Graphics.HCENTER);
        }

        cursorTimer++;
    }

    /**
     * handles the keys ...
     */
    public static boolean handleKey(int keyCode, int gameAction) {

        // Deleting also commits any pending character.
        if (keyCode == -7 || keyCode == -8) { // delete last character

            if (text.length() > 0) {

                text.deleteCharAt(text.length() - 1);
            }

            cycleIndex = 0;
            cursorTimer = 10;

            return true;

        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {

            char[] curKeys = keyMap[keyCode - Canvas.KEY_NUM0];

            // Example: five quick presses of 2 give A, B, C, Ä, 2; a sixth returns to A.
            if (keyCode == lastKey && cursorTimer < 10) {

                ++cycleIndex;

                if (cycleIndex >= curKeys.length) {
                    cycleIndex = 0;

                }

            } else {
                cycleIndex = 0;
            }

            char ch = curKeys[cycleIndex];

            if (keyCode == lastKey && cursorTimer < 10) {

                // Replaces the pending character instead of appending.
                text.setCharAt(text.length() - 1, ch);

            } else if (text.length() < 16) {
                text.append(ch);

            }

            // Keys with a single character do not open a cycling window.
            if (curKeys.length > 1) {
                cursorTimer = 0;

            }

            lastKey = keyCode;

            return true;

        } else if (gameAction == Canvas.RIGHT) { // finish the current character

            // Commits the pending character, so pressing the same key again appends.
            cursorTimer = 10;

            return true;
        }

        return false;
    }
}
