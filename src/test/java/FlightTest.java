/*
 * Plays whole flights end to end through Phone, which presses keys on the running game and waits
 * for GameFlow states. It covers take-off, steering, gate scoring, stage ends, game over, locked
 * levels and key codes. Phone keeps one static game, so every test starts at the main menu via the
 * @Before method. Tests that reach FLYING leave through quitFlight, so the next test again finds
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FlightTest {
    private Main game;

    @Before
    public void toMenu() {
        // The game starts only on first use, so progress can carry from one test to the next.
        game = Phone.menu();
    }

    @Test
    public void adventureTakesOffIntoTheFirstStage() {
        Phone.choose(0);
        Phone.waitFor(Phone.STORY);
        assertEquals("Select", GameFlow.getSoftKeyLabel(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.LEVEL_INTRO);
        assertEquals(0, game.getScene().getStage());
        // Starting through the adventure sets this flag; a level picked from level select leaves
        // it false.
        assertTrue(game.isNewGame());
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.GET_READY);
        // the plane flies in before the gates come
        float start = game.getPlane().getDepth();
        // During GET_READY after take-off the depth must fall, unlike the help shown later from
        // FLYING.
        Phone.sleep(300);
        assertTrue(game.getPlane().getDepth() < start);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.FLYING);
        assertEquals(3, game.getLives());
        // the right soft key shows the get-ready help with the plane held still
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.GET_READY);
        float depth = game.getPlane().getDepth();
        Phone.sleep(300);
        // A tolerance of zero: the plane may not move at all while this help is up.
        assertEquals(depth, game.getPlane().getDepth(), 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.FLYING);
        Phone.quitFlight();
    }

    @Test
    public void aGateFlownThroughScoresAndAMissedOneCostsALife() {
        Phone.flyAdventure();
        // stage 0's first gate stands at (0, 0, -350), the second at (-5, -15, -525)
        Phone.placePlane(0, 0, -348);
        assertEquals(100, game.getScore());
        assertEquals(3, game.getLives());
        // Sixty off on both axes at the second gate keeps the score at 100 and drops lives from 3
        // to 2.
        Phone.placePlane(60, 60, -523);
        assertEquals(100, game.getScore());
        assertEquals(2, game.getLives());
        Phone.quitFlight();
    }

    @Test
    public void arrowsSteerTheFlyingPlane() {
        Phone.flyAdventure();
        float[] position = game.getPlane().getPosition();
        float x = position[0];
        Phone.hold(Phone.RIGHT, 600);
        // The position array is read again after each hold, so the test relies on getPosition
        // returning the array the game updates. Holding for 600 ms must move the plane more than 5
        // units.
        assertTrue(position[0] > x + 5);
        x = position[0];
        Phone.hold(Phone.LEFT, 600);
        assertTrue(position[0] < x - 5);
        // normal controls: UP dives
        float y = position[1];
        Phone.hold(Phone.UP, 600);
        assertTrue(position[1] < y - 5);
        Phone.quitFlight();
    }

    @Test
    public void theEndMarkerEndsTheStageAndTheAdventureGoesOn() {
        Phone.flyAdventure();
        // stage 0 ends at -2765
        Phone.placePlane(0, 0, -2700);
        Phone.waitFor(Phone.RESULT);
        Phone.waitFor(Phone.LEVEL_COMPLETE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.LEVEL_INTRO);
        assertEquals(1, game.getScene().getStage());
        // The check is >= because progress kept from earlier tests may already be higher.
        assertTrue(game.getLevel() >= 1);
        Phone.takeOff();
        Phone.quitFlight();
    }

    @Test
    public void losingEveryLifeEndsInGameOver() {
        Phone.flyAdventure();
        // Three gates missed by 80 on each axis take lives from 3 to 0.
        Phone.placePlane(80, 80, -348);
        Phone.placePlane(80, 80, -523);
        Phone.placePlane(80, 80, -698);
        Phone.waitFor(Phone.GAME_OVER);
        assertEquals(0, game.getLives());
        Phone.waitFor(Phone.HIGH_SCORES);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aLockedLevelIsRefusedAndAnUnlockedOneStartsAlone() {
        game.resetProgress();
        Phone.choose(1);
        Phone.waitFor(Phone.LEVEL_SELECT);
        assertEquals(7, GameFlow.getItemCount());
        assertEquals("Blue Coast", GameFlow.getItemName(1));
        // A locked level is refused and the state stays LEVEL_SELECT.
        Phone.choose(1);
        assertEquals(Phone.LEVEL_SELECT, GameFlow.getState());
        Phone.choose(0);
        Phone.waitFor(Phone.LEVEL_INTRO);
        assertEquals(0, game.getScene().getStage());
        assertFalse(game.isNewGame());
        Phone.takeOff();
        Phone.quitFlight();
    }

    @Test
    public void codesKeepLivesUnlockEveryLevelAndEndTheStage() {
        game.resetProgress();
        Phone.flyAdventure();
        // After this code, a missed gate no longer costs a life.
        Phone.type("*5433#");
        Phone.placePlane(80, 80, -348);
        assertEquals(3, game.getLives());
        Phone.type("*5625#");
        assertEquals(7, game.getLevel());
        // *7277# ends each stage: the seventh completes the adventure
        for (int stage = 0; stage < 7; stage++) {
            assertEquals(stage, game.getScene().getStage());
            Phone.type("*7277#");
            // Stages 0 to 5 pass through LEVEL_COMPLETE and the next intro. After stage 6 the
            // adventure goes to HIGH_SCORES instead.
            if (stage < 6) {
                Phone.waitFor(Phone.LEVEL_COMPLETE);
                Phone.press(Phone.FIRE);
                Phone.waitFor(Phone.LEVEL_INTRO);
                Phone.takeOff();
            }
        }
        Phone.waitFor(Phone.HIGH_SCORES);
        Phone.press(Phone.FIRE);
    }
}
