/*
 * Checks the two RMS records: "game" holds the board, and "common" holds the settings and
 * progress. They are written on Quit, on '#', and by saveProgress, and read back by loadProgress.
 * Each record is read in the byte order it is written, and after a restart the saved board is
 * resumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Phone {

    static DataInputStream record(String store) throws Exception {
        byte[] data = RecordStore.openRecordStore(store, false).getRecord(1);
        // 49 bytes are the level byte, an 8-byte long, 20 pair ids and 20 states; 7 bytes are four
        // booleans and three bytes.
        assertEquals(store.equals("game") ? 49 : 7, data.length);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Opens tiles 3 and 4 as a pair and turns tile 5 alone. */
    static void openSome() {
        PlayTest.pair(3, 4);
        Tile[] tiles = GameState.board.tiles;
        // Only tiles at state 2 stay open in the saved data; tile 5, turned alone, comes back at
        // 3.
        tiles[3].state = tiles[4].state = 2;
        tiles[5].state = 1;
    }

    @Test
    public void quitWritesTheSettingsAndTheBoard() throws Exception {
        Phone.newGame();
        openSome();
        XtwinsMIDlet.maxLevel = 4;
        Phone.midlet().selectedPage = 1;
        Phone.midlet().volume = 7;
        byte[] ids = new byte[20];
        for (int i = 0; i < 20; i++) {
            ids[i] = GameState.board.tiles[i].pairId;
        }
        Phone.midlet().showMainMenu();
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.command("Quit");
        DataInputStream common = record("common");
        assertTrue(common.readBoolean());
        assertTrue(common.readBoolean());
        assertTrue(common.readBoolean());
        // 7, 4 and 1 are the volume, maxLevel and selectedPage set above, at the fourth, sixth and
        // seventh fields.
        assertEquals(7, common.readByte());
        assertTrue(common.readBoolean());
        assertEquals(4, common.readByte());
        assertEquals(1, common.readByte());
        DataInputStream game = record("game");
        assertEquals(0, game.readByte());
        assertTrue(game.readLong() > 0);
        byte[] saved = new byte[20];
        game.readFully(saved);
        assertArrayEquals(ids, saved);
        for (int i = 0; i < 20; i++) {
            assertEquals(i == 3 || i == 4 ? 2 : 3, game.readByte());
        }
        // Quit ends the MIDlet, so it is started again for the next test's main menu.
        Phone.restart();
    }

    @Test
    public void hashSavesAndTheNextStartResumesTheBoard() throws IOException {
        GameCanvas canvas = Phone.newGame();
        openSome();
        Tile[] before = GameState.board.tiles;
        Phone.press('#');
        long elapsed = GameCanvas.level.elapsedTime;
        // '#' saved the board, so the restarted main menu lists "Continue..." first; a visit to
        // the gallery follows, waiting for the new instance's canvas.
        Phone.restart();
        assertEquals("Continue...", ((List) Phone.current()).getString(0));
        Phone.choose("Gallery: Sophia");
        Phone.waitFor(() -> Phone.canvas() != null && Phone.canvas().state == 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.choose("Continue...");
        assertEquals(0, ((List) Phone.current()).getSelectedIndex());
        Phone.press(Phone.SELECT);
        // Continuing resumes on a new canvas in the result menu, and Select returns to the same
        // ids and states, with less than a second added.
        Phone.waitFor(() -> Phone.canvas() != null && Phone.canvas().state == 8 && !Phone.canvas().animating);
        assertTrue(canvas != Phone.canvas());
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.canvas().state == 2);
        Tile[] after = GameState.board.tiles;
        for (int i = 0; i < 20; i++) {
            assertEquals(before[i].pairId, after[i].pairId);
            assertEquals(i == 3 || i == 4 ? 2 : 3, after[i].state);
        }
        assertTrue(GameCanvas.level.elapsedTime >= elapsed);
        assertTrue(GameCanvas.level.elapsedTime < elapsed + 1000);
    }

    @Test
    public void saveReadsBackToTheSameBoard() {
        GameCanvas canvas = Phone.newGame();
        openSome();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> canvas.state == 8);
        GameCanvas.level.elapsedTime = 4321;
        XtwinsMIDlet midlet = Phone.midlet();
        midlet.level = 4;
        Tile[] before = GameState.board.tiles;
        // A save then load leaves a new tile array with the same ids and states, level 4 again,
        // and the time limit of world 2.
        midlet.saveProgress();
        midlet.level = 0;
        midlet.loadProgress();
        assertTrue(before != GameState.board.tiles);
        assertEquals(4, midlet.level);
        assertEquals(GameState.timeLimits[1], midlet.gameState.timeLimit);
        assertEquals(4321, midlet.gameState.elapsedTime);
        for (int i = 0; i < 20; i++) {
            assertEquals(before[i].pairId, GameState.board.tiles[i].pairId);
            assertEquals(i == 3 || i == 4 ? 2 : 3, GameState.board.tiles[i].state);
        }
    }
}
