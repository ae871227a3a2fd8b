import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host through the real classes and plays it
// with key presses on the game's canvas, as a player would.
final class Phone {
    /**
     * Negative codes, as MIDP devices give keys without a standard KEY_ code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These must equal the values GameFlow.getState returns.
     */
    static final int TITLE = 1, MENU = 2, STORY = 4, HELP = 6, BROWSER = 8, ABOUT = 10, LEVEL_SELECT = 12, OPTIONS = 14,
            NAME_ENTRY = 17, GET_READY = 19, FLYING = 20, RESULT = 21, GAME_OVER = 22, HIGH_SCORES = 23,
            LEVEL_COMPLETE = 24, LEVEL_INTRO = 27, PAUSE = 28;

    /**
     * Only start() sets this; every test class shares the one running game.
     */
    static Main game;

    // Starts the MIDlet and waits through the loading screen for the title
    static Main start() {
        // The system class loader makes GameFlow here the same class the game runs, so its static
        // state is shared.
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        game = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(TITLE);
        return game;
    }

    // The main menu: starts the game first when it is not running
    static Main menu() {
        if (game == null) {
            start();
            // FIRE leaves the title screen.
            press(FIRE);
        }
        waitFor(MENU);
        return game;
    }

    // Moves the cursor to a menu line and chooses it
    static void choose(int item) {
        while (GameFlow.getCursor() < item) {
            press(DOWN);
        }
        while (GameFlow.getCursor() > item) {
            press(UP);
        }
        press(FIRE);
    }

    // From the main menu: adventure, story, level intro, get ready, flying
    static void flyAdventure() {
        choose(0);
        waitFor(STORY);
        press(LEFT_SOFT);
        waitFor(LEVEL_INTRO);
        takeOff();
    }

    // From a level intro: Start, get ready, OK, flying
    static void takeOff() {
        press(FIRE);
        waitFor(GET_READY);
        press(RIGHT_SOFT);
        waitFor(FLYING);
    }

    // From flying: the pause menu's Quit
    static void quitFlight() {
        press(LEFT_SOFT);
        waitFor(PAUSE);
        choose(1);
        waitFor(MENU);
    }

    // Puts the plane at a place of the level between two frames
    static void placePlane(float x, float y, float z) {
        // The game's monitor is held for all three writes, so a frame that locks the game sees
        // either the old position or the new one.
        synchronized (game) {
            float[] position = game.getPlane().getPosition();
            position[0] = x;
            position[1] = y;
            position[2] = z;
        }
        // Time for frames to fly on from the new place and run their checks.
        sleep(400);
    }

    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int millis) {
        game.context.keyPressed(key);
        sleep(millis);
        game.context.keyReleased(key);
        // The gap after a release keeps two presses from running together.
        sleep(120);
    }

    // Types each character's key: digits, '*' and '#'
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each char widens to its code, which MIDP uses as the key code: '5' is 53, '*' 42,
            // '#' 35.
            press(keys.charAt(i));
        }
    }

    static void waitFor(int state) {
        // Polls every 20 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
            if (GameFlow.getState() == state) {
                // Gives the new state time to settle before the next key.
                sleep(150);
                return;
            }
        }
        throw new AssertionError("state " + state + " not reached; the game is in " + GameFlow.getState());
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
