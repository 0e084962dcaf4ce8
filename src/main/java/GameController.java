/*
 * Runs three play modes and their menus from per-frame update and render calls. The first is a
 * puzzle on a 9 by 7 board of staggered rows: tapping a cell flips it and its six neighbours, and
 * the stage is won when every playable cell is flipped back and its counter is used up. The second
 * is a scripted walkthrough of that puzzle on a fixed board, and the third is a scrolling mode
 * whose eight-cell lines are cleared by making all their cells match. updatePuzzle, updateTutorial
 * and updateRunner read keys through GameCanvas.consumeKey, change shared state such as board,
 * cursorPos, actionDelay and affectedCells, and switch on screenMode, scriptStep or runnerPhase.
 * The matching render methods draw from that same state. Stage progress is packed two bits per
 * stage into cellStates and written out through GMIDlet.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameConstants, which supplies the tables used here without qualification, such as
 * uiRects, headerRects and tileFlags. Almost all puzzle state is static, so every instance shares
 * one board, cursor and move count.
 */
public final class GameController implements GameConstants {
	/**
	 * Header values from the stage entry, filled by loadStage; stageMoves becomes moveBudget, and
	 * the other two are read and kept but not used by the code here.
	 */
	private static byte stageMoves;
	private static byte stageFlags;
	private static short stageWord;
	/**
	 * Stage layout exactly as loaded, flattened so that index = row * 7 + col; loadStage copies it
	 * into board and initCursor scans it to place the cursor.
	 */
	private static short[] cells = new short[63];
	/**
	 * Number of moves the stage allows; it sets the starting moveBalance and scales every score
	 * and time formula.
	 */
	private static int moveBudget;
	/**
	 * Chooses which rows are drawn shifted half a cell to the right: 1 shifts even rows and 0
	 * shifts odd rows (see rowOffset).
	 */
	private static int turnParity;
	/**
	 * Working board that taps change. In each tile, bit 0x40 means playable, bit 0 is the face
	 * flipped by a tap, bits 0x30 form a counter that a tap lowers by one step instead of
	 * flipping, and bits 1 to 3 are rewritten by placeCell.
	 */
	private static short[][] board = new short[9][7];
	/**
	 * Linear indices of the cells tapped with the select key; undoTop points at the newest entry
	 * and is -1 when nothing can be undone.
	 */
	private static int[] undoStack;
	private static int undoTop;
	/**
	 * Up to eight cells to animate after a tap, stored as row * 7 + col, with -1 in free slots;
	 * affectedModes holds each cell's neighbour direction. recordStage reuses affectedCells for
	 * stage indices, and slot 7 then holds the previous state.
	 */
	private static short[] affectedCells = new short[8];
	private static int[] affectedModes = new int[8];

	/**
	 * Last stage passed to recordStage with a nonzero mode.
	 */
	public static byte lastCell = 0;
	// two bits of progress per stage, four stages per byte
	public static byte[] cellStates = new byte[25];
	/**
	 * Frames left in the current flip animation. drawBoard and drawLine use actionDelay - 1 as a
	 * frame index into frameOffsets, so only 0, 1 and 2 are valid. In the scrolling mode, reaching
	 * 0 also triggers the match check.
	 */
	private static int actionDelay;
	/**
	 * Puzzle state machine: 0 takes input, 1 waits for the animation, 2 checks the result, 3 shows
	 * the menu, 4 reopens the menu after a pause, 5/7/8/9 are result screens, 10 and 12 leave the
	 * puzzle, and 13 saves progress and then leaves.
	 */
	private static int screenMode;

	private static int[] lockedCell = new int[2];
	/**
	 * Cursor position: [0] is the column and [1] is the row; the other entries are only zeroed by
	 * clearCursor.
	 */
	private static int[] cursorPos = new int[5];
	/**
	 * Set when moveBalance falls to -8 and cleared when an undo brings it back to -7; it is reset
	 * at stage start and on each result.
	 */
	private static boolean failed;
	/**
	 * Outcome chosen by checkStageResult (0, 1 or 2); recordResult turns it into the progress
	 * state stored for the stage.
	 */
	private static int resultKind;
	/**
	 * Frames since a result screen opened; the result prompt and the bonus overlay wait for 45
	 * frames.
	 */
	private static int frameCount;
	private static int hitIndex;
	public static int textFont;
	/**
	 * Moves remaining against the budget. It starts at moveBudget, drops by one per tap and rises
	 * by one per undo. Negative values count moves over budget and lower the score.
	 */
	private static int moveBalance;
	/**
	 * Step in the scripted walkthrough handled by updateTutorial; the steps that wait for a confirm
	 * key are also listed in renderTutorial, which draws the message box for them.
	 */
	private static int scriptStep;
	private int stageIndex;
	private int userIndex = 0;
	/**
	 * pending, cheatIndex, cheatCodes and cheatInput stay null until initCheats runs, so
	 * checkCheat, runPendingActions and resolvePending need initCheats to be called first.
	 */
	private boolean[] pending = null;
	private int[] cheatIndex = null;
	private int[][] cheatCodes = null;
	private int[][] cheatInput = null;
	public boolean showHints = false;
	private int stepTimer = 0;

	/**
	 * Score parts recomputed by updateStats each input frame; saveScore stores totalPoints as the
	 * stage's best.
	 */
	public int maxPoints = 0;
	public int timePoints = 0;
	public int totalPoints = 0;
	/**
	 * Fill levels and colour choices for the two bars, cached by updateStats so that drawStats and
	 * drawHighlights only read them.
	 */
	private int movesPercent = 100;
	private int timePercent = 100;
	private boolean movesOk = true;
	private boolean timeOk = true;
	/**
	 * Toggled every five frames during walkthrough steps 18 to 23 to flash the moves panel or the
	 * time panel.
	 */
	private boolean highlightMoves = false;
	private boolean highlightTime = false;

	/**
	 * Board size in pixels from computeBoardSize; the drawing code uses it to centre the board
	 * horizontally.
	 */
	public int boardWidth = 0;
	public int boardHeight = 0;
	private boolean showCursor = true;
	/**
	 * Animation frame columns indexed by [reverse][actionDelay - 1]; drawBoard and drawLine add 4
	 * or 8 to choose the direction group.
	 */
	public final int[][] frameOffsets = {{1, 2}, {3, 0}};

	/**
	 * Positions of each entry in the current menu layout; -1 marks an entry that is absent, so
	 * menuIndex can never select it.
	 */
	private int menuIndex = 0;
	private String[] menuItems;
	private boolean hasContinue = true;
	private boolean hasLoad = true;
	private int itemNewGame = 0;
	private int itemContinue = 1;
	private int itemVolume = 2;
	private int itemSound = 3;
	private int itemHints = 4;
	private int itemBack = 5;
	private int itemCount = 6;
	/**
	 * listOpening is the direction of the box animation, listAnimating is whether it is still
	 * running, and listScroll is the current visible height, growing toward listTarget.
	 */
	private boolean listOpening = false;
	private boolean listAnimating = false;
	private int listScroll = 0;
	private int listTarget = 0;
	private int listBoxX;
	private int listBoxY;
	private int listBoxWidth;
	private int listBoxHeight;
	private int listBoxListHeight;
	private int listTopIndex;
	private String[] listItems;
	private static int listStep = 0;
	private int listCurrentY = 0;
	/**
	 * Four easing fractions, in units of 1/10000, that move the menu highlight between rows over
	 * four frames before it snaps into place.
	 */
	private static final int[] scrollSpeeds = {13, 1573, 6826, 1573};
	private static boolean listMoving = false;

