/*
 * Holds a game grid as a width by height array of HexNode cells with 3, 4 or 6 sides, each linked
 * to its geometric neighbours through getNeighbor. The second constructor shapes the board: it
 * removes cells from the borders inward, can wall every side left without a neighbour, and
 * pre-draws random walls. During play, key input moves a cursor (mode 0) or picks a side (mode 1)
 * and queues a Move on the GameBoard. applyMove then fills that side and scores either completed
 * cells or, under rules 1, whole enclosed regions found by a depth-first search. That search uses
 * one static visited list, so every caller clears it first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Board {

    /**
     * Fill index for walls placed while the board is being set up; reset keeps slots whose state
     * equals sentinel + 1 and sets the rest to 0.
     */
    private static int sentinel = 99;
    
    /**
     * Input mode read by handleKey: 0, 3 and 4 move the cursor, 1 picks a side of the cursor cell,
     * and 2 runs a garbage collection and returns to 0.
     */
    public int mode = 0;
    /**
     * Indexed [x][y]; an entry becomes null when its cell is cut away, so lookups go through
     * getCell or a null check.
     */
    private final HexNode[][] cells;
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Side index of the cursor cell chosen in mode 1, kept within 0..sides-1.
     */
    public int selected = 0;
    public final int width;
    public final int height;
    /**
     * getNeighbor and markEdgeCells handle only 3, 4 and 6.
     */
    public int sides;
    /**
     * 1 scores whole enclosed regions in applyMove and makes preDrawWalls avoid closing regions;
     * any other value scores single completed cells.
     */
    public int rules = -1;
    
    /**
     * Static, so the last constructor given a value sets it for every board; the four-argument
     * constructor leaves it as it is.
     */
    private static boolean strict = false;
    /**
     * Cells reached by the running isEnclosed search; shared by all boards and left partly filled
     * when a search stops early, so it is cleared before each search.
     */
    private static final Vector visited = new Vector();
    /**
     * Supplies the current player, scores and turn order; no constructor sets it.
     */
    public GameBoard game;
    
    public Board(int width, int height, int sides, int rules) {
        this.sides = sides;
        this.rules = rules;
        this.height = height;
        this.width = width;
        this.cells = new HexNode[this.width][this.height];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.cells[x][y] = new HexNode(x, y, this.sides);
            }
        }
        this.setCursor(this.width / 2, this.height / 2);
        // Links must exist before markEdgeCells, which decides edges from missing neighbours.
        this.linkAllCells();
        this.markEdgeCells();

    }
    

    public Board(int width, int height, int sides, int rules, boolean strict, 
            int cutAwayPercent, int preDrawnPercent) {
        this.sides = sides;
        this.rules = rules;
        this.height = height;
        this.width = width;
        this.strict = strict;
        this.cells = new HexNode[this.width][this.height];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.cells[x][y] = new HexNode(x, y, this.sides);
            }
        }
        this.linkAllCells();
        this.markEdgeCells();
        // Order matters: cells are removed first, so that fillAllGaps can wall the sides opened by
        // removal, and preDrawWalls then adds walls to the already shaped board.
        if (cutAwayPercent > 0)
            this.cutAwayCells(cutAwayPercent);
        if (this.strict)
            this.fillAllGaps();
        if (preDrawnPercent > 0)
            this.preDrawWalls(preDrawnPercent);
        this.setCursor(this.width / 2, this.height / 2);
    }

    /**
     * Built through the plain constructor, which links a full grid, then slot states and full
     * index are copied and cells missing here are removed so links match; the copy's cursor sits
     * at the centre with mode 0.
     */
    public Board copy() {
        Board b = new Board(this.width, this.height, this.sides, this.rules);
        b.game = this.game;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                HexNode src = this.cells[x][y];
                if (src != null) {
                    for (int i = 0; i < this.sides; ++i){
                        b.cells[x][y].slotState[i] = src.slotState[i];
                    }
                    b.cells[x][y].fullIndex = src.fullIndex;
                } else
                    b.clearCell(x, y);
            }
        }
        return b;
    }

    /**
     * Removes about percent of all cells, taking the four borders in turn from a random one; e.g.
     * an 8 by 6 board at 25 percent aims for 48 * 25 / 100 = 12 cells. tries counts rounds in a
     * row that removed nothing: after two such rounds the walk may pass over cells strict mode
     * protects, and after five the loop stops below target.
     */
    private void cutAwayCells(int percent) {
        final UniformRandom rnd = new UniformRandom();
        final int total = this.width * this.height;
        final int target = total * percent / 100;
        int dir = rnd.nextInt(4);
        int progress = 0;
        int tries = 0;

        while (progress < target) {
            int prev = progress;
            switch (dir) {
                case 0: // top
                    progress += cutAwayOnLine(rnd.nextInt(this.width), 0, dir, tries > 1);
                    break;
                case 1: // right
                    progress += cutAwayOnLine(this.width - 1, rnd.nextInt(this.height), dir, tries > 1);
                    break;
                case 2: // bottom
                    progress += cutAwayOnLine(rnd.nextInt(this.width), this.height - 1, dir, tries > 1);
                    break;
                case 3: // left
                    progress += cutAwayOnLine(0, rnd.nextInt(this.height), dir, tries > 1);
                    break;
            }
            if (prev == progress) {
                tries++;
                if (tries > 4) break;
            } else
                tries = 0;
            dir = (dir + 1) % 4;
        }
        // Run again because removal exposes new open sides; cells already marked stay marked.
        this.markEdgeCells();
    }

    /** Walks a line from the border and removes the first cell whose removal is allowed; returns the number removed. */
    private int cutAwayOnLine(int x, int y, int dir, boolean relaxed) {
        // Walks inward from (x, y): direction 0 moves down from the top row, 1 left from the right
        // column, 2 up from the bottom row, 3 right from the left column; cells already removed
        // are skipped.
        while (true) {
            HexNode node = getCell(x, y);
            if (node != null) {
                // In strict mode a cell next to a cell with at most two neighbours is kept;
                // without relaxed the walk then ends with nothing removed, while relaxed it moves
                // on to the next cell.
                boolean tooNarrow = this.strict && hasShortNeighbor(node);
                if (tooNarrow) {
                    if (!relaxed)
                        return 0;
                } else {
                    // The removal is tentative: if closesLoop rejects it, setCell puts the same
                    // node back and relinks its neighbours.
                    clearCell(x, y);
                    if (closesLoop(x, y)) return 1;
                    setCell(node, x, y);
                }
            }
            if (dir == 0) {
                if (++y < this.height) continue;
            } else if (dir == 1) {
                if (--x >= 0) continue;
            } else if (dir == 2) {
                if (--y >= 0) continue;
            } else if (++x < this.width) continue;
            break;
        }
        return 0;
    }

    private boolean closesLoop(int x, int y) {
        // Interior cells are always accepted; a cell on a border row or column is accepted only if
        // the top row, right column, bottom row and left column each still hold at least one cell.
        if (x > 0 && x < this.width - 1 && y > 0 && y < this.height - 1) return true;

        int count = 0;
        for (int a = 0; a < this.width; ++a) {
            if (this.getCell(a, 0) != null) {
                ++count;
                break;
            }
        }
        for (int b = 0; b < this.height; ++b) {
            if (this.getCell(this.width - 1, b) != null) {
                ++count;
                break;
            }
        }
        for (int c = 0; c < this.width; ++c) {
            if (this.getCell(c, this.height - 1) != null) {
                ++count;
                break;
            }
        }
        for (int d = 0; d < this.height; ++d) {
            if (this.getCell(0, d) != null) {
                ++count;
                break;
            }
        }
        return count == 4;
    }

    /**
     * Counts are taken before this cell is removed.
     */
    private boolean hasShortNeighbor(HexNode node) {
        HexNode nb = null;
        for (int i = 0; i < this.sides; ++i) {
            nb = node.getNeighbor(i);
            if (nb != null && nb.countNeighbors() <= 2) return true;
        }
        return false;
    }

    /**
     * Unlinks the cell from each neighbour's matching slot before emptying its array entry; the
     * removed node keeps its own neighbour links.
     */
    public void clearCell(int x, int y) {
        HexNode cell = getCell(x, y);
        if (cell != null) {
            HexNode adj = null;
            for (int i = 0; i < this.sides; ++i) {
                adj = cell.getNeighbor(i);
                if (adj != null) adj.setNeighbor(null, cell.neighborSlot(i));
            }
            adj = null;
            this.cells[x][y] = null;
        }
    }

    /**
     * Relinks each geometric neighbour back to the cell; the cell's own links are left as they
     * were.
     */
    public void setCell(HexNode cell, int x, int y) {
        this.cells[x][y] = cell;
        for (int i = 0; i < this.sides; ++i) {
            HexNode adj = this.getNeighbor(x, y, i);
            if (adj != null) adj.setNeighbor(cell, cell.neighborSlot(i));
        }
    }

    /**
     * Draws sentinel walls on cells that still have at least three empty sides; a wall is allowed
     * only where the cell across it is also in the pool or there is no cell across.
     */
    private void preDrawWalls(int percent) {
        final UniformRandom rnd = new UniformRandom();
        Vector pool = new Vector(this.width * this.height);
        HexNode nd = null;
        for (int iy = 0; iy < this.height; ++iy) {
            for (int ix = 0; ix < this.width; ++ix) {
                nd = getCell(ix, iy);
                if (nd != null && nd.countEmpty() >= 3)
                    pool.addElement(nd);
            }
        }
        nd = null;
        // The loop stops once the pool shrinks to this size or a round draws nothing; e.g. a pool
        // of 40 at 30 percent gives 40 * 70 / 100 = 28.
        int minimum = pool.size() * (100 - percent) / 100;
        boolean done = false;
        if (pool.size() == 0) return;
        
        while (!done) {
            boolean drawn = false;
            int start = rnd.nextInt(pool.size());
            // Both loops start at the same random offset and wrap with modulo, so each round tries
            // every cell and side once from a random point.
            for (int i = start; i < pool.size() + start && !drawn; ++i) {
                nd = (HexNode) pool.elementAt(i % pool.size());
                for (int j = start; j < this.sides + start && !drawn; ++j) {
                    HexNode side = nd.getNeighbor(j % this.sides);
                    if (!nd.isFilled(j % this.sides)
                            && (side == null || pool.contains(side))) {
                        // Drawn first and undone below if, under rules 1, it leaves this cell or
                        // the cell across inside an enclosed region.
                        nd.fill(j % this.sides, sentinel, true); 
                        boolean enclosed = false;
                        if (this.rules == 1) {
                            visited.removeAllElements();
                            enclosed = this.isEnclosed(nd);
                            if (!enclosed && side != null) {
                                visited.removeAllElements();
                                enclosed = this.isEnclosed(side);
                            }
                            visited.removeAllElements();
                        }
                        if (enclosed)
                            nd.clear(j % this.sides, true); 
                        else {
                            // Cells that drop below three empty sides leave the pool; this
                            // shrinking is what ends the outer loop.
                            if (nd.countEmpty() < 3) pool.removeElement(nd);
                            if (side != null && side.countEmpty() < 3) pool.removeElement(side);
                            drawn = true;
                        }
                    }
                }
            }
            if (pool.size() <= minimum || !drawn) done = true;
        }
        // For rules 1, each empty side is tried as a wall; if that would enclose the cell,
        // checkCycle removes existing walls of this cell or, failing that, of one neighbour until
        // the region opens. The tried wall is then taken back, but walls removed by checkCycle
        // stay removed.
        if (this.rules == 1) {
            for (int y = 0; y < this.height; y++) {
                for (int x = 0; x < this.width; x++) {
                    nd = getCell(x, y);
                    if (nd != null) {
                        for (int i = 0; i < this.sides; ++i) {
                            if (!nd.isFilled(i)) {
                                nd.fill(i, sentinel, true);
                                visited.removeAllElements();
                                if (this.isEnclosed(nd) && !checkCycle(nd, nd, i)) {
                                    for (int j = 0; j < this.sides; ++j) {
                                        HexNode side = nd.getNeighbor(j);
                                        if (j != i && side != null && this.checkCycle(nd, side, j))
                                            break;
                                    }
                                }
                                nd.clear(i, true);
                            }
                        }
                    }
                }
            }
            visited.removeAllElements();
        }
    }

    /**
     * Clears cur's filled sides other than entry one at a time, testing after each whether source
     * is still enclosed, and returns true at the first clearing that opens it; cleared walls are
     * not restored, even when it returns false.
     */
    private boolean checkCycle(HexNode source, HexNode cur, int entry) {
        boolean cycle = false;
        for (int i = 0; i < this.sides; i++) {
            if (i != entry && cur.isFilled(i)) { 
                cur.clear(i, true);
                visited.removeAllElements();
                if (!this.isEnclosed(source)) {
                    cycle = true;
                    break;
                }
            }
        }
        cur = null;
        return cycle;
    }

    /**
     * Walls with the sentinel index every side without a neighbour, sealing the board border and
     * the holes left by removed cells.
     */
    private void fillAllGaps() {
        HexNode nd = null;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                nd = getCell(x, y);
                if (nd != null) {
                    for (int i = 0; i < this.sides; i++) {
                        if (nd.getNeighbor(i) == null)
                            nd.fill(i, sentinel, false);
                    }
                }
            }
        }
        nd = null;
    }

    /**
     * Null both outside the grid and for removed cells.
     */
    public HexNode getCell(int x, int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            return this.cells[x][y];
        } else {
            return null;
        }
    }

    public int getCursorX() {
        return this.cursorX;
    }

    public int getCursorY() {
        return this.cursorY;
    }

    /**
     * With 4 sides: 0 left, 1 row above, 2 right, 3 row below. With 6, odd rows sit half a cell
     * right: 0 left, 1 and 2 the row above, 3 right, 4 and 5 the row below; e.g. side 1 of (3,2)
     * is (2,1), of (3,3) it is (3,2). With 3, even x + y gives 0 left, 1 right, 2 below, odd gives
     * 0 above, 1 right, 2 left. Any other count returns the cell itself.
     */
    public HexNode getNeighbor(int x, int y, int side) {
        final int isOdd = y % 2;
        if (this.sides == 4) {
            switch (side) {
                case 0: x--; break;
                case 1: y--; break;
                case 2: x++; break;
                case 3: y++; break;
            }
        } else if (this.sides == 6) {
            switch (side) {
                case 0: x--; break;
                case 1:
                    if (isOdd == 0) --x;
                    y--; break;
                case 2:
                    if (isOdd != 0) ++x;
                    y--; break;
                case 3: x++; break;
                case 4:
                    if (isOdd != 0) ++x;
                    y++; break;
                case 5:
                    if (isOdd == 0) --x;
                    y++; break;
            } 
        } else if (this.sides == 3) {
            if ((x + y) % 2 == 0) {
                switch (side) {
                    case 0: x--; break;
                    case 1: x++; break;
                    case 2: y++; break;
                } 
            } else {
                switch (side) {
                    case 0: y--; break;
                    case 1: x++; break;
                    case 2: x--; break;
                }
            }
        }
        return this.getCell(x, y);
    }

    /**
     * After a wall on side entry of (x, y), fills and counts the region on this side if it is
     * enclosed, else the region across the wall, else returns 0; the region across is not checked
     * when the first one is enclosed.
     */
    public int takeEnclosedArea(int x, int y, int entry) {
        visited.removeAllElements();
        boolean enclosed = this.isEnclosed(getCell(x, y));
        if (enclosed) return takeVisited();
        enclosed = false;
        visited.removeAllElements();
        HexNode probe = getCell(x, y).getNeighbor(entry);
        if (probe != null)
            enclosed = this.isEnclosed(probe);
        if (enclosed) return takeVisited();
        probe = null;
        return 0;
    }

    /**
     * Fills every empty side of each cell in visited with the current player's index, then returns
     * how many cells there were and clears the list.
     */
    private synchronized int takeVisited() {
        HexNode nd = null;
        for (int i = 0; i < visited.size(); ++i) {
            nd = (HexNode) visited.elementAt(i);
            for (int j = 0; j < this.sides; ++j) {
                if (!nd.isFilled(j)) nd.fill(j, this.game.currentIndex, true);
            }
        }
        nd = null;
        int result = visited.size();
        visited.removeAllElements();
        return result;
    }

    public void reset() {
        for (int iy = 0; iy < this.height; ++iy) {
            for (int ix = 0; ix < this.width; ++ix) {
                if (this.cells[ix][iy] != null) {
                    this.cells[ix][iy].fullIndex = -1;
                    for (int i = 0; i < this.sides; ++i) {
                        if (this.cells[ix][iy].slotState[i] != sentinel + 1)
                            this.cells[ix][iy].slotState[i] = 0;
                    }
                }
            }
        }
        this.mode = 0;
    }

    /**
     * Depth-first search across empty sides: false as soon as an empty side leads off the board or
     * to a removed cell, true when every path ends in walls. A cell already in visited counts as
     * closed, which stops cycles; on true, visited holds the whole region. Recursion depth can
     * reach the number of cells.
     */
    private boolean isEnclosed(HexNode start) {
        if (visited.contains(start)) return true;
        visited.addElement(start);
        for (int i = 0; i < this.sides; ++i) {
            if (!start.isFilled(i)) {
                HexNode next = start.getNeighbor(i);
                if (next == null || !this.isEnclosed(next)) return false;
            }
        }
        return true;
    }

    /**
     * Runs once on a full grid; later removals unlink through clearCell.
     */
    private void linkAllCells() {
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                for (int i = 0; i < this.sides; ++i) {
                    this.cells[x][y].setNeighbor(this.getNeighbor(x, y, i), i);
                }
            }
        }
    }

    /**
     * A cell is on the edge when a neighbour to its right or below is missing, with triangles
     * using the sides their orientation gives; the flag is only ever set, never cleared.
     */
    public void markEdgeCells() {
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                HexNode cell = getCell(x, y);
                if (cell != null) {
                    if ((this.sides == 4 && (cell.getNeighbor(2) == null || cell.getNeighbor(3) == null))
                            || (this.sides == 6 && (cell.getNeighbor(3) == null
                            || cell.getNeighbor(4) == null
                            || cell.getNeighbor(5) == null)))
                        cell.onEdge = true;
                    else if (this.sides == 3) {
                        boolean inverted = ((x + y) % 2 == 0);
                        if ((inverted && cell.getNeighbor(2) == null)
                                || (!inverted && (cell.getNeighbor(1) == null || cell.getNeighbor(2) == null)))
                            cell.onEdge = true;
                    }
                }
            }
        }
    }

    public void addScore(int value) {
        game.getCurrentPlayer().score += value;
    }

    public void setCursor(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
    }

    /**
     * When the move's cell has no empty side, moves the cursor to the first neighbour with exactly
     * one empty side, checked from the move's side onward with wrap-around; e.g. with 4 sides and
     * side 3 the order is 3, 0, 1, 2.
     */
    public void handleSelect(Move move) {
        HexNode cell = this.getCell(move.getCol(), move.getRow());
        if (cell.countEmpty() == 0) {
            int idx = 0;
            for (int i = move.getDir(); i < move.getDir() + this.sides; ++i) {
                idx = i % this.sides;
                HexNode nb = cell.getNeighbor(idx);
                if (nb != null && nb.countEmpty() == 1) {
                    setCursor(nb.col, nb.row);
                    return;
                }
            }
        }
    }

    /**
     * When called before the move is applied, as handleAction does, sides - 1 filled means this
     * wall completes the cell, which plays effect 7.
     */
    public void playWallSound(int x, int y) {
        final int count = this.getCell(x, y).countFilled();
        if (count == this.sides - 1)
            SoundManager.queueEffect(7); 
        else
            SoundManager.queueEffect(6); 
    }

    /**
     * Afterwards a solved board ends the game with the score screen, a scoring move keeps the same
     * player on turn and resets mode to 0, and otherwise the turn passes.
     */
    public void applyMove(Move move) {
        this.getCell(move.getCol(), move.getRow()).fill(move.getDir(), this.game.currentIndex, true);
        ++DotsAndBoxesCanvas.totalLines;
        move.setPlayerIndex(this.game.currentIndex);

        int score = 0;
        if (this.rules == 1) { 
            // Rules 1 scores the cell count of the newly enclosed region; otherwise one point each
            // for this cell and the cell across the wall when complete, so a wall scores 0 to 2.
            score = takeEnclosedArea(move.getCol(), move.getRow(), move.getDir());
        } else {
            HexNode cell = this.getCell(move.getCol(), move.getRow());
            if (cell.isComplete()) ++score;
            if (cell.getNeighbor(move.getDir()) != null
                    && cell.getNeighbor(move.getDir()).isComplete())
                ++score;
            cell = null;
        }
        this.addScore(score);

        if (this.isSolved()) {
            this.mode = 0;
            this.game.showScores(11);
        } else if (score > 0) {
            this.mode = 0;
        } else {
            this.game.nextPlayer();
        }
    }

    /**
     * Removed cells are ignored, so a board whose remaining cells are all complete counts as
     * solved.
     */
    public boolean isSolved() {
        HexNode cell = null;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                cell = getCell(x, y);
                if (cell != null && !cell.isComplete()) return false;
            }
        }
        cell = null;
        return true;
    }

    public void handleKey(int keyCode, int gameKeyCode) {
        if (this.mode == 0 || this.mode == 3 || this.mode == 4) {
            this.handleNav(keyCode, gameKeyCode);
        } else if (this.mode == 1) { 
            this.handleAction(keyCode, gameKeyCode);
        } else if (this.mode == 2) {
            System.gc();
            this.mode = 0;
        } 
    }

    /**
     * Steps in direction to a slot with state 0, wrapping at both ends; the cell must have such a
     * slot or the loop does not end.
     */
    private void advanceSelection(int direction) {
        final HexNode cell = this.getCell(this.cursorX, this.cursorY);
        while (cell.slotState[this.selected] != 0) {
            this.selected += direction;
            if (this.selected < 0) {
                this.selected = this.sides - 1;
            } else if (this.selected > this.sides - 1) {
                this.selected = 0;
            }
        }
    }

    private void handleAction(int keyCode, int gameKeyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            this.game.showScores(12);
        } else if (gameKeyCode == Canvas.LEFT) {
            --this.selected;
            if (this.selected < 0) this.selected = this.sides - 1;
            this.advanceSelection(-1);
        } else if (gameKeyCode == Canvas.RIGHT) {
            this.selected = (this.selected + 1) % this.sides;
            this.advanceSelection(1);
        } else if (keyCode == -7) {
            this.mode = 0;
        } else if (gameKeyCode == Canvas.FIRE || keyCode == -6) {
            // Carries the cursor cell, the selected side and the current player, and goes through
            // the game's queue instead of calling applyMove directly.
            final Move move = new Move(this.cursorX, this.cursorY, this.selected);
            move.setPlayerIndex(this.game.currentIndex);
            if (!GameBoard.animated) this.playWallSound(this.cursorX, this.cursorY);
            this.game.enqueue(move);
            this.game.processQueue();
        }
    }

    /**
     * Fire enters side selection only in mode 0 while the current player's type is 4 and the
     * cursor is on an existing incomplete cell; otherwise effect 5 plays, and a wrong mode or
     * player also shows message text 95.
     */
    private void handleNav(int keyCode, int gameKeyCode) {
        if (keyCode == Canvas.KEY_POUND) { // scores
            this.game.showScores(12);
        } else if (gameKeyCode == Canvas.UP || gameKeyCode == Canvas.LEFT
                || gameKeyCode == Canvas.DOWN || gameKeyCode == Canvas.RIGHT) {
            this.moveCursorBy(gameKeyCode);
        } else if (keyCode == -7) { 
            this.game.phase = 2;
            this.game.screen.setScreen(2001);
        } else if (gameKeyCode == Canvas.FIRE || keyCode == -6) {
            if (this.mode == 0 && this.game.players[this.game.currentIndex].type == 4) {
                final HexNode cell = this.getCell(this.cursorX, this.cursorY);
                if (cell != null && !cell.isComplete()) {
                    this.mode = 1; 
                    this.selected = cell.firstEmpty(); 
                } else {
                    SoundManager.queueEffect(5);
                }
            } else {
                SoundManager.queueEffect(5);
                this.game.screen.showMessage(Localizer.getText(95), 10);
            }
        }
    }

    /**
     * Wraps at each border, e.g. moving right from the last column returns to column 0; the cursor
     * can land on a removed cell, which handleNav checks for.
     */
    private void moveCursorBy(int direction) {
        switch (direction) {
            case Canvas.UP: --this.cursorY; if (this.cursorY < 0) this.cursorY = this.height - 1; break;
            case Canvas.LEFT: --this.cursorX; if (this.cursorX < 0) this.cursorX = this.width - 1; break;
            case Canvas.RIGHT: ++this.cursorX; if (this.cursorX >= this.width) this.cursorX = 0; break;
            case Canvas.DOWN: ++this.cursorY; if (this.cursorY >= this.height) this.cursorY = 0; break;
        } 
    }
}
