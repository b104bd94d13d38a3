/*
 * Starts the game on the headless phone and checks that it opens on its language screen and
 * reaches the main menu with English texts, then loads the English texts and the black bitmap font
 * directly and checks what they produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnItsLanguageScreenAndLoadsToTheMainMenu() {
        DotsAndBoxesCanvas canvas = Phone.start();
        // State 0 is the language screen, and the shipped locale list puts English first.
        Phone.waitFor(() -> DotsAndBoxesCanvas.screenState == 0);
        assertEquals("ENGLISH", Localizer.localeNames[0]);

        Phone.toMainMenu();
        assertNotNull(DotsAndBoxesCanvas.guiImages);
        assertEquals("NEW GAME", MenuLabels.getMenuItems()[0]);
        assertEquals("SELECT", DotsAndBoxesCanvas.topStatus);
        assertTrue(canvas.isShown());
    }

    @Test
    public void shippedResourcesGiveTextsAndAFontThatDraws() throws Exception {
        Phone.start();
        Localizer.loadLocale("en");
        assertEquals("COULD NOT RECONNECT TO ANNA.", Localizer.getDecorated(1, "ANNA"));
        assertEquals(4, Localizer.getTextArray(1).length);

        BitmapFont font = new BitmapFont("/font_black");
        // A white strip one line high is drawn on; pixels whose low byte, the blue channel, is
        // under 0x80 count as dark, and more than 20 of them shows that glyphs were drawn.
        Image image = Image.createImage(100, font.lineHeight);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, font.lineHeight);
        font.drawString(g, "ÄB?", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[100 * font.lineHeight];
        image.getRGB(row, 0, 100, 0, 0, 100, font.lineHeight);
        int dark = 0;
        for (int pixel : row)
            if ((pixel & 0xFF) < 0x80)
                dark++;
        assertTrue("glyphs drawn", dark > 20);
        // Widths add up: measuring the string in two parts gives the same total as measuring it
        // whole.
        assertEquals(font.stringWidth("Ä") + font.stringWidth("B?"), font.stringWidth("ÄB?"));
        assertEquals("an escape to a font it lacks goes on in this font", font.stringWidth("ÄB?"), font.stringWidth("Ä\u00a71B?"));
        // wrapText keeps the escape in the text, and the whole string fits on the first line of
        // 100 pixels.
        assertEquals("Ä\u00a71B?", font.wrapText("Ä\u00a71B?", 100).elementAt(0));
    }
}
