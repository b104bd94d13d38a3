import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a Board as a grid of cell images plus line-mark images. Position depends on origin,
 * scroll, insets and layout. Layout 1 shifts odd rows right by half a step. Layout 2 picks images
 * by cell parity.
 */
public class BoardView {

	// board layout type (0, 1 or 2); type 1 offsets odd rows by half a cell,
	// type 2 alternates cell images by cell parity
	protected int layout = 0;

	private int insetX = 0, insetY = 0;

	public int columns = 0;

	public int rows = 0;

	private Image[] cellImages = null;

	public int cellWidth = 0;

	public int cellHeight = 0;

	private Image[] markImages = null;

	public int originX = 0;

	public int originY = 0;

	public int clipWidth = 0;

	public int clipHeight = 0;

	public int scrollX = 0;

	public int scrollY = 0;

	private Board model = null;

	public boolean showLabels = true;

	public boolean useCounts = true;

	public BoardView(Board model, boolean showLabels, boolean useCounts) {
		this.columns = model.width;
		this.rows = model.height;
		this.model = model;
		this.showLabels = showLabels;
		this.useCounts = useCounts;
	}

	/**
	 * Calculates the total width of the board in pixels.
	 *
	 * @return The required width in pixels.
	 */
	public int getTotalWidth() {
		// Neighbouring cells overlap by insetX, so n columns take n-1 steps of cellWidth-insetX
		// plus one full cell. Example: width 20, inset 4, 5 columns gives 4*16+20 = 84, and layout
		// 1 adds 8 for the shifted rows.
		int ret = cellWidth - (insetX);
		ret = (columns - 1) * ret + cellWidth;
		if (layout == 1) {
			ret += (cellWidth - insetX) / 2;
		}

		return ret;
	}

	/**
	 * Calculates the total height of the board in pixels.
	 *
	 * @return The required height in pixels.
	 */
	public int getTotalHeight() {
		int ret = cellHeight - insetY;
		ret = (rows - 1) * ret + cellHeight;
		return ret;
	}

