/*
 * Plays a local two-player game from start to finish through Phone's key presses, as a person
 * would. At every wall it predicts, from the board before the wall is drawn, whether a box will
 * close, and then checks that the score and the turn followed that prediction. At the end it
 * checks the totals and that the key to leave returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalGameTest {

    /**
     * Two players on one phone set up a 3 by 2 board of squares in the menus and play
     * it to the end with the phone's keys, animations switched off in the options.
     */
    @Test
    public void twoPlayersPlayASetUpBoardToTheScores() {
        DotsAndBoxesCanvas canvas = Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // options
        assertEquals(11, DotsAndBoxesCanvas.screenState);
        // Moves to the fifth option, changes it with RIGHT and leaves with the right soft key; the
        // assertion shows that this option is animation.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        assertFalse("animation off", GameBoard.animated);

        Phone.press(Phone.FIRE); // new game
        assertEquals(6, DotsAndBoxesCanvas.screenState);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT); // player 2: a person
        Phone.startThreeByTwoBoard();
        Phone.waitFor(() -> DotsAndBoxesCanvas.screenState == 2000);

        GameBoard game = canvas.game;
        Board board = game.model;
        assertEquals("width as set", 3, board.width);
        assertEquals("height as set", 2, board.height);
        assertEquals(4, game.players[1].type);

        // A 3 by 2 board has 17 walls, so the limit of 20 stops a game that never ends.
        int walls = 0;
        while (game.phase != 4) {
            assertTrue("the game ends", walls < 20);
            if (DotsAndBoxesCanvas.dialogOpen) { // whose turn it is
                Phone.press(Phone.FIRE);
                continue;
            }
            int[] wall = BoardRulesTest.firstEmptyWall(board);
            Phone.moveCursorTo(board, wall);
            // The first press picks the cell, the second draws the selected wall.
            Phone.press(Phone.FIRE);
            assertEquals("choosing a wall", 1, board.mode);
            HexNode cell = board.getCell(wall[0], wall[1]), other = cell.getNeighbor(board.selected);
            // The wall is shared with the neighbour across board.selected, so it closes a box when
            // either cell has only this one wall left.
            boolean closes = cell.countEmpty() == 1 || (other != null && other.countEmpty() == 1);
            int player = game.currentIndex, score = game.players[player].score;
            Phone.press(Phone.FIRE);
            walls++;
            if (closes) {
                assertTrue("a closed box scores", game.players[player].score > score);
                assertTrue("and keeps the turn", game.currentIndex == player || game.phase == 4);
            } else {
                assertEquals(score, game.players[player].score);
                assertNotEquals("a wall that closes nothing passes the turn", player, game.currentIndex);
            }
        }
        assertTrue(board.isSolved());
        assertEquals(6, game.players[0].score + game.players[1].score);
        assertTrue("the scores dialog", DotsAndBoxesCanvas.dialogOpen);
        assertEquals(1, DotsAndBoxesCanvas.totalRounds);
        // Every wall was drawn here by a key press, so the count of lines matches.
        assertEquals(walls, DotsAndBoxesCanvas.totalLines);

        Phone.press(Phone.FIRE); // play again?
        assertEquals(3, game.phase);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, DotsAndBoxesCanvas.screenState);
    }
}
