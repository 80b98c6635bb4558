/*
 * Starts the MIDlet without Phone's per-test setup, skips the splash with '5', and checks the five
 * main menu entries in order, with no "Continue..." entry.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void keySkipsSplashToMainMenu() {
        Phone.start();
        Phone.press('5');
        Phone.sleep(1000);
        List menu = (List) Phone.current();
        assertEquals("Main menu", menu.getTitle());
        String[] entries = {"New game", "Gallery: Sophia", "Options", "Help", "Info"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }
}
