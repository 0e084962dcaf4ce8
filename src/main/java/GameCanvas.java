/*
 * Runs the whole MIDlet screen. The constructor loads art, font, text and sound, builds the single
 * GameController and enters the splash level; run then loops update, repaint and serviceRepaints
 * on the game thread about every 66 ms. The static level picks the branch that update and paint
 * take: front screens are handled here and the three play levels go to the controller. Keys arrive
 * on the event thread through keyPressed and wait as one pending key until game code takes it with
 * consumeKey, both sides locking on the class. The static helpers let the controller draw, show
 * text, play sound and read pause-aware time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main class: loads the resources, runs the frame loop on its own thread and owns the front
 * screens (splash, main menu, player slots, stage map, demo end). Play itself is handed to the one
 * GameController, which reaches the drawing, text, sound, key and timer helpers here as statics.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, GameConstants {
	/**
	 * Set first thing in the constructor. refreshScreen and every static helper that repaints go
	 * through it, so none of them may run before a GameCanvas exists.
	 */
	public static GameCanvas instance = null;

	/**
	 * Level numbers: 0, 8 and 14 are the ones GameController starts itself.
	 */
	private static final int LEVEL_MENU = 0;
	private static final int LEVEL_SPLASH = 1;
	private static final int LEVEL_PROFILES = 2;
	private static final int LEVEL_PUZZLE = 3;
	private static final int LEVEL_TUTORIAL = 4;
	private static final int LEVEL_ENDLESS = 5;
	private static final int LEVEL_MAP = 8;
	private static final int LEVEL_DEMO_END = 14;

	/**
	 * Text groups: soft-key labels, and the strings of the screens here.
	 */
	private static final int TEXT_KEYS = 1;
	private static final int TEXT_SCREENS = 2;

	/**
	 * Only these slots of images are filled, each from /img<id>.png; the rest stay null. paintMap
	 * cuts the stage cells out of images[0].
	 */
	private static final int[] IMAGE_IDS = {0, 2, 12, 26, 31};
	/**
	 * Slots of sprites loaded from /s<id>.bin with /s<id>.png; drawMessageBox uses sprites[9].
	 */
	private static final int[] SPRITE_IDS = {0, 1, 3, 6, 9, 11, 13, 14, 15};
	/**
	 * Frames each logo stays up when no key skips it; at the 66 ms frame time that is about one
	 * second per logo.
	 */
	private static final int SPLASH_FRAMES = 15;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The HUD tables are laid out for a 240-pixel-wide screen; entries measured from the right
	 * edge add this.
	 */
	public static int hudOffsetX;
	/**
	 * Off-screen copy of the backdrop, made anew at each size change and filled by
	 * redrawBackground; drawBackdrop copies it under the front screens.
	 */
	public static Image backgroundImage;
	public static Image[] images = new Image[32];
	public static Sprite[] sprites = new Sprite[16];
	/**
	 * Entry 0 is built from /menu.bin and /menu.png; entries 1 and 2 come from its copy().
	 */
	public static Sprite[] menuSprites = new Sprite[3];
	public static Sprite[] hudSprites = new Sprite[2];
	public static BitmapFont font;
	public static Random random = new Random();
	public static SoundPlayer soundPlayer;
	// trial build: stays true
	public static boolean demoMode = true;
	/**
	 * Chooses /lang<n>.txt when the constructor calls loadText.
	 */
	public static int langIndex = 0;
	/**
	 * Map cursor in 0..99, with row selectedLevel / 10 and column selectedLevel % 10. Entering
	 * LEVEL_PUZZLE starts the controller on this stage, and the headers show it 1-based.
	 */
	public static int selectedLevel = 0;

	/**
	 * Set true by hideNotify.
	 */
	public static boolean paused = false;
	/**
	 * While true, paint returns at once and draws nothing, not even the soft-key labels.
	 */
	public static boolean paintingFrame = false;
	/**
	 * While false, keyPressed drops keys entirely, cheat checks included.
	 */
	public static boolean inputEnabled = true;
	/**
	 * sizeChanged sets it and painting the tutorial clears it.
	 */
	public static boolean boardDirty = false;

	/**
	 * Message box geometry set by other code: drawMessageBox draws a text area textBoxHeight tall
	 * from textBoxY, and scrollOffset is the first wrapped line shown.
	 */
	public static int textBoxY;
	public static int textBoxHeight;
	public static int textHeight;
	public static int textLineSpacing;
	public static int textOffsetY;
	public static int scrollOffset;

	private static GameController controller;
	/**
	 * Stays -1 until the constructor's startLevel. Any value without a case updates nothing and
	 * paints only the overlay.
	 */
	private static int level = -1;
	/**
	 * Holds texts[group][index] as built by loadText. If loading throws before the arrays are
	 * built, it stays null and every getText fails.
	 */
	private static String[][] texts;
	/**
	 * Shared by the demo-end screen, drawMessageBox and getWrappedLines; each wrapText call
	 * replaces it.
	 */
	private static String[] wrappedLines = new String[0];
	/**
	 * Indices into the TEXT_KEYS group for the left and right soft-key labels; -1 shows no label.
	 */
	private static int softLeft = -1;
	private static int softRight = -1;
	/**
	 * Starts true so the first paint clears the screen to black.
	 */
	private static boolean fullRepaint = true;
	/**
	 * Index of the current music track. It lets playSound stop music only when the track changes,
	 * and lets playLastSound restart it.
	 */
	private static int lastSound = 0;

	/**
	 * The pending key: keyPressed writes it on the event thread and consumeKey clears it on the
	 * game thread, both under the class lock. A new key overwrites one not yet taken, so at most
	 * one key waits.
	 */
	private static int lastKey = 0;
	private static int lastAction = 0;
	private static boolean keyWaiting = false;

	/**
	 * Play clock: pauseStart is -1 when not paused, and pausedTime sums the finished pauses since
	 * markStart.
	 */
	private static long startTime = 0;
	private static long pauseStart = -1;
	private static long pausedTime = 0;

	/**
	 * One saved clip; a second saveClip before restoreClip overwrites it, so saves do not nest.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	/**
	 * Loaded on entering the splash level and dropped when it ends.
	 */
	private static Image[] logos;
	private static int splashIndex;
	private static int splashTimer;
	/**
	 * Cursor shared by the main menu, as an index into menuEntries, and by the slot screen, as
	 * slot 0..2. commandAction reads it as the slot being named.
	 */
	private static int menuIndex;
	/**
	 * Each value is both the TEXT_SCREENS index of the entry's label and the action code that
	 * updateMainMenu switches on.
	 */
	private static int[] menuEntries;
	private static TextBox nameBox;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		// Saved state must be loaded before GMIDlet.selectedSlot and GMIDlet.volume are read
		// further down.
		GMIDlet.loadState();
		// Builds backgroundImage, which startLevel draws into, so this call must come before
		// startLevel.
		sizeChanged(getWidth(), getHeight());

		// One try covers every image and sprite. The first resource that fails to load leaves
		// itself and all later ones in the block null, and construction goes on.
		try {
			for (int i = 0; i < IMAGE_IDS.length; i++)
				images[IMAGE_IDS[i]] = Image.createImage("/img" + IMAGE_IDS[i] + ".png");

			for (int i = 0; i < SPRITE_IDS.length; i++)
				sprites[SPRITE_IDS[i]] = new Sprite("/s" + SPRITE_IDS[i] + ".bin", Image.createImage("/s" + SPRITE_IDS[i] + ".png"));

			for (int i = 0; i < hudSprites.length; i++)
				hudSprites[i] = new Sprite("/b" + i + ".bin", Image.createImage("/b" + i + ".png"));

			menuSprites[0] = new Sprite("/menu.bin", Image.createImage("/menu.png"));
			menuSprites[1] = menuSprites[0].copy();
			menuSprites[2] = menuSprites[0].copy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// No bitmap font art ships, so load fails and BitmapFont falls back to the system font.
		font = new BitmapFont(new byte[2][]);
		font.load("/font.png", "/font.bin");
		loadText(langIndex);

		soundPlayer = new SoundPlayer();
		// The indices that playSound takes are positions in soundNames.
		soundPlayer.setSources(soundNames);
		GameController.setVolume(GMIDlet.volume);

		// Created before the first startLevel, since the map and the play levels call into it.
		controller = new GameController();
		controller.initCheats();
		// The saved slot becomes the controller's user, so the map reads that slot's stage states.
		controller.setUser(GMIDlet.selectedSlot);
		startLevel(LEVEL_SPLASH);
	}

	public final void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			update();
			repaint();
			// serviceRepaints blocks until the requested paint has returned, so a frame's paint
			// finishes before the next update starts.
			serviceRepaints();

			try {
				// Each frame sleeps 66 ms minus the time the frame took, but at least 1 ms. A 20
				// ms frame sleeps 46 ms and an 80 ms frame sleeps 1 ms, so there are at most about
				// 15 frames a second. An interrupt only cuts the sleep short.
				Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - frameStart)));
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * Drops any pending key so the key that chose this screen does not act on it. It then puts the
	 * cursor at 0, refills the backdrop, sets up the new level and requests a full clear.
	 */
	public final void startLevel(int next) {
		resetKey();
		menuIndex = 0;
		level = next;
		redrawBackground();

		switch (next) {
		case LEVEL_SPLASH:
			// A logo that fails to load stays null; paint skips it, but its frames still pass.
			logos = new Image[logoPaths.length];
			try {
				for (int i = 0; i < logos.length; i++)
					logos[i] = Image.createImage(logoPaths[i]);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			splashIndex = 0;
			splashTimer = 0;
			showText(-1, -1);
			break;
		case LEVEL_MENU:
			// Endless is offered only once some progress exists.
			menuEntries = GMIDlet.hasProgress() ? new int[] {0, 1, 2, 3} : new int[] {0, 1, 3};
			showText(0, -1);
			playSound(0, true);
			break;
		case LEVEL_PROFILES:
			// The slot screen opens on the slot in use.
			menuIndex = GMIDlet.selectedSlot;
			showText(0, 1);
			break;
		case LEVEL_MAP:
			showText(0, 1);
			playSound(1, true);
			break;
		case LEVEL_PUZZLE:
			controller.startStage(selectedLevel);
			break;
		case LEVEL_TUTORIAL:
			controller.startTutorial();
			break;
		case LEVEL_ENDLESS:
			controller.startRunner();
			break;
		case LEVEL_DEMO_END:
			// Lines fit 40 pixels less than the screen width, leaving 20 on each side of the
			// centred text.
			wrapText(font, getText(TEXT_SCREENS, 10), screenWidth - 40);
			showText(0, -1);
			break;
		default:
			break;
		}

		// Clears to black at the next paint, after the level's own setup.
		requestFullRepaint(true);
	}

	private void update() {
		switch (level) {
		case LEVEL_SPLASH:
			// A key skips the current logo; otherwise the timer counts frames up to SPLASH_FRAMES.
			// With three logos, splashIndex goes 1, 2, then 3, which equals logos.length, so the
			// logos are dropped and the main menu starts.
			if (consumeAnyKey() || SPLASH_FRAMES <= ++splashTimer) {
				splashTimer = 0;
				if (logos.length <= ++splashIndex) {
					logos = null;
					startLevel(LEVEL_MENU);
				}
			}
			break;
		case LEVEL_MENU:
			updateMainMenu();
			break;
		case LEVEL_PROFILES:
			updateProfiles();
			break;
		case LEVEL_MAP:
			updateMap();
			break;
		case LEVEL_PUZZLE:
			controller.updatePuzzle();
			// Each puzzle frame updates play first, then runs the controller's queued actions.
			controller.runPendingActions();
			break;
		case LEVEL_TUTORIAL:
			controller.updateTutorial();
			break;
		case LEVEL_ENDLESS:
			controller.updateRunner();
			break;
		case LEVEL_DEMO_END:
			if (consumeAnyKey())
				startLevel(LEVEL_MENU);
			break;
		default:
			break;
		}
	}

	private void updateMainMenu() {
		if (consumeKey(UP)) {
			// Adding length - 1 before the modulo keeps the value non-negative: with three
			// entries, UP from 0 gives (0 + 2) % 3 = 2.
			menuIndex = (menuIndex + menuEntries.length - 1) % menuEntries.length;
		} else if (consumeKey(DOWN)) {
			menuIndex = (menuIndex + 1) % menuEntries.length;
		} else if (consumeKey(FIRE) || consumeKey(-6)) {
			// Codes 0, 1 and 2 open the slots, the tutorial and endless; any other value, here 3,
			// exits the application.
			switch (menuEntries[menuIndex]) {
			case 0:
				startLevel(LEVEL_PROFILES);
				break;
			case 1:
				startLevel(LEVEL_TUTORIAL);
				break;
			case 2:
				startLevel(LEVEL_ENDLESS);
				break;
			default:
				GMIDlet.exitApp();
				break;
			}
		}
	}

	private void updateProfiles() {
		if (consumeKey(UP)) {
			// There are always three slots. Adding 2 equals subtracting 1 mod 3, so UP from slot 0
			// goes to 2.
			menuIndex = (menuIndex + 2) % 3;
		} else if (consumeKey(DOWN)) {
			menuIndex = (menuIndex + 1) % 3;
		} else if (consumeKey(-7)) {
			startLevel(LEVEL_MENU);
		} else if (consumeKey(FIRE) || consumeKey(-6)) {
			// A used slot is made current and loaded before the map opens. An empty slot asks for
			// a name in a TextBox of at most 10 characters, and the flow continues in
			// commandAction.
			if (GMIDlet.slotUsed[menuIndex]) {
				controller.setUser(menuIndex);
				GMIDlet.loadSlot(menuIndex);
				startLevel(LEVEL_MAP);
			} else {
				nameBox = new TextBox(getText(TEXT_SCREENS, 6), "", 10, TextField.ANY);
				nameBox.addCommand(new Command(getText(TEXT_KEYS, 0), Command.OK, 1));
				nameBox.setCommandListener(this);
				Display.getDisplay(GMIDlet.instance).setCurrent(nameBox);
			}
		}
	}

	/**
	 * The name box's OK: an empty name is refused and the box stays; a name creates the slot with
	 * stage 0 open and saves it.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// nameBox is the box that updateProfiles put up with this canvas as its listener. Trimming
		// makes an all-blank name count as empty.
		String name = nameBox.getString().trim();

		if (name.length() == 0)
			return;

		// menuIndex still holds the slot chosen on the slot screen.
		int slot = menuIndex;
		// Order matters. The slot is cleared, marked used and named, made the controller's user
		// and loaded. Only then is stage 0 set to state 1 (open), so it lands in the new slot
		// before both saves.
		GMIDlet.resetSlot(slot);
		GMIDlet.slotUsed[slot] = true;
		GMIDlet.slotNames[slot] = name;
		controller.setUser(slot);
		GMIDlet.loadSlot(slot);
		controller.setCellState(0, 1);
		GMIDlet.saveSlot(slot);
		GMIDlet.saveState();
		nameBox = null;
		// The canvas must be current again before the map starts, or the map would run behind the
		// text box.
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		startLevel(LEVEL_MAP);
	}

	private void updateMap() {
		if (consumeKey(LEFT)) {
			// LEFT and RIGHT step through the numbers, clamped at 0 and 99, and run on into the
			// neighbouring row: RIGHT from 9 gives 10.
			selectedLevel = Math.max(0, selectedLevel - 1);
		} else if (consumeKey(RIGHT)) {
			selectedLevel = Math.min(99, selectedLevel + 1);
		} else if (consumeKey(UP)) {
			// UP and DOWN move a whole row but stop at the top or bottom row of the same column.
			// UP from 15 gives 5; UP from 5 gives max(5, -5) = 5; DOWN from 95 gives min(95, 105)
			// = 95.
			selectedLevel = Math.max(selectedLevel % 10, selectedLevel - 10);
		} else if (consumeKey(DOWN)) {
			selectedLevel = Math.min(90 + selectedLevel % 10, selectedLevel + 10);
		} else if (consumeKey(-7)) {
			// Leaving the map saves the slot and the shared state first.
			GMIDlet.saveSlot(GMIDlet.selectedSlot);
			GMIDlet.saveState();
			startLevel(LEVEL_MENU);
		} else if (consumeKey(FIRE) || consumeKey(-6)) {
			// State 0 is a locked stage; FIRE on it is still taken, but the map stays.
			if (controller.getCellState(selectedLevel) != 0)
				startLevel(LEVEL_PUZZLE);
		}
	}

	protected final void paint(Graphics g) {
		if (paintingFrame)
			return;

		// Cleared here so the black fill happens once per request.
		if (fullRepaint) {
			fullRepaint = false;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		switch (level) {
		case LEVEL_SPLASH:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (logos != null && logos[splashIndex] != null)
				g.drawImage(logos[splashIndex], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case LEVEL_MENU:
			drawBackdrop(g);
			for (int i = 0; i < menuEntries.length; i++)
				drawEntry(g, getText(TEXT_SCREENS, menuEntries[i]), 80 + i * 22, i == menuIndex);
			break;
		case LEVEL_PROFILES:
			paintProfiles(g);
			break;
		case LEVEL_MAP:
			paintMap(g);
			break;
		case LEVEL_PUZZLE:
			controller.renderPuzzle(g);
			break;
		case LEVEL_TUTORIAL:
			controller.renderTutorial(g);
			boardDirty = false;
			break;
		case LEVEL_ENDLESS:
			controller.renderRunner(g);
			break;
		case LEVEL_DEMO_END:
			drawBackdrop(g);
			setFontStyle(font, 0);
			for (int i = 0; i < wrappedLines.length; i++)
				drawString(font, g, wrappedLines[i], screenWidth / 2, 80 + i * (charHeight(font) + 1), Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}

		// Drawn last on every level so the soft-key labels sit on top.
		drawOverlay(g);
	}

	private void drawEntry(Graphics g, String text, int y, boolean selected) {
		// An 18-pixel box centred on y with 30-pixel margins. The selected entry gets an orange
		// frame, a pale fill and font colour 0.
		drawBox(g, 30, y - 9, screenWidth - 60, 18, selected ? 0xFF9C00 : 0x4060A0, selected ? 0xFFD899 : 0xFFFFFF, true);

		setFontStyle(font, selected ? 0 : 1);
		drawString(font, g, text, screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void paintProfiles(Graphics g) {
		drawBackdrop(g);
		setFontStyle(font, 0);
		drawString(font, g, getText(TEXT_SCREENS, 4), screenWidth / 2, 12, Graphics.HCENTER | Graphics.TOP);

		for (int slot = 0; slot < 3; slot++) {
			// Slots are 50 pixels tall, spaced every 56 pixels from y 36: at 36, 92 and 148.
			int y = 36 + slot * 56;
			drawBox(g, 10, y, screenWidth - 20, 50, slot == menuIndex ? 0xFF9C00 : 0x4060A0, slot == menuIndex ? 0xFFD899 : 0xFFFFFF, true);
			setFontStyle(font, slot == menuIndex ? 0 : 1);

			if (!GMIDlet.slotUsed[slot]) {
				drawString(font, g, getText(TEXT_SCREENS, 5), screenWidth / 2, y + 25, Graphics.HCENTER | Graphics.VCENTER);
				continue;
			}

			// A value below 0 shows "-", otherwise the 1-based stage number.
			int last = GMIDlet.lastMarkedCell(slot);
			// Names are cut to fit 30 pixels less than the screen width.
			drawString(font, g, trimText(font, GMIDlet.slotNames[slot], screenWidth - 30), 16, y + 3, Graphics.LEFT | Graphics.TOP);
			drawString(font, g, getText(TEXT_SCREENS, 8) + " " + GMIDlet.slotTotal(slot), 16, y + 18, Graphics.LEFT | Graphics.TOP);
			drawString(font, g, getText(TEXT_SCREENS, 7) + " " + (last < 0 ? "-" : String.valueOf(last + 1)), 16, y + 33, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Ten rows of ten stages, even rows half a cell to the right, under a header laid out from
	 * mapRects.
	 */
	private void paintMap(Graphics g) {
		drawBackdrop(g);
		int user = GMIDlet.selectedSlot;
		// The slot with the best result on the selected stage, or a value below 0 for none, which
		// shows "-" as the name.
		int best = GMIDlet.findBestSlot(selectedLevel);
		g.setColor(0xFFFFFF);
		g.fillRect(mapRects[10][0], mapRects[10][1], mapRects[10][2], mapRects[10][3]);
		// mapRects entries placed on the right-hand side add hudOffsetX; the left ones are used as
		// they stand.
		g.fillRect(mapRects[11][0] + hudOffsetX, mapRects[11][1], mapRects[11][2], mapRects[11][3]);
		setFontStyle(font, 0);
		drawString(font, g, getText(TEXT_SCREENS, 7) + " " + (selectedLevel + 1), mapRects[0][0], mapRects[0][1], mapRects[0][2]);
		drawString(font, g, getText(TEXT_SCREENS, 9), mapRects[4][0] + hudOffsetX, mapRects[4][1], mapRects[4][2]);
		setFontStyle(font, 1);
		drawString(font, g, getText(TEXT_SCREENS, 8), mapRects[2][0], mapRects[2][1], mapRects[2][2]);
		drawString(font, g, String.valueOf(GMIDlet.getSlotValue(user, selectedLevel)), mapRects[3][0], mapRects[3][1], mapRects[3][2]);
		drawString(font, g, best < 0 ? "-" : GMIDlet.slotNames[best], mapRects[6][0] + hudOffsetX, mapRects[6][1], mapRects[6][2]);
		drawString(font, g, String.valueOf(GMIDlet.getSlotValue(best, selectedLevel)), mapRects[7][0] + hudOffsetX, mapRects[7][1], mapRects[7][2]);

		// A row is 10 cells of 16 pixels plus the 8-pixel shift of even rows, 168 in all, centred:
		// on a 240-pixel screen left is 36.
		int left = (screenWidth - 168) / 2;
		int top = mapRects[10][1] + mapRects[10][3] + 6;
		for (int stage = 0; stage < 100; stage++) {
			// Stage 23 is row 2, an even row, column 3: x = left + 48 + 8, y = top + 26.
			int x = left + (stage % 10) * 16 + ((stage / 10) % 2 == 0 ? 8 : 0);
			int y = top + (stage / 10) * 13;
			// Each stage's state picks a 16-pixel-wide column of images[0]. A 15x12 region is
			// drawn with anchor 20, which is Graphics.TOP | Graphics.LEFT.
			drawClipped(g, images[0], x, y, controller.getCellState(stage) * 16, 0, 15, 12, 20);

			if (stage == selectedLevel) {
				g.setColor(0xE02020);
				// A 16x13 outline from x - 1, y - 1 lies just outside the 15x12 cell on every
				// side.
				g.drawRect(x - 1, y - 1, 16, 13);
			}
		}
	}

	protected final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The tables assume 240 pixels across: a 240-pixel screen gives 0, a 320-pixel screen
		// gives 80.
		hudOffsetX = screenWidth - 240;
		// A new image each call keeps the backdrop screen-sized; redrawBackground fills it at
		// once.
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		redrawBackground();
		boardDirty = true;
	}

	protected final void keyPressed(int keyCode) {
		if (!inputEnabled)
			return;

		// Stores the raw code and its game action together so consumeKey can match either.
		synchronized (GameCanvas.class) {
			lastKey = keyCode;
			lastAction = getGameAction(keyCode);
			keyWaiting = true;
		}

		// Every key, whether the game uses it or not, goes to all four cheat checks on the thread
		// that delivered it.
		for (int i = 0; i < 4; i++)
			controller.checkCheat(i, keyCode);
	}

	protected final void hideNotify() {
		// Only the puzzle and endless levels have a pause of their own; every level sets paused
		// and silences all sound.
		if (level == LEVEL_PUZZLE) {
			controller.pauseGame();
		} else if (level == LEVEL_ENDLESS) {
			controller.pauseRunner();
		}

		paused = true;
		stopSound();
	}

	/**
	 * True once for the last key pressed, when key is its key code or its game action.
	 */
	public static final boolean consumeKey(int key) {
		synchronized (GameCanvas.class) {
			// A call that does not match leaves the key waiting for a later call that does, until
			// a new key or resetKey replaces it. For example, FIRE matches on the key's game
			// action, while -6 matches only as a raw code.
			if (keyWaiting && (key == lastKey || key == lastAction)) {
				keyWaiting = false;
				return true;
			}
			return false;
		}
	}

	private static boolean consumeAnyKey() {
		// Compares lastKey with itself, so it takes any waiting key.
		return consumeKey(lastKey);
	}

	public static final void resetKey() {
		keyWaiting = false;
	}

	public static final String getText(int group, int index) {
		// No range check: an unknown group or index throws ArrayIndexOutOfBoundsException.
		return texts[group][index];
	}

	/**
	 * The text of a language is plain UTF-8: a line "@n" starts group n, and each following line
	 * is the next string of that group.
	 */
	private static void loadText(int language) {
		try {
			InputStream input = GMIDlet.instance.getClass().getResourceAsStream("/lang" + language + ".txt");
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The whole resource is read into memory before decoding, so multi-byte UTF-8
			// characters are never split.
			for (int b = input.read(); b >= 0; b = input.read())
				buffer.write(b);
			input.close();

			String all = new String(buffer.toByteArray(), "UTF-8");
			Vector groups = new Vector();
			Vector group = null;
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0)
					end = all.length();
				String line = all.substring(start, end);
				// Strips the carriage return of CRLF line ends.
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				// A final newline ends the loop with start equal to the length, so no empty string
				// is added after it.
				start = end + 1;

				if (line.startsWith("@")) {
					// A marker that is not a number throws, which ends loading in the catch below
					// and leaves texts unset. Groups are padded with empty ones as needed, so "@2"
					// first leaves groups 0 and 1 empty. A repeated "@n" adds to the same group,
					// and lines before the first marker are dropped.
					int number = Integer.parseInt(line.substring(1).trim());
					while (groups.size() <= number)
						groups.addElement(new Vector());
					group = (Vector) groups.elementAt(number);
				} else if (group != null) {
					group.addElement(line);
				}
			}

			// The vectors become plain arrays, so getText is two array reads.
			texts = new String[groups.size()][];
			for (int i = 0; i < texts.length; i++) {
				Vector lines = (Vector) groups.elementAt(i);
				texts[i] = new String[lines.size()];
				lines.copyInto(texts[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void showText(int left, int right) {
		softLeft = left;
		softRight = right;
	}

	public static final void drawOverlay(Graphics g) {
		// Labels sit 3 pixels in from the sides and 2 above the bottom.
		setFontStyle(font, 0);
		if (softLeft != -1)
			drawString(font, g, getText(TEXT_KEYS, softLeft), 3, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		if (softRight != -1)
			drawString(font, g, getText(TEXT_KEYS, softRight), screenWidth - 3, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Puts the slot name in place of the text's marker "%s".
	 */
	public static final String replaceMarker(String text, String name) {
		// Only the first "%s" is replaced: "Well done, %s!" with "Ann" gives "Well done, Ann!".
		// Text without a marker comes back as is.
		int at = text.indexOf("%s");
		if (at < 0)
			return text;
		return text.substring(0, at) + name + text.substring(at + 2);
	}

	public static final void wrapText(BitmapFont font, String text, int width) {
		// Asks for pages of Integer.MAX_VALUE height and flattens every page returned into one
		// list, so all lines are kept, in order.
		String[][] pages = font.paginate(text, width, Integer.MAX_VALUE);
		Vector lines = new Vector();
		for (int i = 0; i < pages.length; i++)
			for (int j = 0; j < pages[i].length; j++)
				lines.addElement(pages[i][j]);
		wrappedLines = new String[lines.size()];
		lines.copyInto(wrappedLines);
	}

	public static final String[] getWrappedLines() {
		return wrappedLines;
	}

	public static final String trimText(BitmapFont font, String text, int width) {
		String trimmed = text;
		// Drops one character at a time from the end until the text fits, measuring each time. A
		// width too small for even one character gives "".
		while (trimmed.length() > 0 && font.stringWidth(trimmed) > width)
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		return trimmed;
	}

	public static final int charHeight(BitmapFont font) {
		return font.getLineHeight();
	}

	public static final void drawString(BitmapFont font, Graphics g, String text, int x, int y, int anchor) {
		font.drawString(g, text, x, y, anchor);
	}

	public static final void setFontStyle(BitmapFont font, int style) {
		font.setColorIndex(style);
	}

	/**
	 * The text area sits 20 pixels in from each side with the character beside it, and the box is
	 * drawn 5 pixels outside it; the wrapped lines start textLineSpacing below its top, from
	 * scrollOffset on.
	 */
	public static final void drawMessageBox(Graphics g) {
		drawBox(g, 15, textBoxY - 5, screenWidth - 30, textBoxHeight + 10, 0x4060A0, 0xFFFFFF, true);
		// sprites[9] is drawn at x 0, 8 pixels above the bottom of the text area.
		sprites[9].drawAt(g, 0, textBoxY + textBoxHeight - 8);
		saveClip(g);
		// Clipping to the text area hides lines past its bottom; the saved clip is put back
		// afterwards.
		g.clipRect(0, textBoxY, screenWidth, textBoxHeight);
		setFontStyle(font, 1);
		int y = textBoxY + textLineSpacing;
		for (int i = scrollOffset; i < wrappedLines.length; i++) {
			drawString(font, g, wrappedLines[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += charHeight(font) + 1;
		}
		restoreClip(g);
	}

	/**
	 * Scrolls the message box lines with UP and DOWN.
	 */
	public static final void updateRunnerIntro() {
		// Counts the lines that fit below the first-line gap: with height 60, spacing 4 and a
		// 13-pixel line, (60 - 4) / 14 = 4.
		int visible = (textBoxHeight - textLineSpacing) / (charHeight(font) + 1);
		if (consumeKey(UP)) {
			scrollOffset = Math.max(0, scrollOffset - 1);
		} else if (consumeKey(DOWN)) {
			// The last start is length - visible, floored at 0. With 6 lines and 4 visible,
			// scrollOffset stops at 2; with 3 lines it stays 0.
			scrollOffset = Math.max(0, Math.min(wrappedLines.length - visible, scrollOffset + 1));
		}
		refreshScreen();
	}

	public static final void redrawBackground() {
		Graphics g = backgroundImage.getGraphics();
		// This colour is what GameTest reads back from the map backdrop after quitting a stage.
		g.setColor(0x5A8CB4);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static final void drawBackdrop(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The stage label goes in the empty strip left of the total box (uiRects[11]), level with it.
	 */
	public static final void drawHud(Graphics g) {
		setFontStyle(font, 1);
		// With uiRects[11] = {74, 46, 71, 24} on a 240-pixel screen, the label is centred at x
		// (240 - 74) / 2 = 83, y 46 + 24 / 2 = 58.
		drawString(font, g, getText(TEXT_SCREENS, 7) + " " + (selectedLevel + 1), (screenWidth - uiRects[11][0]) / 2, uiRects[11][1] + uiRects[11][3] / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
		// Transform 0 draws the region unrotated and unmirrored.
		g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
	}

	public static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * A box in frame colour with a body of the fill colour two pixels inside it, so text in the
	 * frame colour stays readable on it.
	 */
	public static final void drawBox(Graphics g, int x, int y, int width, int height, int frame, int fill, boolean rounded) {
		g.setColor(frame);
		if (rounded) {
			// The body is inset 2 pixels on every side, leaving a 2-pixel frame; arcs of 8 and 6
			// keep the corners even.
			g.fillRoundRect(x, y, width, height, 8, 8);
			g.setColor(fill);
			g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
		} else {
			g.fillRect(x, y, width, height);
			g.setColor(fill);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
	}

	public static final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void refreshScreen() {
		// Only requests a paint, which the frame loop's serviceRepaints then runs; tick,
		// updateList and the transition methods below do nothing else.
		instance.repaint();
	}

	public static final void tick() {
		refreshScreen();
	}

	public static final void updateList() {
		refreshScreen();
	}

	public static final void beginTransition() {
		refreshScreen();
	}

	public static final void updateTransition() {
		refreshScreen();
	}

	/**
	 * Asks for the whole screen to be cleared before the next paint.
	 */
	public static final void requestFullRepaint(boolean full) {
		// Passing false withdraws a clear that is still pending.
		fullRepaint = full;
		refreshScreen();
	}

	/**
	 * Plays soundNames[index]: looped as music (0 menu, 1 map, 2 play), once as an effect. With the
	 * volume at 0 nothing plays.
	 */
	public static final void playSound(int index, boolean loop) {
		if (loop) {
			// Starting the track already playing does not stop it first.
			if (lastSound != index)
				soundPlayer.stopMusic();
			// Remembered even with sound off, so playLastSound later picks the right track.
			lastSound = index;
		}

		// GameTest shows sfxEnabled is false once the volume reaches 0.
		if (!GMIDlet.sfxEnabled)
			return;

		if (loop) {
			soundPlayer.playMusic(index);
		} else {
			// The playing effect is stopped first, so one effect sounds at a time.
			soundPlayer.stopEffect();
			soundPlayer.playEffect(index);
		}
	}

	public static final void playLastSound() {
		playSound(lastSound, true);
	}

	public static final void stopSound() {
		soundPlayer.stopMusic();
		soundPlayer.stopEffect();
	}

	public static final void markStart() {
		startTime = System.currentTimeMillis();
		pauseStart = -1;
		pausedTime = 0;
	}

	public static final void markPause() {
		// A second pause keeps the first start time, so pauses do not stack.
		if (pauseStart < 0)
			pauseStart = System.currentTimeMillis();
	}

	public static final void markResume() {
		if (pauseStart >= 0) {
			// Example: start at 1000, pause at 5000 and resume at 8000 adds 3000; at 10000,
			// elapsedMillis gives 10000 - 1000 - 3000 = 6000.
			pausedTime += System.currentTimeMillis() - pauseStart;
			pauseStart = -1;
		}
	}

	/**
	 * Play time since markStart, without the pauses.
	 */
	public static final long elapsedMillis() {
		// While paused, the clock stands at pauseStart.
		long now = pauseStart >= 0 ? pauseStart : System.currentTimeMillis();
		return now - startTime - pausedTime;
	}

	/**
	 * A packed resource starts with a table of int offsets, one per entry, from the start of the
	 * file; the stream returned stands at the start of entry index.
	 */
	public static final InputStream readStreamEntry(String path, int index) throws IOException {
		DataInputStream input = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(path));
		// Skips to this entry's offset, and reading it leaves the stream at index * 4 + 4, so the
		// second skip covers the rest. Index 2 with offset 500: skip 8, read bytes 8 to 11, skip
		// 488, stand at 500. The caller gets the open stream.
		input.skipBytes(index * 4);
		int offset = input.readInt();
		input.skipBytes(offset - index * 4 - 4);
		return input;
	}
}
