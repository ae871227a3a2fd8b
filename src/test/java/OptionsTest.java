/*
 * Checks the options screen, the help and about pagers, pausing when hidden, and which music
 * player runs, all through Phone's key presses. Each test begins after resetProgress, and the
 * first test expects volumeStep 3 at that point. One test runs TextPager's run and setText on two
 * threads at once for two seconds. It requires only that both loops finish and that paging still
 * works afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {
    private Main game;

    @Before
    public void toMenu() {
        game = Phone.menu();
        game.resetProgress();
    }

    @Test
    public void optionsChangeSoundVolumeAndControlsAsThePlaneFlies() {
        Phone.choose(3);
        Phone.waitFor(Phone.OPTIONS);
        assertEquals("Sound", GameFlow.getItemName(0));
        assertEquals("Controls", GameFlow.getItemName(1));
        assertEquals(3, game.volumeStep);
        // Three RIGHT presses take the step from 3 to 5, which getVolume reports as 100.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, game.volumeStep);
        assertEquals(100, game.getVolume());
        // Five LEFT presses from step 5 turn the sound off, and one RIGHT turns it back on at step
        // 1.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
        }
        assertFalse(game.isSoundOn());
        Phone.press(Phone.RIGHT);
        assertTrue(game.isSoundOn());
        assertEquals(1, game.volumeStep);
        Phone.press(Phone.FIRE);
        assertFalse(game.isSoundOn());
        Phone.press(Phone.FIRE);
        assertTrue(game.isSoundOn());
        // On the Controls line, FIRE inverts the controls, and RIGHT then LEFT leaves them
        // inverted.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(game.hasNormalControls());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertFalse(game.hasNormalControls());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.MENU);
        // inverted controls: UP climbs; the pause menu turns them back and Continue flies on
        Phone.flyAdventure();
        float[] position = game.getPlane().getPosition();
        float y = position[1];
        Phone.hold(Phone.UP, 600);
        assertTrue(position[1] > y + 5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.PAUSE);
        float depth = game.getPlane().getDepth();
        // Pause item 3 restores normal controls. Depth must stay fixed for 300 ms while paused,
        // and Continue, item 0, resumes the descent.
        Phone.choose(3);
        assertTrue(game.hasNormalControls());
        Phone.sleep(300);
        assertEquals(depth, game.getPlane().getDepth(), 0);
        Phone.choose(0);
        Phone.waitFor(Phone.FLYING);
        assertTrue(game.getPlane().getDepth() < depth);
        y = position[1];
        Phone.hold(Phone.UP, 600);
        assertTrue(position[1] < y - 5);
        Phone.quitFlight();
    }

    @Test
    public void helpAndAboutPageWithUpAndDown() {
        Phone.choose(3);
        Phone.waitFor(Phone.OPTIONS);
        Phone.choose(2);
        Phone.waitFor(Phone.HELP);
        // Help opens on page 0 with a next page but no previous one; DOWN and UP move one page
        // each way.
        assertTrue(game.hasNextPage());
        assertFalse(game.hasPrevPage());
        Phone.press(Phone.DOWN);
        assertEquals(1, game.currentPager().getPage());
        assertTrue(game.hasPrevPage());
        Phone.press(Phone.UP);
        assertEquals(0, game.currentPager().getPage());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.OPTIONS);
        Phone.choose(3);
        Phone.waitFor(Phone.ABOUT);
        // About has a single page, and its left soft key returns to the main menu.
        assertFalse(game.hasNextPage());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.MENU);
    }

    @Test
    public void helpTextIsSetWhileThePagerWrapsOnItsOwnThread() throws InterruptedException {
        Phone.choose(3);
        Phone.waitFor(Phone.OPTIONS);
        Phone.choose(2);
        Phone.waitFor(Phone.HELP);
        // Both threads share the same pager and the same text from getString(80).
        final TextPager pager = game.currentPager();
        final String text = game.getString(80);
        final long end = System.currentTimeMillis() + 2000;
        // Each thread sets its flag only after its loop ends. A thread still running when the
        // 5-second join limit passes leaves its flag false and fails the assertion.
        final boolean[] done = new boolean[2];
        Thread wrapping = new Thread() {
            public void run() {
                while (System.currentTimeMillis() < end) {
                    pager.run();
                }
                done[0] = true;
            }
        };
        wrapping.start();
        Thread setting = new Thread() {
            public void run() {
                while (System.currentTimeMillis() < end) {
                    pager.setText(text);
                }
                done[1] = true;
            }
        };
        setting.start();
        wrapping.join(5000);
        setting.join(5000);
        assertTrue(done[0] && done[1]);
        // After the race, the help must still report a next page.
        assertTrue(game.hasNextPage());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.MENU);
    }

    @Test
    public void hidingTheGamePausesItUntilTheLeftSoftKey() {
        Phone.flyAdventure();
        // hideNotify is called straight on the game's canvas, where Phone also delivers its key
        // events.
        game.context.hideNotify();
        assertTrue(game.isPaused());
        int time = game.elapsedTime();
        float depth = game.getPlane().getDepth();
        // The right soft key must not resume the game: pause state, elapsed time and depth all
        // stay unchanged for 300 ms.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(300);
        assertTrue(game.isPaused());
        assertEquals(time, game.elapsedTime());
        assertEquals(depth, game.getPlane().getDepth(), 0);
        // The left soft key resumes straight into FLYING with the plane moving again.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(game.isPaused());
        assertEquals(Phone.FLYING, GameFlow.getState());
        assertTrue(game.getPlane().getDepth() < depth);
        Phone.quitFlight();
    }

    @Test
    public void theTitleTrackPlaysOnMenusTheGameTrackInFlightAndNoneWithSoundOff() {
        // Player 0 is expected to run on menus, and player 1 from the level intro through flight.
        assertTrue(game.isStarted(game.getPlayerObject(0)));
        Phone.choose(0);
        Phone.waitFor(Phone.STORY);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.LEVEL_INTRO);
        assertTrue(game.isStarted(game.getPlayerObject(1)));
        assertFalse(game.isStarted(game.getPlayerObject(0)));
        Phone.takeOff();
        assertTrue(game.isStarted(game.getPlayerObject(1)));
        Phone.quitFlight();
        assertTrue(game.isStarted(game.getPlayerObject(0)));
        Phone.choose(3);
        Phone.waitFor(Phone.OPTIONS);
        // Choosing Sound turns it off, so neither player runs afterwards, even in flight.
        Phone.choose(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.MENU);
        assertFalse(game.isStarted(game.getPlayerObject(0)));
        Phone.flyAdventure();
        assertFalse(game.isStarted(game.getPlayerObject(1)));
        Phone.quitFlight();
    }
}
