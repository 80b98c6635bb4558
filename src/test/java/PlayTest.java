/*
 * Plays boards through the emulator: the new-game deal, cursor moves and turning tiles, finishing
 * boards into the next one and the world menu, time-outs and the result menu. Tests rig the static
 * board before pressing keys. pair swaps pair ids so that chosen tiles match. finishBoard marks
 * every tile but two as opened, so three key presses end the board. The cursor is a private byte
 * field read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends Phone {

    static byte cursor() {
        return (Byte) Phone.get(Phone.canvas(), "cursor");
    }

    /** Swaps pair ids so that the tiles a and b make a pair. */
    static void pair(int a, int b) {
        Tile[] tiles = GameState.board.tiles;
        // Finds the partner of a and gives it b's id, then gives b a's id, so every id still sits
        // on two tiles; for example, with a at id 4 and b at 7, a's partner becomes 7 and b
        // becomes 4.
        for (Tile t : tiles) {
            if (t != tiles[a] && t.pairId == tiles[a].pairId) {
                t.pairId = tiles[b].pairId;
                tiles[b].pairId = tiles[a].pairId;
                return;
            }
        }
    }

    /** Leaves tiles 0 and 1 as the last hidden pair, then turns them with the cursor. */
    static void finishBoard() {
        // Select turns the tile under the cursor and Right moves to tile 1, so this assumes the
        // cursor starts on tile 0.
        pair(0, 1);
        for (int i = 2; i < 20; i++) {
            GameState.board.tiles[i].state = 2;
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void newGameDealsFirstBoardAndAsksFirstWhenSaved() {
        GameCanvas canvas = Phone.newGame();
        assertEquals(0, GameState.currentLevel);
        int[] count = new int[10];
        for (Tile t : GameState.board.tiles) {
            count[t.pairId]++;
            // Every tile of a new deal is at state 3, hidden.
            assertEquals(3, t.state);
        }
        for (int c : count) {
            assertEquals(2, c);
        }
        Phone.mainMenu();
        XtwinsMIDlet.maxLevel = 5;
        Phone.midlet().selectedPage = 1;
        // With progress present, New game first shows a confirmation Form; Back cancels, and Yes
        // resets maxLevel, level and selectedPage to 0 on a new canvas.
        Phone.choose("New game");
        assertTrue(Phone.current() instanceof Form);
        Phone.command("Back");
        assertEquals("Main menu", Phone.current().getTitle());
        Phone.choose("New game");
        Phone.command("Yes");
        Phone.waitFor(() -> Phone.current() instanceof GameCanvas && Phone.canvas().state == 2);
        assertTrue(canvas != Phone.canvas());
        assertEquals(0, XtwinsMIDlet.maxLevel);
        assertEquals(0, Phone.midlet().level);
        assertEquals(0, Phone.midlet().selectedPage);
    }

    @Test
    public void cursorMovesAndTilesTurn() {
        GameCanvas canvas = Phone.newGame();
        // Tiles 1 and 2 are made a pair; if 3 and 4 were a pair, 4 is re-paired with 0 so that 3
        // and 4 cannot match.
        pair(1, 2);
        Tile[] tiles = GameState.board.tiles;
        if (tiles[4].pairId == tiles[3].pairId) {
            pair(4, 0);
        }
        long elapsed = GameCanvas.level.elapsedTime;
        // Up and Left leave the cursor at 0, and Down moves it to 5, five tiles further on; '2'
        // then Right brings it to 1.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        assertEquals(0, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(5, cursor());
        Phone.press('2');
        Phone.press(Phone.RIGHT);
        assertEquals(1, cursor());
        Phone.press(Phone.SELECT);
        assertEquals(1, tiles[1].state);
        // '6' moves to tile 2 and '5' turns it, opening the pair with tile 1 at state 2.
        Phone.press('6');
        Phone.press('5');
        assertEquals(2, tiles[1].state);
        assertEquals(2, tiles[2].state);
        // After these keys the cursor reads 4, tiles 3 and 4 read hidden again and mismatch is
        // set; the clock keeps running until it clears.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        assertEquals(4, cursor());
        assertEquals(3, tiles[3].state);
        assertEquals(3, tiles[4].state);
        assertTrue(canvas.mismatch);
        Phone.waitFor(() -> !canvas.mismatch);
        assertTrue(GameCanvas.level.elapsedTime > elapsed);
    }

    @Test
    public void finishedBoardsLeadToTheNextAndTheWorldMenu() {
        GameCanvas canvas = Phone.newGame();
        finishBoard();
        // Each finished board moves on to the next index and raises maxLevel and the MIDlet's
        // level to it.
        Phone.waitFor(() -> canvas.state == 2 && GameState.currentLevel == 1);
        assertEquals(1, XtwinsMIDlet.maxLevel);
        assertEquals(1, Phone.midlet().level);
        finishBoard();
        Phone.waitFor(() -> canvas.state == 2 && GameState.currentLevel == 2);
        finishBoard();
        // After the third board, the world menu shows with maxLevel 3; Right then Select starts
        // level 3, which uses timeLimits[1], shorter than timeLimits[0].
        Phone.waitFor(() -> canvas.state == 4 && !canvas.animating);
        assertEquals(3, XtwinsMIDlet.maxLevel);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 2);
        assertEquals(3, GameState.currentLevel);
        assertEquals(GameState.timeLimits[1], GameCanvas.level.timeLimit);
        assertTrue(GameState.timeLimits[1] < GameState.timeLimits[0]);
    }

    @Test
    public void timeOutShowsResultAndReplaysTheBoard() {
        GameCanvas canvas = Phone.newGame();
        GameState before = GameCanvas.level;
        // Elapsed is set 50 ms short of the limit in milliseconds, so the canvas reaches the
        // result menu with timeOver set, and Select deals a new state at level 0.
        before.elapsedTime = before.timeLimit * 1000L - 50;
        Phone.waitFor(() -> canvas.state == 8 && !canvas.animating);
        assertTrue(canvas.timeOver);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 2);
        assertTrue(GameCanvas.level != before);
        assertEquals(0, GameState.currentLevel);
        assertTrue(GameCanvas.level.elapsedTime < 1000);
    }

    @Test
    public void resultMenuContinuesWithoutCountingTheMenuTime() {
        GameCanvas canvas = Phone.newGame();
        GameState level = GameCanvas.level;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> canvas.state == 8 && !canvas.animating);
        long elapsed = level.elapsedTime;
        // Left selects entry 2, and two Right presses land on entry 1; after a second in the menu,
        // Select continues with less than 500 ms added.
        Phone.press(Phone.LEFT);
        assertEquals(2, canvas.selection);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.selection);
        Phone.press(Phone.LEFT);
        Phone.sleep(1000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 2);
        assertSame(level, GameCanvas.level);
        assertTrue(level.elapsedTime - elapsed < 500);
        // Three Soft Right presses open the result menu, then leave to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> canvas.state == 8 && !canvas.animating);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !canvas.animating);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> "Main menu".equals(Phone.current().getTitle()));
    }

    @Test
    public void timeOutBoundary() {
        GameCanvas canvas = Phone.newGame();
        // startLevel checks the limit directly: with a 120 s limit, 119999 ms is not over and
        // 120000 ms is.
        GameState state = new GameState((byte) 0);
        state.elapsedTime = GameState.timeLimits[0] * 1000L - 1;
        canvas.startLevel((byte) 0, state);
        assertFalse(canvas.timeOver);
        state.elapsedTime++;
        canvas.startLevel((byte) 0, state);
        assertTrue(canvas.timeOver);
    }
}
