import javax.microedition.lcdui.Graphics;

final class GameFlow {

	private static final int STATE_SPLASH = 1, STATE_SPLASH2 = 2, STATE_COPYRIGHT = 3, STATE_MLOGO = 4, STATE_INTRO = 5, STATE_MENU = 6, STATE_OPTIONS = 7, STATE_ATMBACK = 8, STATE_GAME = 9, STATE_PAUSE = 10, STATE_HALP = 11, STATE_SHOP = 12, STATE_SPASAVE = 13, STATE_SPALOAD = 14, STATE_SETFULL = 15, STATE_READ = 16, STATE_SCPEAK = 17, STATE_SENDISPLAY = 18, STATE_BOSS = 19, STATE_BANNER = 20, STATE_BOSS2 = 21, STATE_BOSS3 = 22, STATE_HEIGHTSCORES = 23,
	STATE_LOST = 24, STATE_PRES = 25, STATE_BOSSSHOP = 26, STATE_PLOT = 27,
	STATE_INSTRUCT = 28,
	STATE_TITLE = 29;

	// data tables read through Main.levelCell(table, row, column)
	private static final int TABLE_SCREENS = 0, TABLE_EVENT_SLOTS = 1, TABLE_CONDTIONS = 2, TABLE_SCREEN_SLOTS = 3;
	// columns of TABLE_SCREENS
	private static final int SCREEN_ACTION_ONCE = 0, SCREEN_TRANSITION = 1, SCREEN_TYPE = 2, SCREEN_PENDING = 3, SCREEN_DYNAMIC_CONTENT_TYPE = 4, SCREEN_ACTION_ENTER = 5, SCREEN_ACTION = 6, SCREEN_ACTION_LEAVE = 7;
	// columns of TABLE_EVENT_SLOTS
	private static final int ES_SCREENS = 0;
	// columns of TABLE_CONDTIONS
	private static final int CS_ID = 0, CS_RET_PASS = 1, CS_RET_FAIL = 2, CS_ACT_PASS = 3, CS_ACT_FAIL = 4;
	// columns of TABLE_SCREEN_SLOTS
	private static final int SC_SCREEN = 0, SC_EVENT = 1, SC_ANSWER = 2, SC_DYNAMIC = 3, SC_CONDITION = 4;

	private static final int VOLATILE_TRIGGER = 2;
	private static final int DCT_TEXT_PAGER = 1, DCT_VALUE_BAR = 2;
	private static final int ETRANSITION = 41;
	private static final int OFFSET_EXTENDED_STATE = 30;
	private static final int SV_EXIT = -1, SV_TRIGGER_CURRENT = -2, SV_IGNORE_INPUT = -3;
	private static final int KEY_UP = 2, KEY_DOWN = 5, KEY_BACK = 8;

	private static final int CA_RESET = 1, CA_SAVE = 2, CA_LOAD = 3, CA_START_SNAKE = 4, CA_EXIT = 5, CA_INC_SCORE = 6, CA_TRIGGER_CURRENT = 7, CA_STOP_INC_SCORE = 8, CA_CLEAR_MAP = 9, CA_MAX_KNOWLEDGE = 10, CA_DOWNLOAD = 11, CA_MENU_UP = 12, CA_MENU_DOWN = 13, CA_BEST_SCORE = 14, CA_CLEAR_HEIGHT_SCORES = 15, CA_GOLD_PLAY = 16, CA_METAL_PLAY = 17, CA_IRON_PLAY = 18, CA_ADDORSUB_KN = 19, CA_SETBOSS5DNA = 20, CA_ADD1019 = 21, CA_ARMALLTRIBE = 22, CA_HARD = 23;

	private static final int C_CANLEVELUP = 1, C_DESK_ENABLED = 2, C_PROLOGUE_ENABLED = 3, C_SCORE_ENABLED = 4, C_GAME_STATE = 5;

	private static Main game;

