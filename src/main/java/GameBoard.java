/*
 * Runs one dots-and-boxes round: it keeps the player list, the turn order and the queue of moves,
 * and it draws the board through the view each frame. A move enters through enqueue, and
 * processQueue either applies it at once or animates a pencil image to the wall in two legs
 * (phases 55 and 56) before finishMove applies it to the model. paint drives that animation and
 * the view scrolling, so moves only advance while frames are painted. Players of types 0 to 2 move
 * through a MoveFinder thread started by nextPlayer, and while it runs, key input is ignored. A
 * hosting board also serializes its full state for broadcast.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controller class for the game.
 */
public class GameBoard {

    private static Image arrowUp;
    private static Image arrowDown;
    private static Image arrowLeft;
    private static Image arrowRight;
    private static Image busyFirst;
    private static Image busySecond;
    /**
     * Static, so it holds the one thread started for the newest computer turn; nextPlayer and
     * showGameOver drop the reference without stopping the thread.
     */
    private static Thread worker;
    protected final NamedValue[] players;
    private boolean hasBluetoothPlayer = false;
    /**
     * Moves waiting to be shown; the head is the move being animated, and finishMove removes it
     * only after applying it.
     */
    private Vector queue = new Vector();
    protected int currentIndex = 0;
    protected boolean hosting = false;
    /**
     * When false, or when the screen state is not 2000, queued moves are applied without the
     * pencil animation.
     */
    public static boolean animated = true;
    public DotsAndBoxesCanvas screen;
    protected final Board model;
    protected final BoardView view;
    public final MoveFinder controller;
    /**
     * Allocated only when hosting, with one entry per player; saveState writes it, so saveState
     * needs a hosting board.
     */
    public int[] slots;
    /**
     * Values used here: 1 during play, 3 and 4 once the game-over and score dialogs are shown, 54
     * while waiting for scrolling, 55 and 56 for the two animation legs.
     */
    public int phase = 0;
    /**
     * Frame count of the first animation leg: resetDrawPosition sets it to 10 and the end of that
     * leg sets it to 5.
     */
    private int animSteps;
    private int stepCounter = 0;
    /**
     * Wall direction of the animated move; its meaning depends on view.layout, with values 0 to 3
     * for layout 0, 0 to 5 for layout 1 and 0 to 2 for layout 2.
     */
    private int direction = 0;
    private int fromY = 0;
    private int fromX = 240;
    private int toY;
    private int toX;
    private int drawY;
    private int drawX;
    /**
     * A value of -1 means no cursor position is saved; processQueue saves the cursor once per
     * burst of queued moves, and finishMove restores it when the queue empties.
     */
    private int savedX = -1;
    private int savedY = -1;
    /**
     * Makes the next nextPlayer call show the opening message instead of the per-turn message.
     */
    private boolean firstRun = true;
    /**
     * Player who opens the current round; reset moves it one player on for each new round.
     */
    private int startIndex = 0;
    private static Image pencilImage;

