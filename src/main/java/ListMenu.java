import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one list exists at a time.
 */
public class ListMenu {

	/**
	 * LEFT and RIGHT equal the Canvas game action values.
	 */
	public static final int ACTION_RIGHT = 5;

	public static final int ACTION_LEFT = 2;

	public static final int ACTION_NONE = 0;

	public static int action = ACTION_NONE;

	public static final int ALIGN_CENTER_BOTTOM = 32;

	public static Image[] icons = null;

	private static String[] labels = null;

	private static int[] ids = null;

	private static String[] texts = null;

	public static int cursor = 0; // current index in ids[] or texts[]

	/**
	 * Rows with an index below holdTime use the focused font; 1000 covers any normal list.
	 */
	public static int holdTime = 0;

	public static int highlightIndex = -1; // item to highlight (-1 = none)

	private static boolean hideCursor = false;

	private static boolean useTexts = false;

	public static BitmapFont font;

	public static BitmapFont unfocusedFont;

	private static int top = 0, bottom = 0;

	private static int alignment = 2;

	public static int startY = 0; // Y coord of top item

	private static int visibleCount = 0;

	private static int rowCount = 0; // number of rows on screen

	private static int width = 0;

	private static int slideOffset = 0;

	private static int blinkPhase = 0;

	private static int arrowY = 0;

	private static int arrowX = 0;

	private static int frame = 0; // animation frame counter

	private static int scrollOffset = 0; // first visible item index

	/**
	 * initializes the list menu with fonts, width, icons, and labels.
	 */
	public static void setup(BitmapFont f1, BitmapFont f2, int w, Image[] icons, String[] labels) {
		font = f1;
		unfocusedFont = f2;
		width = w;
		ListMenu.icons = icons;
		ListMenu.labels = labels;
	}

	/**
	 * sets the top and bottom bounds and calculates how many lines fit.
	 */
	public static void setBounds(int top, int bottom) {
		ListMenu.top = top;
		ListMenu.bottom = bottom;
		// The bound is inclusive, and font must be set by setup first. Example: 40..199 with line
		// height 16 gives 10.
		visibleCount = (bottom - top + 1) / font.lineHeight;
	}

	/**
	 * sets the vertical anchor (center or center-bottom).
	 */
	public static void setAnchor(int a) {
		alignment = a;
	}

	public static void setListener(DotsAndBoxesCanvas listener) {
	}

	/**
	 * displays a list of strings without cursor.
	 */
	public static void setStrings(String[] s) {
		texts = s;

		// Example: 3 rows of 16 in 40..199 start at 151 when bottom-aligned, or 95 when centred.
		rowCount = (visibleCount > (texts.length) ? (texts.length) : visibleCount); // min of visible and actual

		if (alignment == ALIGN_CENTER_BOTTOM) {
			startY = bottom - rowCount * font.lineHeight;
		} else { // ALIGN_CENTER
			startY = (top + bottom - rowCount * font.lineHeight) / 2;
		}

		holdTime = 1000;
		highlightIndex = -1;
		hideCursor = true;
		// Starts the slide-in; paint halves it until it reaches 0.
		slideOffset = width;
		scrollOffset = 0;
	}

	/**
	 * shows a menu with a cursor (like setStrings but with cursor).
	 */
	public static void showStrings(String[] s) {
		setStrings(s);
		cursor = 0;
		hideCursor = false;
		// handleKey then returns the cursor index instead of an id.
		useTexts = true;
	}

	/**
	 * displays a paragraph of text, wrapping into lines.
	 */
	public static void showWrapped(String s) {
		// Leaves a 4-pixel margin; the text has no cursor.
		Vector lines = font.wrapText(s, width - 4);
		String[] arr = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
			arr[i] = (String) lines.elementAt(i);
		setStrings(arr);
	}

	/**
	 * calculates total display height in pixels.
	 */
	public static int getContentHeight() {
		return rowCount * font.lineHeight;
	}

	/**
	 * displays a menu with a cursor.
	 */
	public static void showIds(int[] menuIds) {

		ids = menuIds;

		rowCount = (visibleCount > (ids.length) ? (ids.length) : visibleCount); // min of visible and actual

		if (alignment == ALIGN_CENTER_BOTTOM) {
			startY = bottom - rowCount * font.lineHeight;
		} else { // ALIGN_CENTER
			startY = (top + bottom - rowCount * font.lineHeight) / 2;
		}

		cursor = 0;
		arrowY = startY;
		holdTime = 1000;
		highlightIndex = -1; // no fixed highlight
		hideCursor = false;
		useTexts = false;
		slideOffset = width;
		arrowX = width / 2;
		scrollOffset = 0;

		// With texts null, setText does nothing until new strings are set.
		texts = null;
	}

	public static void setLabel(int id, String label) {
		// Bit 0x08000000 marks items that take left/right and is masked off for the label index.
		// Example: 0x08000003 uses labels[3].
		labels[id & 0xF7FFFFFF] = label;
	}

	public static void setText(int idx, String val) {
		// Out-of-range indexes and a missing text list are ignored, so background name lookups
		// cannot fail here.
		if (texts != null && idx >= 0 && idx < texts.length)
			texts[idx] = val;
	}

