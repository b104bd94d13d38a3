/*
 * Checks the board rules without the canvas: where a wall lands and who scores under both rule
 * modes, whether neighbour links agree on triangles, squares and hexagons, and whether generated
 * boards play out to the end. Moves go through RecordingGame, whose turnsPassed counter shows each
 * passed turn and whose scoresShown stays -1 until the game ends. firstEmptyWall is also used by
 * the key-driven tests to pick a legal wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardRulesTest {

    @Test
    public void classicBoxesScoreOnTheirLastWallAndKeepTheTurn() {
        // Three squares in a row under rule mode 0; as the assertions show, side 2 of a cell is
        // the same wall as side 0 of the cell to its right.
        Board board = new Board(3, 1, 4, 0);
        RecordingGame game = new RecordingGame(board, 4, 4);
        // Three walls round box (0,0) and three round box (1,0), which leaves only the wall
        // between them empty.
        int[][] walls = {{0, 0, 0}, {0, 0, 1}, {0, 0, 3}, {1, 0, 1}, {1, 0, 3}, {1, 0, 2}};
        for (int[] w : walls)
            game.play(w[0], w[1], w[2]);
        assertEquals("every wall that closes nothing passes the turn", 6, game.turnsPassed);
        assertTrue("a wall is drawn on both its cells", board.getCell(2, 0).isFilled(0));
        assertEquals(1, board.getCell(1, 0).countEmpty());

        int player = game.currentIndex;
        // That shared wall completes both boxes at once.
        game.play(0, 0, 2);
        assertTrue(board.getCell(0, 0).isComplete());
        assertTrue(board.getCell(1, 0).isComplete());
        assertEquals(player, board.getCell(1, 0).getFullIndex());
        assertEquals("one wall closing two boxes scores two", 2, game.players[player].score);
        assertEquals("the turn stays", 6, game.turnsPassed);
        assertEquals(-1, game.scoresShown);

        // Box (2,0) already has side 0 from the sixth wall, so the third of these walls closes it.
        game.play(2, 0, 1);
        game.play(2, 0, 2);
        game.play(2, 0, 3);
        assertTrue(board.isSolved());
        assertEquals("the last box ends the game", 11, game.scoresShown);
    }

    @Test
    public void areasScoreTheWholeRegionAWallClosesOff() {
        // In rule mode 1, a region scores as soon as all its outer walls are drawn, even while
        // walls inside it are still empty.
        Board board = new Board(3, 3, 4, 1);
        RecordingGame game = new RecordingGame(board, 4, 4);
        int[][] walls = {{0, 0, 0}, {0, 0, 1}, {0, 0, 3}, {1, 0, 1}, {1, 0, 2}};
        for (int[] w : walls)
            game.play(w[0], w[1], w[2]);
        assertFalse(board.getCell(0, 0).isComplete());
        assertEquals(5, game.turnsPassed);

        int player = game.currentIndex;
        // This wall closes off boxes (0,0) and (1,0) together while the wall between them is
        // empty, so the region scores 2 and its inner wall is filled in for the player.
        game.play(1, 0, 3);
        assertEquals(2, game.players[player].score);
        assertTrue("the inner wall of the region is drawn", board.getCell(0, 0).isFilled(2));
        assertEquals(player, board.getCell(0, 0).getFullIndex());
        assertEquals(player, board.getCell(1, 0).getFullIndex());
        assertFalse(board.getCell(2, 0).isComplete());
        assertEquals(5, game.turnsPassed);
    }

    @Test
    public void neighboursAgreeBothWaysOnEveryShape() {
        for (int sides : new int[] {3, 4, 6}) {
            Board board = new Board(5, 4, sides, 0);
            int links = 0;
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 5; x++) {
                    HexNode cell = board.getCell(x, y);
                    // Side k of a cell must lead back to that cell through the neighbour's side
                    // neighborSlot(k).
                    for (int k = 0; k < sides; k++) {
                        HexNode other = cell.getNeighbor(k);
                        assertSame(board.getNeighbor(x, y, k), other);
                        if (other != null) {
                            links++;
                            assertSame(sides + " sides, " + x + "," + y + " side " + k,
                                    cell, other.getNeighbor(cell.neighborSlot(k)));
                        }
                    }
                }
            assertTrue(links > 0);
        }
        assertNull(new Board(2, 2, 4, 0).getNeighbor(0, 0, 0));
        assertNotNull(new Board(2, 2, 6, 0).getNeighbor(0, 1, 2)); // odd rows are shifted right
    }

    @Test
    public void generatedBoardsWithHolesAndDrawnWallsPlayToTheEnd() {
        for (int sides : new int[] {3, 4, 6})
            for (int flag = 0; flag < 2; flag++) {
                // The extra arguments give holes and walls drawn before play, which the counts
                // below confirm.
                Board board = new Board(7, 6, sides, flag, flag == 0, 30, 45);
                RecordingGame game = new RecordingGame(board, 4, 4, 4);
                int holes = 0, drawn = 0, moves = 0;
                for (int y = 0; y < 6; y++)
                    for (int x = 0; x < 7; x++)
                        if (board.getCell(x, y) == null)
                            holes++;
                        else
                            drawn += board.getCell(x, y).countFilled();
                assertTrue("cells cut away", holes > 0);
                assertTrue("walls drawn before play", drawn > 0);
                while (game.scoresShown == -1) {
                    // Every move fills at least one empty wall, so cells times sides is an upper
                    // bound on the number of moves.
                    assertTrue("the game ends", moves++ < 7 * 6 * sides);
                    int[] wall = firstEmptyWall(board);
                    game.play(wall[0], wall[1], wall[2]);
                }
                assertTrue(board.isSolved());
                int scored = 0;
                for (int i = 0; i < 3; i++)
                    scored += game.players[i].score;
                assertEquals("every cell went to a player", 7 * 6 - holes, scored);
            }
    }

    /**
     * Scans rows top to bottom and cells left to right, skipping holes, so the same board always
     * gives the same wall; it throws only on a full board.
     */
    static int[] firstEmptyWall(Board board) {
        for (int y = 0; y < board.height; y++)
            for (int x = 0; x < board.width; x++) {
                HexNode cell = board.getCell(x, y);
                if (cell != null && cell.firstEmpty() >= 0)
                    return new int[] {x, y, cell.firstEmpty()};
            }
        throw new AssertionError("no wall left");
    }
}