	/**
	 * Lines of the scrolling mode, oldest at index 0. Each is an int[10]: entries 0 to 7 are cells
	 * (bit 0 colour, bits 1 to 3 animation code), entry 8 is the creation index used as parity,
	 * and entry 9 is the flash counter (100 while settled).
	 */
	private Vector rows = null;
	/**
	 * Screen y of the top line. It falls over time, so the stack rises; play ends when it goes
	 * below 45.
	 */
	private int scrollY = 0;
	private int linesCreated = 0;
	/**
	 * Frames between one-pixel rises; it drops by one for every 20 lines cleared, which speeds
	 * play up.
	 */
	private int spawnInterval = 8;
	private int spawnTimer = 0;
	/**
	 * 0 shows the intro text, 1 is play, 2 shows the end notice and 3 shows the menu.
	 */
	private int runnerPhase = 0;
	private int score = 0;
	private int cursorCol = 0;
	private int cursorRow = 0;
	private int clearedCount = 0;
	private boolean newRecord = false;
	private int lastGain = 0;
	private int popupTimer = 0;
	private int popupY = 0;
	/**
	 * Easing fractions (1/10000) used by applyShift to spread pendingShift over four frames.
	 */
	private static final int[] slideSpeeds = {13, 1573, 8399, 13};
	private static int slideStep = 0;
	private int pendingShift = 0;
	/**
	 * Offsets {column, row} from the selected cell to the cells a press flips, with the cell
	 * itself first; which table applies depends on the parity of the selected line.
	 */
	public final int[][] oddRowNeighbors = {{0, 0}, {-1, 0}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}};
	public final int[][] evenRowNeighbors = {{0, 0}, {-1, 0}, {-1, -1}, {0, -1}, {1, 0}, {0, 1}, {-1, 1}};
	/**
	 * Animation code stored in each flipped cell, in the same order as the neighbour tables; 6
	 * marks the pressed cell itself.
	 */
	public final int[] directionOrder = {6, 0, 1, 2, 3, 4, 5};
	/**
	 * Rows checked for full lines after a press: the one below the cursor, the cursor row and the
	 * one above.
	 */
	public final int[] rowShifts = {1, 0, -1};

	/**
	 * Allocates one input buffer per sequence, sized to that sequence's length, so checkCheat can
	 * compare keys position by position.
	 */
	public final void initCheats() {
		pending = new boolean[4];
		cheatIndex = new int[4];
		cheatCodes = new int[][]{
			{GameCanvas.KEY_STAR, GameCanvas.KEY_POUND, GameCanvas.KEY_NUM6, GameCanvas.KEY_NUM2, GameCanvas.KEY_STAR},
			{GameCanvas.KEY_STAR, GameCanvas.KEY_POUND, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM7, GameCanvas.KEY_STAR},
			{GameCanvas.KEY_STAR, GameCanvas.KEY_POUND, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM7, GameCanvas.KEY_STAR},
			{GameCanvas.KEY_STAR, GameCanvas.KEY_POUND, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM6, GameCanvas.KEY_STAR}};
		cheatInput = new int[][]{new int[cheatCodes[0].length], new int[cheatCodes[1].length], new int[cheatCodes[2].length], new int[cheatCodes[3].length]};
	}


	/**
	 * Feeds one key into the given sequence and returns whether it matched the next expected key.
	 * A full match resets the position and sets pending[cheat] for runPendingActions. A mismatch
	 * starts the sequence over. A key of 0 is ignored.
	 */
	public final boolean checkCheat(int cheat, int key) {
		boolean matched = false;
		if (0 != key) {
			cheatInput[cheat][cheatIndex[cheat]] = key;
			if (cheatInput[cheat][cheatIndex[cheat]] == cheatCodes[cheat][cheatIndex[cheat]]) {
				matched = true;
				cheatIndex[cheat]++;
				if (cheatIndex[cheat] >= cheatCodes[cheat].length) {
					cheatIndex[cheat] = 0;
					pending[cheat] = true;
				}
			} else {
				cheatIndex[cheat] = 0;
				for (int k = 0; k < cheatInput.length; k++) {
					cheatInput[cheat][k] = 0;
				}
			}
		}
		return matched;
	}


	/**
	 * Runs any sequences that checkCheat completed and clears each flag afterwards. Sequence 0
	 * sets all 100 stages to state 1. Sequence 1 sets them all to 3 and stage 0 back to 1.
	 * Sequence 2 rewrites the board.
	 */
	public final void runPendingActions() {
		if (pending[0]) {
			for (int cell = 0; cell < 100; cell++) {
				setCellState(cell, 1);
			}
			saveScore();
			pending[0] = false;
		}
		if (pending[1]) {
			for (int cell = 0; cell < 100; cell++) {
				setCellState(cell, 3);
			}
			setCellState(0, 1);
			saveScore();
			pending[1] = false;
		}
		if (pending[2]) {
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 7; col++) {
					// Every non-empty cell becomes exactly 0x40: playable, face cleared, counter
					// zero. That is the cleared condition checkStageResult tests for, so the stage
					// ends at once as a win.
					if (getCell(row, col) != 0) {
						setCell(row, col, (short) 64);
					}
				}
			}
			checkStageResult();
			pending[2] = false;
		}
	}


	/**
	 * Reads the stage's entry from the bundled stage file, resets the move budget and clears the
	 * undo history. Always returns 0.
	 */
	private int loadStage(int stage) {
		resetInput();
		try {
			// Each entry holds a moves byte, a flags byte, one short, then 63 shorts of cells.
			DataInputStream input = new DataInputStream(GameCanvas.readStreamEntry("/stages.bin", stage));
			stageMoves = input.readByte();
			stageFlags = input.readByte();
			// Shorts are stored with their low byte first, so each is byte-swapped after
			// readShort.
			stageWord = swapBytes(input.readShort());
			// Rows are stored bottom row first, so the loop fills row 8 first and row 0 last.
			for (int row = 8; row >= 0; row--) {
				for (int col = 0; col < 7; col++) {
					cells[row * 7 + col] = swapBytes(input.readShort());
				}
			}
			input.close();
		} catch (Exception e) {
		}
		moveBudget = stageMoves;
		// Set after resetInput cleared it, so even rows are drawn shifted right in play.
		turnParity = 1;
		for (int row = 0; row < 9; row++) {
			System.arraycopy(cells, row * 7, board[row], 0, 7);
		}
		undoStack = null;
		System.gc();
		// Ten spare slots beyond the budget, all set to -1 to mark them as unused.
		undoStack = new int[moveBudget + 10];
		for (int i = 0; i < moveBudget + 10; i++) {
			undoStack[i] = -1;
		}
		undoTop = -1;
		return 0;
	}


	/**
	 * Taps the most recent cell again with mode 1, so adjustBalance adds the move back instead of
	 * charging one. Then it pops the entry and enters mode 1 so the flip animation plays before
	 * the next result check.
	 */
	private void undoMove() {
		if (undoTop != -1) {
			tapCell(undoStack[undoTop] / 7, undoStack[undoTop] % 7, 1);
			screenMode = 1;
			undoStack[undoTop] = -1;
			undoTop--;
			updateView();
		}
	}


	private boolean canUndo() {
		return undoTop != -1;
	}


	private void resetInput() {
		turnParity = 0;
		GameCanvas.showText(-1, -1);
	}


	private int getMoveBudget() {
		return moveBudget;
	}


	/**
	 * Applies a tap to one tile and returns its value from before the tap (0 for empty or
	 * off-board cells). With a zero counter it flips bit 0 and clears bit 0x80. Otherwise it
	 * lowers the counter one step without flipping, for example 0x30 to 0x20.
	 */
	private short rotateCell(int row, int col) {
		short tile;
		short original = tile = getCell(row, col);
		if (tile == 0) {
			return 0;
		}
		switch (tile & 0x30) {
			case 0:
				if ((tile & 1) == 0) {
					tile |= 1;
				} else {
					tile &= 0xFFFFFFFE;
				}
				if ((tile & 0x80) == 0x80) {
					tile &= 0xFFFFFF7F;
				}
				break;
			case 0x10:
				tile &= 0xFFFFFFCF;
				break;
			case 0x20:
				tile = (short) ((tile & 0xFFFFFFCF) | 0x10);
				break;
			case 0x30:
				tile = (short) ((tile & 0xFFFFFFCF) | 0x20);
				break;
			default:
				break;
		}

		setCell(row, col, tile);
		return original;
	}


	/**
	 * Same step as rotateCell for a neighbour cell, except that bits 1 to 3 are rewritten by
	 * connectorBits and bit 0x80 is kept. When the tile changes, the cell and its direction are
	 * logged in the first free affectedCells slot; if all eight slots are taken, nothing is
	 * logged.
	 */
	private short placeCell(int row, int col, int mode) {
		short tile;
		short original = tile = getCell(row, col);
		if (tile == 0) {
			return 0;
		}
		switch (tile & 0x30) {
			case 0: {
				short bits;
				if ((tile & 1) == 0) {
					tile |= 1;
				} else {
					tile &= 0xFFFFFFFE;
				}
				if ((tile & 0xe) != 0 && (bits = connectorBits(tile, mode)) != 0) {
					tile = (short) ((tile & 0xFFFFFFF1) | bits);
				}
				break;
			}
			case 0x10:
				tile &= 0xFFFFFFCF;
				break;
			case 0x20:
				tile = (short) ((tile & 0xFFFFFFCF) | 0x10);
				break;
			case 0x30:
				tile = (short) ((tile & 0xFFFFFFCF) | 0x20);
				break;
			default:
				break;
		}

		setCell(row, col, tile);
		if (tile != original) {
			for (int k = 0; k < 8; k++) {
				if (affectedCells[k] == -1) {
					affectedCells[k] = (short) (row * 7 + col);
					affectedModes[k] = mode;
					return original;
				}
			}
		}
		return original;
	}


	public final short connectorBits(short tile, int mode) {
		return (short) (tile & 0xe);
	}


	/**
	 * Returns 1 for rows drawn shifted half a cell right. Example: with turnParity 1, row 2
	 * returns 1 and row 3 returns 0.
	 */
	private int rowOffset(int row) {
		if (turnParity == 1 && row % 2 == 0 || turnParity == 0 && row % 2 == 1) {
			return 1;
		}
		return 0;
	}


	/**
	 * Writes outside the 9 by 7 board are ignored, and getCell returns 0 there. As a result,
	 * neighbour updates at the edges need no bounds checks of their own.
	 */
	private void setCell(int row, int col, short value) {
		if (row < 9 && row >= 0) {
			if (col < 7 && col >= 0) {
				board[row][col] = value;
			}
		}
	}


	private short getCell(int row, int col) {
		if (row < 9 && row >= 0) {
			if (col < 7 && col >= 0) {
				return board[row][col];
			}
			return 0;
		}
		return 0;
	}


	/**
	 * Swaps the two bytes of a 16-bit value, for example 0x1234 becomes 0x3412.
	 */
	private short swapBytes(short value) {
		return (short) (((value & 0xff00) >> 8) | ((value & 0xff) << 8));
	}


	/**
	 * Clears the stage's two bits and then ORs in the new state. Example: stage 6 lives in byte 1
	 * at shift 4. The state must be 0 to 3, or it would spill into the next stage's bits.
	 */
	public final void setCellState(int cell, int state) {
		cellStates[cell >> 2] &= ~(3 << ((cell & 3) * 2));
		cellStates[cell >> 2] |= (state << ((cell & 3) * 2));
	}

	/**
	 * Stages 100 and up read as -1, which matches no state, so recordStage's neighbour checks skip
	 * them.
	 */
	public final int getCellState(int cell) {
		if (cell >= 100) {
			return -1;
		}
		return (cellStates[cell >> 2] >> ((cell & 3) * 2)) & 3;
	}


	/**
	 * Records a finished stage on the 10-wide stage map and saves. Mode 0 does nothing, and mode 1
	 * only saves. Mode 2 or 3 on a stage in state 1 stores the mode and opens the locked (state 0)
	 * neighbours: left, right, and two above and two below, offset by row parity. A stage in state
	 * 2 can only be raised to 3.
	 */
	private void recordStage(int cell, int mode) {
		int col;
		int nearCell;
		if (mode == 0) {
			return;
		}
		lastCell = (byte) cell;
		if (mode == 1) {
			saveScore();
			return;
		}
		int state = getCellState(cell);
		for (int k = 0; k < 8; k++) {
			affectedCells[k] = -1;
		}
		affectedCells[7] = (short) state;
		switch (state) {
			case 1:
				setCellState(cell, mode);
				affectedCells[0] = (short) cell;
				// Column is stage % 10; left and right neighbours are opened only inside the same
				// map row.
				if ((col = cell % 10) != 0 && getCellState(cell - 1) == 0) {
					setCellState(cell - 1, 1);
					affectedCells[4] = (short) (cell - 1);
				}
				if (col != 9 && getCellState(cell + 1) == 0) {
					setCellState(cell + 1, 1);
					affectedCells[1] = (short) (cell + 1);
				}
				if (cell >= 10) {
					nearCell = cell - 10;
					col = cell % 10;
					// On even map rows the neighbours above are the stages directly above and one
					// to the right; on odd rows they are directly above and one to the left.
					// Example: finishing stage 23 opens 22, 24, 13, 14, 33 and 34.
					if ((cell / 10) % 2 == 0) {
						if (getCellState(nearCell) == 0) {
							setCellState(nearCell, 1);
							affectedCells[3] = (short) nearCell;
						}
						if (col != 9 && getCellState(nearCell + 1) == 0) {
							setCellState(nearCell + 1, 1);
							affectedCells[2] = (short) (nearCell + 1);
						}
					} else {
						if (getCellState(nearCell) == 0) {
							setCellState(nearCell, 1);
							affectedCells[2] = (short) nearCell;
						}
						if (col != 0 && getCellState(nearCell - 1) == 0) {
							setCellState(nearCell - 1, 1);
							affectedCells[3] = (short) (nearCell - 1);
						}
					}
				}
				// Below-row neighbours follow the same parity rule; stage indices of 100 and up
				// return -1 from getCellState and are left alone.
				if (cell < 190) {
					nearCell = cell + 10;
					col = cell % 10;
					if ((cell / 10) % 2 == 0) {
						if (getCellState(nearCell) == 0) {
							setCellState(nearCell, 1);
							affectedCells[5] = (short) nearCell;
						}
						if (col != 9 && getCellState(nearCell + 1) == 0) {
							setCellState(nearCell + 1, 1);
							affectedCells[6] = (short) (nearCell + 1);
						}
						break;
					}
					if (getCellState(nearCell) == 0) {
						setCellState(nearCell, 1);
						affectedCells[6] = (short) nearCell;
					}
					if (col != 0 && getCellState(nearCell - 1) == 0) {
						setCellState(nearCell - 1, 1);
						affectedCells[5] = (short) (nearCell - 1);
					}
				}
				break;
			case 2:
				if (mode == 3) {
					setCellState(cell, mode);
					affectedCells[0] = (short) cell;
				}
				break;
			default:
				break;
		}
		saveScore();
	}


	/**
	 * Resets the per-stage input state and puts the cursor on the first playable cell found in
	 * cells, scanning row 0 first. It must run after loadStage, because it reads cells and
	 * moveBudget.
	 */
	private void initCursor() {
		actionDelay = 0;
		screenMode = 0;
		lockedCell[0] = -1;
		lockedCell[1] = -1;
		setBalance(getMoveBudget());
		for (int k = 0; k < 63; k++) {
			if ((cells[k] & 0x40) == 0x40) {
				cursorPos[0] = k % 7;
				cursorPos[1] = k / 7;
				return;
			}
		}
	}


	/**
	 * Starts a puzzle stage. The order matters: loadStage fills board, computeBoardSize measures
	 * it, initCursor uses the loaded values, and renderFrame bakes the board glow into the
	 * background.
	 */
	public final void startStage(int stage) {
		showHints = false;
		failed = false;
		stageIndex = stage;
		turnParity = 1;
		loadStage(stage);
		computeBoardSize();
		initCursor();
		resultKind = 4;
		// One frame of delay before input, set after initCursor has zeroed actionDelay.
		actionDelay = 1;
		GameCanvas.sprites[1].setAnimation(0, true);
		GameCanvas.markStart();
		showCursor = true;
		GameCanvas.showText(-1, 5);
		renderFrame(true);
		if (GMIDlet.sfxEnabled) {
			GameCanvas.playSound(2, true);
		} else {
			GameCanvas.stopSound();
		}
		GameCanvas.hudSprites[0].setAnimation(1, false);
		GameCanvas.hudSprites[0].stop();
		GameCanvas.hudSprites[1].setAnimation(0, true);
		System.gc();
	}


	/**
	 * Redraws the cached background with input disabled. When draw is set, it also paints the cell
	 * glow and button panels into backgroundImage, so the per-frame renders can blit them instead
	 * of redrawing.
	 */
	private void renderFrame(boolean draw) {
		GameCanvas.paintingFrame = true;
		GameCanvas.inputEnabled = false;
		GameCanvas.redrawBackground();
		if (draw) {
			Graphics g = GameCanvas.backgroundImage.getGraphics();
			drawCellGlow(g, 50, GameCanvas.screenHeight - 50 - 24);
			drawButtons(g);
		}
		GameCanvas.paintingFrame = false;
		GameCanvas.inputEnabled = true;
	}


	/**
	 * Handles one input frame in puzzle mode. The select key taps the cell under the cursor,
	 * records it for undo and starts the animation. Direction keys move the cursor, but only onto
	 * playable cells. One key undoes a tap, and one opens the menu.
	 */
	private void handleInput() {
		int colShift = 0;
		int targetCol = 65535;
		int targetRow = 65535;
		if (isKeyDown(GameCanvas.FIRE)) {
			tapCell(cursorPos[1], cursorPos[0], 0);
			screenMode = 1;
			undoTop++;
			// The tap is pushed as row * 7 + col, the same encoding undoMove splits with / 7 and %
			// 7.
			undoStack[undoTop] = (cursorPos[1] * 7) + cursorPos[0];
			updateView();
			if (canUndo()) {
				GameCanvas.showText(8, 5);
			} else {
				GameCanvas.showText(-1, 5);
			}
			GameCanvas.hudSprites[0].setAnimation(1, false);
		} else if (isKeyDown(GameCanvas.LEFT)) {
			if (cursorPos[0] > 0) {
				targetCol = cursorPos[0] - 1;
				targetRow = cursorPos[1];
			}
		} else if (isKeyDown(GameCanvas.RIGHT)) {
			if (cursorPos[0] < 6) {
				targetCol = cursorPos[0] + 1;
				targetRow = cursorPos[1];
			}
		} else if (isKeyDown(GameCanvas.UP)) {
			if (cursorPos[1] > 0) {
				targetCol = cursorPos[0];
				targetRow = cursorPos[1] - 1;
				// When up or down lands on a cell that is not playable, the fallback column is one
				// to the right from even rows and one to the left from odd rows.
				if ((cursorPos[1] & 1) == 0) {
					colShift = 1;
				} else {
					colShift = -1;
				}
			}
		} else if (isKeyDown(GameCanvas.DOWN)) {
			if (cursorPos[1] < 8) {
				targetCol = cursorPos[0];
				targetRow = cursorPos[1] + 1;
				if ((cursorPos[1] & 1) == 0) {
					colShift = 1;
				} else {
					colShift = -1;
				}
			}
		} else if (isKeyDown(GameCanvas.KEY_NUM1)) {
			targetRow = cursorPos[1] - 1;
			if ((cursorPos[1] & 1) == 0) {
				targetCol = cursorPos[0];
			} else {
				targetCol = cursorPos[0] - 1;
			}
		} else if (isKeyDown(GameCanvas.KEY_NUM7)) {
			targetRow = cursorPos[1] + 1;
			if ((cursorPos[1] & 1) == 0) {
				targetCol = cursorPos[0];
			} else {
				targetCol = cursorPos[0] - 1;
			}
		} else if (isKeyDown(GameCanvas.KEY_NUM3)) {
			targetRow = cursorPos[1] - 1;
			if ((cursorPos[1] & 1) == 0) {
				targetCol = cursorPos[0] + 1;
			} else {
				targetCol = cursorPos[0];
			}
		} else if (isKeyDown(GameCanvas.KEY_NUM9)) {
			targetRow = cursorPos[1] + 1;
			if ((cursorPos[1] & 1) == 0) {
				targetCol = cursorPos[0] + 1;
			} else {
				targetCol = cursorPos[0];
			}
		} else if (isKeyDown(-6)) {
			if (canUndo()) {
				GameCanvas.hudSprites[0].setAnimation(1, false);
			}
			undoMove();
			if (canUndo()) {
				GameCanvas.showText(8, 5);
			} else {
				GameCanvas.showText(-1, 5);
			}
		} else if (isKeyDown(-7)) {
			openMenu();
		}
		// 65535 means no move was requested. Off-board targets read as 0 from getCell, so they
		// fail the 0x40 test and the cursor stays put.
		if (targetRow != 65535 && targetCol != 65535) {
			if ((getCell(targetRow, targetCol) & 0x40) == 0x40) {
				cursorPos[0] = targetCol;
				cursorPos[1] = targetRow;
			} else {
				if (colShift != 0 && (getCell(targetRow, targetCol + colShift) & 0x40) == 0x40) {
					cursorPos[0] = targetCol + colShift;
					cursorPos[1] = targetRow;
				}
			}
		}
	}


	/**
	 * Moves on to the result check only after the flip animation started by tapCell has counted
	 * down.
	 */
	private void finishDelay() {
		if (actionDelay <= 0) {
			screenMode = 2;
		}
	}


	/**
	 * A stage is cleared when every playable cell has a zero counter and bit 0 clear. Cleared with
	 * moves left or exactly used gives a win (kind 0, mode 8). Cleared over budget gives the
	 * lesser result (kind 1, mode 7). Not cleared with moveBalance at -10 or below is a loss (kind
	 * 2, mode 5). Otherwise play continues.
	 */
	private void checkStageResult() {
		int allClear = 1;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 7; col++) {
				short value = board[row][col];
				if ((value & 0x40) != 0) {
					if ((value & 0x30) != 0 || (value & 1) == 1) {
						allClear = 0;
					}
				}
			}
		}
		if (allClear == 1) {
			GameCanvas.showText(-1, -1);
			if (getResultTier() == 3) {
				resultKind = 0;
				screenMode = 8;
				frameCount = 0;
				failed = false;
				GameCanvas.playSound(5, false);
				showResultScreen(1);
			} else if (getResultTier() == 0) {
				resultKind = 0;
				screenMode = 8;
				frameCount = 0;
				failed = false;
				GameCanvas.playSound(5, false);
				showResultScreen(1);
			} else {
				resultKind = 1;
				screenMode = 7;
				frameCount = 0;
				failed = false;
				GameCanvas.playSound(3, false);
				showResultScreen(0);
			}
		} else if (getResultTier() == 2) {
			resultKind = 2;
			screenMode = 5;
			frameCount = 0;
			GameCanvas.showText(-1, -1);
			failed = false;
			GameCanvas.playSound(4, false);
			showResultScreen(2);
		} else {
			screenMode = 0;
		}
	}


	/**
	 * Result screen for a full win. Text is hidden on the first frame and the prompt appears at
	 * frame 45. After that, a confirm key sets mode 13, which saves the progress and leaves the
	 * stage.
	 */
	private void tickWinScreen() {
		if (frameCount == 0) {
			GameCanvas.showText(-1, -1);
		} else if (frameCount == 45) {
			GameCanvas.showText(0, -1);
		} else if (45 < frameCount && (isKeyDown(GameCanvas.FIRE) || isKeyDown(-6))) {
			screenMode = 13;
			GameCanvas.showText(-1, -1);
		}
		GameCanvas.refreshScreen();
		frameCount++;
	}


	private void tickOverBudgetScreen() {
		if (frameCount == 0) {
			GameCanvas.showText(-1, -1);
		} else if (frameCount == 45) {
			GameCanvas.showText(0, -1);
		} else if (45 < frameCount && (isKeyDown(GameCanvas.FIRE) || isKeyDown(-6))) {
			screenMode = 13;
			GameCanvas.showText(-1, -1);
		}
		GameCanvas.refreshScreen();
		frameCount++;
	}


	/**
	 * Loss screen: on confirm it goes to mode 10, which leaves the puzzle without calling
	 * recordResult, so no progress is recorded.
	 */
	private void tickLossScreen() {
		if (frameCount == 0) {
			GameCanvas.showText(-1, -1);
		} else if (frameCount == 45) {
			GameCanvas.showText(0, -1);
		} else if (45 < frameCount && (isKeyDown(GameCanvas.FIRE) || isKeyDown(-6))) {
			screenMode = 10;
			resultKind = 2;
		}
		GameCanvas.refreshScreen();
		frameCount++;
	}


	/**
	 * Clears the animation log and then applies placeCell to the six neighbours: left and right
	 * with direction 0, below with 1 or 2, and above with 4 or 5. Which diagonal columns count as
	 * neighbours depends on rowOffset. Rows outside 0 to 8 return early, after the log has been
	 * cleared.
	 */
	private void markNeighbors(int row, int col) {
		int parity = rowOffset(row);
		for (int k = 0; k < 8; k++) {
			affectedCells[k] = -1;
			affectedModes[k] = -1;
		}
		if (row < 0 || 9 <= row) {
			return;
		}
		if (col + 1 < 7) {
			touchNeighbor(row, col + 1, 0, 0);
		}
		if (col != 0) {
			touchNeighbor(row, col - 1, 0, 0);
		}
		if (parity == 0) {
			touchNeighbor(row + 1, col, 1, 0);
			if (col != 0) {
				touchNeighbor(row + 1, col - 1, 2, 0);
			}
		} else {
			touchNeighbor(row + 1, col, 2, 0);
			if (col + 1 < 7) {
				touchNeighbor(row + 1, col + 1, 1, 0);
			}
		}
		if (parity == 0) {
			touchNeighbor(row - 1, col, 5, 0);
			if (col != 0) {
				touchNeighbor(row - 1, col - 1, 4, 0);
			}
		} else {
			touchNeighbor(row - 1, col, 4, 0);
			if (col + 1 < 7) {
				touchNeighbor(row - 1, col + 1, 5, 0);
			}
		}
	}


	private void markAround(int row, int col) {
		markNeighbors(row, col);
	}


	/**
	 * Taps the cell and, only if it was playable, charges or refunds a move through adjustBalance;
	 * taps on empty cells cost nothing.
	 */
	private short touchCell(int row, int col, int mode) {
		short result = rotateCell(row, col);
		if ((result & 0x40) == 0) {
			return result;
		}
		hitIndex = -1;
		adjustBalance(mode);
		return result;
	}


	/**
	 * Returns 1 when the neighbour was not playable or still had a counter before the change, and
	 * 0 for a plain playable cell; callers here ignore the result.
	 */
	private int touchNeighbor(int row, int col, int mode, int extra) {
		short value = placeCell(row, col, mode);
		if ((value & 0x40) == 0) {
			return 1;
		}
		if ((value & 0x30) != 0) {
			return 1;
		}
		return 0;
	}


	private void setBalance(int balance) {
		moveBalance = balance;
	}


	/**
	 * Mode 0 is a move and spends one; any other mode is an undo and gives one back.
	 */
	private void adjustBalance(int mode) {
		if (mode == 0) {
			moveBalance--;
		} else {
			moveBalance++;
		}
		if (mode == 0) {
			if (moveBalance == -8) {
				failed = true;
			}
		} else if (moveBalance == -7) {
			failed = false;
		}
	}


	/**
	 * Maps the move balance to a tier: positive gives 3, zero gives 0, -1 to -9 gives 1, and -10
	 * or lower gives 2. Example: a balance of -4 gives tier 1.
	 */
	private int getResultTier() {
		if (moveBalance > 0) {
			return 3;
		}
		if (moveBalance == 0) {
			return 0;
		}
		if (moveBalance > -10) {
			return 1;
		}
		return 2;
	}


	/**
	 * A tap flips the cell itself and its neighbours, then sets a two-frame animation; the
	 * neighbour pass also refills affectedCells for drawBoard.
	 */
	private void tapCell(int row, int col, int mode) {
		if ((touchCell(row, col, mode) & 0x30) != 0) {
			markAround(row, col);
		} else {
			markNeighbors(row, col);
		}
		actionDelay = 2;
	}


	private void updateView() {
		if (undoTop < 0) {
			GameCanvas.showText(-1, -1);
			return;
		}
		GameCanvas.showText(-1, -1);
	}


	/**
	 * Walkthrough render. It re-bakes the glow when GameCanvas.boardDirty is set, draws the board
	 * and the highlighted HUD, and adds the message box on the steps that wait for a confirm key.
	 */
	public final void renderTutorial(Graphics g) {
		if (GameCanvas.boardDirty) {
			drawCellGlow(GameCanvas.backgroundImage.getGraphics(), 50, GameCanvas.screenHeight - 50 - 24);
		}
		GameCanvas.drawBackdrop(g);
		drawBoard(g, 50, GameCanvas.screenHeight - 50 - 24);
		drawHighlights(g);
		switch (scriptStep) {
			case 1:
			case 3:
			case 5:
			case 9:
			case 13:
			case 18:
			case 22:
			case 26:
				drawMessageBox(g);
				break;
			default:
				break;
		}
	}


	public final void clearCursor() {
		for (int k = 0; k < 5; k++) {
			cursorPos[k] = 0;
		}
	}


	/**
	 * Sets up the scripted walkthrough on the fixed tileFlags layout with a budget of 2 moves.
	 * Unlike startStage it does not read the stage file, and the cursor stays hidden until step 0
	 * runs.
	 */
	public final void startTutorial() {
		scriptStep = 0;
		showHints = true;
		showCursor = false;
		moveBudget = 2;
		setBalance(getMoveBudget());
		turnParity = 1;
		GameCanvas.sprites[1].setAnimation(0, true);
		for (int row = 0; row < 9; row++) {
			System.arraycopy(tileFlags[row], 0, board[row], 0, 7);
		}
		computeBoardSize();
		renderFrame(true);
		GameCanvas.sprites[9].setAnimation(14 + Math.abs(GameCanvas.random.nextInt()) % 3, true);
		GameCanvas.sprites[9].setRestart(0, true);
		GameCanvas.hudSprites[0].setAnimation(1, false);
		GameCanvas.hudSprites[0].stop();
		GameCanvas.hudSprites[1].setAnimation(0, true);
		GameCanvas.markStart();
		updateStats();
		GameCanvas.showText(0, 3);
	}


	/**
	 * Walkthrough state machine, driven once per frame. While actionDelay is nonzero the script
	 * pauses so a flip can finish. Message steps wait for confirm through advanceOnSelect, which
	 * advances scriptStep. Timed steps count stepTimer and move or tap the cursor at fixed frames.
	 * The exit key can leave at any step.
	 */
	public final void updateTutorial() {
		if (isKeyDown(-7)) {
			renderFrame(false);
			GameCanvas.playSound(0, true);
			GameCanvas.instance.startLevel(0);
		}

		GameCanvas.sprites[9].advance();

		if (actionDelay != 0) {
			actionDelay--;
		} else {
			switch (scriptStep) {
				case 0:
					clearCursor();
					cursorPos[0] = 1;
					cursorPos[1] = 2;
					scriptStep++;
					showMessage(GameCanvas.getText(10, 0));
					stepTimer = 0;
					showCursor = true;
					GameCanvas.resetKey();
					GameCanvas.showText(0, 3);
					break;
				case 1:
					if (advanceOnSelect()) {
						GameCanvas.showText(-1, 3);
					}
					break;
				case 2:
					// The test reads the value before the increment, so the step advances on the
					// 14th frame of waiting.
					if (12 < stepTimer++) {
						stepTimer = 0;
						scriptStep++;
						GameCanvas.resetKey();
						showMessage(GameCanvas.getText(10, 1));
						GameCanvas.showText(0, 3);
					}
					break;
				case 3:
					if (advanceOnSelect()) {
						GameCanvas.showText(-1, 3);
					}
					break;
				case 4:
					if (12 < stepTimer++) {
						stepTimer = 0;
						scriptStep++;
						GameCanvas.resetKey();
						showMessage(GameCanvas.getText(10, 2));
						GameCanvas.showText(0, 3);
					}
					break;
				case 5:
					if (advanceOnSelect()) {
						GameCanvas.showText(-1, 3);
						GameCanvas.markStart();
					}
					break;
				case 6:
					updateStats();
					if (120 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
						break;
					}
					// Moves the cursor four rows down and then two columns right, one move every
					// 15 frames.
					switch (stepTimer) {
						case 20:
						case 35:
						case 50:
						case 65:
							cursorPos[1]++;
							break;
						case 80:
						case 95:
							cursorPos[0]++;
							break;
						default:
							break;
					}
					break;
				case 7:
					scriptStep++;
					break;
				case 8:
					turnParity = 1;
					scriptStep++;
					GameCanvas.resetKey();
					showMessage(GameCanvas.getText(10, 3));
					stepTimer = 0;
					GameCanvas.showText(0, 3);
					GameCanvas.markPause();
					break;
				case 9:
					if (advanceOnSelect()) {
						GameCanvas.showText(-1, 3);
						GameCanvas.markResume();
					}
					break;
				case 10:
					updateStats();
					if (60 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
						break;
					}
					// Taps the same cell twice, 20 frames apart, so the second tap undoes the
					// first flip.
					switch (stepTimer) {
						case 20:
						case 40:
							tapCell(cursorPos[1], cursorPos[0], 0);
							GameCanvas.hudSprites[0].setAnimation(1, false);
							break;
						default:
							break;
					}
					break;
				case 11:
					scriptStep++;
					break;
				case 12:
					turnParity = 1;
					scriptStep++;
					GameCanvas.resetKey();
					showMessage(GameCanvas.getText(10, 4));
					stepTimer = 0;
					GameCanvas.showText(0, 3);
					GameCanvas.markPause();
					break;
				case 13:
					if (advanceOnSelect()) {
						GameCanvas.showText(-1, 3);
						GameCanvas.markResume();
					}
					break;
				case 14:
					updateStats();
					if (140 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
						break;
					}
					// Taps, walks back up four rows and left two columns, and taps again at frame
					// 125.
					switch (stepTimer) {
						case 20:
							tapCell(cursorPos[1], cursorPos[0], 0);
							GameCanvas.hudSprites[0].setAnimation(1, false);
							break;
						case 35:
						case 50:
						case 65:
						case 80:
							cursorPos[1]--;
							break;
						case 95:
						case 110:
							cursorPos[0]--;
							break;
						case 125:
							tapCell(cursorPos[1], cursorPos[0], 0);
							GameCanvas.hudSprites[0].setAnimation(1, false);
							break;
						default:
							break;
					}
					break;
				case 15:
					scriptStep++;
					break;
				case 16:
					if (30 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
					}
					break;
				case 17:
					highlightMoves = false;
					highlightTime = false;
					showMessage(GameCanvas.getText(10, 5));
					scriptStep++;
					stepTimer = 0;
					GameCanvas.resetKey();
					GameCanvas.showText(0, 3);
					GameCanvas.markPause();
					break;
				case 18:
					if (advanceOnSelect()) {
						// Confirming jumps to step 21, which skips the timed flashing of steps 19
						// and 20.
						scriptStep = 21;
						GameCanvas.showText(-1, 3);
						GameCanvas.markResume();
						break;
					}
					stepTimer++;
					// The flag is on for five frames and off for five, since stepTimer / 5
					// alternates between even and odd.
					if (0 == (stepTimer / 5) % 2) {
						highlightMoves = true;
						break;
					}
					highlightMoves = false;
					break;
				case 19:
					updateStats();
					if (40 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
						break;
					}
					if (0 == (stepTimer / 5) % 2) {
						highlightMoves = true;
						break;
					}
					highlightMoves = false;
					break;
				case 20:
					scriptStep++;
					break;
				case 21:
					showMessage(GameCanvas.getText(10, 6));
					highlightMoves = false;
					highlightTime = false;
					scriptStep++;
					stepTimer = 0;
					GameCanvas.resetKey();
					GameCanvas.showText(0, 3);
					GameCanvas.markPause();
					break;
				case 22:
					if (advanceOnSelect()) {
						// Confirming jumps to step 25, which skips steps 23 and 24.
						scriptStep = 25;
						GameCanvas.showText(-1, 3);
						GameCanvas.markResume();
						break;
					}
					stepTimer++;
					if (0 == (stepTimer / 5) % 2) {
						highlightTime = true;
						break;
					}
					highlightTime = false;
					break;
				case 23:
					updateStats();
					if (40 < stepTimer++) {
						scriptStep++;
						stepTimer = 0;
						break;
					}
					if (0 == (stepTimer / 5) % 2) {
						highlightTime = true;
						break;
					}
					highlightTime = false;
					break;
				case 24:
					scriptStep++;
					break;
				case 25:
					showMessage(GameCanvas.getText(10, 7));
					highlightMoves = false;
					highlightTime = false;
					scriptStep++;
					GameCanvas.resetKey();
					GameCanvas.showText(0, 3);
					GameCanvas.markPause();
					break;
				case 26:
					advanceOnSelect();
					break;
				case 27:
					renderFrame(false);
					GameCanvas.playSound(0, true);
					GameCanvas.instance.startLevel(0);
					break;
				default:
					break;
			}
		}
		GameCanvas.sprites[1].advance();
	}


	public static final void drawSprite(Graphics g, Image image, int x, int y, int frameX, int frameY, int width, int height, int anchor) {
		GameCanvas.drawClipped(g, image, x, y, frameX, frameY, width, height, anchor);
	}

	public static final void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
		GameCanvas.drawImageAt(g, image, x, y, anchor);
	}


	/**
	 * Turns a result kind into a stage progress write: kind 0 stores state 3, kind 1 stores state
	 * 2, and kind 2 only saves (mode 1). The return value is not used by the callers here.
	 */
	private int recordResult(int stage, int kind) {
		switch (kind) {
			case 0:
				recordStage(stage, 3);
				return 0;
			case 1:
				recordStage(stage, 2);
				return 1;
			case 2:
				recordStage(stage, 1);
				return 2;
			case 5:
				return 3;
			default:
				return 2;
		}
	}


	/**
	 * Per-frame puzzle update. actionDelay counts down every frame whatever the mode, which is
	 * what lets mode 1 move on. Leaving modes 13, 10 and 12 are handled before the mode switch.
	 */
	public final void updatePuzzle() {
		GameCanvas.tick();
		int stage = stageIndex;
		if (actionDelay != 0) {
			actionDelay--;
		}
		// Stores the outcome for the current stage and picks the next level. In demo mode, four or
		// more stages in state 2 or 3 lead to level 14, and otherwise to level 8.
		if (screenMode == 13) {
			renderFrame(false);
			recordResult(stage, resultKind);
			if (GameCanvas.demoMode) {
				int good = 0;
				for (int row = 0; row < 10; row++) {
					for (int col = 0; col < 10; col++) {
						switch (getCellState((row * 10) + col)) {
							case 2:
								good++;
								break;
							case 3:
								good++;
								break;
							default:
								break;
						}
					}
				}
				if (4 <= good) {
					GameCanvas.instance.startLevel(14);
					GameCanvas.playSound(0, true);
					GameCanvas.requestFullRepaint(true);
				} else {
					GameCanvas.instance.startLevel(8);
					GameCanvas.playSound(1, true);
					GameCanvas.requestFullRepaint(true);
				}
				return;
			}
			GameCanvas.instance.startLevel(8);
			GameCanvas.playSound(1, true);
			GameCanvas.requestFullRepaint(true);
			return;
		}
		if (screenMode == 10) {
			GameCanvas.instance.startLevel(8);
			GameCanvas.playSound(1, true);
			GameCanvas.requestFullRepaint(true);
		} else if (screenMode == 12) {
			renderFrame(false);
			recordResult(stage, resultKind);
			GameCanvas.instance.startLevel(0);
			GameCanvas.playSound(0, true);
			GameCanvas.requestFullRepaint(true);
			return;
		}
		switch (screenMode) {
			case 0:
				handleInput();
				updateStats();
				break;
			case 1:
				finishDelay();
				break;
			case 2:
				checkStageResult();
				break;
			case 3:
				updateMenu();
				break;
			case 4:
				GameCanvas.markResume();
				openMenu();
				break;
			case 5:
				tickLossScreen();
				break;
			case 7:
				tickOverBudgetScreen();
				break;
			case 8:
			case 9:
				tickWinScreen();
				break;
			default:
				break;
		}
		GameCanvas.sprites[1].advance();
		GMIDlet.decrementCooldown();
	}


	/**
	 * Pausing is honoured only during input or animation; mode 4 makes the next update reopen the
	 * menu.
	 */
	public final void pauseGame() {
		if (0 == screenMode || 1 == screenMode) {
			screenMode = 4;
			GameCanvas.markPause();
		}
	}


	/**
	 * Modes 10 and 13 draw nothing because the level is about to change. Every other mode draws
	 * the board and HUD, then the menu, the result overlay once 45 frames have passed, or the
	 * default overlay.
	 */
	public final void renderPuzzle(Graphics g) {
		switch (screenMode) {
			case 10:
			case 13:
				return;
			default:
				GameCanvas.drawBackdrop(g);
				GameCanvas.drawHud(g);
				drawStats(g);
				drawBoard(g, 50, GameCanvas.screenHeight - 50 - 24);
				switch (screenMode) {
					case 3:
						renderMenu(g);
						return;
					case 4:
						return;
					case 5:
					case 7:
					case 8:
					case 9:
						if (45 <= frameCount) {
							renderResult(g, screenMode);
							return;
						}
						break;
					default:
						drawFrameOverlay(g, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 10);
						break;
				}
				return;
		}
	}


	/**
	 * Picks one of five messages for the kind (two in demo mode) from text group 13 at index kind
	 * * 5 + r, and fills in the slot name. The text box sits at the bottom of the available space.
	 * Example: at screen height 220 the box is 116 pixels tall and shrinks to fit shorter text.
	 */
	private void showResultScreen(int kind) {
		showCursor = false;
		Random random = new Random();
		int range = 5;
		if (GameCanvas.demoMode) {
			range = 2;
		}
		GameCanvas.requestFullRepaint(false);
		String message = GameCanvas.replaceMarker(GameCanvas.getText(13, Math.abs(random.nextInt() % range) + (kind * 5)), GMIDlet.slotNames[userIndex]);
		GameCanvas.wrapText(GameCanvas.font, message, GameCanvas.screenWidth - 40);
		GameCanvas.scrollOffset = 0;
		// Negative on screens taller than 220 pixels; it enlarges the box there.
		GameCanvas.textOffsetY = (220 - GameCanvas.screenHeight) / 2;
		GameCanvas.textBoxHeight = (GameCanvas.screenHeight - 82) - 22 + GameCanvas.textOffsetY;
		GameCanvas.textBoxY = 6;
		GameCanvas.textLineSpacing = 35;
		GameCanvas.textHeight = (GameCanvas.getWrappedLines().length * (GameCanvas.charHeight(GameCanvas.font) + 1)) + GameCanvas.textLineSpacing;
		if (GameCanvas.textHeight < GameCanvas.textBoxHeight) {
			GameCanvas.textBoxY += GameCanvas.textBoxHeight - GameCanvas.textHeight;
			GameCanvas.textBoxHeight = GameCanvas.textHeight;
		}
		switch (kind) {
			case 0:
				GameCanvas.sprites[9].setAnimation(1 + (Math.abs(GameCanvas.random.nextInt()) % 5), false);
				GameCanvas.sprites[9].setRestart(0, true);
				GameCanvas.sprites[11].setAnimation(2, false);
				GameCanvas.sprites[11].setRestart(3, true);
				return;
			case 1:
				GameCanvas.sprites[9].setAnimation(6 + (Math.abs(GameCanvas.random.nextInt()) % 5), false);
				GameCanvas.sprites[9].setRestart(0, true);
				GameCanvas.sprites[11].setAnimation(0, false);
				GameCanvas.sprites[11].setRestart(1, true);
				return;
			case 2:
				GameCanvas.sprites[9].setAnimation(11 + (Math.abs(GameCanvas.random.nextInt()) % 3), false);
				GameCanvas.sprites[9].setRestart(0, true);
				GameCanvas.sprites[11].setAnimation(6, false);
				GameCanvas.sprites[11].setRestart(6, true);
				break;
			default:
				break;
		}
	}


	private void renderResult(Graphics g, int mode) {
		drawMessageBox(g);
		GameCanvas.sprites[9].advance();
		GameCanvas.sprites[11].advance();
		switch (mode) {
			case 5:
				GameCanvas.sprites[11].drawAt(g, GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17);
				GameCanvas.setFontStyle(GameCanvas.font, 1);
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.getText(3, 6), GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17, 3);
				break;
			case 7:
				GameCanvas.setFontStyle(GameCanvas.font, 1);
				GameCanvas.sprites[11].drawAt(g, GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17);
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.getText(3, 5), GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17, 3);
				return;
			case 8:
			case 9:
				GameCanvas.setFontStyle(GameCanvas.font, 1);
				GameCanvas.sprites[11].drawAt(g, GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17);
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.getText(3, 4), GameCanvas.screenWidth / 2, GameCanvas.textBoxY + 17, 3);
				return;
			default:
				break;
		}
	}


	/**
	 * Time bar percent. The full span is budget * 475 points (budget * 100 plus 25 per second for
	 * budget * 15 seconds). Example: with a budget of 4 the span is 1900, and at 20 seconds the
	 * bar is 10000 / 1900 = 5, then 5 * (1900 - 500) / 100 = 70. Because of the integer division a
	 * bar is at most 95 once time is running.
	 */
	private int calcTimePercent() {
		int seconds = (int) (GameCanvas.elapsedMillis() / 1000L);
		int budget = getMoveBudget();
		int timeTotal = budget * 15;
		int timeBase = budget * 100;
		if (seconds <= 0) {
			return 100;
		}
		return 10000 / (timeTotal * 25 + timeBase) * Math.max(0, timeBase + timeTotal * 25 - seconds * 25) / 100;
	}


	/**
	 * True while elapsed seconds stay within budget * 15, the free period before the time bonus
	 * starts to fall.
	 */
	private boolean isTimeLeft() {
		int seconds = (int) (GameCanvas.elapsedMillis() / 1000L);
		int budget = getMoveBudget();
		if (0 <= (budget * 15) - seconds) {
			return true;
		}
		return false;
	}


	/**
	 * Position of the time bar marker. The terms cancel to timeBase over the full span, for
	 * example 5 * 400 / 100 = 20 for a budget of 4.
	 */
	private int calcTimeBarMark() {
		int budget = getMoveBudget();
		int timeTotal = budget * 15;
		int timeBase = budget * 100;
		return 10000 / (timeTotal * 25 + timeBase) * Math.max(0, timeBase + timeTotal * 25 - timeTotal * 25) / 100;
	}


	/**
	 * Maps the balance onto the range from -10 up to the budget. Example: with a budget of 4 and a
	 * balance of 1, the result is 714 * 11 / 100 = 78; a full balance returns exactly 100.
	 */
	private int calcMovesPercent() {
		if (moveBalance + 10 == getMoveBudget() + 10) {
			return 100;
		}
		return ((10000 / (getMoveBudget() + 10)) * (moveBalance + 10)) / 100;
	}


	private boolean hasMovesLeft() {
		if (0 <= moveBalance) {
			return true;
		}
		return false;
	}


	/**
	 * Marker where the balance reaches zero, that is 10 steps out of budget + 10, for example 71
	 * with a budget of 4.
	 */
	private int calcMovesBarMark() {
		return ((10000 / (getMoveBudget() + 10)) * 10) / 100;
	}


	/**
	 * Recomputes the score: 2000 points minus 190 per move over budget, at least 100, plus a time
	 * bonus of budget * 100 that loses 25 per second after budget * 15 seconds. Example: with a
	 * budget of 4, two moves over and 70 seconds, the score is 1620 + 150 = 1770.
	 */
	private void updateStats() {
		int seconds = (int) (GameCanvas.elapsedMillis() / 1000L);
		int budget = getMoveBudget();
		int movePenalty = -Math.min(0, moveBalance);
		int timeBase = budget * 100;
		int timeTotal = budget * 15;
		int movePoints = Math.max(100, 2000 - (movePenalty * 190));
		int timeLeft = Math.max(0, timeBase - (Math.max(0, seconds - timeTotal) * 25));
		int total = movePoints + timeLeft;
		maxPoints = movePoints;
		timePoints = timeLeft;
		totalPoints = total;
		movesPercent = calcMovesPercent();
		timePercent = calcTimePercent();
		movesOk = hasMovesLeft();
		timeOk = isTimeLeft();
		GameCanvas.hudSprites[0].advance();
		if (0 < timePoints) {
			GameCanvas.hudSprites[1].advance();
		}
	}


	/**
	 * Draws a 62-pixel bar from 29 two-pixel segments that fills from the right. A segment is
	 * filled when stroke >= 59 - i. Example: at 50 percent the stroke is 31, so segments from i =
	 * 28 onward are filled. The left cap uses okFrame only when the bar is full. The marker image
	 * goes at the first segment whose threshold is below markPercent's stroke.
	 */
	private void drawBar(Graphics g, int x, int y, int percent, int okFrame, int markPercent) {
		int stroke = 62 * percent / 100;
		int pos = x;
		int filled = 0;
		if (100 == percent) {
			GameCanvas.sprites[6].drawFrame(g, okFrame, 0, pos, y);
			filled = 1;
		} else {
			GameCanvas.sprites[6].drawFrame(g, 3, 0, pos, y);
		}
		pos += 3;
		for (int i = 0; i < 57; i += 2) {
			if (stroke < 62 - (i + 3)) {
				GameCanvas.sprites[6].drawFrame(g, 3, 1, pos, y);
			} else if (filled != 0) {
				GameCanvas.sprites[6].drawFrame(g, okFrame, 2, pos, y);
			} else {
				GameCanvas.sprites[6].drawFrame(g, okFrame, 1, pos, y);
				filled = 1;
			}
			pos += 2;
		}
		if (stroke == 0) {
			GameCanvas.sprites[6].drawFrame(g, 3, 2, pos, y);
		} else {
			GameCanvas.sprites[6].drawFrame(g, okFrame, 3, pos, y);
		}
		int markStroke = 62 * markPercent / 100;
		int markPos = x + 3;
		for (int i = 0; i < 57; i += 2) {
			if (62 - (i + 3) < markStroke) {
				GameCanvas.drawImageAt(g, GameCanvas.images[26], markPos, y - 1, 20);
				return;
			}
			markPos += 2;
		}
	}


	/**
	 * Paints three panels and a frame taken from uiRects, measured from the right screen edge;
	 * renderFrame bakes these into the background.
	 */
	private void drawButtons(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(GameCanvas.screenWidth - uiRects[9][0], uiRects[9][1], uiRects[9][2], uiRects[9][3]);
		g.setColor(0xFFFFFF);
		g.fillRect(GameCanvas.screenWidth - uiRects[10][0], uiRects[10][1], uiRects[10][2], uiRects[10][3]);
		g.setColor(0xFFFFFF);
		g.fillRect(GameCanvas.screenWidth - uiRects[11][0], uiRects[11][1], uiRects[11][2], uiRects[11][3]);
		GameCanvas.sprites[0].drawFrame(g, 0, 0, GameCanvas.screenWidth - uiRects[12][0], uiRects[12][1]);
	}


	/**
	 * Draws the moves and time bars with their markers, the two animated icons and the score line:
	 * balance, move points, time points and total.
	 */
	private void drawStats(Graphics g) {
		drawBar(g, uiRects[13][0] + GameCanvas.hudOffsetX, uiRects[13][1], movesPercent, movesOk ? 0 : 1, calcMovesBarMark());
		drawBar(g, uiRects[14][0] + GameCanvas.hudOffsetX, uiRects[14][1], timePercent, timeOk ? 2 : 1, calcTimeBarMark());
		GameCanvas.hudSprites[0].drawAt(g, uiRects[1][0] + GameCanvas.hudOffsetX, uiRects[1][1]);
		GameCanvas.hudSprites[1].drawAt(g, uiRects[3][0] + GameCanvas.hudOffsetX, uiRects[3][1]);
		GameCanvas.setFontStyle(GameCanvas.font, 1);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(moveBalance), uiRects[0][0] + GameCanvas.hudOffsetX, uiRects[0][1], uiRects[0][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(maxPoints), uiRects[2][0] + GameCanvas.hudOffsetX, uiRects[2][1], uiRects[2][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(timePoints), uiRects[5][0] + GameCanvas.hudOffsetX, uiRects[5][1], uiRects[5][2]);
		GameCanvas.drawString(GameCanvas.font, g, "=", uiRects[6][0] + GameCanvas.hudOffsetX, uiRects[6][1], uiRects[6][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(totalPoints), uiRects[7][0] + GameCanvas.hudOffsetX, uiRects[7][1], uiRects[7][2]);
	}


	/**
	 * Same drawing as drawButtons followed by drawStats, except that panels 9 and 10 take another
	 * colour while highlightMoves or highlightTime is set.
	 */
	private void drawHighlights(Graphics g) {
		if (highlightMoves) {
			g.setColor(0xFEB703);
		} else {
			g.setColor(0xFFFFFF);
		}
		g.fillRect(GameCanvas.screenWidth - uiRects[9][0], uiRects[9][1], uiRects[9][2], uiRects[9][3]);
		if (highlightTime) {
			g.setColor(0xFEB703);
		} else {
			g.setColor(0xFFFFFF);
		}
		g.fillRect(GameCanvas.screenWidth - uiRects[10][0], uiRects[10][1], uiRects[10][2], uiRects[10][3]);
		g.setColor(0xFFFFFF);
		g.fillRect(GameCanvas.screenWidth - uiRects[11][0], uiRects[11][1], uiRects[11][2], uiRects[11][3]);
		GameCanvas.sprites[0].drawFrame(g, 0, 0, GameCanvas.screenWidth - uiRects[12][0], uiRects[12][1]);
		drawBar(g, uiRects[13][0] + GameCanvas.hudOffsetX, uiRects[13][1], movesPercent, movesOk ? 0 : 1, calcMovesBarMark());
		drawBar(g, uiRects[14][0] + GameCanvas.hudOffsetX, uiRects[14][1], timePercent, timeOk ? 2 : 1, calcTimeBarMark());
		GameCanvas.hudSprites[0].drawAt(g, uiRects[1][0] + GameCanvas.hudOffsetX, uiRects[1][1]);
		GameCanvas.hudSprites[1].drawAt(g, uiRects[3][0] + GameCanvas.hudOffsetX, uiRects[3][1]);
		GameCanvas.setFontStyle(GameCanvas.font, 1);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(moveBalance), uiRects[0][0] + GameCanvas.hudOffsetX, uiRects[0][1], uiRects[0][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(maxPoints), uiRects[2][0] + GameCanvas.hudOffsetX, uiRects[2][1], uiRects[2][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(timePoints), uiRects[5][0] + GameCanvas.hudOffsetX, uiRects[5][1], uiRects[5][2]);
		GameCanvas.drawString(GameCanvas.font, g, "=", uiRects[6][0] + GameCanvas.hudOffsetX, uiRects[6][1], uiRects[6][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(totalPoints), uiRects[7][0] + GameCanvas.hudOffsetX, uiRects[7][1], uiRects[7][2]);
	}


	/**
	 * boardWidth is 17 times (rightmost playable column + 1) over all rows, for example 119 when
	 * column 6 is used. The height is fixed at 117 for nine rows spaced 13 apart.
	 */
	private void computeBoardSize() {
		boardWidth = 0;
		boardHeight = 0;
		for (int row = 0; row < 9; row++) {
			int x = 0;
			for (int col = 0; col < 7; col++) {
				short value = board[row][col];
				x += 17;
				if ((value & 0x40) != 0) {
					boardWidth = Math.max(boardWidth, x);
				}
			}
		}
		boardHeight = 117;
	}


	/**
	 * Draws each playable cell at 16 by 13 pixel spacing, shifting offset rows by 8. The face
	 * picks the source column: bit 0 set uses x 0, clear uses x 17. Cells logged in affectedCells
	 * draw animation frames instead while actionDelay runs. The cursor and, when enabled, the hint
	 * sprite are drawn last.
	 */
	private void drawBoard(Graphics g, int areaTop, int areaHeight) {
		int boardX = ((GameCanvas.screenWidth - boardWidth) / 2) - 8;
		// The board is centred vertically in the area above the HUD but never placed above y = 40.
		// Example: at screen height 220, (146 - 117) / 2 + 50 = 64.
		int boardY = Math.max(((areaHeight - boardHeight) / 2) + areaTop, 40);
		for (int row = 0; row < 9; row++) {
			int rowX = boardX;
			if (rowOffset(row) == 1) {
				rowX += 8;
			}
			for (int col = 0; col < 7; col++) {
				int index = -1;
				if (actionDelay != 0) {
					for (int k = 0; k < 8; k++) {
						if (affectedCells[k] == row * 7 + col) {
							index = k;
							break;
						}
					}
				}
				short tile = board[row][col];
				if ((tile & 0x40) != 0) {
					// 1 when bit 0 is clear and 0 when it is set; it selects both the still image
					// and the animation row.
					int reverse = (tile & 1) + 1 & 1;
					if (index == -1) {
						drawSprite(g, GameCanvas.images[2], rowX + col * 16, boardY + row * 13, reverse * 17, 0, 17, 17, 20);
					} else if (affectedModes[index] == 0 || affectedModes[index] == 3) {
						GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[reverse][actionDelay - 1], rowX + col * 16, boardY + row * 13);
					} else if (affectedModes[index] == 2 || affectedModes[index] == 5) {
						GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[reverse][actionDelay - 1] + 4, rowX + col * 16, boardY + row * 13);
					} else if (affectedModes[index] == 1 || affectedModes[index] == 4) {
						GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[reverse][actionDelay - 1] + 8, rowX + col * 16, boardY + row * 13);
					}
				}
			}
		}
		int cursorX = boardX;
		if (rowOffset(cursorPos[1]) == 1) {
			cursorX += 8;
		}
		if (showCursor) {
			drawSprite(g, GameCanvas.images[2], cursorX + cursorPos[0] * 16, boardY + cursorPos[1] * 13, 34, 0, 17, 17, 20);
			if (GMIDlet.slotHints[userIndex] || showHints) {
				GameCanvas.sprites[1].drawAt(g, cursorX + cursorPos[0] * 16 + 8, boardY + cursorPos[1] * 13 + 8);
			}
		}
	}


	/**
	 * Bakes a glow under every playable cell in two passes, second frame first, so that the first
	 * frame ends up on top.
	 */
	private void drawCellGlow(Graphics g, int areaTop, int areaHeight) {
		int boardX = ((GameCanvas.screenWidth - boardWidth) / 2) - 8;
		int boardY = Math.max(((areaHeight - boardHeight) / 2) + areaTop, 40);
		for (int i = 1; 0 <= i; i--) {
			for (int row = 0; row < 9; row++) {
				int rowX = boardX;
				if (rowOffset(row) == 1) {
					rowX += 8;
				}
				for (int col = 0; col < 7; col++) {
					if ((board[row][col] & 0x40) != 0) {
						drawSprite(g, GameCanvas.images[12], (rowX + (col * 16)) - 4, (boardY + (row * 13)) - 4, i * 25, 0, 25, 25, 20);
					}
				}
			}
		}
	}


	public final void setUser(int user) {
		userIndex = user;
		GMIDlet.selectedSlot = userIndex;
	}

	private void saveUser() {
		GMIDlet.saveSlot(userIndex);
	}

	/**
	 * Keeps the higher of the current total and the stored score for this slot and stage, then
	 * writes the slot and the shared state.
	 */
	public final void saveScore() {
		GMIDlet.slotScores[userIndex][stageIndex] = Math.max(totalPoints, GMIDlet.slotScores[userIndex][stageIndex]);
		GMIDlet.saveSlot(userIndex);
		GMIDlet.saveState();
	}


	/**
	 * Places walkthrough text in a 70-pixel box near the top. The box shrinks to fit the wrapped
	 * lines, and its top moves down by the space it gives up.
	 */
	private void showMessage(String text) {
		GameCanvas.wrapText(GameCanvas.font, text, GameCanvas.screenWidth - 40);
		GameCanvas.scrollOffset = 0;
		GameCanvas.textOffsetY = (220 - GameCanvas.screenHeight) / 2;
		GameCanvas.textBoxHeight = 70;
		GameCanvas.textBoxY = 50 - Math.min(16, GameCanvas.textOffsetY);
		GameCanvas.textLineSpacing = 0;
		GameCanvas.textHeight = GameCanvas.getWrappedLines().length * (GameCanvas.charHeight(GameCanvas.font) + 1);
		if (GameCanvas.textHeight < GameCanvas.textBoxHeight) {
			GameCanvas.textBoxY += GameCanvas.textBoxHeight - GameCanvas.textHeight;
			GameCanvas.textBoxHeight = GameCanvas.textHeight;
		}
	}


	/**
	 * Consumes either confirm key and advances the script one step; without a key it only
	 * refreshes the screen.
	 */
	private boolean advanceOnSelect() {
		if (!isKeyDown(GameCanvas.FIRE) && !isKeyDown(-6)) {
			GameCanvas.refreshScreen();
			return false;
		}
		scriptStep++;
		return true;
	}


	private boolean isKeyDown(int key) {
		return GameCanvas.consumeKey(key);
	}

	private void drawMessageBox(Graphics g) {
		GameCanvas.drawMessageBox(g);
	}

	private void drawFrameOverlay(Graphics g, int x, int y) {
		GameCanvas.drawOverlay(g);
	}


	/**
	 * Builds the pause menu. With hasLoad cleared, hasContinue alone decides between the
	 * five-entry and four-entry layouts, and entries left out get index -1. It enters mode 3 and
	 * starts the list opening animation, with the icons showing the current volume, music and hint
	 * settings.
	 */
	public final void openMenu() {
		hasLoad = false;
		menuIndex = 0;
		GameCanvas.stopSound();
		if (hasContinue && hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = 2;
			itemSound = 3;
			itemHints = 4;
			itemBack = 5;
			itemCount = 6;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemVolume] = GameCanvas.getText(9, 2);
			menuItems[itemSound] = GameCanvas.getText(9, 3);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		} else if (hasContinue && !hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = 2;
			itemSound = -1;
			itemHints = 3;
			itemBack = 4;
			itemCount = 5;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemVolume] = GameCanvas.getText(9, 2);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		} else if (!hasContinue && !hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = -1;
			itemSound = -1;
			itemHints = 2;
			itemBack = 3;
			itemCount = 4;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		}
		screenMode = 3;
		GameCanvas.showText(0, -1);
		initList(menuItems, menuIndex, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.screenWidth - 80, GameCanvas.screenHeight - 20);
		GameCanvas.markPause();
		GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 6, false);
		if (GMIDlet.musicEnabled) {
			GameCanvas.menuSprites[1].setAnimation(23, false);
		} else {
			GameCanvas.menuSprites[1].setAnimation(22, false);
		}
		if (GMIDlet.slotHints[userIndex]) {
			GameCanvas.menuSprites[2].setAnimation(23, false);
			return;
		}
		GameCanvas.menuSprites[2].setAnimation(22, false);
	}


	/**
	 * Clamps the level to 0 to 5. Level 0 only turns effects off, while other levels set the
	 * player to level * 20 (3 becomes 60) and turn effects on. Nothing changes if there is no
	 * player.
	 */
	public static final void setVolume(int volume) {
		int level = volume;
		if (volume > 5) {
			level = 5;
		}
		if (level < 0) {
			level = 0;
		}
		if (0 == level) {
			GMIDlet.sfxEnabled = false;
			return;
		}
		if (null != GameCanvas.soundPlayer) {
			GameCanvas.soundPlayer.setVolume(level * 20);
			GMIDlet.sfxEnabled = true;
		}
	}


	/**
	 * Menu input for the puzzle. When the list has finished closing, play resumes in mode 0 and
	 * settings are saved. The menu index wraps at both ends before the list animation steps.
	 */
	public final void updateMenu() {
		if (isListIdle()) {
			if (canUndo()) {
				GameCanvas.showText(8, 5);
			} else {
				GameCanvas.showText(-1, 5);
			}
			screenMode = 0;
			saveUser();
			GameCanvas.markResume();
			GMIDlet.saveState();
			GameCanvas.paused = false;
			if (GMIDlet.sfxEnabled) {
				GameCanvas.playLastSound();
			} else {
				GameCanvas.stopSound();
			}
		} else if (isKeyDown(-7)) {
			closeList();
		} else if (isKeyDown(GameCanvas.UP)) {
			menuIndex--;
			if (0 <= menuIndex && (menuIndex == itemVolume || menuIndex == itemSound || menuIndex == itemHints)) {
				GameCanvas.showText(4, -1);
			} else {
				GameCanvas.showText(0, -1);
			}
		} else if (isKeyDown(GameCanvas.DOWN)) {
			menuIndex++;
			if (menuIndex == itemVolume || menuIndex == itemSound || menuIndex == itemHints) {
				GameCanvas.showText(4, -1);
			} else {
				GameCanvas.showText(0, -1);
			}
		} else if (menuIndex == itemNewGame) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				closeList();
			}
		} else if (menuIndex == itemContinue) {
			// Continue restarts the current stage from its stored layout.
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				startStage(stageIndex);
				GameCanvas.paused = false;
			}
		} else if (menuIndex == itemVolume) {
			// Confirm steps the volume up and wraps from 5 to 0, while left and right step it down
			// and up without wrapping.
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				if (GMIDlet.volume < 5) {
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 12, false);
					setVolume(++GMIDlet.volume);
				} else {
					GMIDlet.volume = 0;
					setVolume(GMIDlet.volume);
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 17, false);
				}
			} else if (isKeyDown(GameCanvas.RIGHT)) {
				if (GMIDlet.volume < 5) {
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 12, false);
					setVolume(++GMIDlet.volume);
				}
			} else if (isKeyDown(GameCanvas.LEFT) && 0 < GMIDlet.volume) {
				setVolume(--GMIDlet.volume);
				GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 17, false);
			}
			GameCanvas.menuSprites[0].advance();
		} else if (menuIndex == itemSound) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				GMIDlet.musicEnabled = !GMIDlet.musicEnabled;
				if (GMIDlet.musicEnabled) {
					GameCanvas.menuSprites[1].setAnimation(24, false);
				} else {
					GameCanvas.menuSprites[1].setAnimation(25, false);
				}
			}
			GameCanvas.menuSprites[1].advance();
		} else if (menuIndex == itemHints) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				GMIDlet.slotHints[userIndex] = !GMIDlet.slotHints[userIndex];
				if (GMIDlet.slotHints[userIndex]) {
					GameCanvas.menuSprites[2].setAnimation(24, false);
				} else {
					GameCanvas.menuSprites[2].setAnimation(25, false);
				}
			}
			GameCanvas.menuSprites[2].advance();
		} else if (menuIndex == itemBack && (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE))) {
			screenMode = 10;
			GameCanvas.showText(-1, -1);
			GameCanvas.paused = false;
			saveUser();
			GMIDlet.saveState();
		}
		if (menuIndex < 0) {
			menuIndex = itemCount - 1;
		}
		if (itemCount - 1 < menuIndex) {
			menuIndex = 0;
		}
		updateList();
	}


	public final void renderMenu(Graphics g) {
		renderList(g, menuIndex);
	}


	/**
	 * Opens the list from zero height toward the given height and starts the screen transition.
	 */
	private void startList(int height) {
		listOpening = true;
		listScroll = 0;
		listAnimating = true;
		listTarget = height;
		GameCanvas.beginTransition();
		GameCanvas.showText(-1, -1);
	}


	private void closeList() {
		listOpening = false;
		listAnimating = true;
		GameCanvas.showText(-1, -1);
	}


	private boolean isListIdle() {
		if (!listOpening && !listAnimating) {
			return true;
		}
		return false;
	}


	/**
	 * Grows the box by 26 pixels per call until it reaches listTarget, or shrinks it until it
	 * reaches zero, and clears listAnimating when done. isListIdle turns true only after a close
	 * finishes, since initList always starts an opening animation.
	 */
	private void stepListScroll() {
		if (!listAnimating) {
			return;
		}
		if (listOpening) {
			if (listScroll + 26 <= listTarget) {
				listScroll += 26;
			} else {
				listScroll = listTarget;
				listAnimating = false;
				GameCanvas.updateTransition();
			}
		} else if (0 < listScroll) {
			listScroll -= 26;
		} else {
			listScroll = 0;
			listAnimating = false;
		}
		GameCanvas.updateList();
	}


	/**
	 * Sizes the list box to its items at 17 pixels per row plus 10, capped at the given height
	 * rounded down to whole rows. Example: five items give 95. The box is anchored at its
	 * bottom-right corner (x, y).
	 */
	public final void initList(String[] items, int selected, int x, int y, int width, int height) {
		listItems = items;
		listBoxX = x;
		listBoxY = y;
		listBoxWidth = width;
		listBoxHeight = height;
		listTopIndex = 0;
		listBoxListHeight = (items.length * 17) + 10;
		if (listBoxHeight < listBoxListHeight) {
			listBoxHeight = height - (height % 17) + 10;
		} else {
			listBoxHeight = (listBoxListHeight - (listBoxListHeight % 17)) + 10;
		}
		listStep = 0;
		listMoving = false;
		listCurrentY = selected * 17;
		startList(listBoxHeight);
	}


	private void updateList() {
		stepListScroll();
		if (listMoving) {
			GameCanvas.updateList();
		}
	}


	/**
	 * Eases the highlight toward the selected row over four frames (1, 2, 11 and 2 pixels for one
	 * row) and then snaps it. The box is drawn growing up and left from its anchor, clipped to its
	 * current size. Volume, music and hint entries, recognised by their text, get a status icon.
	 */
	public final void renderList(Graphics g, int selected) {
		if (null == listItems || listItems.length < 0) {
			return;
		}
		if (listCurrentY != selected * 17 && listStep < 4) {
			listMoving = true;
			if (listCurrentY < selected * 17) {
				listCurrentY += Math.max(1, (17 * scrollSpeeds[listStep++]) / 10000);
			} else {
				listCurrentY -= Math.max(1, (17 * scrollSpeeds[listStep++]) / 10000);
			}
		} else {
			listCurrentY = selected * 17;
			listStep = 0;
			listMoving = false;
		}
		String[] items = listItems;
		int width = Math.min(listBoxWidth, listAnimating ? listScroll : listBoxWidth);
		int x = listAnimating ? Math.max(listBoxX - listBoxWidth, listBoxX - listScroll) : listBoxX - listBoxWidth;
		int y = listBoxY - listScroll;
		int maxViewItem = listBoxHeight / 17;
		if (listBoxHeight < listBoxListHeight) {
			if (maxViewItem - ((selected + 1) - listTopIndex) < 0) {
				listTopIndex = (selected + 1) - maxViewItem;
			} else if ((selected + 1) - listTopIndex <= 0) {
				listTopIndex = selected;
			}
		}
		GameCanvas.saveClip(g);
		setClipRect(g, x, y, width, listScroll, 2);
		// Fill and border are skipped until both sides exceed 16 pixels, so that a tiny box does
		// not draw overlapping corners.
		if (16 < (width - 4) + 2 && 16 < (listScroll - 4) + 2) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, width, listScroll);
		}
		int currentItem = (y + listCurrentY) + 8 + 5;
		if (!listAnimating) {
			GameCanvas.drawBox(g, x, currentItem - 8, width, 16, 0xFF9C00, 0xFFD899, false);
		}
		for (int i = 0; i < items.length; i++) {
			int titleY = ((y + (i * 17)) + 8) + 5;
			if (selected == i && !listAnimating && 0 == listStep) {
				GameCanvas.setFontStyle(GameCanvas.font, 0);
			} else {
				GameCanvas.setFontStyle(GameCanvas.font, 1);
			}
			if (0 == GameCanvas.getText(9, 2).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 8, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[0].drawAt(g, width / 2 + x + 16, titleY - 5);
				} else {
					GameCanvas.menuSprites[0].drawFrame(g, GMIDlet.volume, 0, width / 2 + x + 16, titleY - 5);
				}
			} else if (0 == GameCanvas.getText(9, 3).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 16, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[1].drawAt(g, width / 2 + x + 21, titleY - 5);
				} else {
					GameCanvas.menuSprites[1].drawFrame(g, GMIDlet.musicEnabled ? 27 : 26, 0, width / 2 + x + 21, titleY - 5);
				}
			} else if (0 == GameCanvas.getText(9, 4).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 16, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[2].drawAt(g, width / 2 + x + 21, titleY - 5);
				} else {
					GameCanvas.menuSprites[2].drawFrame(g, GMIDlet.slotHints[userIndex] ? 27 : 26, 0, width / 2 + x + 21, titleY - 5);
				}
			} else {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x, titleY, 3);
			}
		}
		if (16 < (width - 4) + 2 && 16 < (listScroll - 4) + 2) {
			drawFrameBorder(g, x, y, (width - 4) + 2, (listScroll - 4) + 2);
		}
		GameCanvas.restoreClip(g);
	}


	/**
	 * Tiles the top, bottom and side edges every 8 pixels, then draws the four corners on top.
	 */
	public final void drawFrameBorder(Graphics g, int x, int y, int width, int height) {
		for (int i = 4; i < width - 4; i += 8) {
			GameCanvas.sprites[0].drawFragment(g, 0, 2, x + i, y - 4);
			GameCanvas.sprites[0].drawFragment(g, 0, 2, x + i, (y + height) - 4);
		}
		for (int i = 4; i < height - 4; i += 8) {
			GameCanvas.sprites[0].drawFragment(g, 0, 6, x - 4, y + i);
			GameCanvas.sprites[0].drawFragment(g, 0, 6, (x + width) - 4, y + i);
		}
		GameCanvas.sprites[0].drawFragment(g, 0, 0, x - 4, y - 4);
		GameCanvas.sprites[0].drawFragment(g, 0, 12, (x + width) - 12, y - 12);
		GameCanvas.sprites[0].drawFragment(g, 0, 11, x - 12, (y + height) - 12);
		GameCanvas.sprites[0].drawFragment(g, 0, 10, (x + width) - 4, (y + height) - 4);
	}

	/**
	 * Widens the clip by 16 pixels up and left so that the border drawn outside the box stays
	 * visible; the last parameter is not used.
	 */
	public static final void setClipRect(Graphics g, int x, int y, int width, int height, int parts) {
		g.setClip(x - 16, y - 16, width + 16, height + 16);
	}


	/**
	 * Starts the scrolling mode with two lines near the bottom, the base speed, zero score and the
	 * intro text shown in phase 0.
	 */
	public final void startRunner() {
		GMIDlet.loadState();
		GameCanvas.showText(0, -1);
		rows = new Vector();
		scrollY = GameCanvas.screenHeight - 20;
		linesCreated = 0;
		rows.addElement(createLine());
		rows.addElement(createLine());
		spawnTimer = 0;
		spawnInterval = 8;
		runnerPhase = 0;
		score = 0;
		cursorCol = 0;
		cursorRow = 0;
		actionDelay = 0;
		clearedCount = 0;
		showRunnerMessage(GameCanvas.getText(15, 0));
		showCursor = false;
		newRecord = false;
		GameCanvas.paused = false;
		lastGain = 0;
		popupTimer = 0;
		popupY = 0;
		if (GMIDlet.sfxEnabled) {
			GameCanvas.playSound(2, true);
		} else {
			GameCanvas.stopSound();
		}
		System.gc();
	}


	/**
	 * Per-frame update for the scrolling mode. In play it adds lines as the bottom comes into
	 * view, raises the stack, and after a press waits out the animation before resetting codes and
	 * checking matches. Then it handles keys and easing, and removes lines whose flash has
	 * finished.
	 */
	public final void updateRunner() {
		if (0 == runnerPhase) {
			GameCanvas.updateRunnerIntro();
			if (isKeyDown(GameCanvas.FIRE) || isKeyDown(-6)) {
				GameCanvas.showText(11, 5);
				runnerPhase = 1;
				GameCanvas.sprites[1].setAnimation(0, true);
				showCursor = true;
			}
			GameCanvas.sprites[9].advance();
			GameCanvas.refreshScreen();
		} else if (2 == runnerPhase) {
			GameCanvas.updateRunnerIntro();
			if (isKeyDown(GameCanvas.FIRE) || isKeyDown(-6)) {
				GMIDlet.saveState();
				renderFrame(false);
				GameCanvas.instance.startLevel(0);
				GameCanvas.paused = false;
				GameCanvas.playSound(0, true);
				GameCanvas.requestFullRepaint(true);
			}
			GameCanvas.sprites[9].advance();
			GameCanvas.refreshScreen();
		} else if (3 == runnerPhase) {
			updateRunnerMenu();
			GameCanvas.sprites[1].advance();
		} else if (1 == runnerPhase) {
			// A new line is appended once the bottom of the stack is within 13 pixels below the
			// screen edge.
			if (scrollY + linesHeight() < GameCanvas.screenHeight + 13) {
				rows.addElement(createLine());
			}
			// With the post-increment, the stack rises every spawnInterval + 1 frames, by one
			// extra pixel after 40 clears and another after 100.
			if (spawnInterval <= spawnTimer++) {
				spawnTimer = 0;
				scrollY--;
				if (40 < clearedCount) {
					scrollY--;
				}
				if (100 < clearedCount) {
					scrollY--;
				}
			}
			// The pre-decrement fires once, on the frame actionDelay reaches 0 after a press.
			if (actionDelay != 0 && 0 == --actionDelay) {
				shiftLines(false);
				checkMatches();
			}
			GameCanvas.sprites[1].advance();
			// Play ends when the top line rises above y = 45; the notice shown depends on whether
			// the score set a new record.
			if (scrollY < 45) {
				runnerPhase = 2;
				GameCanvas.showText(0, -1);
				showNoticeScreen(newRecord ? 0 : 1);
				showCursor = false;
			}
			if (isKeyDown(-6)) {
				addShift(-13);
				rows.addElement(createLine());
			}
			if (isKeyDown(-7)) {
				openRunnerMenu();
			}
			if (isKeyDown(GameCanvas.FIRE)) {
				shiftLines(true);
			}
			stepRunnerMoves();
			applyShift();
			updateLineFlash();
			resolvePending();
		}
		GMIDlet.decrementCooldown();
		GameCanvas.updateList();
	}


	/**
	 * Fills eight random cells and stores the creation count as parity, so consecutive lines
	 * alternate between shifted and unshifted.
	 */
	private int[] createLine() {
		int[] line = new int[10];
		clearLine(line);
		setLineParity(line, linesCreated);
		for (int k = 0; k < 8; k++) {
			setCellBit(0 == GameCanvas.random.nextInt() % 2 ? 0 : 1, line, k);
		}
		boolean same = true;
		for (int k = 1; k < 8; k++) {
			if (getCellBit(line, 0) != getCellBit(line, k)) {
				same = false;
				break;
			}
		}
		// a line must never start out already solved
		if (same) {
			setCellBit(0 == getCellBit(line, 0) ? 1 : 0, line, Math.abs(GameCanvas.random.nextInt() % 8));
		}
		linesCreated++;
		return line;
	}


	public final void renderRunner(Graphics g) {
		GameCanvas.drawBackdrop(g);
		drawLines(g);
		drawCursorRow(g);
		drawHeader(g);
		drawPopup(g);
		drawRepeatedTile(g, 0, 50, GameCanvas.screenWidth, 50);
		if (0 == runnerPhase) {
			drawMessageBox(g);
			return;
		}
		if (2 == runnerPhase) {
			drawMessageBox(g);
			return;
		}
		if (3 == runnerPhase) {
			renderRunnerMenu(g);
		}
	}


	/**
	 * Draws the score and the best score (GMIDlet.bestScore) in the header areas from headerRects.
	 */
	private void drawHeader(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(headerRects[4][0], headerRects[4][1], headerRects[4][2], headerRects[4][3]);
		g.fillRect(headerRects[5][0] + GameCanvas.hudOffsetX, headerRects[5][1], headerRects[5][2], headerRects[5][3]);
		GameCanvas.setFontStyle(GameCanvas.font, 1);
		GameCanvas.drawString(GameCanvas.font, g, GameCanvas.getText(3, 11), headerRects[0][0], headerRects[0][1], headerRects[0][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(score), headerRects[1][0], headerRects[1][1], headerRects[1][2]);
		GameCanvas.sprites[0].drawFrame(g, 1, 7, 0, 0);
		GameCanvas.drawString(GameCanvas.font, g, GameCanvas.getText(3, 14), headerRects[2][0] + GameCanvas.hudOffsetX, headerRects[2][1], headerRects[2][2]);
		GameCanvas.drawString(GameCanvas.font, g, String.valueOf(GMIDlet.bestScore), headerRects[3][0] + GameCanvas.hudOffsetX, headerRects[3][1], headerRects[3][2]);
		GameCanvas.sprites[0].drawFrame(g, 1, 8, GameCanvas.screenWidth, 0);
	}


	/**
	 * Moves the cursor within columns 0 to 7. Moving down from the second-to-last line appends a
	 * new line and slides the stack up 13 pixels so the cursor always has a line below. The
	 * diagonal keys are consumed but do nothing.
	 */
	private void stepRunnerMoves() {
		if (isKeyDown(GameCanvas.LEFT)) {
			if (0 < cursorCol) {
				cursorCol--;
			}
		} else if (isKeyDown(GameCanvas.RIGHT)) {
			if (cursorCol < 7) {
				cursorCol++;
			}
		} else if (isKeyDown(GameCanvas.UP)) {
			if (0 < cursorRow) {
				cursorRow--;
			}
		} else if (isKeyDown(GameCanvas.DOWN)) {
			if (cursorRow < rows.size() - 2) {
				cursorRow++;
			} else {
				addShift(-13);
				rows.addElement(createLine());
				cursorRow++;
			}
		} else if (isKeyDown(GameCanvas.KEY_NUM1)) {
		} else if (isKeyDown(GameCanvas.KEY_NUM7)) {
		} else if (isKeyDown(GameCanvas.KEY_NUM3)) {
		} else if (isKeyDown(GameCanvas.KEY_NUM9)) {
		}
	}


	/**
	 * Adds to the slide still owed and restarts the easing from its first step.
	 */
	private void addShift(int amount) {
		pendingShift += amount;
		slideStep = 0;
	}


	/**
	 * Over four frames, moves scrollY by these fractions of the remaining shift, at least one
	 * pixel each, then adds what is left. Example: -13 moves -1, -1, -9 and -1, then the last -1
	 * lands on the fifth frame.
	 */
	private void applyShift() {
		if (slideStep < 4 && 0 != pendingShift) {
			int step = Math.max(1, (Math.abs(pendingShift) * slideSpeeds[slideStep++]) / 10000);
			if (pendingShift < 0) {
				if (step + pendingShift <= 0) {
					scrollY -= step;
					pendingShift += step;
				}
			} else if (0 <= pendingShift - step) {
				scrollY += step;
				pendingShift -= step;
			}
			return;
		}
		scrollY += pendingShift;
		slideStep = 0;
		pendingShift = 0;
	}


	/**
	 * Screen y of the cursor's line: scrollY plus the gaps of the lines above, 16 after a line
	 * with the same parity and 13 otherwise.
	 */
	private int cursorLineY() {
		int height = scrollY;
		for (int k = 0; k < cursorRow; k++) {
			if (needsWideGap(k, k + 1)) {
				height += 16;
			} else {
				height += 13;
			}
		}
		return height;
	}


	private void drawCursorRow(Graphics g) {
		if (showCursor) {
			int baseX = (GameCanvas.screenWidth - 136) / 2;
			int y = cursorLineY();
			int[] line = getLine(cursorRow);
			if (null == line) {
				return;
			}
			// Odd-parity lines are drawn (1 * 17) / 2 = 8 pixels to the right.
			int shift = ((getLineParity(line) % 2) * 17) / 2;
			drawSprite(g, GameCanvas.images[2], shift + baseX + cursorCol * 16, y, 34, 0, 17, 17, 20);
			if (GMIDlet.firstRun) {
				GameCanvas.sprites[1].drawAt(g, shift + baseX + cursorCol * 16 + 8, y + 8);
			}
		}
	}


	/**
	 * Draws the last gain digit by digit from sprite 13, one frame per remaining tick, rising 2
	 * pixels per frame as popupTimer counts down from 12.
	 */
	private void drawPopup(Graphics g) {
		if (0 < popupTimer--) {
			String text = String.valueOf(lastGain);
			int x = GameCanvas.screenWidth / 2;
			for (int i = 0; i < text.length(); i++) {
				GameCanvas.sprites[13].drawFrame(g, Integer.parseInt(String.valueOf(text.charAt(i))), popupTimer, x, popupY + (popupTimer * 2));
				x += GameCanvas.sprites[13].getFrameRect()[2];
			}
		}
	}


	/**
	 * Two passes with the same spacing: settled lines first, then lines being cleared, so the
	 * clear marks are drawn over neighbouring cells.
	 */
	private void drawLines(Graphics g) {
		int baseX = (GameCanvas.screenWidth - 136) / 2;
		int y = scrollY;
		for (int i = 0; i < rows.size(); i++) {
			int[] line = getLine(i);
			if (null == line) {
				return;
			}
			if (isLineSettled(line)) {
				drawLine(g, baseX, y, line);
			}
			if (needsWideGap(i, i + 1)) {
				y += 16;
			} else {
				y += 13;
			}
		}
		y = scrollY;
		for (int i = 0; i < rows.size(); i++) {
			int[] line = getLine(i);
			if (null == line) {
				return;
			}
			if (!isLineSettled(line)) {
				drawLineMarks(g, baseX, y, line);
			}
			if (needsWideGap(i, i + 1)) {
				y += 16;
			} else {
				y += 13;
			}
		}
	}


	/**
	 * Height of the whole stack, using the same 16 or 13 pixel spacing as drawLines.
	 */
	private int linesHeight() {
		int height = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (needsWideGap(i, i + 1)) {
				height += 16;
			} else {
				height += 13;
			}
		}
		return height;
	}


	/**
	 * Repeats the image across the width at height y; the height argument is not used.
	 */
	private void drawRepeatedTile(Graphics g, int x, int y, int width, int height) {
		int tileWidth = GameCanvas.images[31].getWidth();
		for (int tx = x; tx < width; tx += tileWidth) {
			drawIcon(g, GameCanvas.images[31], tx, y, 20);
		}
	}


	/**
	 * Outside the press animation each cell is drawn by colour. During it, codes 2/5 and 1/4 pick
	 * the diagonal frame groups, 0 and 3 use the base group, and the pressed cell's code 6 keeps
	 * the still image.
	 */
	private void drawLine(Graphics g, int x, int y, int[] line) {
		if (null == line) {
			return;
		}
		int shift = ((getLineParity(line) % 2) * 17) / 2;
		for (int k = 0; k < 8; k++) {
			int bit = getCellBit(line, k);
			int code;
			if (actionDelay <= 0) {
				drawSprite(g, GameCanvas.images[2], shift + x + k * 16, y, bit * 17, 0, 17, 17, 20);
			} else {
				if ((code = getCellBits(line, k)) != 0 && 3 != code) {
					if (2 == code || 5 == code) {
						GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[bit][actionDelay - 1] + 4, shift + x + k * 16, y);
					} else if (1 == code || 4 == code) {
						GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[bit][actionDelay - 1] + 8, shift + x + k * 16, y);
					} else {
						drawSprite(g, GameCanvas.images[2], shift + x + k * 16, y, bit * 17, 0, 17, 17, 20);
					}
				} else {
					GameCanvas.sprites[3].drawFragment(g, 0, frameOffsets[bit][actionDelay - 1], shift + x + k * 16, y);
				}
			}
		}
	}


	/**
	 * The flash counter picks the mark frame: 4 - flash / 2 gives 2 at first and 4 at the end.
	 */
	private void drawLineMarks(Graphics g, int x, int y, int[] line) {
		if (null == line) {
			return;
		}
		int shift = ((getLineParity(line) % 2) * 17) / 2;
		int flash = getLineFlash(line);
		for (int k = 0; k < 8; k++) {
			if (0 == getCellBit(line, k)) {
				GameCanvas.sprites[15].drawFrame(g, 0, 4 - (flash / 2), shift + x + k * 16, y);
			} else {
				GameCanvas.sprites[14].drawFrame(g, 0, 4 - (flash / 2), shift + x + k * 16, y);
			}
		}
	}


	/**
	 * Sets every cell's animation code to 6 (meaning none) and marks the line settled with a flash
	 * of 100; callers set the parity and colours afterwards.
	 */
	private void clearLine(int[] line) {
		for (int k = 0; k < line.length; k++) {
			line[k] = 0;
			setCellBits(6, line, k);
		}
		line[9] = 100;
	}


	private int getLineParity(int[] line) {
		return line[8];
	}


	private void setLineParity(int[] line, int parity) {
		line[8] = parity;
	}


	private boolean isLineSettled(int[] line) {
		if (line[9] == 100) {
			return true;
		}
		return false;
	}


	private int getLineFlash(int[] line) {
		return line[9];
	}


	/**
	 * Starts a four-frame clear; updateLineFlash counts it down and removes the line at 0.
	 */
	private void markLineCleared(int[] line) {
		line[9] = 4;
	}


	private boolean isLineCleared(int[] line) {
		if (0 == line[9]) {
			return true;
		}
		return false;
	}


	private int[] getLine(int index) {
		if (0 <= index && index < rows.size()) {
			return (int[]) rows.elementAt(index);
		}
		return null;
	}


	private void removeLine(int index) {
		rows.removeElementAt(index);
	}


	// true when the two lines share the same parity (or one is missing), i.e. they need the wider gap
	private boolean needsWideGap(int a, int b) {
		if (a == b) {
			return false;
		}
		int[] first = getLine(a);
		int[] second = getLine(b);
		if (null != first && null != second) {
			if (getLineParity(first) % 2 == getLineParity(second) % 2) {
				return true;
			}
			return false;
		}
		return true;
	}


	/**
	 * Bit 0 is the cell's colour; bits 1 to 3, read by getCellBits, hold the animation code.
	 */
	private int getCellBit(int[] line, int index) {
		return line[index] & 1;
	}


	/**
	 * setCellBit and setCellBits ignore indices outside 0 to 7, which protects the parity and
	 * flash entries at 8 and 9.
	 */
	private void setCellBit(int bit, int[] line, int index) {
		if (0 <= index && index < 8) {
			line[index] &= ~1;
			line[index] |= bit & 1;
		}
	}

	private int getCellBits(int[] line, int index) {
		return (line[index] & 14) >> 1;
	}

	private void setCellBits(int bits, int[] line, int index) {
		if (0 <= index && index < 8) {
			line[index] &= ~14;
			line[index] |= (bits << 1) & 14;
		}
	}


	/**
	 * With false, it resets every animation code to 6 once the animation is over. With true, it
	 * flips the pressed cell and its neighbours on the lines above and below and logs direction
	 * codes for drawLine. Neighbours on a line with the same parity as the pressed one are
	 * skipped, as are columns outside 0 to 7.
	 */
	private void shiftLines(boolean press) {
		int[] selected;
		int[][] neighbors;
		if (!press) {
			for (int row = 0; row < rows.size(); row++) {
				int[] line = (int[]) rows.elementAt(row);
				for (int col = 0; col < line.length; col++) {
					setCellBits(6, line, col);
				}
			}
			return;
		}
		selected = getLine(cursorRow);
		if (null == selected) {
			return;
		}
		if (press) {
			actionDelay = 2;
		}
		if (0 == getLineParity(selected) % 2) {
			neighbors = evenRowNeighbors;
		} else {
			neighbors = oddRowNeighbors;
		}
		for (int k = 0; k < neighbors.length; k++) {
			// Offset 0 always passes, because a line never needs a wide gap to itself.
			if (!needsWideGap(cursorRow, cursorRow + neighbors[k][1])) {
				int[] other = getLine(cursorRow + neighbors[k][1]);
				if (null != other) {
					int col = cursorCol + neighbors[k][0];
					if (null != other && 0 <= col && col < 8) {
						setCellBit(0 == getCellBit(other, col) ? 1 : 0, other, col);
						setCellBits(directionOrder[k], other, col);
					}
				}
			}
		}
	}


	/**
	 * Removes lines whose flash reached 0 and moves scrollY down 13 so the lines below stay where
	 * they were, and the cursor up one line for each line removed at or above it; other clearing
	 * lines count down by one per frame.
	 */
	private void updateLineFlash() {
		for (int r = 0; r < rows.size(); r++) {
			int[] line = (int[]) rows.elementAt(r);
			if (isLineCleared(line)) {
				removeLine(r);
				scrollY += 13;
				if (r <= cursorRow && 0 < cursorRow) {
					cursorRow--;
				}
			} else if (line[9] != 100 && 0 < line[9]) {
				line[9]--;
			}
		}
	}


	/**
	 * Checks the lines below, at and above the cursor, and marks those whose eight cells all
	 * match. One, two or three full lines add 100, 1000 or 10000 points. Every 20th cleared line
	 * shortens spawnInterval and adds (clearedCount / 20) * 5000, so clearing two lines that take
	 * the count from 39 to 41 scores 10000 + 1000.
	 */
	private void checkMatches() {
		int points = 0;
		int matches = 0;
		for (int k = 0; k < rowShifts.length; k++) {
			int[] line = getLine(cursorRow + rowShifts[k]);
			if (null != line) {
				// The loop runs only while cells match cell 0, so reaching column 7 proves the
				// whole line is one colour.
				for (int col = 1; col < 8 && getCellBit(line, 0) == getCellBit(line, col); col++) {
					if (7 == col) {
						markLineCleared(line);
						matches++;
						clearedCount++;
						if (0 == clearedCount % 20) {
							if (0 < spawnInterval) {
								spawnInterval--;
							}
							points += (clearedCount / 20) * 5000;
						}
					}
				}
			}
		}
		if (0 < matches) {
			if (1 == matches) {
				points += 100;
			}
			if (2 == matches) {
				points += 1000;
			}
			if (3 == matches) {
				points += 10000;
			}
			lastGain = points;
			popupTimer = 12;
			popupY = cursorLineY() - (popupTimer * 2);
			score += points;
			// A score above the stored best replaces it right away and flags the new record for
			// the end notice.
			if (GMIDlet.bestScore < score) {
				GMIDlet.bestScore = score;
				newRecord = true;
			}
		}
	}


	/**
	 * For pending sequence 3, marks every line except the last two as cleared and moves the cursor
	 * up once for each, to keep it near its line.
	 */
	private void resolvePending() {
		if (pending[3]) {
			for (int k = 0; k < rows.size() - 2; k++) {
				int[] line = (int[]) rows.elementAt(k);
				if (null != line) {
					markLineCleared(line);
					if (0 < cursorRow) {
						cursorRow--;
					}
				}
			}
			pending[3] = false;
		}
	}


	/**
	 * Lays out the intro text above the HUD area, using the same box sizing as the result screens
	 * but with no extra line spacing.
	 */
	private void showRunnerMessage(String text) {
		GameCanvas.wrapText(GameCanvas.font, text, GameCanvas.screenWidth - 40);
		GameCanvas.scrollOffset = 0;
		GameCanvas.textOffsetY = (220 - GameCanvas.screenHeight) / 2;
		GameCanvas.textBoxHeight = ((GameCanvas.screenHeight - 82) - 22) + GameCanvas.textOffsetY;
		GameCanvas.textBoxY = 6;
		GameCanvas.textLineSpacing = 0;
		GameCanvas.textHeight = GameCanvas.getWrappedLines().length * (GameCanvas.charHeight(GameCanvas.font) + 1);
		if (GameCanvas.textHeight < GameCanvas.textBoxHeight) {
			GameCanvas.textBoxY += GameCanvas.textBoxHeight - GameCanvas.textHeight;
			GameCanvas.textBoxHeight = GameCanvas.textHeight;
		}
		GameCanvas.sprites[9].setAnimation(14 + (Math.abs(GameCanvas.random.nextInt()) % 3), true);
		GameCanvas.sprites[9].setRestart(0, true);
	}


	/**
	 * Kind 0 is the new-record notice from text group 16 and kind 1 the ordinary one; each also
	 * sets matching sprite animations.
	 */
	private void showNoticeScreen(int kind) {
		GameCanvas.requestFullRepaint(false);
		String message = GameCanvas.replaceMarker(GameCanvas.getText(16, kind), GMIDlet.slotNames[userIndex]);
		GameCanvas.wrapText(GameCanvas.font, message, GameCanvas.screenWidth - 40);
		GameCanvas.scrollOffset = 0;
		GameCanvas.textOffsetY = (220 - GameCanvas.screenHeight) / 2;
		GameCanvas.textBoxHeight = ((GameCanvas.screenHeight - 82) - 22) + GameCanvas.textOffsetY;
		GameCanvas.textBoxY = 6;
		GameCanvas.textLineSpacing = 0;
		GameCanvas.textHeight = (GameCanvas.getWrappedLines().length * (GameCanvas.charHeight(GameCanvas.font) + 1)) + GameCanvas.textLineSpacing;
		if (GameCanvas.textHeight < GameCanvas.textBoxHeight) {
			GameCanvas.textBoxY += GameCanvas.textBoxHeight - GameCanvas.textHeight;
			GameCanvas.textBoxHeight = GameCanvas.textHeight;
		}
		switch (kind) {
			case 0:
				GameCanvas.sprites[9].setAnimation(6 + (Math.abs(GameCanvas.random.nextInt()) % 5), false);
				GameCanvas.sprites[9].setRestart(0, true);
				GameCanvas.sprites[11].setAnimation(0, false);
				GameCanvas.sprites[11].setRestart(1, true);
				return;
			case 1:
				GameCanvas.sprites[9].setAnimation(11 + (Math.abs(GameCanvas.random.nextInt()) % 3), false);
				GameCanvas.sprites[9].setRestart(0, true);
				GameCanvas.sprites[11].setAnimation(6, false);
				GameCanvas.sprites[11].setRestart(6, true);
				break;
			default:
				break;
		}
	}


	/**
	 * Same menu layout as openMenu, but for the scrolling mode: it enters phase 3, and the hint
	 * icon reflects GMIDlet.firstRun.
	 */
	public final void openRunnerMenu() {
		hasLoad = false;
		menuIndex = 0;
		GameCanvas.stopSound();
		if (hasContinue && hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = 2;
			itemSound = 3;
			itemHints = 4;
			itemBack = 5;
			itemCount = 6;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemVolume] = GameCanvas.getText(9, 2);
			menuItems[itemSound] = GameCanvas.getText(9, 3);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		} else if (hasContinue && !hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = 2;
			itemSound = -1;
			itemHints = 3;
			itemBack = 4;
			itemCount = 5;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemVolume] = GameCanvas.getText(9, 2);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		} else if (!hasContinue && !hasLoad) {
			itemNewGame = 0;
			itemContinue = 1;
			itemVolume = -1;
			itemSound = -1;
			itemHints = 2;
			itemBack = 3;
			itemCount = 4;
			menuItems = new String[itemCount];
			menuItems[itemNewGame] = GameCanvas.getText(9, 0);
			menuItems[itemContinue] = GameCanvas.getText(9, 1);
			menuItems[itemHints] = GameCanvas.getText(9, 4);
			menuItems[itemBack] = GameCanvas.getText(9, 5);
		}
		runnerPhase = 3;
		GameCanvas.showText(0, -1);
		initList(menuItems, menuIndex, GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.screenWidth - 80, GameCanvas.screenHeight - 20);
		GameCanvas.markPause();
		GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 6, false);
		if (GMIDlet.musicEnabled) {
			GameCanvas.menuSprites[1].setAnimation(23, false);
		} else {
			GameCanvas.menuSprites[1].setAnimation(22, false);
		}
		if (GMIDlet.firstRun) {
			GameCanvas.menuSprites[2].setAnimation(23, false);
			return;
		}
		GameCanvas.menuSprites[2].setAnimation(22, false);
	}


	/**
	 * Menu input for the scrolling mode. When the closing animation ends, play resumes in phase 1.
	 * Continue restarts the run from scratch, the hint entry toggles GMIDlet.firstRun (which
	 * controls drawCursorRow's hint sprite), and Back saves and returns to level 0.
	 */
	public final void updateRunnerMenu() {
		if (isListIdle()) {
			runnerPhase = 1;
			GameCanvas.showText(11, 5);
			GameCanvas.markResume();
			GameCanvas.paused = false;
			if (GMIDlet.sfxEnabled) {
				GameCanvas.playLastSound();
			} else {
				GameCanvas.stopSound();
			}
		} else if (isKeyDown(-7)) {
			closeList();
		} else if (isKeyDown(GameCanvas.UP)) {
			menuIndex--;
			if (0 <= menuIndex && (menuIndex == itemVolume || menuIndex == itemSound || menuIndex == itemHints)) {
				GameCanvas.showText(4, -1);
			} else {
				GameCanvas.showText(0, -1);
			}
		} else if (isKeyDown(GameCanvas.DOWN)) {
			menuIndex++;
			if (menuIndex == itemVolume || menuIndex == itemSound || menuIndex == itemHints) {
				GameCanvas.showText(4, -1);
			} else {
				GameCanvas.showText(0, -1);
			}
		} else if (menuIndex == itemNewGame) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				closeList();
			}
		} else if (menuIndex == itemContinue) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				GMIDlet.saveState();
				startRunner();
				GameCanvas.paused = false;
			}
		} else if (menuIndex == itemVolume) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				if (GMIDlet.volume < 5) {
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 12, false);
					setVolume(++GMIDlet.volume);
				} else {
					GMIDlet.volume = 0;
					setVolume(GMIDlet.volume);
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 17, false);
				}
			} else if (isKeyDown(GameCanvas.RIGHT)) {
				if (GMIDlet.volume < 5) {
					GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 12, false);
					setVolume(++GMIDlet.volume);
				}
			} else if (isKeyDown(GameCanvas.LEFT) && 0 < GMIDlet.volume) {
				setVolume(--GMIDlet.volume);
				GameCanvas.menuSprites[0].setAnimation(GMIDlet.volume + 17, false);
			}
			GameCanvas.menuSprites[0].advance();
		} else if (menuIndex == itemSound) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				GMIDlet.musicEnabled = !GMIDlet.musicEnabled;
				if (GMIDlet.musicEnabled) {
					GameCanvas.menuSprites[1].setAnimation(24, false);
				} else {
					GameCanvas.menuSprites[1].setAnimation(25, false);
				}
			}
			GameCanvas.menuSprites[1].advance();
		} else if (menuIndex == itemHints) {
			if (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE)) {
				GMIDlet.firstRun = !GMIDlet.firstRun;
				if (GMIDlet.firstRun) {
					GameCanvas.menuSprites[2].setAnimation(24, false);
				} else {
					GameCanvas.menuSprites[2].setAnimation(25, false);
				}
			}
			GameCanvas.menuSprites[2].advance();
		} else if (menuIndex == itemBack && (isKeyDown(-6) || isKeyDown(GameCanvas.FIRE))) {
			GameCanvas.paused = false;
			GMIDlet.saveState();
			renderFrame(false);
			GameCanvas.instance.startLevel(0);
			GameCanvas.playSound(0, true);
			GameCanvas.requestFullRepaint(true);
		}
		if (menuIndex < 0) {
			menuIndex = itemCount - 1;
		}
		if (itemCount - 1 < menuIndex) {
			menuIndex = 0;
		}
		updateList();
	}


	public final void renderRunnerMenu(Graphics g) {
		renderRunnerList(g, menuIndex);
	}


	public final void renderRunnerList(Graphics g, int selected) {
		if (null == listItems || listItems.length < 0) {
			return;
		}
		if (listCurrentY != selected * 17 && listStep < 4) {
			listMoving = true;
			if (listCurrentY < selected * 17) {
				listCurrentY += Math.max(1, (17 * scrollSpeeds[listStep++]) / 10000);
			} else {
				listCurrentY -= Math.max(1, (17 * scrollSpeeds[listStep++]) / 10000);
			}
		} else {
			listCurrentY = selected * 17;
			listStep = 0;
			listMoving = false;
		}
		String[] items = listItems;
		int width = Math.min(listBoxWidth, listAnimating ? listScroll : listBoxWidth);
		int x = listAnimating ? Math.max(listBoxX - listBoxWidth, listBoxX - listScroll) : listBoxX - listBoxWidth;
		int y = listBoxY - listScroll;
		int maxViewItem = listBoxHeight / 17;
		if (listBoxHeight < listBoxListHeight) {
			if (maxViewItem - ((selected + 1) - listTopIndex) < 0) {
				listTopIndex = (selected + 1) - maxViewItem;
			} else if ((selected + 1) - listTopIndex <= 0) {
				listTopIndex = selected;
			}
		}
		GameCanvas.saveClip(g);
		setClipRect(g, x, y, width, listScroll, 2);
		if (16 < (width - 4) + 2 && 16 < (listScroll - 4) + 2) {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, width, listScroll);
		}
		int currentItem = (y + listCurrentY) + 8 + 5;
		if (!listAnimating) {
			GameCanvas.drawBox(g, x, currentItem - 8, width, 16, 0xFF9C00, 0xFFD899, false);
		}
		for (int i = 0; i < items.length; i++) {
			int titleY = ((y + (i * 17)) + 8) + 5;
			if (selected == i && !listAnimating && 0 == listStep) {
				GameCanvas.setFontStyle(GameCanvas.font, 0);
			} else {
				GameCanvas.setFontStyle(GameCanvas.font, 1);
			}
			if (0 == GameCanvas.getText(9, 2).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 8, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[0].drawAt(g, width / 2 + x + 16, titleY - 5);
				} else {
					GameCanvas.menuSprites[0].drawFrame(g, GMIDlet.volume, 0, width / 2 + x + 16, titleY - 5);
				}
			} else if (0 == GameCanvas.getText(9, 3).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 16, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[1].drawAt(g, width / 2 + x + 21, titleY - 5);
				} else {
					GameCanvas.menuSprites[1].drawFrame(g, GMIDlet.musicEnabled ? 27 : 26, 0, width / 2 + x + 21, titleY - 5);
				}
			} else if (0 == GameCanvas.getText(9, 4).compareTo(items[i])) {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x + 16, titleY, 10);
				if (selected == i && !listAnimating && 0 == listStep) {
					GameCanvas.menuSprites[2].drawAt(g, width / 2 + x + 21, titleY - 5);
				} else {
					GameCanvas.menuSprites[2].drawFrame(g, GMIDlet.firstRun ? 27 : 26, 0, width / 2 + x + 21, titleY - 5);
				}
			} else {
				GameCanvas.drawString(GameCanvas.font, g, GameCanvas.trimText(GameCanvas.font, items[i], width), width / 2 + x, titleY, 3);
			}
		}
		if (16 < (width - 4) + 2 && 16 < (listScroll - 4) + 2) {
			drawFrameBorder(g, x, y, (width - 4) + 2, (listScroll - 4) + 2);
		}
		GameCanvas.restoreClip(g);
	}


	/**
	 * Opens the menu only while a run is being played, so intro, end and menu phases are left as
	 * they are.
	 */
	public final void pauseRunner() {
		if (1 == runnerPhase) {
			openRunnerMenu();
		}
	}
}