    public GameBoard(NamedValue[] players, Board model, BoardView view, DotsAndBoxesCanvas screen, boolean hosting, int startIndex) {
        this.players = players;
        this.screen = screen;
        this.view = view;
        this.model = model;
        controller = new MoveFinder(this);
        this.model.game = this;
        this.hosting = hosting;

        for (int i = 0; i < players.length; i++) {
            if (players[i].type == 5) {
                hasBluetoothPlayer = true;
                break;
            }
        }
        // The first slot is always set to -3, even when player 0 has type 5, because it is written
        // after the loop.
        if (this.hosting) {
            slots = new int[players.length];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = -5;
                if (players[i].type == 5) {
                    slots[i] = -1;
                }
            }
            slots[0] = -3;
        }
        // A negative start index picks a random first player, so each of the players can open the
        // game.
        if (startIndex < 0) {
            UniformRandom rng = new UniformRandom();
            currentIndex = rng.nextInt(players.length);
            this.startIndex = currentIndex;
        } else {
            currentIndex = startIndex;
            this.startIndex = startIndex;
        }
    }

    public int getRowCount() {
        return model.height;
    }

    public int getColumnCount() {
        return model.width;
    }

    public int getRules() {
        return model.rules;
    }

    public int getShape() {
        return model.sides;
    }

    /**
     * nextPlayer adds one to currentIndex, so the index is lowered first to keep the chosen
     * starter: index 2 becomes 1 and then 2 again, while index 0 becomes -1 and (-1 + 1) % n gives
     * 0.
     */
    public void startRound() {
        DotsAndBoxesCanvas.applyMode();
        currentIndex--;
        firstRun = true;
        nextPlayer();
        DotsAndBoxesCanvas.gameStartTime = System.currentTimeMillis();
        phase = 1;
    }

    public void handlePress(int keyCode, int subCode) {
        // Keys are dropped while the pencil animates and while a computer player is thinking, so
        // the model never takes input in the middle of a move.
        if (phase != 55 && phase != 56) {
            if (!isLocked()) {
                model.handleKey(keyCode, subCode);
            }
        }
    }

    public void paint(Graphics g) {
        // Scrolling and the animation step run before anything is drawn, so each frame shows the
        // updated offsets and pencil position.
        scroll();
        updateAnimation();
        if (DotsAndBoxesCanvas.background != null) {
            g.drawImage(DotsAndBoxesCanvas.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        view.paintLayer(g, 0);
        view.paintLayer(g, 1);

        if (model.mode == 1) {
            HexNode cell = model.getCell(model.getCursorX(), model.getCursorY());
            view.paintMark(g, cell, model.selected);
        }

        // The cursor is clipped to the board viewport so that it cannot cover the header or the
        // arrows; the clip is reset to the full 240 by 320 screen afterwards.
        g.setClip(view.originX, view.originY, view.clipWidth, view.clipHeight);
        g.drawImage(model.mode == 1 ? DotsAndBoxesCanvas.cursorDirection : DotsAndBoxesCanvas.cursorLocation,
                view.getCellX(model.getCursorX(), model.getCursorY()) + view.cellWidth / 2,
                view.getRowY(model.getCursorY()) + view.cellHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);

        g.setClip(0, 0, 240, 320);
        drawArrows(g);

        if (!DotsAndBoxesCanvas.dialogOpen) {
            // Soft-key labels are set only while no dialog is open: they are cleared during a
            // computer turn and after play stops (phase 54 and above), and mode 1 gets a different
            // right label than modes 0 and 4.
            if (phase == 1) {
                if (isLocked()) {
                    DotsAndBoxesCanvas.setStatus(null, null);
                } else if (model.mode == 0 || model.mode == 4) {
                    DotsAndBoxesCanvas.setStatus(Localizer.getText(35), Localizer.getText(75));
                } else if (model.mode == 1) {
                    DotsAndBoxesCanvas.setStatus(Localizer.getText(35), Localizer.getText(34));
                }
            } else if (phase >= 54) {
                DotsAndBoxesCanvas.setStatus(null, null);
            }
        }

        int boxW = DotsAndBoxesCanvas.font.stringWidth(players[currentIndex].label) + 15;
        int boxH = DotsAndBoxesCanvas.font.lineHeight + 15;
        int boxX = 235 - boxW;
        int boxY = 290 - boxH;

        DotsAndBoxesCanvas.fontBlack.drawString(g, players[currentIndex].label, 17, 26, Graphics.TOP | Graphics.LEFT);
        DotsAndBoxesCanvas.fontBlack.drawString(g, Integer.toString(players[currentIndex].score), 223, 26, Graphics.TOP | Graphics.RIGHT);

        if (isLocked()) {
            // The overlay band fits two text lines, the busy image and a third of the tile image's
            // height, and is centered on y = 160.
            int totalH = 2 * DotsAndBoxesCanvas.font.lineHeight + busyFirst.getHeight() + DotsAndBoxesCanvas.boardTiles.getHeight() / 3;
            screen.paintTileStrip(160 - totalH / 2, totalH, g);
            int cx = 120;
            int y = 160 - DotsAndBoxesCanvas.font.lineHeight - busyFirst.getHeight() / 2;
            DotsAndBoxesCanvas.font.drawString(g, players[currentIndex].label, cx, y, Graphics.TOP | Graphics.HCENTER);
            y += DotsAndBoxesCanvas.font.lineHeight;
            DotsAndBoxesCanvas.font.drawString(g, Localizer.getText(96), cx, y, Graphics.TOP | Graphics.HCENTER);
            y += DotsAndBoxesCanvas.font.lineHeight;
            // The busy image alternates between its two frames according to screen.animFrame:
            // frames below 5 use the first image.
            g.drawImage(screen.animFrame < 5 ? busyFirst : busySecond, cx, y, Graphics.TOP | Graphics.HCENTER);
        }

        if (phase == 55 || phase == 56) {
            g.drawImage(pencilImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Locked means the current player has a type from 0 to 2 and the MoveFinder has not finished;
     * this blocks key input and shows the busy overlay.
     */
    public boolean isLocked() {
        int type = getCurrentPlayer().type;
        return type >= 0 && type <= 2 && !controller.finished;
    }

    private void updateAnimation() {
        if (phase == 55) {
            // The position is interpolated from the leg's start on each frame; after animSteps
            // frames the pencil sits on the wall's start point and the wall sound plays.
            stepCounter++;
            drawX = lerp(fromX, toX, stepCounter, animSteps);
            drawY = lerp(fromY, toY, stepCounter, animSteps);
            if (stepCounter >= animSteps) {
                int cellW = view.cellWidth;
                int cellH = view.cellHeight;
                Move m = (Move) queue.firstElement();
                model.playWallSound(m.getCol(), m.getRow());
                phase = 56;
                stepCounter = 0;
                animSteps = 5;
                fromY = toY;
                fromX = toX;

                // The second leg runs along the wall: in layout 0 it moves one cell down for
                // directions 0 and 2, and one cell right for 1 and 3.
                if (view.layout == 0) {
                    if (direction == 0) {
                        toY += cellH;
                    } else if (direction == 1) {
                        toX += cellW;
                    } else if (direction == 2) {
                        toY += cellH;
                    } else if (direction == 3) {
                        toX += cellW;
                    }
                } else if (view.layout == 1) {
                    // Layout 1 moves in nineteenths of the cell; with a cell of 38 by 38,
                    // direction 1 moves 18 right and 8 up.
                    if (direction == 0) {
                        toY += cellH * 12 / 19;
                    } else if (direction == 1) {
                        toX += cellW * 9 / 19;
                        toY -= cellH * 4 / 19;
                    } else if (direction == 2) {
                        toX += cellW * 9 / 19;
                        toY += cellH * 4 / 19;
                    } else if (direction == 3) {
                        toY += cellH * 12 / 19;
                    } else if (direction == 4) {
                        toX -= cellW * 9 / 19;
                        toY += cellH * 4 / 19;
                    } else if (direction == 5) {
                        toX -= cellW * 9 / 19;
                        toY -= cellH * 4 / 19;
                    }
                } else if (view.layout == 2) {
                    Move first = (Move) queue.firstElement();
                    // Parity of column plus row picks one of two offset sets; for example column 3
                    // and row 1 sum to 4, which is even.
                    boolean isRight = ((first.getCol() + first.getRow()) % 2) == 0;
                    if (direction == 0) {
                        if (isRight) {
                            toX -= cellW / 2;
                            toY += cellH;
                        } else {
                            toX += cellW;
                        }
                    } else if (direction == 1) {
                        if (isRight) {
                            toX += cellW / 2;
                            toY += cellH;
                        } else {
                            toX -= cellW / 2;
                            toY += cellH;
                        }
                    } else if (direction == 2) {
                        if (isRight) {
                            toX += cellW;
                        } else {
                            toX -= cellW / 2;
                            toY -= cellH;
                        }
                    }
                }
            }
        } else if (phase == 56) {
            stepCounter++;
            drawX = lerp(fromX, toX, stepCounter, 5);
            drawY = lerp(fromY, toY, stepCounter, 5);
            // After five frames the move is applied and phase returns to 1, unless finishMove
            // starts the next queued move.
            if (stepCounter == 5) {
                phase = 1;
                stepCounter = 0;
                finishMove();
            }
        } else if (phase == 54 && isInsideView()) {
            processQueue();
        }
    }

    /**
     * An arrow is drawn on each side where the first or last row or column reaches past the
     * viewport, showing that more board lies in that direction.
     */
    private void drawArrows(Graphics g) {
        int centerX = view.originX + view.clipWidth / 2 - arrowUp.getWidth() / 2;
        int centerY = view.originY + view.clipHeight / 2 - arrowLeft.getHeight();
        if (isAboveOverflow(0, 0)) {
            g.drawImage(arrowUp, centerX, view.originY - arrowUp.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (isBelowOverflow(0, view.rows - 1)) {
            g.drawImage(arrowDown, centerX, view.originY + view.clipHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (isLeftOverflow(0, 0)) {
            g.drawImage(arrowLeft, view.originX, centerY, Graphics.TOP | Graphics.RIGHT);
        }
        if (isRightOverflow(view.columns - 1, 0)) {
            g.drawImage(arrowRight, view.originX + view.clipWidth, centerY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Synchronized with enqueue and finishMove. It advances to the next player, wrapping with
     * modulo, and sets the model mode: mode 3 with a new MoveFinder thread for types 0 to 2, mode
     * 4 for type 5, and mode 0 otherwise.
     */
    public synchronized void nextPlayer() {
        worker = null;
        model.mode = 0;
        currentIndex = (currentIndex + 1) % players.length;
        NamedValue current = getCurrentPlayer();

        if (current.type == 0 || current.type == 2 || current.type == 1) {
            model.mode = 3;
            worker = new Thread(controller);
            worker.start();
        } else if (current.type == 5) {
            model.mode = 4;
        }

        if (firstRun) {
            firstRun = false;
            screen.showMessage(isOnlyLocalPlayersTurn() ? Localizer.getText(97) : players[currentIndex].label + Localizer.getText(98), 17);
            SoundManager.queueEffect(4);
            SoundManager.vibrate(100);
        } else if (players[currentIndex].type == 4 && countActive() != 1) {
            if (DotsAndBoxesCanvas.screenState != 2000 && isOnlyLocalPlayersTurn()) {
                screen.setScreen(2000);
            }
            screen.showMessage(isOnlyLocalPlayersTurn() ? Localizer.getText(99) : Localizer.getDecorated(3, players[currentIndex].label), 17);
            SoundManager.queueEffect(4);
            SoundManager.vibrate(100);
        }
        resetDrawPosition();
    }

    /**
     * True only when exactly one player has type 4 and that player is the current one; with two
     * type-4 players it is false.
     */
    private boolean isOnlyLocalPlayersTurn() {
        int count = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].type == 4) {
                count++;
            }
        }
        return count == 1 ? players[currentIndex].type == 4 : false;
    }

    /**
     * The head is removed before the move is applied. If more moves wait, the next one starts at
     * once; otherwise the saved cursor is restored and, under rules 0, a type-4 or type-5 player's
     * move is passed to handleSelect.
     */
    private synchronized void finishMove() {
        Move move = (Move) queue.firstElement();
        queue.removeElementAt(0);
        model.applyMove(move);
        if (!queue.isEmpty()) {
            processQueue();
        } else {
            if (animated && savedX != -1) {
                model.setCursor(savedX, savedY);
                savedX = -1;
            }
            int type = getCurrentPlayer().type;
            if (model.rules == 0 && (type == 4 || type == 5)) {
                model.handleSelect(move);
            }
        }
    }

    public NamedValue getCurrentPlayer() {
        return players[currentIndex];
    }

    public int countActive() {
        int count = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].type == 4 || players[i].type == 5) {
                count++;
            }
        }
        return count;
    }

    public void reset() {
        clearCounts();
        model.reset();
        // The opening player rotates each round: with three players and startIndex 2, the next
        // round opens with player 0. The broadcast state carries this index before startRound
        // runs.
        currentIndex = (startIndex + 1) % players.length;
        startIndex = currentIndex;
        if (hosting) {
            screen.btServer.broadcast(saveState());
        }
        startRound();
    }

    private void clearCounts() {
        for (int i = 0; i < players.length; i++) {
            players[i].score = 0;
        }
    }

    public void showGameOver() {
        worker = null;
        int ok = 1;
        int cancel = 2;
        // A hosting game with a type-5 player gets button code 4 instead of 1 for the first
        // choice; a non-hosting game gets a single button.
        if (hasBluetoothPlayer) {
            if (hosting) {
                screen.showDialog(Localizer.getText(100), Localizer.getText(25), 4, Localizer.getText(26), cancel, null, 11);
            } else {
                screen.showDialog(Localizer.getText(101), null, -1, Localizer.getText(43), cancel, null, 11);
            }
        } else {
            screen.showDialog(Localizer.getText(100), Localizer.getText(25), ok, Localizer.getText(26), cancel, null, 11);
        }
        phase = 3;
    }

    public void showScores(int mode) {
        NamedValue[] sorted = new NamedValue[players.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = players[i];
        }
        // Bubble sort by descending score; a swap happens only on a strict less-than, so players
        // with equal scores keep their order.
        for (int pass = 0; pass < sorted.length; pass++) {
            for (int i = 0; i < sorted.length; i++) {
                if (i < sorted.length - 1 && sorted[i].score < sorted[i + 1].score) {
                    NamedValue temp = sorted[i + 1];
                    sorted[i + 1] = sorted[i];
                    sorted[i] = temp;
                }
            }
        }

        StringBuffer sb = new StringBuffer(120);
        if (mode == 11) {
            DotsAndBoxesCanvas.totalPlayTime += (System.currentTimeMillis() - DotsAndBoxesCanvas.gameStartTime) / 1000L;
            DotsAndBoxesCanvas.totalRounds++;
            // At each of the listed round totals, an extra text line is put at the top and
            // milestoneCount is incremented.
            if (DotsAndBoxesCanvas.totalRounds == 50L || DotsAndBoxesCanvas.totalRounds == 100L || DotsAndBoxesCanvas.totalRounds == 250L
                    || DotsAndBoxesCanvas.totalRounds == 500L || DotsAndBoxesCanvas.totalRounds == 1000L || DotsAndBoxesCanvas.totalRounds == 2000L
                    || DotsAndBoxesCanvas.totalRounds == 5000L || DotsAndBoxesCanvas.totalRounds == 10000L || DotsAndBoxesCanvas.totalRounds == 20000L) {
                sb.append(Localizer.getText(102));
                DotsAndBoxesCanvas.milestoneCount++;
            }
        }

        if (sorted[0].type == 4) {
            // For a top type-4 player, effect 8 plays only if the runner-up has at least half the
            // top score and the gap is 3 or more or not positive: 10 to 6 plays 8, while 10 to 9
            // and 10 to 4 play 9.
            if (sorted[1].score * 2 >= sorted[0].score && (sorted[0].score - sorted[1].score >= 3 || sorted[0].score - sorted[1].score <= 0)) {
                SoundManager.queueEffect(8);
            } else {
                SoundManager.queueEffect(9);
            }
        } else {
            SoundManager.queueEffect(8);
        }

        if (mode == 11) {
            sb.append(Localizer.getText(103) + "\\");
        } else {
            sb.append(Localizer.getText(104) + "\\");
        }

        // Equal scores share a rank, and the next lower score takes the next number: scores 5, 5
        // and 3 give ranks 1, 1 and 2.
        int rank = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (i == 0 || sorted[i].score < sorted[i - 1].score) {
                rank++;
            }
            // A backslash character precedes each entry, so the header is followed by two
            // backslashes before the first entry.
            sb.append("\\");
            sb.append(rank);
            sb.append(". ");
            sb.append(sorted[i].label);
            sb.append("  ");
            sb.append(sorted[i].score);
        }

        if (mode == 11) {
            screen.showDialog(sb.toString(), Localizer.getText(42), mode, null, -1, null, 16);
        } else {
            screen.showDialog(sb.toString(), null, -1, Localizer.getText(34), mode, null, 16);
        }
        phase = 4;
    }

    /**
     * Unlike isVisibleCell, this checks the cursor cell directly against the viewport; phase 54
     * uses it to end its wait.
     */
    private boolean isInsideView() {
        int cellX = view.getCellX(model.getCursorX(), model.getCursorY());
        int cellY = view.getRowY(model.getCursorY());
        return cellX >= view.originX && cellX + view.cellWidth <= view.originX + view.clipWidth
                && cellY >= view.originY && cellY + view.cellHeight <= view.originY + view.clipHeight;
    }

    /**
     * Scrolls a quarter cell per call while the cell two steps from the cursor lies past an edge,
     * within the range 0 down to minus the hidden width or height. The animation target shifts by
     * the same amount so the pencil stays on its wall.
     */
    public void scroll() {
        int delta = view.cellWidth / 4;
        int x = model.getCursorX();
        int y = model.getCursorY();
        if (isRightOverflow(x + 2, y) && view.scrollX > -(view.getTotalWidth() - view.clipWidth)) {
            view.scrollX -= delta;
            toX -= delta;
        }
        if (isLeftOverflow(x - 2, y) && view.scrollX < 0) {
            view.scrollX += delta;
            toX += delta;
        }
        if (isAboveOverflow(x, y - 2) && view.scrollY < 0) {
            view.scrollY += delta;
            toY += delta;
        }
        if (isBelowOverflow(x, y + 2) && view.scrollY > -(view.getTotalHeight() - view.clipHeight)) {
            view.scrollY -= delta;
            toY -= delta;
        }
    }

    private boolean isRightOverflow(int col, int row) {
        return view.getCellX(col, row) + view.cellWidth > view.originX + view.clipWidth;
    }

    private boolean isLeftOverflow(int col, int row) {
        return view.getCellX(col, row) < view.originX;
    }

    private boolean isAboveOverflow(int col, int row) {
        return view.getRowY(row) < view.originY;
    }

    private boolean isBelowOverflow(int col, int row) {
        return view.getRowY(row) + view.cellHeight > view.originY + view.clipHeight;
    }

    private boolean isVisibleCell(int col, int row) {
        return !isLeftOverflow(col, row) && !isRightOverflow(col, row) && !isAboveOverflow(col, row) && !isBelowOverflow(col, row);
    }

    public synchronized void enqueue(Move move) {
        if (hasBluetoothPlayer) {
            screen.sendMove(move);
        }
        queue.addElement(move);
    }

    /**
     * Integer interpolation that reaches to exactly when step equals duration: from 240 to 40 at
     * step 3 of 10 gives 240 + (-200) * 3 / 10 = 180.
     */
    public static int lerp(int from, int to, int step, int duration) {
        return from + (to - from) * step / duration;
    }

    /**
     * Sets the first leg from the pencil's current position to the wall's start point, which is
     * the cell's top-left corner plus an offset chosen by layout and direction.
     */
    public void startMove(Move move) {
        int baseX = view.getCellX(move.getCol(), move.getRow());
        int baseY = view.getRowY(move.getRow());
        int dir = move.getDir();
        direction = dir;
        phase = 55;
        int dx = 0;
        int dy = 0;
        int cellW = view.cellWidth;
        int cellH = view.cellHeight;

        // In layout 0, directions 0 and 1 start at the cell corner, direction 2 starts one cell to
        // the right and direction 3 one cell down.
        if (view.layout == 0) {
            if (direction == 2) {
                dx += cellW;
            } else if (direction == 3) {
                dy += cellH;
            }
        } else if (view.layout == 1) {
            if (dir == 0 || dir == 1) {
                dy += cellH * 4 / 19;
            } else if (dir == 2) {
                dx += cellW * 9 / 19;
                dy += cellH * 1 / 19;
            } else if (dir == 3) {
                dx += cellW;
                dy += cellH * 4 / 19;
            } else if (dir == 4) {
                dx += cellW;
                dy += cellH * 14 / 19;
            } else if (dir == 5) {
                dx += cellW * 9 / 19;
                dy += cellH;
            }
        } else if (view.layout == 2) {
            boolean isRight = ((move.getCol() + move.getRow()) % 2) == 0;
            if (dir == 0) {
                if (isRight) {
                    dx = cellW / 2;
                }
            } else if (dir == 1) {
                if (isRight) {
                    dx = cellW / 2;
                } else {
                    dx += cellW;
                }
            } else if (dir == 2) {
                if (isRight) {
                    dy += cellH;
                } else {
                    dy += cellH;
                    dx += cellW / 2;
                }
            }
        }

        toX = baseX + dx;
        toY = baseY + dy;
        fromX = drawX;
        fromY = drawY;
    }

    /**
     * Puts the pencil on the right edge of the 240-pixel-wide screen at a random height from 160
     * to 319, so the next move's pencil comes in from the lower right.
     */
    public void resetDrawPosition() {
        UniformRandom rng = new UniformRandom();
        drawX = 240;
        drawY = rng.nextInt(160) + 160;
        animSteps = 10;
    }

    public static void loadImages() {
        pencilImage = DotsAndBoxesCanvas.loadImage("/pencil.png");
        arrowUp = DotsAndBoxesCanvas.loadImage("/arrow_up.png");
        arrowDown = DotsAndBoxesCanvas.loadImage("/arrow_down.png");
        arrowLeft = DotsAndBoxesCanvas.loadImage("/arrow_left.png");
        arrowRight = DotsAndBoxesCanvas.loadImage("/arrow_right.png");
        busyFirst = DotsAndBoxesCanvas.loadImage("/busy1.png");
        busySecond = DotsAndBoxesCanvas.loadImage("/busy2.png");
    }

    /**
     * Stream layout: the player count, then each player's label, type and slot; then columns,
     * rows, shape, rules, showTiles and currentIndex; then, for each cell in row-major order, a
     * presence flag and, when present, its slot state bytes. Each byte field keeps only the low 8
     * bits of its value.
     */
    public Message saveState() {
        Message msg = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(players.length);
            for (int i = 0; i < players.length; i++) {
                dos.writeUTF(players[i].label);
                dos.writeByte(players[i].type);
                dos.writeInt(slots[i]);
            }
            dos.writeByte(getColumnCount());
            dos.writeByte(getRowCount());
            dos.writeByte(getShape());
            dos.writeByte(getRules());
            dos.writeBoolean(DotsAndBoxesCanvas.showTiles);
            dos.writeByte(currentIndex);
            HexNode cell = null;
            for (int y = 0; y < getRowCount(); y++) {
                for (int x = 0; x < getColumnCount(); x++) {
                    cell = model.getCell(x, y);
                    dos.writeBoolean(cell != null);
                    if (cell != null) {
                        for (int i = 0; i < cell.slotState.length; i++) {
                            dos.writeByte(cell.slotState[i]);
                        }
                    }
                }
            }
            msg = new Message(bos.toByteArray(), 2);
            dos.close();
        } catch (IOException e) {
        }
        return msg;
    }

    /**
     * Expects a non-empty queue. In animated mode on screen 2000, the cursor jumps to the move's
     * cell so that scroll can bring it into view; a cell still outside the view waits in phase 54
     * before animating.
     */
    public void processQueue() {
        Move move = (Move) queue.firstElement();
        if (animated && DotsAndBoxesCanvas.screenState == 2000) {
            if (savedX == -1) {
                savedX = model.getCursorX();
                savedY = model.getCursorY();
            }
            model.setCursor(move.getCol(), move.getRow());
            if (isVisibleCell(model.getCursorX(), model.getCursorY())) {
                startMove(move);
            } else {
                phase = 54;
            }
        } else {
            finishMove();
        }
    }
}
