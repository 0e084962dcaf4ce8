/*
 * Drives the real game from outside. Helpers read private fields by reflection, send keys straight
 * to GameCanvas.keyPressed and poll with waitFor until the game's state changes. press and expect
 * also wait for betweenFrames, which looks for the game thread asleep inside GameCanvas.run, so
 * every check reads state after a complete frame. Each test begins with atMainMenu, which starts
 * the emulator only when no canvas exists yet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game as a player does: the MIDlet runs in MicroEmulator's headless device, keys go to
 * GameCanvas, and every step waits on the game's own state. The tests share the one running MIDlet
 * and run in name order, each from the main menu back to it; later ones use the slot and the
 * progress that earlier ones made.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Raw key codes as the headless device sends them, and copies of GameCanvas's private level
	 * numbers.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int MENU = 0, SPLASH = 1, PROFILES = 2, PUZZLE = 3, TUTORIAL = 4, ENDLESS = 5, MAP = 8, DEMO_END = 14;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// At most 15001 checks 2 ms apart, so a condition gets at least 30 seconds before the test
		// fails.
		for (int i = 0; !condition.holds(); i++) {
			if (i > 15000)
				fail("no " + what);
			Thread.sleep(2);
		}
	}

	interface Value {
		Object get() throws Exception;
	}

	/** Waits until the game has changed the value and finished that frame. */
	static void expect(Object expected, Value value) throws Exception {
		// Waits for the value first and then the frame end, so later reads see the whole frame
		// that made the change.
		waitFor("value " + expected, () -> expected.equals(value.get()));
		waitFor("end of the frame", GameTest::betweenFrames);
	}

	static Object get(Object owner, String name) throws Exception {
		// A Class reads a static field and any other object reads its own field; only fields
		// declared in that exact class are found.
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static int level() throws Exception {
		return (Integer) get(GameCanvas.class, "level");
	}

	static int screenMode() throws Exception {
		return (Integer) get(GameController.class, "screenMode");
	}

	static GameController controller() throws Exception {
		return (GameController) get(GameCanvas.class, "controller");
	}

	/** Sends a key and waits until the game has taken it and finished that frame. */
	static void press(int key) throws Exception {
		// Called on the test thread as the device would call it. The wait needs some consumeKey
		// call to take the key, so a key that the current screen never asks for fails after the
		// timeout.
		GameCanvas.instance.keyPressed(key);
		waitFor("use of key " + key, () -> !(Boolean) get(GameCanvas.class, "keyWaiting"));
		waitFor("end of the frame", GameTest::betweenFrames);
	}

	/** True while the game thread sleeps between two frames. */
	static boolean betweenFrames() {
		// Finds the thread whose second stack frame is GameCanvas.run and reports whether its top
		// frame is a method whose name starts with sleep. It returns false while the thread is in
		// update or paint, or before the thread exists.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = thread.getStackTrace();
			if (stack.length > 1 && stack[1].getClassName().equals("GameCanvas") && stack[1].getMethodName().equals("run"))
				return stack[0].getMethodName().startsWith("sleep");
		}
		return false;
	}

	/** Types keys without waiting; a sequence starts after a key that no sequence continues. */
	static void type(String keys) {
		// Characters go out as key codes: '0' is 48, '*' 42 and '#' 35, the MIDP codes KEY_NUM0,
		// KEY_STAR and KEY_POUND. They are not waited on, since keyPressed feeds the cheat checks
		// at once and the screen may never take them.
		for (int i = 0; i < keys.length(); i++)
			GameCanvas.instance.keyPressed(keys.charAt(i));
	}

	static void atMainMenu() throws Exception {
		// Starts the emulator only when no canvas exists, so a test can also run alone.
		if (GameCanvas.instance == null)
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
		waitFor("main menu", () -> level() == MENU);
	}

	static void openMap() throws Exception {
		atMainMenu();
		press(FIRE);
		expect(PROFILES, GameTest::level);
		// The second FIRE opens slot 0, which must be in use, as c_ leaves it.
		press(FIRE);
		expect(MAP, GameTest::level);
	}

	static void playStage(int stage) throws Exception {
		// Moves only RIGHT from wherever the cursor is, so the target must not lie left of it.
		while (GameCanvas.selectedLevel < stage) {
			int next = GameCanvas.selectedLevel + 1;
			press(RIGHT);
			expect(next, () -> GameCanvas.selectedLevel);
		}
		press(FIRE);
		expect(PUZZLE, GameTest::level);
		expect(0, GameTest::screenMode);
	}

	/** Confirms a result screen, which takes keys once its prompt shows, and is back on the map. */
	static void confirmResult(int mode) throws Exception {
		// The tests use mode 8 for a clear within budget, 7 for a clear over it and 5 for a
		// failure.
		expect(mode, GameTest::screenMode);
		press(FIRE);
		expect(MAP, GameTest::level);
	}

	/**
	 * Opens the puzzle's menu, goes up to its last entry, quits to the map, finds the plain backdrop
	 * there again and leaves it.
	 */
	static void quitStage() throws Exception {
		// SOFT_RIGHT opens the puzzle menu (mode 3), and UP wraps from its first entry to the
		// last, the quit.
		press(SOFT_RIGHT);
		expect(3, GameTest::screenMode);
		press(UP);
		press(FIRE);
		expect(MAP, GameTest::level);
		// Right of the map's header, where the stage's HUD panel was baked in.
		int[] pixel = new int[1];
		// Reads one pixel at (165, 10); the mask drops alpha before comparing with the backdrop
		// colour.
		GameCanvas.backgroundImage.getRGB(pixel, 0, 1, 165, 10, 1, 1);
		assertEquals(0x5A8CB4, pixel[0] & 0xFFFFFF);
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	static Object menuIndex() throws Exception {
		return get(GameCanvas.class, "menuIndex");
	}

	@Test
	public void a_startShowsEachLogoThenTheMainMenuWithItsMusic() throws Exception {
		// Starts the emulator and records splashIndex each time it changes while the splash runs.
		// "012" means the three logos each showed, in order.
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
		String seen = "";
		while (level() == SPLASH) {
			String logo = "" + get(GameCanvas.class, "splashIndex");
			if (!seen.endsWith(logo))
				seen += logo;
			Thread.sleep(2);
		}
		assertEquals("012", seen);
		atMainMenu();
		// A fresh record store means default volume 3, first run and slot 0 empty, so the menu has
		// no endless entry.
		assertEquals(3, GMIDlet.volume);
		assertTrue(GMIDlet.firstRun);
		assertFalse(GMIDlet.slotUsed[0]);
		assertArrayEquals(new int[] {0, 1, 3}, (int[]) get(GameCanvas.class, "menuEntries"));
		// Menu music is track 0, and its player must reach STARTED.
		waitFor("menu music", () -> GameCanvas.soundPlayer.currentSource == 0 && GameCanvas.soundPlayer.playerStates[0][1] == Player.STARTED);
	}

	@Test
	public void b_mainMenuMovesAndWrapsAndOpensThePlayerSlots() throws Exception {
		atMainMenu();
		// UP from 0 wraps to 2 in the three-entry menu, and DOWN from 2 wraps back to 0.
		press(UP);
		expect(2, GameTest::menuIndex);
		press(DOWN);
		expect(0, GameTest::menuIndex);
		press(DOWN);
		expect(1, GameTest::menuIndex);
		press(UP);
		expect(0, GameTest::menuIndex);
		press(FIRE);
		expect(PROFILES, GameTest::level);
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void c_anEmptySlotTakesANameButNotAnEmptyOne() throws Exception {
		atMainMenu();
		press(FIRE);
		expect(PROFILES, GameTest::level);
		press(FIRE);
		Display display = Display.getDisplay(GMIDlet.instance);
		waitFor("name box", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		Command ok = new Command("OK", Command.OK, 1);
		// Calls commandAction directly. A blank name trims to empty and is refused, with the box
		// still current.
		box.setString("  ");
		GameCanvas.instance.commandAction(ok, box);
		assertFalse(GMIDlet.slotUsed[0]);
		assertEquals(box, display.getCurrent());
		box.setString("Ann");
		GameCanvas.instance.commandAction(ok, box);
		assertEquals(MAP, level());
		assertTrue(GMIDlet.slotUsed[0]);
		assertEquals("Ann", GMIDlet.slotNames[0]);
		assertEquals(1, controller().getCellState(0));
		assertEquals(0, controller().getCellState(1));
		// "HCB1" is the record store the save writes, and record 1 must hold data.
		RecordStore store = RecordStore.openRecordStore("HCB1", false);
		assertTrue(store.getRecord(1).length > 0);
		store.closeRecordStore();
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void d_theMapMovesItsCursorAndOpensOnlyOpenStages() throws Exception {
		openMap();
		press(RIGHT);
		expect(1, () -> GameCanvas.selectedLevel);
		press(DOWN);
		expect(11, () -> GameCanvas.selectedLevel);
		press(UP);
		expect(1, () -> GameCanvas.selectedLevel);
		// Stage 1 is locked (state 0), so FIRE is taken but the map stays.
		press(FIRE);
		press(LEFT);
		expect(0, () -> GameCanvas.selectedLevel);
		assertEquals(MAP, level());
		press(FIRE);
		expect(PUZZLE, GameTest::level);
		quitStage();
	}

	@Test
	public void e_stageZeroClearsWithItsOneTapAndOpensItsNeighbours() throws Exception {
		openMap();
		playStage(0);
		// One FIRE clears stage 0. State 3 marks the clear, stages 1, 10 and 11 open, 12 stays
		// shut, and the score is 2100.
		press(FIRE);
		confirmResult(8);
		assertEquals(3, controller().getCellState(0));
		assertEquals(1, controller().getCellState(1));
		assertEquals(1, controller().getCellState(10));
		assertEquals(1, controller().getCellState(11));
		assertEquals(0, controller().getCellState(12));
		assertEquals(2000 + 100, GMIDlet.slotScores[0][0]);
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void f_aClearOverTheBudgetStoresStateTwoAndALowerScore() throws Exception {
		openMap();
		playStage(1);
		// This key order ends over budget: state 2, a score of 2000 - 2 * 190 + 100 = 1720, and
		// stage 2 opens anyway.
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(UP);
		press(FIRE);
		confirmResult(7);
		assertEquals(2, controller().getCellState(1));
		assertEquals(2000 - 2 * 190 + 100, GMIDlet.slotScores[0][1]);
		assertEquals(1, controller().getCellState(2));
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void g_undoGivesTheMoveBackAndTenMovesOverFail() throws Exception {
		openMap();
		playStage(2);
		// One move gives a moveBalance of 0 and undo brings it back to 1. Eleven more FIREs then
		// fail the stage (mode 5), leaving its state and score unchanged.
		press(FIRE);
		expect(0, () -> get(GameController.class, "moveBalance"));
		press(SOFT_LEFT);
		expect(1, () -> get(GameController.class, "moveBalance"));
		for (int i = 0; i < 11; i++)
			press(FIRE);
		confirmResult(5);
		assertEquals(1, controller().getCellState(2));
		assertEquals(0, GMIDlet.slotScores[0][2]);
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void h_thePuzzleMenuSetsVolumeAndHintsAndOpensOnHide() throws Exception {
		openMap();
		playStage(2);
		press(SOFT_RIGHT);
		expect(3, GameTest::screenMode);
		// Two DOWNs reach the volume entry. FIRE raises it from 3 to 4 (player volume 80), and
		// LEFT lowers it step by step to 0, which turns sfxEnabled off.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		expect(4, () -> GMIDlet.volume);
		assertEquals(80, GameCanvas.soundPlayer.volume);
		for (int volume = 3; volume >= 0; volume--) {
			int left = volume;
			press(LEFT);
			expect(left, () -> GMIDlet.volume);
		}
		assertFalse(GMIDlet.sfxEnabled);
		// The next entry turns hints off for slot 0.
		press(DOWN);
		press(FIRE);
		expect(false, () -> GMIDlet.slotHints[0]);
		press(UP);
		press(UP);
		// Three UPs reach the top entry, which resumes play with the music still off at volume 0.
		press(UP);
		press(FIRE);
		expect(0, GameTest::screenMode);
		assertFalse(GameCanvas.paused);
		assertFalse(GameCanvas.soundPlayer.playerStates[0][1] == Player.STARTED);

		// hideNotify alone opens the same menu and sets paused. Raising the volume to 1 and
		// resuming starts the play music, track 2.
		GameCanvas.instance.hideNotify();
		expect(3, GameTest::screenMode);
		assertTrue(GameCanvas.paused);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		expect(1, () -> GMIDlet.volume);
		press(UP);
		press(UP);
		press(FIRE);
		expect(0, GameTest::screenMode);
		waitFor("play music", () -> GameCanvas.soundPlayer.currentSource == 2 && GameCanvas.soundPlayer.playerStates[0][1] == Player.STARTED);
		quitStage();
	}

	@Test
	public void i_theTutorialRunsEveryStepAndItsSoftKeyLeaves() throws Exception {
		atMainMenu();
		press(DOWN);
		press(FIRE);
		expect(TUTORIAL, GameTest::level);
		// scriptStep values at which the tutorial waits for a key; the loop presses FIRE at each
		// until the tutorial returns to the menu.
		String waits = ",1,3,5,9,13,18,22,26,";
		while (level() == TUTORIAL) {
			waitFor("message", () -> level() != TUTORIAL || waits.contains("," + get(GameController.class, "scriptStep") + ","));
			if (level() == TUTORIAL)
				press(FIRE);
		}
		expect(MENU, GameTest::level);
		// Afterwards every tile of the board is 0 or 0x40.
		for (short[] row : (short[][]) get(GameController.class, "board"))
			for (short tile : row)
				assertTrue(tile == 0 || tile == 0x40);

		press(DOWN);
		press(FIRE);
		expect(TUTORIAL, GameTest::level);
		press(SOFT_RIGHT);
		expect(MENU, GameTest::level);
	}

	@Test
	public void j_keySequencesOpenAndClearStagesAndTheDemoEnds() throws Exception {
		openMap();
		playStage(2);
		// After "0*#62*", stages 0 and 99 read 1. After "0*#227*", stage 99 reads 3 while stage 0
		// reads 1. "0*#27*" gives result mode 8, from which FIRE goes to the demo end.
		type("0*#62*");
		waitFor("all stages open", () -> controller().getCellState(0) == 1 && controller().getCellState(99) == 1);
		type("0*#227*");
		waitFor("all stages cleared", () -> controller().getCellState(99) == 3);
		assertEquals(1, controller().getCellState(0));
		type("0*#27*");
		expect(8, GameTest::screenMode);
		press(FIRE);
		expect(DEMO_END, GameTest::level);
		press(FIRE);
		expect(MENU, GameTest::level);
	}

	@Test
	public void k_endlessClearsLinesScoresAndEndsAtTheTop() throws Exception {
		atMainMenu();
		// With progress from earlier tests, the menu now offers endless as code 2.
		assertArrayEquals(new int[] {0, 1, 2, 3}, (int[]) get(GameCanvas.class, "menuEntries"));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		expect(ENDLESS, GameTest::level);
		GameController controller = controller();
		press(FIRE);
		expect(1, () -> get(controller, "runnerPhase"));

		// One tap on the first cell of line 1 flips cells 0 and 1 of line 0, which then is one
		// colour; once it is gone, the cursor is still on the line it was on.
		press(DOWN);
		expect(1, () -> get(controller, "cursorRow"));
		Vector rows = (Vector) get(controller, "rows");
		int[] first = (int[]) rows.elementAt(0);
		int[] second = (int[]) rows.elementAt(1);
		int[] third = (int[]) rows.elementAt(2);
		for (int k = 0; k < 8; k++) {
			first[k] = first[k] & ~1 | (k < 2 ? 1 : 0);
			second[k] = second[k] & ~1 | k & 1;
			third[k] = third[k] & ~1 | k & 1;
		}
		press(FIRE);
		// The cleared line scores 100, which also becomes the best score.
		expect(100, () -> get(controller, "score"));
		assertEquals(100, GMIDlet.bestScore);
		expect(false, () -> rows.contains(first));
		assertEquals(second, rows.elementAt((Integer) get(controller, "cursorRow")));

		// Four SOFT_LEFTs add lines until more than five are stacked; "0*#26*" then clears down to
		// three or fewer.
		for (int i = 0; i < 4; i++)
			press(SOFT_LEFT);
		assertTrue(rows.size() > 5);
		type("0*#26*");
		waitFor("lines cleared", () -> rows.size() <= 3);

		// SOFT_RIGHT pauses (phase 3) and FIRE resumes (phase 1); hideNotify pauses at once,
		// before any frame runs.
		press(SOFT_RIGHT);
		expect(3, () -> get(controller, "runnerPhase"));
		press(FIRE);
		expect(1, () -> get(controller, "runnerPhase"));
		GameCanvas.instance.hideNotify();
		assertEquals(3, get(controller, "runnerPhase"));
		press(FIRE);
		expect(1, () -> get(controller, "runnerPhase"));

		// Lines are added while the stack is a line or more below the top; it rises the rest itself.
		while (true) {
			waitFor("slide", () -> (Integer) get(controller, "pendingShift") == 0);
			// Stops adding lines once scrollY drops below 45 + 13.
			if ((Integer) get(controller, "scrollY") < 45 + 13)
				break;
			press(SOFT_LEFT);
		}
		expect(2, () -> get(controller, "runnerPhase"));
		// The game-over text is string 0 of group 16 with "Ann" put in, wrapped into lines.
		assertEquals(GameCanvas.replaceMarker(GameCanvas.getText(16, 0), "Ann"), String.join(" ", GameCanvas.getWrappedLines()));
		press(FIRE);
		expect(MENU, GameTest::level);
	}

	@Test
	public void l_whatThePlayerDidIsLoadedAgainAfterARestart() throws Exception {
		atMainMenu();
		// Keeps copies of slot 0's data, wipes all slots and two settings in memory, then reloads
		// from the record store and compares.
		byte[] marks = GMIDlet.slotMarks[0].clone();
		int[] scores = GMIDlet.slotScores[0].clone();
		for (int slot = 0; slot < 3; slot++)
			GMIDlet.resetSlot(slot);
		GMIDlet.volume = 3;
		GMIDlet.bestScore = 0;
		GMIDlet.loadState();
		assertEquals("Ann", GMIDlet.slotNames[0]);
		assertTrue(GMIDlet.slotUsed[0]);
		assertFalse(GMIDlet.slotUsed[1]);
		assertArrayEquals(marks, GMIDlet.slotMarks[0]);
		assertArrayEquals(scores, GMIDlet.slotScores[0]);
		// These values come from earlier tests: the selected level, hints off and volume 1 from
		// h_, and best score 100 from k_.
		assertEquals(2, GMIDlet.slotSelectedLevels[0]);
		assertFalse(GMIDlet.slotHints[0]);
		assertEquals(1, GMIDlet.volume);
		assertEquals(100, GMIDlet.bestScore);
	}

	@Test
	public void m_theStageFileHoldsAHundredBoardsWithCountersLater() throws Exception {
		atMainMenu();
		int counters = 0;
		for (int stage = 0; stage < 100; stage++) {
			// Each entry holds a move-count byte, 3 skipped bytes and 63 tiles, the 9 x 7 size of
			// tileFlags.
			DataInputStream input = new DataInputStream(GameCanvas.readStreamEntry("/stages.bin", stage));
			int moves = input.readByte();
			input.skipBytes(3);
			int playable = 0;
			for (int i = 0; i < 63; i++) {
				// Tiles are stored low byte first while readShort reads high byte first, hence the
				// swap.
				int tile = Short.reverseBytes(input.readShort());
				// Bit 0x40 marks a playable tile, and each stage needs at least 10 of them. Bits
				// 0x30 on stages 30 and later are counted, and at least one such tile must exist.
				playable += (tile & 0x40) >> 6;
				counters += stage >= 30 && (tile & 0x30) != 0 ? 1 : 0;
			}
			assertTrue(moves >= 1 && playable >= 10);
		}
		assertTrue(counters > 0);
	}
}
