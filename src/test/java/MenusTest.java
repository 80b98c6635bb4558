/*
 * Covers the LCDUI screens around the game: the main menu and its level chooser, the options form,
 * the help pages, the info screen, and which sound plays on each screen. The options form is read
 * by item order: music, sound effects, the volume gauge, then the backlight. Sound and
 * DeviceControl are stubs, and their private fields (playing, loops, gain, lightLevel) are read by
 * reflection in place of real output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class MenusTest extends Phone {

    static List list() {
        // The cast turns a wrong current screen into a ClassCastException that fails the test.
        return (List) Phone.current();
    }

    @Test
    public void continueResumesTheCurrentLevelOrDealsAnother() {
        GameCanvas canvas = Phone.newGame();
        GameState state = GameCanvas.level;
        // Marking tile 7 shows later whether the same board was resumed or a new one dealt.
        GameState.board.tiles[7].state = 2;
        XtwinsMIDlet.maxLevel = 4;
        Phone.mainMenu();
        Phone.choose("Continue...");
        // With maxLevel 4 the chooser lists levels 0 to 4, the last of which is "Level 2-2", and
        // the selection starts on entry 0.
        assertEquals(5, list().size());
        assertEquals("Level 2-2", list().getString(4));
        assertEquals(0, list().getSelectedIndex());
        Phone.command("Back");
        assertEquals("Main menu", Phone.current().getTitle());
        Phone.choose("Continue...");
        // Entry 0 resumes into the result menu (state 8); a second Select continues the same
        // GameState with tile 7 still marked.
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 8 && !canvas.animating);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> canvas.state == 2);
        assertSame(state, GameCanvas.level);
        assertEquals(2, GameState.board.tiles[7].state);
        Phone.mainMenu();
        Phone.choose("Continue...");
        // Choosing another level deals a new GameState at index 4.
        Phone.choose("Level 2-2");
        Phone.waitFor(() -> canvas.state == 2);
        assertEquals(4, GameState.currentLevel);
        assertTrue(state != GameCanvas.level);
    }

    static void setOptions(int music, int sfx, int volume, int backlight) {
        // Items are set by their position on the form, then Back leaves it; the test then finds
        // the choices stored on the MIDlet.
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(music, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(sfx, true);
        ((Gauge) form.get(2)).setValue(volume);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(backlight, true);
        Phone.command("Back");
    }

    @Test
    public void optionsShowAndKeepTheChoices() {
        Phone.choose("Options");
        // Music index 1 clears musicOn, sfx index 0 keeps sfxOn, and backlight index 1 sets the
        // stub's level to 0; index 0 brings it back to 100.
        setOptions(1, 0, 8, 1);
        assertEquals("Main menu", Phone.current().getTitle());
        XtwinsMIDlet midlet = Phone.midlet();
        assertFalse(midlet.musicOn);
        assertTrue(midlet.sfxOn);
        assertEquals(8, midlet.volume);
        assertFalse(midlet.backlightOn);
        assertEquals(0, Phone.get(null, DeviceControl.class, "lightLevel"));
        Phone.choose("Options");
        Form form = (Form) Phone.current();
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        assertEquals(8, ((Gauge) form.get(2)).getValue());
        assertEquals(1, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        setOptions(0, 0, 5, 0);
        assertEquals(100, Phone.get(null, DeviceControl.class, "lightLevel"));
    }

    @Test
    public void helpPagesReturnToTheirEntry() {
        Phone.choose("Help");
        // Each help entry opens a Form titled Help, and Back returns to the list with that entry
        // still selected.
        String[] pages = {"Description", "Rules", "Gallery", "Controls"};
        for (int i = 0; i < pages.length; i++) {
            Phone.choose(pages[i]);
            assertTrue(Phone.current() instanceof Form);
            assertEquals("Help", Phone.current().getTitle());
            Phone.command("Back");
            assertEquals(i, list().getSelectedIndex());
        }
        Phone.command("Back");
        assertEquals("Main menu", Phone.current().getTitle());
    }

    @Test
    public void infoHoldsTheTitleUntilAKey() {
        Phone.choose("Info");
        // stage is a static int of GameCanvas; after it reaches 4, a further second shows the
        // screen stays until a key is pressed.
        Phone.waitFor(() -> (Integer) Phone.get(null, GameCanvas.class, "stage") == 4);
        Phone.sleep(1000);
        assertTrue(Phone.current() instanceof GameCanvas);
        Phone.press('5');
        Phone.waitFor(() -> Phone.current() instanceof List);
    }

    static Sound playing() {
        Sound sound = XtwinsMIDlet.currentSound;
        // Returns null when the current sound is not playing, so assertEquals(null) checks for
        // silence.
        return (Boolean) Phone.get(sound, "playing") ? sound : null;
    }

    static Sound sound(int index) {
        return ((Sound[]) Phone.get(null, XtwinsMIDlet.class, "sounds"))[index];
    }

    @Test
    public void soundFollowsTheOptionsAndZeroMutes() {
        Phone.choose("Options");
        // With music off and volume 4, the main menu stays silent, and a new game plays sounds[3]
        // once (loops 1) at gain 100.
        setOptions(1, 0, 4, 0);
        assertEquals(null, playing());
        GameCanvas canvas = Phone.newGame();
        assertSame(sound(3), playing());
        assertEquals(100, Phone.get(playing(), "gain"));
        assertEquals(1, Phone.get(playing(), "loops"));
        // After the first '0' the Right move plays nothing; after the second '0' it plays
        // sounds[2].
        Phone.press('0');
        Phone.press(Phone.RIGHT);
        assertEquals(null, playing());
        Phone.press('0');
        Phone.press(Phone.RIGHT);
        assertSame(sound(2), playing());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> canvas.state == 8 && !canvas.animating);
        // Left then Select on the result menu leaves to the main menu List, which starts sounds[6]
        // with loops 0.
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> !canvas.animating);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.current() instanceof List);
        assertSame(sound(6), playing());
        assertEquals(0, Phone.get(playing(), "loops"));
        assertEquals(100, Phone.get(playing(), "gain"));
    }

    @Test
    public void mainMenuEntriesShiftWithASave() {
        // Clearing the mainMenu field makes showMainMenu build the list again, so it reflects
        // progressSaved.
        for (boolean saved : new boolean[] {false, true}) {
            Phone.set(null, XtwinsMIDlet.class, "progressSaved", saved);
            Phone.set(Phone.midlet(), XtwinsMIDlet.class, "mainMenu", null);
            Phone.mainMenu();
            // A save puts "Continue..." first, giving six entries instead of five; the other
            // entries are still found by name.
            assertEquals(saved ? 6 : 5, list().size());
            assertEquals(saved, list().getString(0).equals("Continue..."));
            for (String entry : new String[] {"Options", "Help"}) {
                Phone.choose(entry);
                assertEquals(entry, Phone.current().getTitle());
                Phone.command("Back");
            }
            Phone.choose("Gallery: Sophia");
            Phone.waitFor(() -> Phone.canvas().state == 5);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(() -> Phone.current() instanceof List);
        }
        // After the loop progressSaved is true, so "Continue..." opens the chooser.
        Phone.choose("Continue...");
        assertEquals("Choose level", Phone.current().getTitle());
    }

    @Test
    public void levelChooserListsUnlockedLevelsAndClampsTheCurrentOne() {
        XtwinsMIDlet midlet = Phone.midlet();
        // Out-of-range values are capped: maxLevel 25 gives 21 entries ending at "Level 7-3", and
        // level 30 selects index 20; with maxLevel 4, level 7 is lowered to 4.
        XtwinsMIDlet.maxLevel = 25;
        midlet.level = 30;
        midlet.showLevelChooser();
        Phone.waitFor(() -> Phone.current() instanceof List && list().getTitle().equals("Choose level"));
        assertEquals(21, list().size());
        assertEquals("Level 7-3", list().getString(20));
        assertEquals(20, list().getSelectedIndex());
        Phone.mainMenu();
        XtwinsMIDlet.maxLevel = 4;
        midlet.level = 7;
        midlet.showLevelChooser();
        Phone.waitFor(() -> Phone.current() instanceof List && list().getTitle().equals("Choose level"));
        assertEquals(5, list().size());
        assertEquals(4, midlet.level);
        assertEquals(4, list().getSelectedIndex());
    }
}
