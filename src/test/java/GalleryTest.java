/*
 * Drives the gallery through the emulator harness, opening it from the main menu, during play or
 * from the world menu. It pages with the joystick, opens and scrolls a page's preview, and checks
 * which pages stay locked for a given number of finished boards. The helpers read the canvas's
 * private page and scroll fields by reflection. Each key goes through step, which waits until the
 * canvas state is no longer 9, so every assert sees a settled screen. XtwinsMIDlet.maxLevel is
 * static, so each test writes the unlock count it needs before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GalleryTest extends Phone {

    static int page() {
        // page is a byte field, so reflection returns a Byte, which unboxes and widens to the int
        // returned.
        return (Byte) Phone.get(Phone.canvas(), "page");
    }

    static int scroll(String axis) {
        // The axis is appended to the field name, so "X" reads scrollX and "Y" reads scrollY.
        return (Integer) Phone.get(Phone.canvas(), "scroll" + axis);
    }

    /** Presses a key and waits until the gallery or preview has settled on a screen. */
    static void step(int key) {
        Phone.press(key);
        Phone.waitFor(() -> Phone.canvas().state != 9);
    }

    /**
     * Keeps the key down for 1.5 s so the canvas handles it as held over many frames, then allows
     * 100 ms for the release to be handled.
     */
    static void hold(int key) {
        Phone.display().keyPressed(key);
        Phone.sleep(1500);
        Phone.display().keyReleased(key);
        Phone.sleep(100);
    }

    static GameCanvas openFromMainMenu(int maxLevel) {
        // Written before the menu entry is chosen, so the gallery opens with this many boards
        // counted as done.
        XtwinsMIDlet.maxLevel = (byte) maxLevel;
        Phone.choose("Gallery: Sophia");
        // State 5 is the one the gallery settles in; also checking the current displayable avoids
        // reading the state of a canvas that is not shown.
        Phone.waitFor(() -> Phone.current() instanceof GameCanvas && Phone.canvas().state == 5);
        return Phone.canvas();
    }

    @Test
    public void pagesScrollAndBackIconLeavesToMainMenu() {
        // The gallery opens on selectedPage, so resetting it makes the page counts below start
        // from 0.
        Phone.midlet().selectedPage = 0;
        openFromMainMenu(3);
        step(Phone.RIGHT);
        assertEquals(1, page());
        // With maxLevel 3 the seventh Right leaves the page at 6; page 7 is reached only in the
        // last-page test, with 21 boards.
        for (int i = 0; i < 6; i++) {
            step(Phone.RIGHT);
        }
        assertEquals(6, page());
        step(Phone.LEFT);
        assertEquals(5, page());
        // Down then Select acts on the back icon and leaves to the main menu List.
        step(Phone.DOWN);
        step(Phone.SELECT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        openFromMainMenu(3);
        step(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() instanceof List);
    }

    /**
     * A gallery opened with '*' during play leaves to the result menu (state 8) on the same
     * canvas, not to the main menu List.
     */
    @Test
    public void starDuringPlayOpensGalleryThatLeavesToResultMenu() {
        GameCanvas canvas = Phone.newGame();
        Phone.press('*');
        Phone.waitFor(() -> canvas.state == 5);
        step(Phone.DOWN);
        step(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 8);
        // The second '*' is pressed only after the result menu stops animating.
        Phone.waitFor(() -> !canvas.animating);
        Phone.press('*');
        Phone.waitFor(() -> canvas.state == 5);
        step(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> canvas.state == 8);
        assertTrue(Phone.current() == canvas);
    }

    @Test
    public void worldMenuOpensTheGalleryOnThePageJustUnlocked() {
        GameCanvas canvas = Phone.newGame();
        // maxLevel 2 lets "Level 1-3", level index 2, appear in the chooser; finishing it ends the
        // first world.
        XtwinsMIDlet.maxLevel = 2;
        Phone.mainMenu();
        Phone.choose("Continue...");
        Phone.choose("Level 1-3");
        Phone.waitFor(() -> canvas.state == 2 && GameState.currentLevel == 2);
        PlayTest.finishBoard();
        // State 4 is the world menu the canvas shows after the last board of a world.
        Phone.waitFor(() -> canvas.state == 4 && !canvas.animating);
        step(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 5);
        // The gallery opens on page 0, the page of the world just finished, and Select opens its
        // preview (state 6) at once.
        assertEquals(0, page());
        step(Phone.SELECT);
        assertEquals(6, canvas.state);
    }

    @Test
    public void previewScrollsSwitchesPosesAndReturnsToItsPage() {
        // selectedPage 1 makes the gallery open on page 1.
        Phone.midlet().selectedPage = 1;
        GameCanvas canvas = openFromMainMenu(6);
        assertEquals(1, page());
        step(Phone.LEFT);
        // Holding Select on page 0 opens the preview and stores 0 in selectedPage, which later
        // decides where the gallery reopens.
        hold(Phone.SELECT);
        assertEquals(6, canvas.state);
        assertEquals(0, Phone.midlet().selectedPage);
        Phone.sleep(200);
        // The preview opens with X at -8 and Y at 0; holding each key for 1.5 s runs X to -16 and
        // Y to -58, and Up and Left bring both back to 0.
        assertEquals(-8, scroll("X"));
        assertEquals(0, scroll("Y"));
        hold(Phone.DOWN);
        hold(Phone.RIGHT);
        assertEquals(-58, scroll("Y"));
        assertEquals(-16, scroll("X"));
        hold(Phone.UP);
        hold(Phone.LEFT);
        assertEquals(0, scroll("Y"));
        assertEquals(0, scroll("X"));
        // With maxLevel 6, '3' goes from page 0 to 1, again from 1 to 0, and '1' goes from 0 to 1.
        step('3');
        assertEquals(1, page());
        step('3');
        assertEquals(0, page());
        step('1');
        assertEquals(1, page());
        step(Phone.SOFT_RIGHT);
        assertEquals(5, canvas.state);
        // Leaving the preview returns to the page it was opened from (0), not to the page switched
        // to.
        assertEquals(0, page());
        step(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        openFromMainMenu(6);
        assertEquals(0, page());
    }

    @Test
    public void lastPageOpensOnceEveryBoardIsDoneAndAnyKeyClosesIt() {
        GameCanvas canvas = openFromMainMenu(21);
        // Eight Right presses from page 0 end on page 7, the last page, which opens only with 21
        // boards done.
        for (int i = 0; i < 8; i++) {
            step(Phone.RIGHT);
        }
        assertEquals(7, page());
        step(Phone.SELECT);
        assertEquals(6, canvas.state);
        Phone.sleep(300);
        // After the pause any key, here '9', closes the page back to the gallery (state 5).
        Phone.press('9');
        assertEquals(5, canvas.state);
    }

    /** Whether Select opens the page, with maxLevel boards unlocked. */
    static boolean opens(int maxLevel, int page) {
        GameCanvas canvas = Phone.canvas();
        XtwinsMIDlet.maxLevel = (byte) maxLevel;
        // The page is written straight into the canvas's byte field, skipping joystick navigation.
        Phone.set(canvas, GameCanvas.class, "page", (byte) page);
        step(Phone.SELECT);
        boolean opened = canvas.state == 6;
        if (opened) {
            // Backs out to the gallery so the next call starts from the same screen.
            step(Phone.SOFT_RIGHT);
        }
        return opened;
    }

    @Test
    public void pagesOfUnfinishedWorldsStayLocked() {
        // opens needs the gallery already on screen.
        openFromMainMenu(0);
        // Each pair of asserts brackets a page: page 0 opens at 3 but not at 2, page 1 stays shut
        // at 3, page 5 opens at 20 while pages 6 and 7 stay shut, and page 7 opens at 21.
        assertFalse(opens(0, 0));
        assertFalse(opens(2, 0));
        assertTrue(opens(3, 0));
        assertFalse(opens(3, 1));
        assertTrue(opens(20, 5));
        assertFalse(opens(20, 6));
        assertFalse(opens(20, 7));
        assertTrue(opens(21, 7));
    }
}