	// bit n of FLAGS[event] offers the event on state n
	private static long[] FLAGS = new long[41];
	private static final Stopwatch clock;
	private static int curState;
	private static int[] dummyButtons;
	private static int[] volatileTriggers;
	private static int numVolatileTriggers;
	private static int stateStartTime;
	private static int nextTransitionTime = Integer.MAX_VALUE;
	private static boolean updated;
	private static boolean drawn;
	private static TextPager effect;
	private static int maxValue, value;
	// set once the current screen has been drawn
	private static boolean visited;
	// set once the screen's run-once action has been run
	private static boolean actionOnceDone;
	private static int[] dummyPageCurIndexes;

	static {
		dummyPageCurIndexes = new int[30];

		clock = new Stopwatch(null);
		dummyButtons = new int[4];
		volatileTriggers = new int[16];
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

	static final String getStageName(int num) {
		int idEvent = dummyButtons[num];

		if (idEvent == -1)
			return null;

		return game.getStringAlt(idEvent);
	}

	static final void activateSlot(int num) {
		int idx = dummyButtons[num];
		if (idx == -1)
			return;
		triggerEvent(idx);
	}

	static final int getPendingCount() {
		return numVolatileTriggers;
	}

	static final int getCursor() {
		return dummyPageCurIndexes[curState];
	}

	static final void setCursor(int value) {
		dummyPageCurIndexes[curState] = value;
		markDirty(false);
	}

	static final String getPendingName(int idx) {
		return game.getStringAlt(volatileTriggers[idx]);
	}

	static final void markDirty(boolean clearCanvas) {
		updated = true;
		drawn = drawn || clearCanvas;
	}

	static final boolean shouldRender() {
		boolean slideMenu = Main.levelCell(TABLE_SCREENS, curState, SCREEN_TYPE) != 0;

		return updated || slideMenu;
	}

	static final boolean needsStaticClear() {
		return drawn;
	}

	static final void startTimer() {
		clock.resume();
	}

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

	private static final void resetToMenu() {
		setState(STATE_TITLE);
	}

	private static final void setState(int state) {

		int old = curState;

		leaveState();

		curState = state;

		enterState();

		game.onStateChanged();

		markDirty(old != state);
	}

	private static final boolean popPending() {
		int idx = Main.levelCell(TABLE_SCREENS, curState, SCREEN_PENDING);

		if (idx == -1)
			return false;

		triggerEvent(idx);
		game.onBack();

		return true;
	}
	
	static final boolean handleKey(int key) {
		if (key == KEY_BACK) {
			if (popPending())
				return true;
		}

		switch (curState) {
		case STATE_SPALOAD:
		case STATE_INSTRUCT:
			switch (key) {
			case KEY_UP:
				runAction(CA_MENU_UP);
				return true;
			case KEY_DOWN:
				runAction(CA_MENU_DOWN);
				return true;
			}
			break;
		}

		return false;
	}

	static final void triggerEvent(int idEvent) {
		if (!game.isActive())
			return;

		int act, flags;

		if (effect != null) {
			effect.tick();
		}

		if (maxValue > 0) {
			int oldValue = value;
			value = game.moveCursor(value, maxValue, false);
			if (value != oldValue) {
				markDirty(false);
				game.onValueChanged(value);
			}
		}

		int tmpState = curState;
		
		{
			int condPID = getConditionFor(idEvent);

			if (condPID != 0) {
				if (!checkCondition(condPID)) {

					return;
				}
			}
		}

		flags = getFlagFor(idEvent);

		if (flags != 0) {
			runAction(flags);
		}

		if (tmpState == curState) {
			act = getActionFor(idEvent);
			applyResult(act);
		}
	}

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
		case CA_START_SNAKE:
			game.startNewGame();
			break;
		case CA_EXIT:
			game.quit();
			break;
		case CA_INC_SCORE:
			game.updatePlaying();
			break;
		case CA_TRIGGER_CURRENT:
			triggerCurrent();
			break;
		case CA_STOP_INC_SCORE:
			game.pauseGameplay();
			break;
		case CA_CLEAR_MAP:
			game.resetLevel();
			break;
		case CA_MAX_KNOWLEDGE:
			game.selectLevel();
			break;
		case CA_DOWNLOAD:
			game.startLoading();
			break;
		case CA_MENU_UP:
			game.decreaseOption();
			break;
		case CA_MENU_DOWN:
			game.increaseOption();
			break;
		case CA_BEST_SCORE:
			game.insertHighScore();
			break;
		case CA_CLEAR_HEIGHT_SCORES:
			game.clearName();
			break;
		case CA_GOLD_PLAY:
			game.playTitleMusic();
			break;

		case CA_METAL_PLAY:
			game.playGameMusic();
			break;
		case CA_IRON_PLAY:
			game.stopMusic();
			break;
		case CA_ADDORSUB_KN:
			game.toggleSound();
			break;
		case CA_SETBOSS5DNA:
			game.buildWorld();
			break;

		case CA_ADD1019:
			game.resumeGameplay();
			break;
		case CA_ARMALLTRIBE:
			game.updateStarting();
			break;
		case CA_HARD:
			game.toggleFlag();
			break;
		}
	}

	static final void triggerCurrent() {
		if (!game.isActive())
			return;

		triggerEvent(volatileTriggers[dummyPageCurIndexes[curState]]);
	}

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

	private static final void exitGame() {
		curState = 0;
		clearPending();
		game.quit();
	}

	private static final void runSequence(int offset) {
		offset -= OFFSET_EXTENDED_STATE;

		boolean good = checkCondition(Main.levelCell(TABLE_CONDTIONS, offset, CS_ID));
		
		runAction(Main.levelCell(TABLE_CONDTIONS, offset, good ? CS_ACT_PASS
				: CS_ACT_FAIL));

		applyResult(Main.levelCell(TABLE_CONDTIONS, offset, good ? CS_RET_PASS
				: CS_RET_FAIL));
	}

	private static final boolean checkCondition(int pid) {
		switch (pid) {
		case C_CANLEVELUP:
			return game.canContinue();
		case C_DESK_ENABLED:
			return game.isLevelLocked();
		case C_PROLOGUE_ENABLED:
			return game.isNewGame();
		case C_SCORE_ENABLED:
			return game.isHighScore();
		case C_GAME_STATE:
			return game.isNameEmpty();
		}

		return false;
	}

	static final void render(Graphics dc) {
		if (!game.isActive())
			return;

		if (!shouldRender())
			return;

		updated = false;

		game.setGraphics(dc);

		switch (curState) {
		case STATE_SPLASH:
			game.drawTitle();
			break;
		case STATE_SPLASH2:
			game.drawMenuScreen();
			break;
		case STATE_COPYRIGHT:
			game.drawBlank();
			break;
		case STATE_MLOGO:
			game.drawMainMenu();
			break;
		case STATE_INTRO:
			game.drawOptionsOverlay();
			break;
		case STATE_MENU:
			game.drawHelpScreen();
			break;
		case STATE_OPTIONS:
			game.drawPauseOverlay();
			break;
		case STATE_ATMBACK:
			game.drawHighScoreBrowser();
			break;
		case STATE_GAME:
			game.drawBlankOverlay();
			break;
		case STATE_PAUSE:
			game.drawAboutScreen();
			break;
		case STATE_HALP:
			game.drawIntroOverlay();
			break;
		case STATE_SHOP:
			game.drawLevelSelect();
			break;
		case STATE_SPASAVE:
			game.drawHelpOverlay();
			break;
		case STATE_SPALOAD:
			game.drawOptionsScreen();
			break;
		case STATE_SETFULL:
			game.drawLevelSummary();
			break;
		case STATE_READ:
			game.drawMenuOverlay();
			break;
		case STATE_SCPEAK:
			game.drawNameEntryScreen();
			break;
		case STATE_SENDISPLAY:
			game.drawSelectOverlay();
			break;
		case STATE_BOSS:
			game.drawInstructions();
			break;
		case STATE_BANNER:
			game.drawGame();
			break;
		case STATE_BOSS2:
			game.drawResultScreen();
			break;
		case STATE_BOSS3:
			game.drawGameOverScreen();
			break;
		case STATE_HEIGHTSCORES:
			game.drawHighScores();
			break;
		case STATE_LOST:
			game.drawLevelComplete();
			break;
		case STATE_PRES:
			game.drawScoresOverlay();
			break;
		case STATE_BOSSSHOP:
			game.drawBrowserOverlay();
			break;
		case STATE_PLOT:
			game.drawLevelIntro();
			break;
		case STATE_INSTRUCT:
			game.drawPauseOptions();
			break;
		case STATE_TITLE:
			game.drawSplash();
			break;
		}

		game.clearGraphics();

		drawn = false;
		visited = true;
	}

	static final void resetTimer() {
		clock.update();
	}

	static final void updateTick() {
		
		 if (currentTime() > nextTransitionTime) {
			 triggerEvent(ETRANSITION);
			 return;
		 }

		int oldState = curState;

		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION));
		
		int next = Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ONCE);
		
		if (visited && !actionOnceDone && next != 0) { // if the act runs once,
													// dont't call
													// it again.
			actionOnceDone = true;
			runAction(next);
		}
		
	}

	static final void restart() {
		clearPending();
		applyFlags();
		game.onStateChanged();
		markDirty(true);
	}

	private static final void enterState() {

		actionOnceDone = false;
		visited = false;

		int old = curState;
		
		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ENTER));
		int downloadType = Main.levelCell(TABLE_SCREENS, curState,SCREEN_DYNAMIC_CONTENT_TYPE);

		if (downloadType == DCT_TEXT_PAGER) {
			effect = game.getTextPager();
		} else if (downloadType == DCT_VALUE_BAR) {
			maxValue = game.getMaxValue();
			value = game.getValue();

			if (value >= maxValue)
				value = maxValue - 1;

		}

		applyFlags();
		resetDeadline();
	}

	private static final void leaveState() {
		int next = Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_ONCE);

		if (!actionOnceDone && next != 0) {
			runAction(next);
			actionOnceDone = true;
		}

		int old = curState;

		runAction(Main.levelCell(TABLE_SCREENS, curState, SCREEN_ACTION_LEAVE));

		effect = null;
		maxValue = 0;
		value = 0;
		clearPending();
	}

	private static final int findSlot(int idEvent) {
		int numLinks = Main.levelRowCount(TABLE_SCREEN_SLOTS);

		for (int i = 0; i < numLinks; i++)
			if (Main.levelCell(TABLE_SCREEN_SLOTS, i, SC_SCREEN) == curState
					&& Main.levelCell(TABLE_SCREEN_SLOTS, i, SC_EVENT) == idEvent)
				return i;

		return -1;
	}

	private static final int getActionFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_ANSWER);
	}

	private static final int getFlagFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_DYNAMIC);
	}

	private static final int getConditionFor(int idEvent) {
		int idx = findSlot(idEvent);

		if (idx == -1)
			return 0;

		return Main.levelCell(TABLE_SCREEN_SLOTS, idx, SC_CONDITION);
	}

	static void init(Main main, Context ctx) {
		game = main;

		clearPending();

		FLAGS[20] |= 1L << STATE_SPLASH2;
		FLAGS[21] |= 1L << STATE_SPLASH2;
		FLAGS[22] |= 1L << STATE_SPLASH2;
		FLAGS[23] |= 1L << STATE_SPLASH2;
		FLAGS[9] |= 1L << STATE_SPLASH2;
		FLAGS[5] |= 1L << STATE_SPLASH2;
		FLAGS[5] |= 1L << STATE_MLOGO;
		FLAGS[7] |= 1L << STATE_MLOGO;
		FLAGS[5] |= 1L << STATE_MLOGO;
		FLAGS[7] |= 1L << STATE_MENU;
		FLAGS[2] |= 1L << STATE_MENU;
		FLAGS[10] |= 1L << STATE_MENU;
		FLAGS[20] |= 1L << STATE_ATMBACK;
		FLAGS[28] |= 1L << STATE_ATMBACK;
		FLAGS[29] |= 1L << STATE_ATMBACK;
		FLAGS[30] |= 1L << STATE_ATMBACK;
		FLAGS[31] |= 1L << STATE_ATMBACK;
		FLAGS[32] |= 1L << STATE_ATMBACK;
		FLAGS[33] |= 1L << STATE_ATMBACK;
		FLAGS[34] |= 1L << STATE_ATMBACK;
		FLAGS[7] |= 1L << STATE_ATMBACK;
		FLAGS[2] |= 1L << STATE_ATMBACK;
		FLAGS[7] |= 1L << STATE_PAUSE;
		FLAGS[2] |= 1L << STATE_PAUSE;
		FLAGS[10] |= 1L << STATE_PAUSE;
		FLAGS[28] |= 1L << STATE_SHOP;
		FLAGS[29] |= 1L << STATE_SHOP;
		FLAGS[30] |= 1L << STATE_SHOP;
		FLAGS[31] |= 1L << STATE_SHOP;
		FLAGS[32] |= 1L << STATE_SHOP;
		FLAGS[33] |= 1L << STATE_SHOP;
		FLAGS[34] |= 1L << STATE_SHOP;
		FLAGS[7] |= 1L << STATE_SHOP;
		FLAGS[5] |= 1L << STATE_SHOP;
		FLAGS[18] |= 1L << STATE_SPALOAD;
		FLAGS[19] |= 1L << STATE_SPALOAD;
		FLAGS[24] |= 1L << STATE_SPALOAD;
		FLAGS[25] |= 1L << STATE_SPALOAD;
		FLAGS[7] |= 1L << STATE_SPALOAD;
		FLAGS[5] |= 1L << STATE_SPALOAD;
		FLAGS[0] |= 1L << STATE_SCPEAK;
		FLAGS[0] |= 1L << STATE_SCPEAK;
		FLAGS[0] |= 1L << STATE_BOSS;
		FLAGS[0] |= 1L << STATE_BOSS;
		FLAGS[13] |= 1L << STATE_BANNER;
		FLAGS[14] |= 1L << STATE_BANNER;
		FLAGS[0] |= 1L << STATE_HEIGHTSCORES;
		FLAGS[1] |= 1L << STATE_HEIGHTSCORES;
		FLAGS[0] |= 1L << STATE_LOST;
		FLAGS[2] |= 1L << STATE_LOST;
		FLAGS[0] |= 1L << STATE_LOST;
		FLAGS[3] |= 1L << STATE_PLOT;
		FLAGS[4] |= 1L << STATE_PLOT;
		FLAGS[16] |= 1L << STATE_INSTRUCT;
		FLAGS[17] |= 1L << STATE_INSTRUCT;
		FLAGS[18] |= 1L << STATE_INSTRUCT;
		FLAGS[19] |= 1L << STATE_INSTRUCT;
		FLAGS[5] |= 1L << STATE_INSTRUCT;

		resetToMenu();
	}

	private static final void applyFlags() {

		long flagBit = 1L << curState;

		for (int i = 0; i < FLAGS.length; ++i) {
			if ((FLAGS[i] & flagBit) == 0)
				continue;

			int condPID = getConditionFor(i);

			if (condPID != 0) {
				if (!checkCondition(condPID))
					continue;
			}
			
			registerSlot(i);
		}

		// validate
		int cur = dummyPageCurIndexes[curState];

		if (cur > 0 && cur > numVolatileTriggers - 1)
			dummyPageCurIndexes[curState] = Main.max(0, numVolatileTriggers - 1);
	}

	static final void registerSlot(int idEvent) {
		int screenId = Main.levelCell(TABLE_EVENT_SLOTS, idEvent, ES_SCREENS);

		if (screenId == VOLATILE_TRIGGER) {

			volatileTriggers[numVolatileTriggers++] = idEvent;

		} else
			dummyButtons[screenId] = idEvent;
	}

	private static final void resetDeadline() {
		clock.update();
		stateStartTime = currentTime();

		int condPID = getConditionFor(ETRANSITION);

		if (condPID != 0) {
			if (!checkCondition(condPID)) {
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

	private static final void clearPending() {
		numVolatileTriggers = 0;

		for (int i = 0; i < dummyButtons.length; ++i)
			dummyButtons[i] = -1;
	}

}
