import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerPlayersTest {

    /**
     * Each level in both rule modes: on its first turn it takes the box that is free
     * (three walls drawn), and whole games between two computers of the level have
     * only legal moves, pass the turn after each turn and end.
     */
    @Test
    public void everyLevelTakesAFreeBoxAndPlaysLegallyToTheEnd() {
        for (int level = 0; level <= 2; level++)
            for (int flag = 0; flag < 2; flag++) {
                String name = "level " + level + ", rules " + flag;
                Board board = new Board(4, 3, 4, flag);
                // Draws three walls of the corner box before play, leaving it one wall from
                // complete.
                for (int side : new int[] {0, 1, 3})
                    board.getCell(0, 0).fill(side, 1, true);
                RecordingGame game = new RecordingGame(board, level, level);
                game.hold = true;

                turn(game, name);
                assertTrue(name + ": free box taken", board.getCell(0, 0).isComplete());
                // The computer moving first is player 0, so the free box must be credited to it.
                assertEquals(name, 0, board.getCell(0, 0).getFullIndex());
                assertTrue(name, game.players[0].score >= 1);

                for (int turns = 0; game.scoresShown == -1; turns++) {
                    // A 4 by 3 board of squares has 16 horizontal and 15 vertical walls, 31 in
                    // all. Each turn draws at least one, so 100 turns is far more than enough.
                    assertTrue(name + ": the game ends", turns < 100);
                    turn(game, name);
                }
                assertTrue(name, board.isSolved());
            }
    }

    /** Runs the current computer player's search and applies its moves, each checked to be legal. */
    static void turn(RecordingGame game, String name) {
        int passed = game.turnsPassed;
        // Clears the moves, so only this turn's moves are checked and applied.
        game.moves.removeAllElements();
        game.controller.run();
        assertTrue(name + ": the computer moved", game.moves.size() > 0);
        for (int i = 0; i < game.moves.size(); i++) {
            Move move = (Move) game.moves.elementAt(i);
            HexNode cell = game.model.getCell(move.getCol(), move.getRow());
            assertNotNull(name + ": " + move, cell);
            // Checks each move before applying it, so a wall drawn twice is caught on the move
            // that does it.
            assertFalse(name + ": drawn twice: " + move, cell.isFilled(move.getDir()));
            game.model.applyMove(move);
            // A move that closes a box keeps the turn, so only the final move of a turn may pass
            // it.
            if (i < game.moves.size() - 1)
                assertEquals(name + ": only the last move may pass the turn", passed, game.turnsPassed);
        }
        assertTrue(name + ": the turn passes unless the game ended",
                game.turnsPassed == passed + 1 || game.scoresShown == 11);
    }
}
