/*
 * Tests GameState directly, without the emulator: the deal, the completion check, the elapsed-time
 * update and the time limit per world. The checks read the static GameState.board after
 * constructing a state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest {

    @Test
    public void dealGivesEveryPairIdToTwoTiles() {
        for (int round = 0; round < 20; round++) {
            GameState state = new GameState((byte) 0);
            // Over 20 deals, shuffle returns 0 each time, and the ten pair ids each land on
            // exactly two of the 20 tiles.
            assertEquals(0, state.shuffle(GameState.board));
            int[] count = new int[10];
            for (Tile t : GameState.board.tiles) {
                count[t.pairId]++;
            }
            for (int c : count) {
                assertEquals(2, c);
            }
        }
    }

    @Test
    public void completeOnlyWhenNoTileIsHidden() {
        GameState state = new GameState((byte) 0);
        Tile[] tiles = GameState.board.tiles;
        assertFalse(state.isComplete());
        for (Tile t : tiles) {
            // All tiles at state 2 count as complete; a single tile at 3 or at 1 keeps the board
            // incomplete, tried at index 0 and at the last index, 19.
            t.state = 2;
        }
        assertTrue(state.isComplete());
        tiles[0].state = 3;
        tiles[1].state = 1;
        assertFalse(state.isComplete());
        tiles[0].state = 2;
        tiles[19].state = 3;
        assertFalse(state.isComplete());
    }

    @Test
    public void elapsedTimeAddsTheTimeSinceTheLastUpdate() {
        GameState state = new GameState((byte) 0);
        state.lastTime = 1000;
        // updateElapsed adds now minus lastTime and moves lastTime: 1000 to 1250 gives 250, then
        // 1250 to 1300 adds 50 for 300.
        assertEquals(250, state.updateElapsed(1250));
        assertEquals(1250, state.lastTime);
        assertEquals(300, state.updateElapsed(1300));
    }

    @Test
    public void eachWorldHasItsTimeLimit() {
        // Limits fall with later levels: index 2 gets 120, index 3 gets 110, and index 20 gets 60.
        assertEquals(120, new GameState((byte) 2).timeLimit);
        assertEquals(110, new GameState((byte) 3).timeLimit);
        assertEquals(60, new GameState((byte) 20).timeLimit);
    }
}
