/*
 * Runs the game's screens as a table-driven state machine over the Main.levelCell tables. Each
 * state's row names actions to run on entry, every tick, once and on leaving, plus an
 * auto-transition delay, a fire-key event and a content type. Entering a state registers each
 * event whose FLAGS bit covers that state, and whose condition holds, into a soft-key slot or the
 * menu item list. triggerEvent finds the current state's link row for an event, checks its
 * condition, runs its action and applies its answer. init must run before anything else, because
 * every method reaches the game through the field it sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameFlow {

	/**
	 * State ids are bit positions in the FLAGS longs and indices into cursors, which has 30
	 * entries, so every id stays in 0..29.
	 */
	static final int STATE_TITLE = 1, STATE_MAIN_MENU = 2, STATE_BUILD = 3, STATE_STORY = 4, STATE_OPTIONS_OVERLAY = 5, STATE_HELP = 6, STATE_PAUSE_OVERLAY = 7, STATE_SCORE_BROWSER = 8, STATE_BLANK_OVERLAY = 9, STATE_ABOUT = 10, STATE_INTRO_OVERLAY = 11, STATE_LEVEL_SELECT = 12, STATE_HELP_OVERLAY = 13, STATE_OPTIONS = 14, STATE_LEVEL_SUMMARY = 15, STATE_MENU_OVERLAY = 16, STATE_NAME_ENTRY = 17, STATE_SELECT_OVERLAY = 18, STATE_GET_READY = 19, STATE_FLYING = 20, STATE_RESULT = 21, STATE_GAME_OVER = 22, STATE_HIGH_SCORES = 23,
	STATE_LEVEL_COMPLETE = 24, STATE_SCORES_OVERLAY = 25, STATE_BROWSER_OVERLAY = 26, STATE_LEVEL_INTRO = 27,
	STATE_PAUSE = 28,
	STATE_LOADING = 29;

	// data tables read through Main.levelCell(table, row, column)
	private static final int TABLE_SCREENS = 0, TABLE_EVENT_SLOTS = 1, TABLE_CONDITIONS = 2, TABLE_SCREEN_SLOTS = 3;
	// columns of TABLE_SCREENS
	private static final int SCREEN_ACTION_ONCE = 0, SCREEN_TRANSITION = 1, SCREEN_TYPE = 2, SCREEN_FIRE_EVENT = 3, SCREEN_CONTENT = 4, SCREEN_ACTION_ENTER = 5, SCREEN_ACTION = 6, SCREEN_ACTION_LEAVE = 7;
	// columns of TABLE_EVENT_SLOTS
	private static final int ES_SLOT = 0;
	// columns of TABLE_CONDITIONS
	private static final int CS_ID = 0, CS_RET_PASS = 1, CS_RET_FAIL = 2, CS_ACT_PASS = 3, CS_ACT_FAIL = 4;
	// columns of TABLE_SCREEN_SLOTS
	private static final int SC_SCREEN = 0, SC_EVENT = 1, SC_ANSWER = 2, SC_ACTION = 3, SC_CONDITION = 4;

	/**
	 * An event whose TABLE_EVENT_SLOTS entry equals this value goes into the menu item list; any
	 * other value is used as a soft-key slot index.
	 */
	private static final int SLOT_ITEMS = 2;
	/**
	 * Values of the SCREEN_CONTENT column; enterState prepares a text pager for the first and a
	 * bounded value for the second.
	 */
	private static final int DCT_TEXT_PAGER = 1, DCT_VALUE_BAR = 2;
	/**
	 * Fired only by updateTick when a screen's delay runs out; 41 is one past the last index of
	 * FLAGS, so applyFlags never registers it as a slot or item.
	 */
	private static final int EVENT_TRANSITION = 41;
	/**
	 * Answers at or above this value select a row of TABLE_CONDITIONS; for example, answer 33 runs
	 * row 3.
	 */
	private static final int OFFSET_EXTENDED_STATE = 30;
	/**
	 * Negative answers handled by applyResult; an answer of 0 means do nothing.
	 */
	private static final int SV_EXIT = -1, SV_TRIGGER_CURRENT = -2, SV_IGNORE_INPUT = -3;
	private static final int KEY_LEFT = Canvas.LEFT, KEY_RIGHT = Canvas.RIGHT, KEY_FIRE = Canvas.FIRE;

	/**
	 * Codes stored in the action columns of the tables; 0 matches no case, so runAction(0) does
	 * nothing.
	 */
	private static final int CA_RESET = 1, CA_SAVE = 2, CA_LOAD = 3, CA_NEW_GAME = 4, CA_EXIT = 5, CA_UPDATE_PLAYING = 6, CA_TRIGGER_CURRENT = 7, CA_PAUSE_GAMEPLAY = 8, CA_RESET_LEVEL = 9, CA_SELECT_LEVEL = 10, CA_START_LOADING = 11, CA_DECREASE_OPTION = 12, CA_INCREASE_OPTION = 13, CA_INSERT_HIGH_SCORE = 14, CA_CLEAR_NAME = 15, CA_PLAY_TITLE_MUSIC = 16, CA_PLAY_GAME_MUSIC = 17, CA_STOP_MUSIC = 18, CA_TOGGLE_SOUND = 19, CA_BUILD_WORLD = 20, CA_RESUME_GAMEPLAY = 21, CA_UPDATE_STARTING = 22, CA_TOGGLE_CONTROLS = 23;

	/**
	 * Condition codes stored in the tables; 0 means unconditional to callers, and checkCondition
	 * returns false for any unknown code.
	 */
	private static final int C_CAN_CONTINUE = 1, C_LEVEL_LOCKED = 2, C_NEW_GAME = 3, C_HIGH_SCORE = 4, C_NAME_EMPTY = 5;

	private static Main game;

	// bit n of FLAGS[event] offers the event on state n
	private static long[] FLAGS = new long[41];
	private static final Stopwatch clock;
	private static int curState;
	/**
	 * Event id shown on each of the four soft-key slots, or -1 when the slot is empty.
	 */
	private static int[] slotEvents;
	/**
	 * Menu item events in registration order; only the first itemCount entries are current.
	 */
	private static int[] itemEvents;
	private static int itemCount;
	private static int stateStartTime;
	/**
	 * Integer.MAX_VALUE means the current screen has no automatic transition.
	 */
	private static int nextTransitionTime = Integer.MAX_VALUE;
	private static boolean updated;
	/**
	 * Sticky request for a full canvas clear; it stays set until the next render.
	 */
	private static boolean fullClear;
	private static TextPager pager;
	/**
	 * A maxValue of 0 means the current screen has no value bar; value is kept in 0..maxValue-1
	 * while one is active.
	 */
	private static int maxValue, value;
	// set once the current screen has been drawn
	private static boolean visited;
	// set once the screen's run-once action has been run
	private static boolean actionOnceDone;
	/**
	 * One cursor per state, kept across visits, so returning to a menu restores its last position
	 * once applyFlags has clamped it.
	 */
	private static int[] cursors;

	static {
		cursors = new int[30];

		clock = new Stopwatch(null);
		slotEvents = new int[4];
		itemEvents = new int[16];
	}

	static final int currentTime() {
		return clock.getElapsed();
	}

	static final int elapsed() {
		return currentTime() - stateStartTime;
	}

	static final int getState() {
		return curState;
	}

	static final Stopwatch getClock() {
		return clock;
	}

	/**
	 * Returns null for an empty slot, otherwise the string looked up by the slot's event id.
	 */
	static final String getSoftKeyLabel(int num) {
		int idEvent = slotEvents[num];

		if (idEvent == -1)
			return null;

		return game.getStringAlt(idEvent);
	}

	static final void activateSlot(int num) {
		int idx = slotEvents[num];
		if (idx == -1)
			return;
		triggerEvent(idx);
	}

	static final int getItemCount() {
		return itemCount;
	}

	static final int getCursor() {
		return cursors[curState];
	}

	/**
	 * Stores the value without a range check and asks for a redraw that keeps the canvas.
	 */
	static final void setCursor(int value) {
		cursors[curState] = value;
		markDirty(false);
	}

	static final String getItemName(int idx) {
		return game.getStringAlt(itemEvents[idx]);
	}

	/**
	 * A request for a full clear is never cancelled here, so a later partial request still leaves
	 * a pending full clear.
	 */
	static final void markDirty(boolean clearCanvas) {
		updated = true;
		fullClear = fullClear || clearCanvas;
	}

	/**
	 * A nonzero SCREEN_TYPE makes the screen redraw every frame even when nothing was marked
	 * dirty.
	 */
	static final boolean shouldRender() {
		boolean redrawEveryFrame = Main.levelCell(TABLE_SCREENS, curState, SCREEN_TYPE) != 0;

		return updated || redrawEveryFrame;
	}

	static final boolean needsStaticClear() {
		return fullClear;
	}

	static final void startTimer() {
		clock.resume();
	}

	/**
	 * Pauses the stopwatch, and only while the game is active.
	 */
	static final void updateTimer() {
		if (!game.isActive())
			return;

		clock.pause();
	}

	static final void stopTimer() {
		if (!game.isActive())
			return;
		clock.reset();
	}

	private static final void resetToLoading() {
		setState(STATE_LOADING);
	}

	/**
	 * Leave actions run against the old state and enter actions against the new one, so curState
	 * must change between the two calls.
	 */
	private static final void setState(int state) {

		int old = curState;

		leaveState();

		curState = state;

		enterState();

		game.onStateChanged();

		// A full clear is requested only on a real change; setting the same state again reruns
		// leave and enter but redraws without clearing.
		markDirty(old != state);
	}

	/**
	 * Fires the screen's SCREEN_FIRE_EVENT if it has one (-1 means none) and then calls onBack;
	 * returns whether it fired.
	 */
	private static final boolean fireScreenEvent() {
		int idx = Main.levelCell(TABLE_SCREENS, curState, SCREEN_FIRE_EVENT);

		if (idx == -1)
			return false;

		triggerEvent(idx);
		game.onBack();

		return true;
	}
	
	/**
	 * Fire goes to the screen's own event first, and on the options and pause screens left and
	 * right adjust the option; false means the key was not consumed.
	 */
	static final boolean handleKey(int key) {
		if (key == KEY_FIRE) {
			if (fireScreenEvent())
				return true;
		}

		switch (curState) {
		case STATE_OPTIONS:
		case STATE_PAUSE:
			switch (key) {
			case KEY_LEFT:
				runAction(CA_DECREASE_OPTION);
				return true;
			case KEY_RIGHT:
				runAction(CA_INCREASE_OPTION);
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Does nothing while the game is inactive, and ignores an event whose condition in the current
	 * screen fails.
	 */
	static final void triggerEvent(int idEvent) {
		if (!game.isActive())
			return;

		int answer, action;

		// The pager and value bar advance on every event, before the condition check, so even a
		// rejected event moves them.
		if (pager != null) {
			pager.tick();
		}

		if (maxValue > 0) {
			int oldValue = value;
			value = game.moveCursor(value, maxValue, false);
			if (value != oldValue) {
				markDirty(false);
				game.onValueChanged(value);
			}
		}

		// If the action moved to another state, the answer from the old screen's link row is
		// skipped rather than applied to the new screen.
		int tmpState = curState;
		
		{
			int condition = getConditionFor(idEvent);

			if (condition != 0) {
				if (!checkCondition(condition)) {

					return;
				}
			}
		}

		action = getActionFor(idEvent);

		if (action != 0) {
			runAction(action);
		}

		if (tmpState == curState) {
			answer = getAnswerFor(idEvent);
			applyResult(answer);
		}
	}

	/**
	 * Dispatches an action code to the game; codes with no case, including 0, are ignored.
	 */
	private static final void runAction(int act) {
		switch (act) {
		case CA_RESET:
			game.resetAll();
			break;
		case CA_SAVE:
			game.saveRecords();
			break;
		case CA_LOAD:
			game.loadRecords();
			break;
		case CA_NEW_GAME:
			game.startNewGame();
			break;
		case CA_EXIT:
			game.quit();
			break;
		case CA_UPDATE_PLAYING:
			game.updatePlaying();
			break;
		case CA_TRIGGER_CURRENT:
			triggerCurrent();
			break;
		case CA_PAUSE_GAMEPLAY:
			game.pauseGameplay();
			break;
		case CA_RESET_LEVEL:
			game.resetLevel();
			break;
		case CA_SELECT_LEVEL:
			game.selectLevel();
			break;
		case CA_START_LOADING:
			game.startLoading();
			break;
		case CA_DECREASE_OPTION:
			game.decreaseOption();
			break;
		case CA_INCREASE_OPTION:
			game.increaseOption();
			break;
		case CA_INSERT_HIGH_SCORE:
			game.insertHighScore();
			break;
		case CA_CLEAR_NAME:
			game.clearName();
			break;
		case CA_PLAY_TITLE_MUSIC:
			game.playTitleMusic();
			break;

		case CA_PLAY_GAME_MUSIC:
			game.playGameMusic();
			break;
		case CA_STOP_MUSIC:
			game.stopMusic();
			break;
		case CA_TOGGLE_SOUND:
			game.toggleSound();
			break;
		case CA_BUILD_WORLD:
			game.buildWorld();
			break;

		case CA_RESUME_GAMEPLAY:
			game.resumeGameplay();
			break;
		case CA_UPDATE_STARTING:
			game.updateStarting();
			break;
		case CA_TOGGLE_CONTROLS:
			game.toggleControls();
			break;
		}
	}

	/**
	 * Fires the event of the menu item under the current state's cursor.
	 */
	static final void triggerCurrent() {
		if (!game.isActive())
			return;

		triggerEvent(itemEvents[cursors[curState]]);
	}

	/**
	 * 0 and SV_IGNORE_INPUT do nothing; values of 30 and up run a conditional row; other positive
	 * values are state ids.
	 */
	private static final void applyResult(int result) {
		if (result == 0)
			return;

		if (result == SV_IGNORE_INPUT)
			return;

		if (result == SV_TRIGGER_CURRENT) {
			triggerCurrent();
			return;
		}

		if (result == SV_EXIT) {
			exitGame();
			return;
		}

		if (result >= OFFSET_EXTENDED_STATE) {
			runSequence(result);
		} else
			setState(result);
	}

	/**
	 * Sets curState to 0, which no state uses, and quits without running the current screen's
	 * leave actions.
	 */
	private static final void exitGame() {
		curState = 0;
		clearPending();
		game.quit();
	}

	/**
	 * For example, offset 32 reads row 2: its CS_ID condition chooses the pass or fail action and
	 * the pass or fail answer. That answer may itself be another sequence, which recurses through
	 * applyResult.
	 */
	private static final void runSequence(int offset) {
		offset -= OFFSET_EXTENDED_STATE;

		boolean good = checkCondition(Main.levelCell(TABLE_CONDITIONS, offset, CS_ID));
		
		runAction(Main.levelCell(TABLE_CONDITIONS, offset, good ? CS_ACT_PASS
				: CS_ACT_FAIL));

		applyResult(Main.levelCell(TABLE_CONDITIONS, offset, good ? CS_RET_PASS
				: CS_RET_FAIL));
	}

	private static final boolean checkCondition(int pid) {
		switch (pid) {
		case C_CAN_CONTINUE:
			return game.canContinue();
		case C_LEVEL_LOCKED:
			return game.isLevelLocked();
		case C_NEW_GAME:
			return game.isNewGame();
		case C_HIGH_SCORE:
			return game.isHighScore();
		case C_NAME_EMPTY:
			return game.isNameEmpty();
		}

		return false;
	}

	/**
	 * Draws only while the game is active and when shouldRender allows it, dispatching on curState
	 * to one draw method per state.
	 */
	static final void render(Graphics dc) {
		if (!game.isActive())
			return;

		if (!shouldRender())
			return;

		// Cleared before drawing, so a markDirty raised while drawing asks for another frame.
		updated = false;

		game.setGraphics(dc);

		switch (curState) {
		case STATE_TITLE:
			game.drawTitle();
			break;
		case STATE_MAIN_MENU:
			game.drawMenuScreen();
			break;
		case STATE_BUILD:
			game.drawBlank();
			break;
		case STATE_STORY:
			game.drawStoryScreen();
			break;
		case STATE_OPTIONS_OVERLAY:
			game.drawOptionsOverlay();
			break;
		case STATE_HELP:
			game.drawHelpScreen();
			break;
		case STATE_PAUSE_OVERLAY:
			game.drawPauseOverlay();
			break;
		case STATE_SCORE_BROWSER:
			game.drawHighScoreBrowser();
			break;
		case STATE_BLANK_OVERLAY:
			game.drawBlankOverlay();
			break;
		case STATE_ABOUT:
			game.drawAboutScreen();
			break;
		case STATE_INTRO_OVERLAY:
			game.drawIntroOverlay();
			break;
		case STATE_LEVEL_SELECT:
			game.drawLevelSelect();
			break;
		case STATE_HELP_OVERLAY:
			game.drawHelpOverlay();
			break;
		case STATE_OPTIONS:
			game.drawOptionsScreen();
			break;
		case STATE_LEVEL_SUMMARY:
			game.drawLevelSummary();
			break;
		case STATE_MENU_OVERLAY:
			game.drawMenuOverlay();
			break;
		case STATE_NAME_ENTRY:
			game.drawNameEntryScreen();
			break;
		case STATE_SELECT_OVERLAY:
			game.drawSelectOverlay();
			break;
		case STATE_GET_READY:
			game.drawInstructions();
			break;
		case STATE_FLYING:
			game.drawGame();
			break;
		case STATE_RESULT:
			game.drawResultScreen();
			break;
		case STATE_GAME_OVER:
			game.drawGameOverScreen();
			break;
		case STATE_HIGH_SCORES:
			game.drawHighScores();
			break;
		case STATE_LEVEL_COMPLETE:
			game.drawLevelComplete();
			break;
		case STATE_SCORES_OVERLAY:
			game.drawScoresOverlay();
			break;
		case STATE_BROWSER_OVERLAY:
			game.drawBrowserOverlay();
			break;
		case STATE_LEVEL_INTRO:
			game.drawLevelIntro();
			break;
		case STATE_PAUSE:
			game.drawPauseOptions();
			break;
		case STATE_LOADING:
			game.drawSplash();
			break;
		}

		game.clearGraphics();

		fullClear = false;
		// Marks the screen as shown, which allows updateTick to run its run-once action.
		visited = true;
	}

	static final void resetTimer() {
		clock.update();
	}

	/**
	 * Once the deadline has passed, the transition event is fired and the per-tick action is
	 * skipped for that tick; the comparison is strict, so a deadline of 3500 fires at 3501.
	 */
	static final void updateTick() {
		
		 if (currentTime() > nextTransitionTime) {
			 triggerEvent(EVENT_TRANSITION);
			 return;
		 }

		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION));
		
		int next = Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ONCE);
		
		// The run-once action waits until the screen has been drawn once.
		if (visited && !actionOnceDone && next != 0) { // if the act runs once,
													// dont't call
													// it again.
			actionOnceDone = true;
			runAction(next);
		}
		
	}

	/**
	 * Registers the current state's events again without running its leave or enter actions, and
	 * asks for a full redraw.
	 */
	static final void restart() {
		clearPending();
		applyFlags();
		game.onStateChanged();
		markDirty(true);
	}

	/**
	 * Resets the run-once and drawn markers first, then runs the enter action before content
	 * setup, so the action can change what getTextPager or getMaxValue return.
	 */
	private static final void enterState() {

		actionOnceDone = false;
		visited = false;

		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ENTER));
		int contentType = Main.levelCell(TABLE_SCREENS, curState,SCREEN_CONTENT);

		if (contentType == DCT_TEXT_PAGER) {
			pager = game.getTextPager();
		} else if (contentType == DCT_VALUE_BAR) {
			maxValue = game.getMaxValue();
			value = game.getValue();

			// For example, maxValue 5 and value 7 give value 4.
			if (value >= maxValue)
				value = maxValue - 1;

		}

		applyFlags();
		resetDeadline();
	}

	/**
	 * Runs the run-once action if it has not yet run, so it runs on every visit even if the screen
	 * was never drawn.
	 */
	private static final void leaveState() {
		int next = Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ONCE);

		if (!actionOnceDone && next != 0) {
			runAction(next);
			actionOnceDone = true;
		}

		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_LEAVE));

		pager = null;
		maxValue = 0;
		value = 0;
		clearPending();
	}

	/**
	 * Linear scan of the screen-to-event link rows; the first row matching both the current state
	 * and the event wins, and -1 means no link.
	 */
	private static final int findSlot(int idEvent) {
		int numLinks = Main.levelRowCount(TABLE_SCREEN_SLOTS);

		for (int i = 0; i < numLinks; i++)
			if (Main.levelCell(TABLE_SCREEN_SLOTS, i, SC_SCREEN) == curState
					&& Main.levelCell(TABLE_SCREEN_SLOTS, i, SC_EVENT) == idEvent)
				return i;

		return -1;
	}

	private static final int getAnswerFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_ANSWER);
	}

	private static final int getActionFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_ACTION);
	}

	private static final int getConditionFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_CONDITION);
	}

	/**
	 * Registers the events each state offers, then enters the loading state. Because the bits are
	 * ORed into static longs, a repeated call sets nothing new.
	 */
	static void init(Main main, Context ctx) {
		game = main;

		clearPending();

		FLAGS[20] |= 1L << STATE_MAIN_MENU;
		FLAGS[21] |= 1L << STATE_MAIN_MENU;
		FLAGS[22] |= 1L << STATE_MAIN_MENU;
		FLAGS[23] |= 1L << STATE_MAIN_MENU;
		FLAGS[9] |= 1L << STATE_MAIN_MENU;
		FLAGS[5] |= 1L << STATE_MAIN_MENU;
		FLAGS[5] |= 1L << STATE_STORY;
		FLAGS[7] |= 1L << STATE_STORY;
		FLAGS[5] |= 1L << STATE_STORY;
		FLAGS[7] |= 1L << STATE_HELP;
		FLAGS[2] |= 1L << STATE_HELP;
		FLAGS[10] |= 1L << STATE_HELP;
		FLAGS[20] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[28] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[29] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[30] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[31] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[32] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[33] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[34] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[7] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[2] |= 1L << STATE_SCORE_BROWSER;
		FLAGS[7] |= 1L << STATE_ABOUT;
		FLAGS[2] |= 1L << STATE_ABOUT;
		FLAGS[10] |= 1L << STATE_ABOUT;
		FLAGS[28] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[29] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[30] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[31] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[32] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[33] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[34] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[7] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[5] |= 1L << STATE_LEVEL_SELECT;
		FLAGS[18] |= 1L << STATE_OPTIONS;
		FLAGS[19] |= 1L << STATE_OPTIONS;
		FLAGS[24] |= 1L << STATE_OPTIONS;
		FLAGS[25] |= 1L << STATE_OPTIONS;
		FLAGS[7] |= 1L << STATE_OPTIONS;
		FLAGS[5] |= 1L << STATE_OPTIONS;
		FLAGS[0] |= 1L << STATE_NAME_ENTRY;
		FLAGS[0] |= 1L << STATE_NAME_ENTRY;
		FLAGS[0] |= 1L << STATE_GET_READY;
		FLAGS[0] |= 1L << STATE_GET_READY;
		FLAGS[13] |= 1L << STATE_FLYING;
		FLAGS[14] |= 1L << STATE_FLYING;
		FLAGS[0] |= 1L << STATE_HIGH_SCORES;
		FLAGS[1] |= 1L << STATE_HIGH_SCORES;
		FLAGS[0] |= 1L << STATE_LEVEL_COMPLETE;
		FLAGS[2] |= 1L << STATE_LEVEL_COMPLETE;
		FLAGS[0] |= 1L << STATE_LEVEL_COMPLETE;
		FLAGS[3] |= 1L << STATE_LEVEL_INTRO;
		FLAGS[4] |= 1L << STATE_LEVEL_INTRO;
		FLAGS[16] |= 1L << STATE_PAUSE;
		FLAGS[17] |= 1L << STATE_PAUSE;
		FLAGS[18] |= 1L << STATE_PAUSE;
		FLAGS[19] |= 1L << STATE_PAUSE;
		FLAGS[5] |= 1L << STATE_PAUSE;

		resetToLoading();
	}

	/**
	 * Walks all 41 event ids and registers those whose bit for curState is set and whose
	 * condition, if any, holds. Callers clear the slots first, because itemCount is only added to
	 * here.
	 */
	private static final void applyFlags() {

		long flagBit = 1L << curState;

		for (int i = 0; i < FLAGS.length; ++i) {
			if ((FLAGS[i] & flagBit) == 0)
				continue;

			int condition = getConditionFor(i);

			if (condition != 0) {
				if (!checkCondition(condition))
					continue;
			}
			
			registerSlot(i);
		}

		// validate
		int cur = cursors[curState];

		// For example, cursor 5 with 3 items becomes 2, and with no items it becomes 0.
		if (cur > 0 && cur > itemCount - 1)
			cursors[curState] = Main.max(0, itemCount - 1);
	}

	/**
	 * Items are appended in call order; other events overwrite the slot named in the table, so a
	 * later event for the same slot replaces an earlier one.
	 */
	static final void registerSlot(int idEvent) {
		int slot = Main.levelCell(TABLE_EVENT_SLOTS, idEvent, ES_SLOT);

		if (slot == SLOT_ITEMS) {

			itemEvents[itemCount++] = idEvent;

		} else
			slotEvents[slot] = idEvent;
	}

	/**
	 * For example, if the state starts at 1000 and its delay is 2500, the transition is due after
	 * 3500. A failing condition on the transition event, or a delay of 0 or less, disables it.
	 */
	private static final void resetDeadline() {
		clock.update();
		stateStartTime = currentTime();

		int condition = getConditionFor(EVENT_TRANSITION);

		if (condition != 0) {
			if (!checkCondition(condition)) {
				nextTransitionTime = Integer.MAX_VALUE;
				return;
			}
		}

		int delay = Main.levelCell(TABLE_SCREENS, curState, SCREEN_TRANSITION);

		if (delay > 0) {
			nextTransitionTime = stateStartTime + delay;
		} else
			nextTransitionTime = Integer.MAX_VALUE;
	}

	/**
	 * Resetting itemCount is enough for the item list, since entries past itemCount are never read
	 * through getItemName.
	 */
	private static final void clearPending() {
		itemCount = 0;

		for (int i = 0; i < slotEvents.length; ++i)
			slotEvents[i] = -1;
	}

}
