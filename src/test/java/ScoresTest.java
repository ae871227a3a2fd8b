/*
 * Covers the high-score tables kept in Main's highScores and highNames arrays. It tests name entry
 * after a new high score, saving and loading records, and paging the table browser. The tests
 * write the arrays directly, and per this setup the first level's table begins at index 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class ScoresTest {
    private Main game;

    @Before
    public void toMenu() {
        game = Phone.menu();
    }

    @Test
    public void aHighScoreGoesThroughNameEntryIntoItsPlace() {
        // Seeds indexes 5 to 7 with 500, 300 and 50 under the names P0 to P2.
        game.resetProgress();
        // the first level's table (table 1): 500, 300, 50
        int[] scores = {500, 300, 50};
        for (int i = 0; i < scores.length; i++) {
            game.highScores[5 + i] = scores[i];
            game.highNames[5 + i] = "P" + i;
        }
        Phone.choose(1);
        Phone.waitFor(Phone.LEVEL_SELECT);
        Phone.choose(0);
        Phone.waitFor(Phone.LEVEL_INTRO);
        Phone.takeOff();
        // One gate gives a score of 100, and the typed code ends the stage. Because 100 beats the
        // 50 entry, NAME_ENTRY follows.
        Phone.placePlane(0, 0, -348);
        assertEquals(100, game.getScore());
        Phone.type("*7277#");
        Phone.waitFor(Phone.NAME_ENTRY);
        // an empty name is refused
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.NAME_ENTRY, GameFlow.getState());
        // multi-tap: 4 4 is H, then after a pause 4 4 4 is I; LEFT deletes, RIGHT adds a space
        Phone.type("44");
        Phone.sleep(1100);
        Phone.type("4442");
        assertEquals("HIA", game.typedName);
        // LEFT then RIGHT gives "HI ", and the final LEFT drops the space, so "HI" is stored.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals("HI ", game.typedName);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.HIGH_SCORES);
        // The score of 100 lands at index 7, between 300 and 50, and P2's 50 moves down to index
        // 8.
        assertEquals("HI", game.highNames[7]);
        assertEquals(100, game.highScores[7]);
        assertEquals("P2", game.highNames[8]);
        assertEquals(50, game.highScores[8]);
        assertEquals(300, game.highScores[6]);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void recordsSavedAndLoadedGiveBackTheSameOptionsLevelAndTables() {
        game.resetProgress();
        game.normalControls = false;
        game.volumeStep = 2;
        game.setSoundOn(false);
        game.highScores[39] = 1234;
        game.highNames[39] = "ACE";
        game.onCommand(0x5625);
        game.saveRecords();
        game.resetProgress();
        game.loadRecords();
        assertFalse(game.hasNormalControls());
        assertEquals(2, game.volumeStep);
        assertFalse(game.isSoundOn());
        assertEquals(7, game.getLevel());
        assertEquals(1234, game.highScores[39]);
        assertEquals("ACE", game.highNames[39]);
        // A slot that was never set reads back as "-" after loading.
        assertEquals("-", game.highNames[0]);
        game.resetProgress();
    }

    @Test
    public void theBrowserPagesThroughTheEightTables() {
        Phone.choose(2);
        Phone.waitFor(Phone.BROWSER);
        assertEquals(8, GameFlow.getItemCount());
        assertEquals("Adventure", GameFlow.getItemName(0));
        assertEquals("Storm Front", GameFlow.getItemName(7));
        // DOWN pressed eight times from 0 stops at 7, the last of the eight tables, and UP then
        // gives 6.
        for (int table = 1; table < 9; table++) {
            Phone.press(Phone.DOWN);
            assertEquals(Math.min(table, 7), GameFlow.getCursor());
        }
        Phone.press(Phone.UP);
        assertEquals(6, GameFlow.getCursor());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.MENU);
    }
}