	/**
	 * Sets the clipping region for drawing the board.
	 *
	 * @param clipX
	 *          The X coordinate of the clip region's top-left corner.
	 * @param clipY
	 *          The Y coordinate of the clip region's top-left corner.
	 * @param clipWidth
	 *          The width of the clip region.
	 * @param clipHeight
	 *          The height of the clip region.
	 */
	public void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
		this.originX = clipX;
		this.originY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
	}

	/**
	 * Sets the image resources to be used for rendering the board.
	 *
	 * @param cellImages
	 *          Images for the board cells.
	 * @param markImages
	 *          Images for line markings.
	 * @param layoutType
	 *          Board layout type.
	 * @param insetX
	 *          Horizontal inset between cells.
	 * @param insetY
	 *          Vertical inset between cells.
	 */
	public void setImages(Image[] cellImages, Image[] markImages, int layoutType, int insetX, int insetY) {
		this.cellImages = cellImages;

		// All cells share the size of cellImages[0], so the array must be non-empty.
		// cellWidth-insetX and cellHeight-insetY must stay non-zero, because paintLayer divides by
		// them.
		cellWidth = this.cellImages[0].getWidth();
		cellHeight = this.cellImages[0].getHeight();

		this.markImages = markImages;
		this.layout = layoutType;

		this.insetX = insetX;
		this.insetY = insetY;

		// Layout 2 widens the horizontal overlap by half a cell. Layout 1 adds a quarter of the
		// cell width, not the height, to the vertical overlap. Example: cellWidth 20 adds 10 or 5.
		if (layout == 2) {
			this.insetX += cellWidth / 2;
		} else if (layout == 1) {
			this.insetY += cellWidth / 4;
		}
	}

	/**
	 * Determines the state of a cell at the given position. The returned value depends
	 * on the board layout and game state.
	 *
	 * @param col
	 *          Column index of the cell.
	 * @param row
	 *          Row index of the cell.
	 * @return State index corresponding to the cell's drawn representation.
	 */
	public int getCellState(int col, int row) {
		// Returns 0 for "draw nothing", otherwise a 1-based image index; paintLayer subtracts one.
		// A hole is only drawn when every neighbour exists.
		int ret = 0;
		HexNode node = model.getCell(col, row);
		if (node == null) { // determine state of empty hole

			boolean complete = true;
			for (int dir = 0; dir < model.sides; dir++) {
				if (model.getNeighbor(col, row, dir) == null) {
					complete = false;
					break;
				}
			}
			if (complete) {
				if (layout == 2) {
					ret = ((col + row) % 2 == 0 ? 12 : 24);
				} else {
					ret = cellImages.length;
				}
			}

			return ret;
		}

		// Cells are offset by their filled count only under rules 0 with counts enabled.
		final int shift = (model.rules == 0 && useCounts ? node
                .countFilled() : 0);

		if (layout == 0 || layout == 1) {
			// Example: sides 4 and full index 2 give 7, or 11 without labels.
			if (node.isComplete()) {
				// special images for completed cells
				return 1 + model.sides + node.getFullIndex()
                        + (showLabels ? 0 : 4);
			} else {
				ret = 1 + shift; // shift by one because of empty hole images at 0
			}
		} else {
			// In layout 2, even and odd cells use separate image ranges.
			final boolean even = ((col + row) % 2 == 0);

			if (node.isComplete()) {
				ret = (even ? 4 + node.getFullIndex() : 16
                        + node.getFullIndex());
				ret += (showLabels ? 0 : 4);
			} else {
				ret = (even ? 1 + shift : 10 + model.sides + shift);
			}
		}

		return ret;
	}

	/**
	 * Calculates the X coordinate of a cell on the screen.
	 *
	 * @param col
	 *          Column index of the cell.
	 * @param row
	 *          Row index of the cell.
	 * @return The X position in pixels.
	 */
	public int getCellX(int col, int row) {
		// Uses the same step as getTotalWidth. Example: step 16, col 2, row 1 gives
		// origin+scroll+32+8.
		int deltaX = (cellWidth - insetX);

		int x = originX + scrollX + col * deltaX;

		if (layout == 1 && row % 2 == 1) {
			x += deltaX / 2;
		}

		return x;
	}

	/**
	 * Calculates the Y coordinate of a row on the screen.
	 *
	 * @param row
	 *          Row index.
	 * @return The Y position in pixels.
	 */
	public int getRowY(int row) {
		int deltaY = (cellHeight - insetY);
		return originY + scrollY + row * deltaY;
	}

	/**
	 * Renders a specific layer of the board—either cell backgrounds or markings—aligned
	 * to screen coordinates and limited by the defined clipping region.
	 *
	 * @param g
	 *          Graphics context for rendering.
	 * @param layer
	 *          Layer to render (0 for background, 1 for markings).
	 */
	public void paintLayer(Graphics g, int layer) {

		int deltaX = (cellWidth - insetX), deltaY = (cellHeight - insetY);

		// Division truncates toward zero, so step back one row when the previous row still reaches
		// into view through the overlap. Example: step 16, insetY 4, scrollY -18 gives row 0 at
		// offset -18.
		int j = -scrollY / deltaY;
		int jPixelOffset = scrollY % deltaY;
		if ((-scrollY - insetY) / deltaY < j) {
			j--;
			jPixelOffset -= deltaY;
		}

		int i = -scrollX / deltaX;
		int iPixelOffset = scrollX % deltaX;
		if ((-scrollX - insetX) / deltaX < i) {
			i--;
			iPixelOffset -= deltaX;
		}

		int i2 = 0;
		int iPixelOffset2 = 0;

		// Odd rows use the scroll shifted by half a step, matching getCellX.
		if (layout == 1) {
			int scrollX2 = (scrollX + deltaX / 2);
			i2 = -scrollX2 / deltaX;
			iPixelOffset2 = scrollX2 % deltaX;
			if ((-scrollX2 - insetX) / deltaX < i2) {
				i2--;
				iPixelOffset2 -= deltaX;
			}
		}

		// The caller's clip is saved and restored at the end.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// set the drawing area
		g.setClip(originX, originY, clipWidth, clipHeight);

		// traverse cells rows by rows
		for (int y = originY + jPixelOffset, jj = 0; y < originY + clipHeight; y += deltaY, jj++) {

			int x, ii;

			if (layout == 1 && (jj + j) % 2 == 1) {

				x = originX + iPixelOffset2;
				ii = i2;

			} else {

				x = originX + iPixelOffset;
				ii = i;
			}

			// go through one row.
			for (int iii = 0; x < originX + clipWidth; x += deltaX, iii++) {

				// the actual cell indices
				int cCol = ii + iii, cRow = j + jj;

				if (layer == 0) {
					int which = getCellState(cCol, cRow);
					if (which != 0) {
						--which; // shift to get a 0-based image pos.
						g.drawImage(cellImages[which], x, y, Graphics.TOP
                                | Graphics.LEFT);
					}
				} else if (layer == 1) {

					HexNode node = model.getCell(cCol, cRow);

					if (node != null) {
						// By default only the first sides/2 directions are drawn. In layout 2,
						// parity-0 cells draw 2 and parity-1 cells draw 1, each from a block of 3
						// images. Edge nodes draw every direction.
						int choice = 0, maxLinesPerm = model.sides / 2;

						if (layout == 2) {
							choice = (cCol + cRow) % 2;
							maxLinesPerm = (choice == 0 ? 2 : 1);
						}
						if (node.onEdge) {
							maxLinesPerm = model.sides;
						}

						for (int perm = 0; perm < maxLinesPerm; perm++) {
							if (node.isFilled(perm)) {
								// Marks sit one pixel above and left of the cell origin, as in
								// paintMark.
								g.drawImage(
												markImages[perm + choice * 3],
												x - 1,
												y - 1,
												Graphics.TOP
                                                        | Graphics.LEFT);
							}

						}
					}
				}

			}

		}

		// restore the drawing area to what it was before.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

	}

	/**
	 * Paints the mark for a given HexNode in the specified state.
	 *
	 * @param g
	 *          the graphics context to draw on
	 * @param n
	 *          the HexNode representing the cell to mark
	 * @param dir
	 *          the direction offset used to determine the mark image index
	 */
	public void paintMark(Graphics g, HexNode n, int dir) {
		// Single marks come after the layer marks. Example: sides 4, dir 1 gives markImages[5];
		// layout 2 with parity 1, dir 2 gives 11.
		int x = getCellX(n.col, n.row), y = getRowY(n.row);

		if (layout == 2) {
			int delta = (n.col + n.row) % 2;

			g.drawImage(markImages[dir + 6 + delta * 3], x - 1, y - 1,
                    Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(markImages[dir + model.sides], x - 1, y - 1,
                    Graphics.TOP | Graphics.LEFT);
		}
	}

}
