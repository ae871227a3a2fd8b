/*
 * Starts the game from scratch and walks from the title to the main menu, checking its items,
 * cursor and soft keys, then leaves through Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void loadingLeadsThroughTheTitleToTheMainMenuAndExitCloses() {
        Main game = Phone.start();
        // The digit key 5 also takes the title on to the menu.
        Phone.press('5');
        Phone.waitFor(Phone.MENU);
        assertEquals(4, GameFlow.getItemCount());
        String[] items = {"Adventure", "Free flight", "High scores", "Options"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameFlow.getItemName(i));
        }
        assertEquals("Select", GameFlow.getSoftKeyLabel(0));
        assertEquals("Exit", GameFlow.getSoftKeyLabel(1));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameFlow.getCursor());
        Phone.press(Phone.UP);
        assertEquals(1, GameFlow.getCursor());
        // Exit sets GameFlow's state to 0, and the emulator stops reporting this MIDlet as the
        // current one.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameFlow.getState());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