	/**
	 * sets the cursor to the item matching the given id.
	 */
	public static void selectId(int id) {
		// An unknown id leaves the cursor unchanged. The view only scrolls down to reveal the
		// cursor.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				cursor = i;
				if (cursor >= scrollOffset + visibleCount)
					scrollOffset = cursor - visibleCount + 1;
				arrowY = startY + (cursor - scrollOffset) * font.lineHeight;
				break;
			}
		}
	}

	/**
	 * returns the id of the currently selected item.
	 */
	public static int getSelectedId() {
		return ids[cursor];
	}

	public static void setTitle(String line1, String line2) {
	}

	/**
	 * scrolls the visible area—UP (action=1) or DOWN (action=6)—by one
	 * page.
	 */
	public static void scroll(int action) {
		if (action == Canvas.UP && scrollOffset > 0)
			scrollOffset -= visibleCount;
		if (action == Canvas.DOWN && scrollOffset + visibleCount < texts.length)
			scrollOffset += visibleCount;
	}

	/**
	 * handles key input for navigation and action selection.
	 */
	public static int handleKey(int keyCode, int action) {
		// Returns -2 for key -7, the chosen index or id on select, and -1 otherwise.
		int count = (useTexts ? texts.length : ids.length);
		if (keyCode == -7)
			return -2;

		if (keyCode == -6 || action == Canvas.FIRE) {
			ListMenu.action = ACTION_NONE;
			return (useTexts ? cursor : ids[cursor]);
		} else if (action == Canvas.UP) {
			cursor--;
			if (cursor < 0) {
				cursor = count - 1;
				// Wrapping to the last item shows a full final page.
				scrollOffset = count - rowCount;
			} else if (cursor < scrollOffset) {
				scrollOffset--;
			}
		} else if (action == Canvas.DOWN) {
			cursor++;
			if (cursor >= count) {
				cursor = 0;
				scrollOffset = 0;
			} else if (cursor >= scrollOffset + visibleCount) {
				scrollOffset++;
			}
		} else if ((ids[cursor] & 0x08000000) != 0) {
			if (action == Canvas.LEFT) {
				ListMenu.action = ACTION_LEFT;
				return ids[cursor];
			} else if (action == Canvas.RIGHT) {
				ListMenu.action = ACTION_RIGHT;
				return ids[cursor];
			}
		}

		return -1; // no menu item chosen
	}

	/**
	 * paints the list items, the selection arrows and the scroll arrows.
	 */
	public static void paint(Graphics g) {
		// The horizontal centre is fixed at 120 pixels, independent of width.
		int centerX = 120;

		if (slideOffset == 0 && !hideCursor) {
			g.setColor(0);
			final boolean selectable;
			if (!useTexts) {
				selectable = ((ids[cursor] & 0x08000000) != 0);
			} else {
				selectable = false;
			}

			// move the arrows halfway towards the selected row
			int targetY = startY + (cursor - scrollOffset) * font.lineHeight;
			// >> binds looser than +, so this is the average. Example: 40 toward 56 gives 48, 52,
			// 54, 55, then snaps to 56.
			int y = arrowY + targetY >> 1;
			arrowY = (y != arrowY ? y : targetY);

			String s = (!useTexts ? labels[ids[cursor] & 0xF7FFFFFF] : texts[cursor]);

			int stringWidth = font.stringWidth(s) >> 1;

			int bLen = 4 + stringWidth;
			// blinkPhase 0..7 gives offsets 0,1,2,3,4,3,2,1.
			int offs = (blinkPhase / 4 == 0 ? blinkPhase : 8 - blinkPhase);

			arrowX = bLen + offs + arrowX >> 1;

			if (selectable) {
				g.drawImage(icons[4], centerX - arrowX, arrowY + (font.lineHeight >> 1),
                        Graphics.RIGHT | Graphics.VCENTER);
			} else {
				g.drawImage(icons[0], centerX - arrowX, arrowY + (font.lineHeight >> 1),
                        Graphics.RIGHT | Graphics.VCENTER);
			}

			g.drawImage(selectable ? icons[5] : icons[1], centerX + arrowX, arrowY + (font.lineHeight >> 1),
                    Graphics.LEFT | Graphics.VCENTER);
		}

		// draw list items
		int y = startY;
		BitmapFont curFont = font;
		int countToDraw = rowCount;
		if (hideCursor && scrollOffset + rowCount > texts.length) {
			// only draw the texts remaining after the scroll offset
			countToDraw = texts.length - scrollOffset;
		}
		for (int i = 0; i < countToDraw; i++) {
			int row = i + scrollOffset;

			// frame runs -8..7. During the negative half, rows at or above holdTime and the
			// highlighted row switch to unfocusedFont unless sliding.
			curFont = (((row < holdTime && highlightIndex != row) || (slideOffset != 0) || frame >= 0 ? font
                    : unfocusedFont));

			final String s = (hideCursor || useTexts ? texts[row] : labels[ids[row] & 0xF7FFFFFF]);

			if (s != null) {
				// slide in, alternating direction per row
				curFont.drawString(g, s, (centerX + ((i % 2 == 0) ? -1 : 1) * slideOffset), y,
                        Graphics.HCENTER);
			}

			y += font.lineHeight;
		}

		// y now holds the total item count, used for the down arrow.
		y = (!hideCursor && !useTexts ? ids.length : texts.length);

		paintArrows(g, scrollOffset > 0, scrollOffset + visibleCount < y);

		frame++;
		if (frame == 8)
			frame = -8;

		if (slideOffset > 0)
            slideOffset >>= 1;

		blinkPhase++;
		if (blinkPhase == 8)
			blinkPhase = 0;
	}

	/**
	 * draws scroll indicator arrows if more items exist.
	 */
	public static void paintArrows(Graphics g, boolean up, boolean down) {
		int x = 120;
		if (up) {
			g.drawImage(icons[2], x, startY - 1, Graphics.BOTTOM | Graphics.HCENTER); // scroll up arrow
		}
		if (down) {
			g.drawImage(icons[3], x, startY + getContentHeight(), Graphics.TOP
                    | Graphics.HCENTER); // scroll down arrow
		}
	}
}
