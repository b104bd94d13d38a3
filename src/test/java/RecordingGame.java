import java.util.Vector;

/**
 * Test helper: a GameBoard without a screen, whose passed turns and shown
 * scores are counted; its queued moves wait for the test while hold is set.
 */
class RecordingGame extends GameBoard {

    final Vector moves = new Vector();
    int turnsPassed = 0;
    int scoresShown = -1;
    boolean hold = false;

    RecordingGame(Board board, int... types) {
        super(players(types), board, null, null, false, 0);
    }

    static NamedValue[] players(int[] types) {
        NamedValue[] players = new NamedValue[types.length];
        for (int i = 0; i < types.length; i++)
            players[i] = new NamedValue("P" + i, types[i]);
        return players;
    }

    /**
     * Every queued move is also kept in moves, in order, for the test to inspect.
     */
    public synchronized void enqueue(Move move) {
        moves.addElement(move);
        super.enqueue(move);
    }

    /**
     * While hold is set, moves stay queued until the test clears it and calls this again.
     */
    public void processQueue() {
        if (!hold)
            super.processQueue();
    }

    /**
     * Only counts the turn and advances the index, wrapping to player 0 after the last.
     */
    public synchronized void nextPlayer() {
        turnsPassed++;
        currentIndex = (currentIndex + 1) % players.length;
    }

    public void showScores(int mode) {
        scoresShown = mode;
    }

    /** Draws a wall as a player's move does. */
    void play(int col, int row, int dir) {
        Move move = new Move(col, row, dir);
        // The move belongs to whoever's turn it is now.
        move.setPlayerIndex(currentIndex);
        enqueue(move);
        processQueue();
    }
}
