/*
 * Runs the puzzle stages, a scripted tutorial, an endless rising-rows mode and their menus, on top
 * of the shared GameCanvas drawing, sound and text helpers and the GameTables layout data. Puzzle
 * play keeps a 9 x 7 offset grid of tile shorts in static arrays. Selecting a cell rotates it and
 * flips its six neighbours, spends one unit of moveBalance and pushes the cell on moveHistory,
 * while the phase field steps update() through input, a two-frame animation, the win check, result
 * screens and the menu. Endless play keeps a Vector of int[10] rows whose top edge stackTop climbs
 * every few frames; flipping cells until a row is one colour makes it flash and vanish for points.
 * Cheat key sequences fed through feedCheat set flags that applyPendingActions and
 * processRowResets consume later. startStage, startNewGame or startEndless must run before the
 * matching update and paint methods, and initCheat before any cheat method, because they allocate
 * or fill the state those methods read.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard implements GameTables {

  /**
   * Despite its name, a set 0x40 bit marks a cell that belongs to the board: drawing, cursor
   * moves, the glow pass and the win check all test (tile & TILE_EMPTY) and skip cells without it.
   * The stage-clearing cheat writes this bare value, which is a playable tile with every other bit
   * zero.
   */
  private final static int TILE_EMPTY = 0x40;
  /**
   * Two bits holding a tile's rotation state. rotateTile steps them 0x30 to 0x20 to 0x10 to 0, and
   * checkWinState needs them zero on every playable tile.
   */
  private final static int TILE_END_MASK = 0x30;
  private final static int TILE_END_VERT = 0;
  private final static int TILE_END_LL = 0x20;
  private final static int TILE_END_LR = 0x30;
  private final static int TILE_END_LU = 0x10;
  /**
   * Header values read from the stage record in loadStage; stageMoveLimit is copied into moveLimit
   * once the record is read.
   */
  private static byte stageMoveLimit;
  private static byte stageFlags;
  private static short stageSeed;
  /**
   * Raw tiles of the loaded stage in row-major order, index row * 7 + col, 63 being 9 rows x 7
   * columns. board starts as a copy, and findCursor searches this array rather than board.
   */
  private static short [] stageTiles = new short [ 63 ];
  private static int moveLimit;
  /**
   * Selects which rows are drawn half a tile to the right and which neighbour columns markCells
   * uses: 1 shifts even rows, 0 shifts odd rows (see getColumnShift). resetStageState sets 0;
   * loadStage, startStage and the tutorial set 1.
   */
  private static int parityMode;
  /**
   * Live puzzle grid indexed [row][col]. setCell and getCell guard the bounds, while drawing and
   * the win check index it directly.
   */
  private static short [] [] board = new short [ 9 ] [ 7 ];
  /**
   * Stack of played cells encoded as row * 7 + col, with -1 in unused slots; historyTop points at
   * the newest entry and is -1 when nothing can be undone.
   */
  private static int [] moveHistory;
  private static int historyTop;
  /**
   * Up to eight board indexes (row * 7 + col) that drawBoard animates while animFrames is
   * non-zero; -1 marks a free slot. onCellTapped reuses the array for map cell numbers and puts
   * the cell's previous map state in slot 7.
   */
  private static short [] affectedCells = new short [ 8 ];
  /**
   * Direction code for each entry of affectedCells; drawBoard uses it to choose which group of
   * flip frames to draw.
   */
  private static int [] affectedValues = new int [ 8 ];
  public static byte lastTouchedCell = 0;
  /**
   * Two-bit state for each of 100 map cells, packed four per byte into 25 bytes; read and written
   * only through getCellState and setCellState.
   */
  public static byte [] cellStates = new byte [ 25 ];
  /**
   * Frames left in the flip animation. applyCell sets 2 and update counts it down. drawBoard reads
   * tileFrameTable at animFrames - 1, so only 1 and 2 are valid while drawing. Endless mode uses
   * the same field for its own flips.
   */
  private static int animFrames;
  /**
   * Puzzle state driven by update(): 0 input, 1 animation, 2 win check, 3 menu open, 4 menu
   * requested, 5, 7 and 8 outcome screens, 10, 12 and 13 leaving the stage.
   */
  private static int phase;
/////////////////////////////////////////////////////////////////
  private static int [] pendingPosition = new int [ 2 ];
  /**
   * Cursor as [0] column and [1] row; resetCursor zeroes all five entries.
   */
  private static int [] cursorPos = new int [ 5 ];
  private static boolean overLimit;
  /**
   * Outcome code later handed to mapOption: 0 cleared within the limit, 1 cleared over it, 2
   * failed. startStage sets 4 while a stage is in progress.
   */
  private static int resultType;
  /**
   * Frames spent on the current outcome screen; the tick methods show their prompt at 45 and only
   * then accept a key.
   */
  private static int stateTicks;
  private static int pendingFlag;
  public static int fontId;
  /**
   * Moves left, starting at moveLimit. Each played move lowers it by one and each undo raises it
   * by one, so negative values count moves beyond the limit; getMoveState ends the stage at -10.
   */
  private static int moveBalance;
  /**
   * Current step of the tutorial script in updateGame; paint draws the message box on the steps
   * that wait for a key.
   */
  private static int puzzleStep;
/////////////////////////////////////////////////////////////////
  private int stageIndex;
  /**
   * Player slot used to index GMIDlet's per-user arrays (names, hint flags, scores).
   */
  private int userIndex = 0;
  // cheat codes
  private boolean [] cheatDone = null;
  private int [] cheatProgress = null;
  /**
   * Expected key sequence per cheat. cheatProgress holds how many keys of each have matched so
   * far, and cheatDone marks completed cheats until they are consumed.
   */
  private int [] [] cheatCodes = null;
  private int [] [] cheatInput = null;
//////////////////////////////////////////////////////////////////
  public boolean newGame = false;
  /**
   * Frames spent in the current timed tutorial step.
   */
  private int stepCounter = 0;
  // Score
  public int scoreBase = 0;
  public int scoreBonus = 0;
  public int scoreTotal = 0;
//////////////////////////////////////////////////////////////////
  private int movesRating = 100;
  /**
   * Bar fill percentages and colour flags computed by updateScoreDisplay and drawn by drawBar.
   */
  private int timeRating = 100;
  private boolean movesOk = true;
  private boolean timeOk = true;
  /**
   * Set by the tutorial to blink the moves or time panel in drawHud.
   */
  private boolean flashMoves = false;
  private boolean flashTime = false;
  /**
   * Board size in pixels from computeStackHeightAndTimers, used to centre the board horizontally.
   */
  public int boardWidth = 0;
  public int boardHeight = 0;
  private boolean showCursor = true;
  /* animation step */
  public final int [] [] tileFrameTable = { { 1, 2 }, { 3, 0 } };
////////////////////////////////////////////////////////////////
  private int menuIndex = 0;
  /**
   * Labels of the open menu. The slot fields below give the list position of each menu role, or -1
   * when that role is left out, so a hidden role never equals menuIndex.
   */
  private String [] menuItems;
  private boolean hasResume = true;
  private boolean hasRestart = true;
  private boolean hasHelp = true;
  private int slotFirst = 0, slotSecond = 1, slotThird = 2,
      slotFourth = 3, slotFifth = 4, slotSixth = 5, slotCount = 6;
/////////////////////////////////////////////////////////////////
  /**
   * used in scroll list.
   */
  private boolean scrollingIn = false;
  /**
   * scrollingIn says whether the list slides in or out, scrollBusy whether the slide is still
   * running, and scrollOffset grows by 52 px per frame toward scrollTarget, the list height.
   */
  private boolean scrollBusy = false;
  private int scrollOffset = 0;
  private int scrollTarget = 0;
//////////////////////////////////////////////////////////////////////
  /** List x */
  private int listX;
  /** List y */
  private int listY;
  /** List width */
  private int listWidth;
  /** List height */
  private int listHeight;
  /** List contents height */
  private int listContentHeight;
  /** Top visible list row */
  private int listTopIndex;
  /** List item text */
  private String [] listItems;
  /** List scroll animation frame counter */
  private static int easeStep = 0;
  /** List up/down scroll amount */
  private int listScroll = 0;
  /**
   * Per-frame share, in ten-thousandths of a 22-px row, by which the menu highlight eases toward
   * the chosen row. The three steps move 3, 15 and 3 pixels, after which paintList snaps to the
   * exact row.
   */
  private static final int [] scrollEaseTable = { 1586, 6826, 1573 };
  /** List scroll status */
  private static boolean listAnimating = false;
  ///////////////////////////////////////////////////////////////////
  private Vector lines = null;
  /**
   * lines holds the endless rows, each an int[10] laid out as described above resetRow. stackTop
   * is the screen y of row 0, each later row sits lower, and play ends once stackTop drops below
   * 65.
   */
  private int stackTop = 0;
  private int lineCounter = 0;
  /**
   * Frames between stack rises; scoreMatches shortens it by one for every 20 cleared lines.
   */
  private int spawnInterval = 8;
  private int spawnTicks = 0;
  /**
   * Endless state: 0 intro text, 1 play, 2 game-over text, 3 pause menu.
   */
  private int endlessPhase = 0;
  private int score = 0;
  /**
   * Endless cursor: a column from 0 to 7 and an index into lines.
   */
  private int selectedColumn = 0;
  private int selectedLine = 0;
  private int clearedLines = 0;
  /**
   * Set once the score passes the stored high score; it picks the ending text.
   */
  private boolean newRecord = false;
//////////////////////////////////////////////////////////////
  private int popupScore = 0;
  /**
   * The score popup's value, frames left and base y, set by scoreMatches and drawn by
   * drawPopupScore.
   */
  private int popupTimer = 0;
  private int popupY = 0;
///////////////////////////////////////////////////////////////
  private static final int [] shakeEaseTable = { 13, 1573, 8399, 13 };
  /**
   * shakeStep indexes shakeEaseTable, whose entries are shares in ten-thousandths of the remaining
   * scroll distance that applyShift moves over its first four frames.
   */
  private static int shakeStep = 0;
  /**
   * Vertical scroll still to apply to stackTop; shiftStack adds to it and applyShift drains it.
   */
  private int scrollOffsetEndless = 0;
//////////////////////////////////////////////////////////////
  public final int [] [] oddRowOffsets = { { 0, 0 }, { -1, 0 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
  /**
   * {dx, dy} offsets of a cell and its six neighbours for odd- and even-numbered endless rows. Odd
   * rows are drawn 12 px further right, so their upper and lower neighbours sit one column further
   * right.
   */
  public final int [] [] evenRowOffsets = { { 0, 0 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 1 } };
  /**
   * Direction code stored on each flipped cell, indexed like the offset tables. The centre cell
   * gets 6, which drawRow draws as a plain tile without a flip frame.
   */
  public final int [] neighborOrder = { 6, 0, 1, 2, 3, 4, 5 };
  /**
   * Row offsets checked by scoreMatches: the row below the cursor, the cursor row and the row
   * above.
   */
  public final int [] rowDirections = { 1, 0, -1 };
  ///////////////////////////////////////////////////////////////////////

  public final void initCheat () {
    // Allocates the four cheat trackers, with input buffers as long as each sequence. feedCheat,
    // applyPendingActions and processRowResets index these arrays, so this must run first.
    cheatDone = new boolean [ 4 ];
    cheatProgress = new int [ 4 ];
    // key code sequences of the cheats
    cheatCodes = new int [] []
        {
            { 42, 35, 54, 50, 42 },
            { 42, 35, 50, 50, 55, 42 },
            { 42, 35, 50, 55, 42 },
            { 42, 35, 50, 54, 42 }
    };
    cheatInput = new int [] [] { new int [ cheatCodes [ 0 ].length ], new int [ cheatCodes [ 1 ].length ],
        new int [ cheatCodes [ 2 ].length ], new int [ cheatCodes [ 3 ].length ] };
  }

  /**
   * Checks one key against the next expected key of sequence cheatIndex and returns true on a
   * match. A value of 0 is ignored and returns false.
   */
  public final boolean feedCheat (final int cheatIndex, final int value) {
    boolean matched = false;
    if (0 != value) {
      cheatInput [ cheatIndex ] [ cheatProgress [ cheatIndex ] ] = value;
      if (cheatInput [ cheatIndex ] [ cheatProgress [ cheatIndex ] ] ==
          cheatCodes [ cheatIndex ] [ cheatProgress [ cheatIndex ] ]) {
        new StringBuffer ().append ("used cheat ").append (cheatIndex).append (", ").append (cheatProgress [ cheatIndex ]).toString ();
        matched = true;
        // Matching the last key marks the cheat done and rewinds its progress, so the same
        // sequence can be entered again.
        if (++cheatProgress [ cheatIndex ] >= cheatCodes [ cheatIndex ].length) {
          cheatProgress [ cheatIndex ] = 0;
          cheatDone [ cheatIndex ] = true;
          new StringBuffer ().append ("used cheat ").append (cheatIndex).toString ();
        }
      } else {
        // A wrong key rewinds progress to zero. The key is not compared with the first position
        // again, so a new attempt starts with the next key.
        cheatProgress [ cheatIndex ] = 0;
        for (int i = 0; i < cheatInput.length; i++) {
          cheatInput [ cheatIndex ] [ i ] = 0;
        }
      }
    }
    return matched;
  }

  /**
   * Consumes the completed cheats. The first sets all 100 map cells to state 1; the second sets
   * them to 3 with only cell 0 back at 1; both then save scores. The fourth flag is left for
   * processRowResets in endless mode.
   */
  public final void applyPendingActions () {
    if (cheatDone [ 0 ]) {
      for (int cell = 0; cell < 100; ++cell) {
        setCellState (cell, 1);
      }
      saveStageScore ();
      cheatDone [ 0 ] = false;
    }
    if (cheatDone [ 1 ]) {
      for (int cell = 0; cell < 100; ++cell) {
        setCellState (cell, 3);
      }
      setCellState (0, 1);
      saveStageScore ();
      cheatDone [ 1 ] = false;
    }
    if (cheatDone [ 2 ]) {
      // Every non-zero cell becomes a bare playable tile with no rotation or colour bits, so the
      // following checkWinState finds the board clear and picks the outcome from the move balance.
      for (int row = 0; row < 9; ++row) {
        for (int col = 0; col < 7; ++col) {
          if (getCell (row, col) != 0) {
            setCell (row, col, (short) TILE_EMPTY);
          }
        }
      }
      checkWinState ();
      cheatDone [ 2 ] = false;
    }
  }

  /**
   * Loads a stage from the packed binary data.
   *
   * @param stageNumber stage index to load
   */
  private int loadStage (final int stageNumber) {
    // Reads the stage record, copies its tiles into board and prepares an empty undo history; it
    // always returns 0.
    System.gc ();
    resetStageState ();
    try {
      // Record layout: one byte for the move limit, one byte of flags, a short, then 63 tile
      // shorts. Every short is stored low byte first, hence swapBytes.
      final DataInputStream stream = new DataInputStream (GameCanvas.openDataStream ("/stages.bin", stageNumber));
      stageMoveLimit = stream.readByte ();
      stageFlags = stream.readByte ();
      stageSeed = swapBytes (stream.readShort ());
      // Tiles are stored bottom row first, so the first tile read lands at stageTiles[56], the
      // start of row 8.
      for (int row = 8; row >= 0; --row) {
        for (int col = 0; col < 7; ++col) {
          stageTiles [ row * 7 + col ] = swapBytes (stream.readShort ());
        }
      }
      stream.close ();
    } catch (Exception e1) {
      new StringBuffer ().append ("load stage: ").append (stageNumber).append (", ").append (e1).toString ();
    }
    moveLimit = stageMoveLimit;
    // Even rows are drawn shifted from here on, overriding the 0 set by resetStageState.
    parityMode = 1;
    for (int row = 0; row < 9; ++row) {
      System.arraycopy (stageTiles, row * 7, board [ row ], 0, 7);
    }
    // first and last row holding board cells
    int cursor_l = -1;
    int cursor_u = -1;
    // cursor_u and cursor_l end as the first and last rows holding a playable tile. cursor_m and
    // cursor_r are the first and last playable columns of the row being scanned. They feed only
    // the text built after the loop.
    for (int row = 0; row < 9; ++row) {
      int cursor_m = -1;
      int cursor_r = -1;
      for (int col = 0; col < 7; ++col) {
        if ((board [ row ] [ col ] & TILE_EMPTY) == TILE_EMPTY) {
          if (cursor_m == -1) {
            cursor_m = col;
            cursor_r = col;
          } else if (cursor_r != -1) {
            cursor_r = col;
          }
        }
      }
      if (cursor_m != -1 || cursor_r != -1) {
        if (cursor_u == -1) {
          cursor_u = row;
        }
        cursor_l = row;
      }
    }
    new StringBuffer ().append ("y len : ").append (cursor_l).append (",").append (cursor_u).toString ();
    // init of history buffer
    moveHistory = null;
    System.gc ();
    // Room for moveLimit + 10 moves. The balance starts at moveLimit and the stage fails when it
    // reaches -10, so that many pushes can happen before checkWinState stops input; a limit of 4
    // fills entries 0 to 13.
    moveHistory = new int [ moveLimit + 10 ];
    for (int i = 0; i < moveLimit + 10; ++i) {
      moveHistory [ i ] = -1;
    }
    historyTop = -1;
    return 0;
  }

  /**
   * Undo last move.
   */
  private void undoMove () {
    // Plays the newest recorded cell again with direction 1. This runs the same rotations on that
    // cell and its neighbours, starts the animation and raises moveBalance by one instead of
    // lowering it. The entry is then popped; with an empty history nothing happens.
    if (historyTop != -1) {
      applyCell (moveHistory [ historyTop ] / 7, moveHistory [ historyTop ] % 7,
          1);
      phase = 1;
      moveHistory [ historyTop ] = -1;
      historyTop--;
      refreshHint ();
    }
  }

  private boolean canUndo () {
    if (historyTop != -1) {
      return true;
    }
    return false;
  }

  /**
   * Sets row parity to 0 and hides both message codes before a stage is read; loadStage sets
   * parity back to 1 afterwards.
   */
  private void resetStageState () {
    parityMode = 0;
    GameCanvas.setMessageCodes (-1, -1);
  }

  private int getMoveLimit () {
    return moveLimit;
  }

  /**
   * Rotates the tile state for the given cell.
   *
   * @return previous cell value
   */
  private short rotateTile (final int row, final int col) {
    final short oldState;
    oldState = getCell (row, col);
    short newState = oldState;
    // A zero cell, either off the board or holding no tile, is left untouched and reported as 0,
    // which callers treat as not playable.
    if (newState == 0) {
      return 0;
    }
    // Vertical tiles (rotation bits 0) toggle bit 0 and lose bit 0x80; rotated tiles step one
    // state toward vertical. Example: 0x71 becomes 0x61, then 0x51, then 0x41, and after that each
    // call toggles between 0x40 and 0x41.
    switch (newState & TILE_END_MASK) {
    case TILE_END_VERT:
      if ((newState & 1) == 0) {
        newState |= 1;
      } else {
        newState &= ~1;
      }
      if ((newState & 0x80) == 0x80) {
        newState &= ~0x80;
      }
      break;
    case TILE_END_LU:
      newState &= ~TILE_END_MASK;
      break;

    case TILE_END_LL:
      newState = (short) ((newState & ~TILE_END_MASK) | TILE_END_LU);
      break;

    case TILE_END_LR:
      newState = (short) ((newState & ~TILE_END_MASK) | TILE_END_LL);
      break;
    default: {
      /* do nothing */
    }
    }
    setCell (row, col, newState);
    return oldState;
  }

  /**
   * Applies the same rotation as rotateTile and is used for the neighbours of a played cell. It
   * also records each changed cell in the first free slot of affectedCells, with value as its
   * direction code. Callers must reset the slots to -1 first, as markCells does; when all eight
   * slots are taken, the change is not recorded.
   */
  private short rotateTileLinked (final int row, final int col, final int value) {
    final short oldState;
    oldState = getCell (row, col);
    short newState = oldState;
    if (newState == 0) {
      return 0;
    }
    switch (newState & TILE_END_MASK) {
    case TILE_END_VERT: {
      if ((newState & 1) == 0) {
        newState |= 1;
      } else {
        newState &= ~1;
      }

      short linked;
      // When any of bits 1 to 3 is set, they are rewritten with maskCellBits(newState, value),
      // which yields those same bits of newState.
      if (((newState & 0x0e) != 0) &&
          (((linked = maskCellBits (newState, value)) != 0))) {
        newState = (short) ((newState & ~0x0e) | linked);
      }
      break;
    }
    case TILE_END_LU:
      newState &= ~TILE_END_MASK;
      break;

    case TILE_END_LL:
      newState = (short) ((newState & ~TILE_END_MASK) | TILE_END_LU);
      break;

    case TILE_END_LR:
      newState = (short) ((newState & ~TILE_END_MASK) | TILE_END_LL);
      break;
    default: {
      /* do nothing */
    }
    }
    setCell (row, col, newState);
    if (newState != oldState) {
      // remember the changed cell for the flip animation
      for (int i = 0; i < 8; ++i) {
        if (affectedCells [ i ] == -1) {
          affectedCells [ i ] = (short) (row * 7 + col);
          affectedValues [ i ] = value;
          break;
        }
      }
    }
    return oldState;
  }

  /**
   * Returns bits 1 to 3 (mask 0x0e) of bits; for example, 0x4b gives 0x0a.
   */
  public final short maskCellBits (short bits, int value) {
    final short mask = (short) (bits & 0x0e);
    return mask;
  }

  /**
   * Returns whether the row is drawn shifted by half a tile.
   *
   * @param row row index
   * @return 1 when shifted, else 0
   */
  private int getColumnShift (final int row) {
    // Example: with parityMode 1, rows 0, 2, 4, 6 and 8 return 1; with parityMode 0, rows 1, 3, 5
    // and 7 do.
    if ((parityMode == 1) && (row % 2 == 0)) {
      return 1;
    } else if (parityMode == 0 && row % 2 == 1) {
      return 1;
    }
    return 0;
  }

  /**
   * Writes outside the 9 x 7 grid are dropped silently, so neighbour flips at the board edge need
   * no checks of their own.
   */
  private void setCell (final int row, final int col, final short value) {
    if (row >= 9 || row < 0) {
      return;
    }
    if (col >= 7 || col < 0) {
      return;
    }
    board [ row ] [ col ] = value;
  }

  /**
   * Cells outside the grid read as 0, which every caller treats as a missing tile.
   */
  private short getCell (final int row, final int col) {
    if (row >= 9 || row < 0) {
      return 0;
    }
    if (col >= 7 || col < 0) {
      return 0;
    }
    return board [ row ] [ col ];
  }

  /**
   * Reverses the two bytes of a short that DataInputStream read high byte first, matching the
   * file's low-byte-first order; 0x3412 becomes 0x1234. Masking before shifting keeps sign
   * extension out of the result.
   */
  private short swapBytes (final short value) {
    final int b1, b2;
    b1 = (value & 0xff) << 8;
    b2 = (value & 0xff00) >> 8;
    return (short) (b1 | b2);
  }

  /**
   * Cell n lives in byte n / 4 at bit offset (n % 4) * 2, so cell 6 uses bits 4 and 5 of byte 1.
   * The old two bits are cleared before the new ones are ORed in, and state must fit in two bits.
   * There is no range check, so cell must be below 100.
   */
  public final void setCellState (final int cell, final int state) {
    cellStates [ cell >> 2 ] &= ~(0x3 << ((cell & 0x3) * 2));
    cellStates [ cell >> 2 ] |= (state << ((cell & 0x3) * 2));
  }

  /**
   * Returns -1 for cells 100 and up. The final & 0x3 drops the sign bits that a byte holding state
   * 2 or 3 in its top bits carries into the shift.
   */
  public final int getCellState (final int cell) {
    if (cell >= 100) {
      return -1;
    }
    return (cellStates [ cell >> 2 ] >> ((cell & 0x3) * 2)) & 0x3;
  }

  /**
   * Applies a stage result to map cell cell and saves afterwards. State 0 does nothing, and state
   * 1 only remembers the cell and saves. For states 2 and 3 it fills affectedCells for the map
   * animation: slot 0 the cell, slots 1 to 6 newly opened neighbours, slot 7 the previous state.
   */
  private void onCellTapped (final int cell, final int state) {
    if (state == 0) {
      return;
    }
    lastTouchedCell = (byte) cell;
    if (state == 1) {
      saveStageScore ();
      return;
    }
    final int state2 = getCellState (cell);
    for (int i = 0; i < 8; ++i) {
      affectedCells [ i ] = -1;
    }
    affectedCells [ 7 ] = (short) state2;
    // Map rows are 10 cells wide and alternate rows are offset. A cell in state 1 takes the new
    // state and opens each neighbour still at 0 by setting it to 1. For cell 23 (even row 2) the
    // neighbours are 22, 24, 13, 14, 33 and 34; for cell 33 (odd row 3) they are 32, 34, 23, 22,
    // 43 and 42.
    switch (state2) {
    case 1: {
      setCellState (cell, state);
      affectedCells [ 0 ] = (short) cell;
      final int column;
      // column is reused by the right-hand check below. The left neighbour is skipped in column 0
      // and the right one in column 9.
      if ((column = (cell % 10)) != 0 && getCellState (cell - 1) == 0) {
        setCellState (cell - 1, 1);
        affectedCells [ 4 ] = (short) (cell - 1);
      }
      if (column != 9 && getCellState (cell + 1) == 0) {
        setCellState (cell + 1, 1);
        affectedCells [ 1 ] = (short) (cell + 1);
      }
      if (cell >= 10) {
        final int col = cell % 10;
        if ((cell / 10) % 2 == 0) {
          if (getCellState (cell - 10) == 0) {
            setCellState (cell - 10, 1);
            affectedCells [ 3 ] = (short) (cell - 10);
          }
          if ((col != 9) && (getCellState (cell - 10 + 1) == 0)) {
            setCellState (cell - 10 + 1, 1);
            affectedCells [ 2 ] = (short) (cell - 10 + 1);
          }
        } else {
          if (getCellState (cell - 10) == 0) {
            setCellState (cell - 10, 1);
            affectedCells [ 2 ] = (short) (cell - 10);
          }
          if (col != 0 && getCellState (cell - 10 - 1) == 0) {
            setCellState (cell - 10 - 1, 1);
            affectedCells [ 3 ] = (short) (cell - 10 - 1);
          }
        }
      }
      if (cell < 190) {
        final int col = cell % 10;
        if ((cell / 10) % 2 == 0) {
          if (getCellState (cell + 10) == 0) {
            setCellState (cell + 10, 1);
            affectedCells [ 5 ] = (short) (cell + 10);
          }
          if ((col != 9) && (getCellState (cell + 10 + 1) == 0)) {
            setCellState (cell + 10 + 1, 1);
            affectedCells [ 6 ] = (short) (cell + 10 + 1);
          }
          break;
        }
        if (getCellState (cell + 10) == 0) {
          setCellState (cell + 10, 1);
          affectedCells [ 6 ] = (short) (cell + 10);
        }
        if (col != 0 && getCellState (cell + 10 - 1) == 0) {
          setCellState (cell + 10 - 1, 1);
          affectedCells [ 5 ] = (short) (cell + 10 - 1);
        }
      }
      break;
    }

    // A cell already at state 2 can only move up to 3; a new result of 2 leaves it as it is.
    case 2:
      if (state == 3) {
        setCellState (cell, state);
        affectedCells [ 0 ] = (short) (cell);
      }
      break;
    default: {
      /* do nothing */
    }
    }
    saveStageScore ();
  }

  /**
   * Prepares a new stage: clears the animation, returns to the input phase, sets moveBalance to
   * the move limit, and puts the cursor on the first playable tile, scanning from row 0 left to
   * right. A stage with no playable tile leaves the cursor where it was.
   */
  private void findCursor () {
    animFrames = 0;
    phase = 0;
    pendingPosition [ 0 ] = -1;
    pendingPosition [ 1 ] = -1;
    setMoveBalance (getMoveLimit ());
    for (int i = 0; i < 63; ++i) {
      if ((stageTiles [ i ] & TILE_EMPTY) == TILE_EMPTY) {
        cursorPos [ 0 ] = i % 7;
        cursorPos [ 1 ] = i / 7;
        new StringBuffer ().append ("cur : ").append (cursorPos [ 0 ]).append (", ").append (cursorPos [ 1 ]).toString ();
        return;
      }
    }
  }

  /* start a new stage */
  public final void startStage (final int stage) {
    // The call order below matters. loadStage fills board, computeStackHeightAndTimers measures it
    // for centring, findCursor needs the loaded tiles and move limit, and renderWithOverlay draws
    // the glow with the new board width.
    newGame = false;
    overLimit = false;
    stageIndex = stage;
    parityMode = 1;
    loadStage (stage);
    computeStackHeightAndTimers ();
    findCursor ();
    resultType = 4;
    animFrames = 1;
    GameCanvas.sprites [ 1 ].setAnimation (0, true);
    GameCanvas.markTime ();
    showCursor = true;
    GameCanvas.setMessageCodes (-1, 5);
    renderWithOverlay (true);
    if (GMIDlet.musicEnabled) {
      GameCanvas.playSound (2, true);
    } else {
      GameCanvas.stopSound ();
    }
    GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
    GameCanvas.enemySprites [ 0 ].rewind ();
    GameCanvas.enemySprites [ 1 ].setAnimation (0, true);
    System.gc ();
  }

  /**
   * Rebuilds the cached background. With withOverlay set, the board glow and stage frame are
   * painted into the back buffer so later paints can reuse them. The two flags are cleared around
   * the redraw and set again after it.
   */
  private void renderWithOverlay (final boolean withOverlay) {
    GameCanvas.backgroundNeedsRedraw = true;
    GameCanvas.backgroundReady = false;
    GameCanvas.refreshBackground ();
    if (withOverlay) {
      final Graphics mg = GameCanvas.backBuffer.getGraphics ();
      drawBoardGlow (mg, 50, GameCanvas.screenHeight - 50 - 4 - 5);
      drawStageFrame (mg);
    }
    GameCanvas.backgroundNeedsRedraw = false;
    GameCanvas.backgroundReady = true;
  }

  /**
   * Reads one key per frame during phase 0. Selecting plays the cursor cell, pushes it on
   * moveHistory and enters phase 1. Keys 2 and 5 move one column, 1 and 6 one row, 49, 55, 51 and
   * 57 diagonally; -6 undoes and -7 opens the menu.
   */
  private void handleInput () {
    // process key input
    int cellX = 0;
    // 0xffff means no target. The cursor moves only when both coordinates were set and the target
    // cell is playable.
    int nextCellX = 0xffff, nextCellY = 0xffff;
    if (isKeyPressed (8)) {// select
      applyCell (cursorPos [ 1 ], cursorPos [ 0 ], 0);
      phase = 1;
      // historyTop can grow to moveLimit + 9 before the stage fails; see the sizing of moveHistory
      // in loadStage.
      historyTop++;
      moveHistory [ historyTop ] = cursorPos [ 1 ] * 7 + cursorPos [ 0 ];
      refreshHint ();
      if (canUndo ()) {
        GameCanvas.setMessageCodes (8, 5);
      } else {
        GameCanvas.setMessageCodes (-1, 5);
      }
      GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
    } else if (isKeyPressed (2)) {
      if (cursorPos [ 0 ] > 0) {
        nextCellX = cursorPos [ 0 ] - 1;
        nextCellY = cursorPos [ 1 ];
      }
    } else if (isKeyPressed (5)) {
      if (cursorPos [ 0 ] < 6) {
        nextCellX = cursorPos [ 0 ] + 1;
        nextCellY = cursorPos [ 1 ];
      }
    } else if (isKeyPressed (1)) {
      if (cursorPos [ 1 ] > 0) {
        nextCellX = cursorPos [ 0 ];
        nextCellY = cursorPos [ 1 ] - 1;
        // A straight vertical step in this offset layout lands between two cells. cellX holds the
        // column shift to try when the cell directly above or below is not playable: +1 from even
        // rows, -1 from odd rows.
        if ((cursorPos [ 1 ] & 0x01) == 0) {
          cellX = 1;
        } else {
          cellX = -1;
        }
      }
    } else if (isKeyPressed (6)) {
      if (cursorPos [ 1 ] < 8) {
        nextCellX = cursorPos [ 0 ];
        nextCellY = cursorPos [ 1 ] + 1;
        if ((cursorPos [ 1 ] & 0x01) == 0) {
          cellX = 1;
        } else {
          cellX = -1;
        }
      }
    } else if (isKeyPressed (49)) {
      // From an even row the up-left target keeps the column; from an odd row it is one column
      // left, so row 3, column 4 moves to row 2, column 3.
      nextCellY = cursorPos [ 1 ] - 1;
      if ((cursorPos [ 1 ] & 0x01) == 0) {
        nextCellX = cursorPos [ 0 ];
      } else {
        nextCellX = cursorPos [ 0 ] - 1;
      }
    } else if (isKeyPressed (55)) {
      nextCellY = cursorPos [ 1 ] + 1;
      if ((cursorPos [ 1 ] & 0x01) == 0) {
        nextCellX = cursorPos [ 0 ];
      } else {
        nextCellX = cursorPos [ 0 ] - 1;
      }
    } else if (isKeyPressed (51)) {
      nextCellY = cursorPos [ 1 ] - 1;
      if ((cursorPos [ 1 ] & 0x01) == 0) {
        nextCellX = cursorPos [ 0 ] + 1;
      } else {
        nextCellX = cursorPos [ 0 ];
      }
    } else if (isKeyPressed (57)) {
      nextCellY = cursorPos [ 1 ] + 1;
      if ((cursorPos [ 1 ] & 0x01) == 0) {
        nextCellX = cursorPos [ 0 ] + 1;
      } else {
        nextCellX = cursorPos [ 0 ];
      }
    } else if (isKeyPressed (-6)) {
      if (canUndo ()) {
        GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
      }
      undoMove ();
      if (canUndo ()) {
        GameCanvas.setMessageCodes (8, 5);
      } else {
        GameCanvas.setMessageCodes (-1, 5);
      }
    } else if (isKeyPressed (-7)) {
      showMainMenu ();
    }
    // Example: cursor at column 3, row 2, pressing 1 targets column 3, row 1. If that cell is not
    // playable, then, because row 2 is even, column 4 of row 1 is tried instead.
    if (nextCellY != 0xffff && nextCellX != 0xffff) {
      short tile;
      if (((tile = getCell (nextCellY, nextCellX)) & TILE_EMPTY) ==
          TILE_EMPTY) {
        cursorPos [ 0 ] = nextCellX;
        cursorPos [ 1 ] = nextCellY;
        return;
      }
      // vertical moves fall back to the neighbouring cell of the shifted row
      if ((cellX != 0) &&
          ((tile = getCell (nextCellY, nextCellX + cellX)) & TILE_EMPTY) ==
              TILE_EMPTY) {
        cursorPos [ 0 ] = nextCellX + cellX;
        cursorPos [ 1 ] = nextCellY;
      }
    }
  }

  /**
   * Waits until update has counted animFrames down to zero, then hands over to the win check in
   * phase 2.
   */
  private void tickAnim () {
    if (animFrames <= 0) {
      phase = 2;
    }
  }

  /**
   * A board counts as clear when no playable tile keeps rotation bits or bit 0. A clear board ends
   * in phase 8 with resultType 0 when moveBalance is zero or above, otherwise in phase 7 with
   * resultType 1. A board that is not clear fails in phase 5 once the balance reaches -10;
   * otherwise input resumes in phase 0.
   */
  private void checkWinState () {
    boolean bClear = true;
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 7; col++) {
        final short tile;
        if (((tile = board [ row ] [ col ]) & TILE_EMPTY) != 0) {
          if ((tile & TILE_END_MASK) != 0) {
            bClear = false;
          }
          if ((tile & 0x01) == 1) {
            bClear = false;
          }
        }
      }
    }
    if (bClear) {
      GameCanvas.setMessageCodes (-1, -1);
      // Example: a limit of 5 and six moves leave the balance at -1, so getMoveState returns 1 and
      // this clear falls through to resultType 1.
      if (getMoveState () == 3) {
        resultType = 0;
        phase = 8;
        stateTicks = 0;
        overLimit = false;
        GameCanvas.playSound (5, false);
        showEndingMessage (1);
        return;
      }
      if (getMoveState () == 0) {
        resultType = 0;
        phase = 8;
        stateTicks = 0;
        overLimit = false;
        GameCanvas.playSound (5, false);
        showEndingMessage (1);
        return;
      }
      resultType = 1;
      phase = 7;
      stateTicks = 0;
      overLimit = false;
      GameCanvas.playSound (3, false);
      showEndingMessage (0);
      return;
    }
    if (getMoveState () == 2) {
      resultType = 2;
      phase = 5;
      stateTicks = 0;
      GameCanvas.setMessageCodes (-1, -1);
      overLimit = false;
      GameCanvas.playSound (4, false);
      showEndingMessage (2);
      return;
    }
    phase = 0;
  }

  /**
   * Outcome screen for phases 8 and 9. The prompt appears on tick 45, and from tick 46 a confirm
   * key moves to phase 13, where update applies the result. GameCanvas.update runs on every tick.
   */
  private void tickOutcomeA () {
    if (stateTicks == 0) {
      GameCanvas.setMessageCodes (-1, -1);
    } else if (stateTicks == 45) {
      GameCanvas.setMessageCodes (0, -1);
    } else if (45 < stateTicks && (isKeyPressed (8) || isKeyPressed (-6))) {
      phase = 13;
      GameCanvas.setMessageCodes (-1, -1);
    }
    GameCanvas.update ();
    stateTicks++;
  }

  /**
   * Same timing as tickOutcomeA, used for phase 7.
   */
  private void tickOutcomeB () {
    if (stateTicks == 0) {
      GameCanvas.setMessageCodes (-1, -1);
    } else if (stateTicks == 45) {
      GameCanvas.setMessageCodes (0, -1);
    } else if (45 < stateTicks && (isKeyPressed (8) || isKeyPressed (-6))) {
      phase = 13;
      GameCanvas.setMessageCodes (-1, -1);
    }
    GameCanvas.update ();
    stateTicks++;
  }

  /**
   * Failure screen for phase 5. After tick 45 a confirm key moves to phase 10, which leaves the
   * stage without touching the map, and keeps resultType 2.
   */
  private void tickOutcomeC () {
    if (stateTicks == 0) {
      GameCanvas.setMessageCodes (-1, -1);
    } else if (stateTicks == 45) {
      GameCanvas.setMessageCodes (0, -1);
    } else if (45 < stateTicks && (isKeyPressed (8) || isKeyPressed (-6))) {
      phase = 10;
      resultType = 2;
    }
    GameCanvas.update ();
    stateTicks++;
  }

  /**
   * Flips the neighbours of a cell.
   * @param locY row
   * @param locX column
   */
  private void markCells (final int locY, final int locX) {
    // Resets the animation slots, then rotates the six cells around (locY, locX) through
    // isBlockedCell, with direction code 0 for the same row, 1 and 2 below, and 4 and 5 above. The
    // columns above and below depend on getColumnShift: col - 1 and col from an unshifted row, col
    // and col + 1 from a shifted one. Rows outside 0 to 8 read as empty, so edge rows need no
    // extra checks.
    final int curY = getColumnShift (locY);
    for (int i = 0; i < 8; i++) {
      affectedCells [ i ] = -1;
      affectedValues [ i ] = -1;
    }
    if (locY < 0 || 9 <= locY) {
      return;
    }
    // same row
    if (locX + 1 < 7) {
      isBlockedCell (locY, locX + 1, 0, 0);
    }
    if (locX != 0) {
      isBlockedCell (locY, locX - 1, 0, 0);
    }
    // lower
    if (curY == 0) {
      isBlockedCell (locY + 1, locX, 1, 0);
      if (locX != 0) {
        isBlockedCell (locY + 1, locX - 1, 2, 0);
      }
    } else {
      isBlockedCell (locY + 1, locX, 2, 0);
      if (locX + 1 < 7) {
        isBlockedCell (locY + 1, locX + 1, 1, 0);
      }
    }
    // upper
    if (curY == 0) {
      isBlockedCell (locY - 1, locX, 5, 0);
      if (locX != 0) {
        isBlockedCell (locY - 1, locX - 1, 4, 0);
      }
    } else {
      isBlockedCell (locY - 1, locX, 4, 0);
      if (locX + 1 < 7) {
        isBlockedCell (locY - 1, locX + 1, 5, 0);
      }
    }
  }

  /**
   * Flips the same neighbours as markCells.
   */
  private void markAround (final int locY, final int locX) {
    markCells (locY, locX);
  }
  ////////////////////////////////////////////////////////////////

  private short rotateCellWithMove (final int locY, final int locX, final int value) {
    // Rotates the played cell itself. Only a playable tile counts as a move, so selecting an empty
    // cell costs nothing. The old tile is returned for applyCell.
    short oldState;
    if (((oldState = rotateTile (locY, locX)) & TILE_EMPTY) == 0) {
      return oldState;
    }
    pendingFlag = -1;
    adjustMoveBalance (value);
    return oldState;
  }

  /**
   * Rotates one neighbour and returns 1 when its previous state was not playable or was still
   * rotated, 0 for a playable vertical tile.
   */
  private int isBlockedCell (final int row, final int col, final int value, final int i) {
    final short cell;
    if (((cell = rotateTileLinked (row, col, value)) & TILE_EMPTY) == 0) {
      return 1;
    }
    if ((cell & TILE_END_MASK) != 0) {
      return 1;
    }
    return 0;
  }

  private void setMoveBalance (final int balance) {
    moveBalance = balance;
  }

  /**
   * Direction 0 spends a move and any other value refunds one. overLimit turns on when spending
   * reaches -8 and off when a refund reaches -7: spending at -7 gives -8 and sets it, and an undo
   * back to -7 clears it.
   */
  private void adjustMoveBalance (final int direction) {
    if (direction == 0) {
      moveBalance--;
    } else {
      moveBalance++;
    }
    if (direction == 0) {
      if (moveBalance == -8) {
        overLimit = true;
      }
    } else {
      if (moveBalance == -7) {
        overLimit = false;
      }
    }
  }

  /**
   * Buckets the balance: above 0 gives 3, exactly 0 gives 0, -1 to -9 give 1, and -10 or below
   * gives 2, which checkWinState treats as failure.
   */
  private int getMoveState () {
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
   * Plays a move at (locY, locX): rotates that tile, spends or refunds a move according to value,
   * flips its neighbours and starts the two-frame flip animation. Both branches run the same
   * neighbour flips.
   */
  private void applyCell (final int locY, final int locX, final int value) {
    if ((rotateCellWithMove (locY, locX, value) & TILE_END_MASK) != 0) {
      markAround (locY, locX);
    } else {
      markCells (locY, locX);
    }
    animFrames = 2;
  }

  /**
   * Hides both message codes.
   */
  private void refreshHint () {
    if (historyTop < 0) {
      GameCanvas.setMessageCodes (-1, -1);
      return;
    }
    GameCanvas.setMessageCodes (-1, -1);
  }

  /**
   * Tutorial drawing. It refreshes the glow in the back buffer when the background is marked
   * dirty, then draws the board and HUD. The message box is drawn only on the steps where
   * updateGame waits for a key.
   */
  public final void paint (final Graphics mg) {
    if (GameCanvas.backgroundDirty) {
      drawBoardGlow (GameCanvas.backBuffer.getGraphics (), 50, GameCanvas.screenHeight -
          50 - 4 - 5);
    }
    GameCanvas.drawBackground (mg);
    drawBoard (mg, 50, GameCanvas.screenHeight - 50 - 4 - 5);
    drawHud (mg);
    switch (puzzleStep) {
      case 1:
      case 3:
      case 5:
      case 9:
      case 13:
      case 18:
      case 22:
      case 26:
        drawGame (mg);
        break;
      default:
        break;
    }
  }

  public final void resetCursor () {
    for (int i = 0; i < 5; i++) {
      cursorPos [ i ] = 0;
    }
  }

  // TUTORIAL mode
  public final void startNewGame () {
    // Sets up the tutorial board from GameTables.tileMap with a fixed limit of 2 moves and starts
    // the script at step 0; updateGame then drives it frame by frame.
    puzzleStep = 0;
    newGame = true;
    showCursor = false;
    moveLimit = 2;
    setMoveBalance (getMoveLimit ());
    parityMode = 1;
    GameCanvas.sprites [ 1 ].setAnimation (0, true);
    // setup puzzle
    for (int row = 0; row < 9; ++row) {
      System.arraycopy (GameTables.tileMap [ row ], 0, board [ row ], 0, 7);
    }
    computeStackHeightAndTimers ();
    renderWithOverlay (true);
    GameCanvas.sprites [ 9 ].setAnimation (14 + Math.abs (GameCanvas.random.nextInt ()) % 3,
        true);
    GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
    GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
    GameCanvas.enemySprites [ 0 ].rewind ();
    GameCanvas.enemySprites [ 1 ].setAnimation (0, true);
    GameCanvas.markTime ();
    updateScoreDisplay ();
    GameCanvas.setMessageCodes (0, 3);
  }

  /**
   * Runs one frame of the tutorial script. Key -7 leaves for screen 0 at any step, and the script
   * waits while animFrames counts down. Timed steps count stepCounter, and steps that show text
   * wait in advanceOnConfirm for a key.
   */
  public final void updateGame () {
    if (isKeyPressed (-7)) {
      renderWithOverlay (false);
      GameCanvas.playSound (0, true);
      GameCanvas.instance.enterScreen (0);
    }
    GameCanvas.sprites [ 9 ].update ();
    if (animFrames != 0) {
      animFrames--;
    } else {
      switch (puzzleStep) {

        // Step 0 places the cursor at column 1, row 2 and shows the first text.
        case 0: {
          resetCursor ();
          cursorPos [ 0 ] = 1;
          cursorPos [ 1 ] = 2;
          puzzleStep++;
          showStageMessage (GameCanvas.getText (10, 0));
          stepCounter = 0;
          showCursor = true;
          GameCanvas.resumeGameIfPaused ();
          GameCanvas.setMessageCodes (0, 3);
          break;
        }

        case 1: {
          if (advanceOnConfirm ()) {
            GameCanvas.setMessageCodes (-1, 3);
          }
          break;
        }

        case 2: {
          // The comparison uses the value before the increment, so it passes when stepCounter was
          // 9, on the tenth frame of the step.
          if (8 < stepCounter++) {
            stepCounter = 0;
            puzzleStep++;
            GameCanvas.resumeGameIfPaused ();
            showStageMessage (GameCanvas.getText (10, 1));
            GameCanvas.setMessageCodes (0, 3);
          }
          break;
        }

        case 3: {
          if (advanceOnConfirm ()) {
            GameCanvas.setMessageCodes (-1, 3);
          }
          break;
        }

        case 4: {
          if (8 < stepCounter++) {
            stepCounter = 0;
            puzzleStep++;
            GameCanvas.resumeGameIfPaused ();
            showStageMessage (GameCanvas.getText (10, 2));
            GameCanvas.setMessageCodes (0, 3);
          }
          break;
        }

        case 5: {
          if (advanceOnConfirm ()) {
            GameCanvas.setMessageCodes (-1, 3);
            GameCanvas.markTime ();
          }
          break;
        }

        // Demonstration walk. stepCounter has already been incremented here, so the cursor moves
        // one row down at frames 16, 27, 38 and 49 and one column right at 60 and 71. The step
        // ends once the counter passes 92.
        case 6: {
          updateScoreDisplay ();
          if (92 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
            break;
          }
          switch (stepCounter) {
            case 16:
            case 27:
            case 38:
            case 49:
              cursorPos [ 1 ]++;
              break;
            case 60:
            case 71:
              cursorPos [ 0 ]++;
              break;
            default:
              break;
          }
          break;
        }

        case 7: {
          puzzleStep++;
          break;
        }

        case 8: {
          parityMode = 1;
          puzzleStep++;
          GameCanvas.resumeGameIfPaused ();
          showStageMessage (GameCanvas.getText (10, 3));
          stepCounter = 0;
          GameCanvas.setMessageCodes (0, 3);
          GameCanvas.markPause ();
          break;
        }

        case 9: {
          if (advanceOnConfirm ()) {
            GameCanvas.setMessageCodes (-1, 3);
            GameCanvas.resumeTime ();
          }
          break;
        }

        // Plays the cursor cell at frames 16 and 32, spending both tutorial moves.
        case 10: {
          updateScoreDisplay ();
          if (48 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
            break;
          }
          switch (stepCounter) {
            case 16:
            case 32:
              applyCell (cursorPos [ 1 ], cursorPos [ 0 ], 0);
              GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
              break;
            default:
              break;
          }
          break;
        }

        case 11: {
          puzzleStep++;
          break;
        }

        case 12: {
          parityMode = 1;
          puzzleStep++;
          GameCanvas.resumeGameIfPaused ();
          showStageMessage (GameCanvas.getText (10, 4));
          stepCounter = 0;
          GameCanvas.setMessageCodes (0, 3);
          GameCanvas.markPause ();
          break;
        }

        case 13: {
          if (advanceOnConfirm ()) {
            GameCanvas.setMessageCodes (-1, 3);
            GameCanvas.resumeTime ();
          }
          break;
        }

        // Plays the cell at frame 16, walks the cursor back up four rows and left two columns,
        // then plays again at frame 93, taking the balance below zero.
        case 14: {
          updateScoreDisplay ();
          if (104 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
            break;
          }
          switch (stepCounter) {
            case 16:
              applyCell (cursorPos [ 1 ], cursorPos [ 0 ], 0);
              GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
              break;
            case 27:
            case 38:
            case 49:
            case 60:
              cursorPos [ 1 ]--;
              break;
            case 71:
            case 82:
              cursorPos [ 0 ]--;
              break;
            case 93:
              applyCell (cursorPos [ 1 ], cursorPos [ 0 ], 0);
              GameCanvas.enemySprites [ 0 ].setAnimation (1, false);
              break;
            default:
              break;
          }
          break;
        }

        case 15: {
          puzzleStep++;
          break;
        }
        case 16: {
          if (26 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
          }
          break;
        }
        case 17: {
          flashMoves = false;
          flashTime = false;
          showStageMessage (GameCanvas.getText (10, 5));
          puzzleStep++;
          stepCounter = 0;
          GameCanvas.resumeGameIfPaused ();
          GameCanvas.setMessageCodes (0, 3);
          GameCanvas.markPause ();
          break;
        }

        // Blinks the moves panel until a key is pressed; the key jumps straight to step 21.
        case 18: {
          if (advanceOnConfirm ()) {
            puzzleStep = 21;
            GameCanvas.setMessageCodes (-1, 3);
            GameCanvas.resumeTime ();
            break;
          }
          stepCounter++;
          // After the increment, counter values 1 to 4 turn the flash on, 5 to 9 turn it off, and
          // 10 to 14 turn it on again.
          if (0 == (stepCounter / 5) % 2) {
            flashMoves = true;
            break;
          }
          flashMoves = false;
          break;
        }

        case 19: {
          updateScoreDisplay ();
          if (36 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
            break;
          }
          if (0 == (stepCounter / 5) % 2) {
            flashMoves = true;
            break;
          }
          flashMoves = false;
          break;
        }

        case 20: {
          puzzleStep++;
          break;
        }

        case 21: {
          showStageMessage (GameCanvas.getText (10, 6));
          flashMoves = false;
          flashTime = false;
          puzzleStep++;
          stepCounter = 0;
          GameCanvas.resumeGameIfPaused ();
          GameCanvas.setMessageCodes (0, 3);
          GameCanvas.markPause ();
          break;
        }

        // Same blinking for the time panel; a key jumps to step 25.
        case 22: {
          if (advanceOnConfirm ()) {
            puzzleStep = 25;
            GameCanvas.setMessageCodes (-1, 3);
            GameCanvas.resumeTime ();
            break;
          }
          stepCounter++;
          if (0 == (stepCounter / 5) % 2) {
            flashTime = true;
            break;
          }
          flashTime = false;
          break;
        }

        case 23: {
          updateScoreDisplay ();
          if (36 < stepCounter++) {
            puzzleStep++;
            stepCounter = 0;
            break;
          }
          if (0 == (stepCounter / 5) % 2) {
            flashTime = true;
            break;
          }
          flashTime = false;
          break;
        }

        case 24: {
          puzzleStep++;
          break;
        }

        case 25: {
          showStageMessage (GameCanvas.getText (10, 7));
          flashMoves = false;
          flashTime = false;
          puzzleStep++;
          GameCanvas.resumeGameIfPaused ();
          GameCanvas.setMessageCodes (0, 3);
          GameCanvas.markPause ();
          break;
        }

        // Final text; a key moves to step 27, which leaves for screen 0.
        case 26: {
          advanceOnConfirm ();
          break;
        }
        case 27: {
          renderWithOverlay (false);
          GameCanvas.playSound (0, true);
          GameCanvas.instance.enterScreen (0);
          break;
        }
        default:
          break;
      }
    }
    GameCanvas.sprites [ 1 ].update ();
  }

  /**
   * Thin wrappers that forward to the GameCanvas drawing helpers.
   */
  public static final void drawSprite (Graphics g, Image icon, int x, int y,
      int srcX, int srcY, int srcW, int srcH, int align) {
    GameCanvas.drawSprite (g, icon, x, y, srcX, srcY, srcW, srcH, align);
  }

  public static final void drawImage (Graphics g, Image icon, int x, int y, int align) {
    GameCanvas.drawImage (g, icon, x, y, align);
  }

  /**
   * Turns resultType into a map update for stage cell option: 0 becomes state 3 and 1 becomes
   * state 2. 2 passes state 1, which onCellTapped only saves. The returned code mirrors the branch
   * taken.
   */
  private int mapOption (final int option, final int code) {
    switch (code) {
      case 0:
        onCellTapped (option, 3);
        return 0;
      case 1:
        onCellTapped (option, 2);
        return 1;
      case 2:
        onCellTapped (option, 1);
        return 2;
      case 5:
        return 3;
      default:
        return 2;
    }
  }

  /**
   * Runs one puzzle frame: counts animFrames down, handles the leaving phases first, then
   * dispatches the remaining phases.
   */
  public final void update () {
    GameCanvas.updateFlash ();
    final int option = stageIndex;
    if (animFrames != 0) {
      animFrames--;
    }
    // Phase 13 applies the result to the map and leaves the stage. In demo mode the map is checked
    // first: four or more of the 100 cells in state 2 or 3 lead to screen 14, fewer to screen 8.
    if (phase == 13) {
      renderWithOverlay (false);
      mapOption (option, resultType);
      if (GameCanvas.demoMode) {
        int owned_cnt = 0;
        for (int row = 0; row < 10; row++) {
          for (int col = 0; col < 10; col++) {
            switch (getCellState (row * 10 + col)) {
              case 2:
                owned_cnt++;
                break;
              case 3:
                owned_cnt++;
                break;
              default:
                break;
            }
          }
        }
        if (4 <= owned_cnt) {
          GameCanvas.instance.enterScreen (14);
          GameCanvas.playSound (0, true);
          GameCanvas.setFullRepaint (true);
        } else {
          GameCanvas.instance.enterScreen (8);
          GameCanvas.playSound (1, true);
          GameCanvas.setFullRepaint (true);
        }
        return;
      }
      GameCanvas.instance.enterScreen (8);
      GameCanvas.playSound (1, true);
      GameCanvas.setFullRepaint (true);
      return;
    }
    // Phase 10 leaves for screen 8 without changing the map.
    if (phase == 10) {
      GameCanvas.instance.enterScreen (8);
      GameCanvas.playSound (1, true);
      GameCanvas.setFullRepaint (true);
    } else if (phase == 12) {
      // Phase 12 applies the result and returns to screen 0.
      renderWithOverlay (false);
      mapOption (option, resultType);
      GameCanvas.instance.enterScreen (0);
      GameCanvas.playSound (0, true);
      GameCanvas.setFullRepaint (true);
      return;
    }
    switch (phase) {
      case 0:
        handleInput ();
        updateScoreDisplay ();
        break;
      case 1:
        tickAnim ();
        break;
      case 2:
        checkWinState ();
        break;
      case 3:
        updateMainMenu ();
        break;
      case 4:
        GameCanvas.resumeTime ();
        showMainMenu ();
        break;
      case 5:
        tickOutcomeC ();
        break;
      case 7:
        tickOutcomeB ();
        break;
      case 8:
      case 9:
        tickOutcomeA ();
        break;
      default: {
        new StringBuffer ().append ("modePuzzle: illigal value ").append (phase).toString ();
        break;
      }
    }
    GameCanvas.sprites [ 1 ].update ();
  }

  /**
   * Opens the menu only from input or animation; update turns phase 4 into showMainMenu on its
   * next frame.
   */
  public final void requestMenu () {
    if (0 == phase || 1 == phase) {
      phase = 4;
      GameCanvas.markPause ();
    }
  }

  /**
   * Draws the puzzle screen for update's phases; nothing is drawn while the stage is being left
   * (phases 10 and 13). Result panels appear only from tick 45, in step with the prompt the tick
   * methods set. The soft-key overlay is drawn in the ordinary phases.
   */
  public final void paintScreen (final Graphics mg) {
    switch (phase) {
      case 10:
      case 13:
        return;
      default: {
        GameCanvas.drawBackground (mg);
        GameCanvas.paintFlash (mg);
        drawScoreBoard (mg);
        drawBoard (mg, 50, GameCanvas.screenHeight - 50 - 4 - 5);
        switch (phase) {
          case 3:
            paintMainMenu (mg);
            return;
          case 4:
            return;
          case 5:
          case 7:
          case 8:
          case 9:
            if (45 <= stateTicks) {
              paintResult (mg, phase);
              return;
            }
            break;
          default:
            drawGameOverlay (mg, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 10);
            break;
        }
        return;
      }
    }
  }

  /**
   * Picks text group 13, entry id * 5 plus a random variant (0 to 4, or 0 to 1 in demo mode), so
   * id 1 with variant 3 gives entry 8. It fills in the player's name, lays the text out in the
   * message box and starts the matching reaction animations on sprites 9 and 11.
   */
  private void showEndingMessage (final int id) {
    showCursor = false;
    final Random random = new Random ();
    int variants = 5;
    if (GameCanvas.demoMode) {
      variants = 2;
    }
    GameCanvas.setFullRepaint (false);
    final String name = GameCanvas.replaceMarker (
        GameCanvas.getText (13, Math.abs (random.nextInt () % variants) + id * 5),
        GMIDlet.userNames [ userIndex ]);
    GameCanvas.wrapText (GameCanvas.font, name, GameCanvas.screenWidth - 120);
    GameCanvas.textScroll = 0;
    GameCanvas.boxOffsetY = (320 - GameCanvas.screenHeight) / 2;
    // The box height counts wrapped lines at font height plus 2, plus 45 px of padding. When the
    // text needs less room than the box, the box shrinks to fit and the text moves down by the
    // difference.
    GameCanvas.listBoxY = GameCanvas.screenHeight - 182 + 32 + GameCanvas.boxOffsetY;
    GameCanvas.listTextY = 6;
    GameCanvas.listBoxHeightPad = 45;
    GameCanvas.listBoxContentHeight =
        GameCanvas.getWrappedLines ().length * (GameCanvas.getFontHeight (GameCanvas.font) + 2) +
        GameCanvas.listBoxHeightPad;
    if (GameCanvas.listBoxContentHeight < GameCanvas.listBoxY) {
      GameCanvas.listTextY += (GameCanvas.listBoxY -
          GameCanvas.listBoxContentHeight);
      GameCanvas.listBoxY = GameCanvas.listBoxContentHeight;
    }
    switch (id) {
      case 0:
        GameCanvas.sprites [ 9 ].setAnimation (1 + Math.abs (GameCanvas.random.nextInt ()) % 5, false);
        GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
        GameCanvas.sprites [ 11 ].setAnimation (2, false);
        GameCanvas.sprites [ 11 ].setNextAnimation (3, true);
        return;
      case 1:
        GameCanvas.sprites [ 9 ].setAnimation (6 + Math.abs (GameCanvas.random.nextInt ()) % 5, false);
        GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
        GameCanvas.sprites [ 11 ].setAnimation (0, false);
        GameCanvas.sprites [ 11 ].setNextAnimation (1, true);
        return;
      case 2:
        GameCanvas.sprites [ 9 ].setAnimation (11 + Math.abs (GameCanvas.random.nextInt ()) % 3, false);
        GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
        GameCanvas.sprites [ 11 ].setAnimation (6, false);
        GameCanvas.sprites [ 11 ].setNextAnimation (6, true);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the message box and advances sprites 9 and 11 once per paint. It then writes the caption
   * for the outcome phase: text (3, 6) for phase 5, (3, 5) for phase 7, and (3, 4) for phases 8
   * and 9.
   */
  private void paintResult (final Graphics mg, final int mode) {
    drawGame (mg);
    GameCanvas.sprites [ 9 ].update ();
    GameCanvas.sprites [ 11 ].update ();
    switch (mode) {
      case 5:
        GameCanvas.sprites [ 11 ].paint (mg,
            GameCanvas.screenWidth / 2, GameCanvas.listTextY + 17);
        GameCanvas.setFontHeight (GameCanvas.font, 1);
        GameCanvas.drawText (GameCanvas.font, mg,
            GameCanvas.getText (3, 6), GameCanvas.screenWidth / 2,
            GameCanvas.listTextY + 17, 3);
        break;
      case 7:
        GameCanvas.setFontHeight (GameCanvas.font, 1);
        GameCanvas.sprites [ 11 ].paint (mg,
            GameCanvas.screenWidth / 2, GameCanvas.listTextY + 17);
        GameCanvas.drawText (GameCanvas.font, mg,
            GameCanvas.getText (3, 5), GameCanvas.screenWidth / 2,
            GameCanvas.listTextY + 17, 3);
        return;
      case 8:
      case 9:
        GameCanvas.setFontHeight (GameCanvas.font, 1);
        GameCanvas.sprites [ 11 ].paint (mg,
            GameCanvas.screenWidth / 2, GameCanvas.listTextY + 17);
        GameCanvas.drawText (GameCanvas.font, mg,
            GameCanvas.getText (3, 4), GameCanvas.screenWidth / 2,
            GameCanvas.listTextY + 17, 3);
        return;
      default:
        break;
    }
  }

  /** time bonus in percent of its maximum */
  private int computeTimeRating () {
    // Integer arithmetic divides first, so results are coarse. With a limit of 4: timeLimit is 60,
    // base 400 and the full scale 1900, so 10000 / 1900 = 5. After 10 s the remainder is 1900 -
    // 250 = 1650, giving 5 * 1650 / 100 = 82. Zero seconds returns exactly 100.
    final int sec = (int) (GameCanvas.elapsedMillis () / 1000L);
    final int limit = getMoveLimit ();
    final int timeLimit = limit * 15;
    final int base = limit * 100;
    if (sec <= 0) {
      return 100;
    }
    return 10000 / (timeLimit * 25 + base) * Math.max (0, base + timeLimit * 25 - sec * 25) / 100;
  }

  /**
   * True while the elapsed seconds stay within 15 per allowed move; a limit of 4 allows 60 s.
   */
  private boolean isTimeOk () {
    final int sec = (int) (GameCanvas.elapsedMillis () / 1000L);
    if (0 <= getMoveLimit () * 15 - sec) {
      return true;
    }
    return false;
  }

  /**
   * Marker position on the time bar: base over the full scale, since the time terms cancel. A
   * limit of 4 gives 5 * 400 / 100 = 20.
   */
  private int computeTimeBar () {
    final int limit = getMoveLimit ();
    final int timeLimit = limit * 15;
    final int base = limit * 100;
    return 10000 / (timeLimit * 25 + base) * Math.max (0, base + timeLimit * 25 - timeLimit * 25) / 100;
  }

  /**
   * Balance plus 10 out of limit plus 10, so the bar empties when the stage fails at -10. Limit 4,
   * balance 1: 10000 / 14 = 714, times 11 is 7854, divided by 100 is 78. An unspent balance
   * returns exactly 100.
   */
  private int computeMovesRating () {
    if (moveBalance + 10 == getMoveLimit () + 10) {
      return 100;
    }
    return 10000 / (getMoveLimit () + 10) * (moveBalance + 10) / 100;
  }

  /**
   * True while the balance is zero or above.
   */
  private boolean isMovesOk () {
    if (0 <= moveBalance) {
      return true;
    }
    return false;
  }

  /**
   * Marker at the point where the balance reaches zero, 10 out of limit + 10; a limit of 4 gives
   * 71.
   */
  private int computeMovesBar () {
    return 10000 / (getMoveLimit () + 10) * 10 / 100;
  }

  /**
   * The move score is 2000 minus 190 per move over the limit, never below 100. The time bonus is
   * limit * 100 minus 25 per second beyond limit * 15 s, never below 0. Example: limit 4, balance
   * -2 and 70 s give 1620 and 400 - 250 = 150, total 1770. Bar values and HUD icon sprites are
   * refreshed too.
   */
  private void updateScoreDisplay () {
    final int sec = (int) (GameCanvas.elapsedMillis () / 1000L);
    final int limit = getMoveLimit ();
    final int overMoves = -Math.min (0, moveBalance);
    final int base = limit * 100;
    final int timeLimit = limit * 15;
    final int moveScore = Math.max (100, 2000 - overMoves * 190);
    final int timeBonus = Math.max (0, base - Math.max (0, sec - timeLimit) * 25);
    final int total = moveScore + timeBonus;
    scoreBase = moveScore;
    scoreBonus = timeBonus;
    scoreTotal = total;
    movesRating = computeMovesRating ();
    timeRating = computeTimeRating ();
    movesOk = isMovesOk ();
    timeOk = isTimeOk ();
    GameCanvas.enemySprites [ 0 ].update ();
    if (0 < scoreBonus) {
      GameCanvas.enemySprites [ 1 ].update ();
    }
  }

  /**
   * Draws a 78-px gauge from a 7-px left cap, 23 three-pixel segments and a right cap. Segments
   * fill from the right: the one at offset i is lit when filled is at least 78 - (i + 7). At 50 %,
   * filled is 39, so segments from i = 33 on are lit, 12 of 23. The left cap lights only at 100 %
   * and the right cap stays dark only at 0. The marker image goes on the first segment whose
   * threshold is below 78 * marker / 100.
   */
  private void drawBar (final Graphics g, final int x, final int y,
      final int percent, final int color, final int marker) {
    final int filled = 78 * percent / 100;
    int targetX = x;
    boolean started = false;
    if (100 == percent) {
      GameCanvas.sprites [ 6 ].paintFrame (g, color, 0, targetX, y);
      started = true;
    } else {
      GameCanvas.sprites [ 6 ].paintFrame (g, 3, 0, targetX, y);
    }
    targetX += 7;
    for (int i = 0; i < 68; i += 3) {
      if (filled < 78 - (i + 7)) {
        GameCanvas.sprites [ 6 ].paintFrame (g, 3, 1, targetX, y);
      } else if (started) {
        GameCanvas.sprites [ 6 ].paintFrame (g, color, 2, targetX, y);
      } else {
        GameCanvas.sprites [ 6 ].paintFrame (g, color, 1, targetX, y);
        started = true;
      }
      targetX += 3;
    }
    if (filled == 0) {
      GameCanvas.sprites [ 6 ].paintFrame (g, 3, 2, targetX, y);
    } else {
      GameCanvas.sprites [ 6 ].paintFrame (g, color, 3, targetX, y);
    }
    final int markerPos = 78 * marker / 100;
    int markerX = x + 7;
    for (int i = 0; i < 68; i += 3) {
      if (78 - (i + 7) < markerPos) {
        GameCanvas.drawImage (g, GameCanvas.images [ 26 ], markerX, y - 1, 20);
        return;
      }
      markerX += 3;
    }
  }

  /**
   * Paints the three panel backgrounds, the frame sprite and the "=" sign into the back buffer
   * once, for renderWithOverlay.
   */
  private void drawStageFrame (final Graphics g) {
    g.setColor (0xffffff);
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 9 ] [ 0 ],
        GameTables.uiLayout [ 9 ] [ 1 ], GameTables.uiLayout [ 9 ] [ 2 ],
        GameTables.uiLayout [ 9 ] [ 3 ]);
    g.setColor (0xffffff);
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 10 ] [ 0 ],
        GameTables.uiLayout [ 10 ] [ 1 ], GameTables.uiLayout [ 10 ] [ 2 ],
        GameTables.uiLayout [ 10 ] [ 3 ]);
    g.setColor (0xffffff);
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 11 ] [ 0 ],
        GameTables.uiLayout [ 11 ] [ 1 ], GameTables.uiLayout [ 11 ] [ 2 ],
        GameTables.uiLayout [ 11 ] [ 3 ]);
    GameCanvas.sprites [ 0 ].paintFrame (g, 0, 0,
        GameCanvas.screenWidth - GameTables.uiLayout [ 12 ] [ 0 ],
        GameTables.uiLayout [ 12 ] [ 1 ]);
    GameCanvas.setFontHeight (GameCanvas.font, 1);
    GameCanvas.drawText (GameCanvas.font, g, "=", GameTables.uiLayout [ 6 ] [ 0 ] +
        GameCanvas.screenWidthOffset, GameTables.uiLayout [ 6 ] [ 1 ],
        GameTables.uiLayout [ 6 ] [ 2 ]);
  }

  /**
   * Puzzle score panel. The moves bar uses colour 0 within the limit and 1 beyond it; the time bar
   * uses 2 within time and 1 beyond. Then come the two icons, the balance, move score, time bonus
   * and total.
   */
  private void drawScoreBoard (final Graphics g) {
    // draw gage
    drawBar (g, GameTables.uiLayout [ 13 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 13 ] [ 1 ], movesRating, movesOk ? 0 : 1, computeMovesBar ());
    drawBar (g, GameTables.uiLayout [ 14 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 14 ] [ 1 ], timeRating, timeOk ? 2 : 1, computeTimeBar ());
    // draw icon
    GameCanvas.enemySprites [ 0 ].paint (g,
        GameTables.uiLayout [ 1 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 1 ] [ 1 ]);
    GameCanvas.enemySprites [ 1 ].paint (g,
        GameTables.uiLayout [ 3 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 3 ] [ 1 ]);
    GameCanvas.setFontHeight (GameCanvas.font, 1);
    // draw numbers
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (moveBalance), GameTables.uiLayout [ 0 ] [ 0 ] +
            GameCanvas.screenWidthOffset, GameTables.uiLayout [ 0 ] [ 1 ],
        GameTables.uiLayout [ 0 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreBase),
        GameTables.uiLayout [ 2 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 2 ] [ 1 ],
        GameTables.uiLayout [ 2 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreBonus),
        GameTables.uiLayout [ 5 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 5 ] [ 1 ],
        GameTables.uiLayout [ 5 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreTotal),
        GameTables.uiLayout [ 7 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 7 ] [ 1 ],
        GameTables.uiLayout [ 7 ] [ 2 ]);
  }

  // Draw In Game HUD
  private void drawHud (final Graphics g) {
    // Tutorial version of the score panel, drawn every frame with its own panel backgrounds, so
    // the moves and time panels can switch to a highlight colour while flashMoves or flashTime is
    // set.
    if (flashMoves) {
      g.setColor (16692995);
    } else {
      g.setColor (0xffffff);
    }
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 9 ] [ 0 ],
        GameTables.uiLayout [ 9 ] [ 1 ], GameTables.uiLayout [ 9 ] [ 2 ],
        GameTables.uiLayout [ 9 ] [ 3 ]);
    if (flashTime) {
      g.setColor (16692995);
    } else {
      g.setColor (0xffffff);
    }
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 10 ] [ 0 ],
        GameTables.uiLayout [ 10 ] [ 1 ], GameTables.uiLayout [ 10 ] [ 2 ],
        GameTables.uiLayout [ 10 ] [ 3 ]);
    g.setColor (0xffffff);
    g.fillRect (GameCanvas.screenWidth - GameTables.uiLayout [ 11 ] [ 0 ],
        GameTables.uiLayout [ 11 ] [ 1 ], GameTables.uiLayout [ 11 ] [ 2 ],
        GameTables.uiLayout [ 11 ] [ 3 ]);
    GameCanvas.sprites [ 0 ].paintFrame (g, 0, 0,
        GameCanvas.screenWidth - GameTables.uiLayout [ 12 ] [ 0 ],
        GameTables.uiLayout [ 12 ] [ 1 ]);
    // draw gage
    drawBar (g, GameTables.uiLayout [ 13 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 13 ] [ 1 ], movesRating, movesOk ? 0 : 1, computeMovesBar ());
    drawBar (g, GameTables.uiLayout [ 14 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 14 ] [ 1 ], timeRating, timeOk ? 2 : 1, computeTimeBar ());
    // draw icon
    GameCanvas.enemySprites [ 0 ].paint (g,
        GameTables.uiLayout [ 1 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 1 ] [ 1 ]);
    GameCanvas.enemySprites [ 1 ].paint (g,
        GameTables.uiLayout [ 3 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 3 ] [ 1 ]);
    GameCanvas.setFontHeight (GameCanvas.font, 1);
    // draw numbers
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (moveBalance), GameTables.uiLayout [ 0 ] [ 0 ] +
            GameCanvas.screenWidthOffset, GameTables.uiLayout [ 0 ] [ 1 ],
        GameTables.uiLayout [ 0 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreBase),
        GameTables.uiLayout [ 2 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 2 ] [ 1 ],
        GameTables.uiLayout [ 2 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreBonus),
        GameTables.uiLayout [ 5 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 5 ] [ 1 ],
        GameTables.uiLayout [ 5 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g, "=",
        GameTables.uiLayout [ 6 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 6 ] [ 1 ],
        GameTables.uiLayout [ 6 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (scoreTotal),
        GameTables.uiLayout [ 7 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiLayout [ 7 ] [ 1 ],
        GameTables.uiLayout [ 7 ] [ 2 ]);
  }

  // ////////////////////////////////////////
  // // GAME
  // ////////////////////////////////////////

  private void computeStackHeightAndTimers () {
    // Measures the widest row: x advances 25 px per column and the width is taken at the rightmost
    // playable tile, so a rightmost playable column of 5 gives 150. The height is fixed at 171 px.
    boardWidth = 0;
    boardHeight = 0;
    for (int row = 0; row < 9; row++) {
      int x = 0;
      for (int col = 0; col < 7; col++) {
        final short h1 = board [ row ] [ col ];
        x += 25;
        if ((h1 & TILE_EMPTY) != 0) {
          boardWidth = Math.max (boardWidth, x);
        }
      }
    }
    boardHeight = 171;
  }

  /**
   * Centres the board: columns are 24 px apart, rows 19 px, shifted rows sit 12 px further right,
   * and startY never goes above 46. Tiles come from image 2 by bit 0. Cells listed in
   * affectedCells during an animation come from sprite 3 instead, using the tileFrameTable frame
   * plus 0, 4 or 8 according to the direction code.
   */
  private void drawBoard (final Graphics mg, final int top, final int bottom) {
    final int startX = (GameCanvas.screenWidth - boardWidth) / 2 - 12;
    final int startY = Math.max ((bottom - boardHeight) / 2 + top, 46);
    for (int row = 0; row < 9; row++) {
      int cellX = startX;
      if (getColumnShift (row) == 1) {
        cellX += 12;
      }
      for (int col = 0; col < 7; col++) {
        int animId = -1;
        if (animFrames != 0) {
          for (int i = 0; i < 8; i++) {
            if (affectedCells [ i ] == ((row * 7) + col)) {
              animId = i;
              break;
            }
          }
        }

        final short state;
        if (((state = board [ row ] [ col ]) & TILE_EMPTY) != 0) {
          final int sy = startY + row * 19;
          final int sx = cellX + col * 24;
          // Bit 0 set selects the first 25-px tile of image 2, and bit 0 clear selects the second.
          final int cell_ctrl = ((state & 0x01) + 1) & 1;
          if (animId == -1) {
            drawSprite (mg, GameCanvas.images [ 2 ], sx, sy,
                cell_ctrl * 25, 0, 25, 25, 20);
          } else {
            // tileFrameTable is indexed [tile colour][animFrames - 1], so colour 0 shows frame 2
            // then 1 and colour 1 shows 3 then 0. Opposite directions share a frame group: 0 and
            // 3, 2 and 5, 1 and 4.
            final int usedFrame = tileFrameTable [ cell_ctrl ] [ animFrames - 1 ];
            if (affectedValues [ animId ] == 0 ||
                affectedValues [ animId ] == 3) {
              GameCanvas.sprites [ 3 ].drawFrame (mg, 0, usedFrame, sx, sy);
            } else if (affectedValues [ animId ] == 2 ||
                affectedValues [ animId ] == 5) {
              GameCanvas.sprites [ 3 ].drawFrame (mg, 0, usedFrame + 4, sx, sy);
            } else if (affectedValues [ animId ] == 1 ||
                affectedValues [ animId ] == 4) {
              GameCanvas.sprites [ 3 ].drawFrame (mg, 0, usedFrame + 8, sx, sy);
            }
          }
        }
      }
    }
    // select cursor
    int tempCursorX = startX;
    if (getColumnShift (cursorPos [ 1 ]) == 1) {
      tempCursorX += 12;
    }
    // The cursor is the third 25-px tile of the same image, at x = 50. The hint sprite is added
    // when the player has hints enabled or during the tutorial.
    if (showCursor) {
      drawSprite (mg, GameCanvas.images [ 2 ],
          tempCursorX + cursorPos [ 0 ] * 24,
          startY + cursorPos [ 1 ] * 19,
          50, 0, 25, 25, 20);
      if (GMIDlet.hintEnabled [ userIndex ] || newGame) {
        GameCanvas.sprites [ 1 ].paint (mg,
            tempCursorX + cursorPos [ 0 ] * 24,
            startY + cursorPos [ 1 ] * 19);
      }
    }
  }

  /**
   * Paints a 35-px glow under every playable tile, 5 px up and to the left of the tile. The
   * level-1 strip is drawn first and level 0 on top.
   */
  private void drawBoardGlow (final Graphics g, final int top, final int bottom) {
    final int startX = (GameCanvas.screenWidth - boardWidth) / 2 - 12;
    final int startY = Math.max ((bottom - boardHeight) / 2 + top, 46);
    for (int blurLevel = 1; 0 <= blurLevel; --blurLevel) {
      for (int row = 0; row < 9; row++) {
        int cellX = startX;
        if (getColumnShift (row) == 1) {
          cellX += 12;
        }
        for (int col = 0; col < 7; col++) {
          if ((board [ row ] [ col ] & TILE_EMPTY) != 0) {
            drawSprite (g, GameCanvas.images [ 12 ],
                cellX + col * 24 - 5,
                startY + row * 19 - 5,
                blurLevel * 35, 0, 35, 35, 20);
          }
        }
      }
    }
  }

  ////////////////////////
  // stage score; move  //
  ////////////////////////
  public final void setUserIndex (final int index) {
    // Stores the player both here and in GMIDlet.selectedUser.
    userIndex = index;
    GMIDlet.selectedUser = userIndex;
  }

  private void saveUser () {
    GMIDlet.saveUser (userIndex);
  }

  /**
   * Keeps the better of the current total and the stored score for this player and stage, then
   * writes the player record and the shared data.
   */
  public final void saveStageScore () {
    new StringBuffer ().append ("selectedUser ").append (userIndex).toString ();
    new StringBuffer ().append ("currentStage ").append (stageIndex).toString ();
    GMIDlet.stageScores [ userIndex ] [ stageIndex ] = Math.max (scoreTotal,
        GMIDlet.stageScores [ userIndex ] [ stageIndex ]);
    GMIDlet.saveUser (userIndex);
    GMIDlet.saveData ();
  }

  /**
   * Lays text out in a box at most six lines high. Shorter text shrinks the box and moves its text
   * down by the unused height.
   */
  private void showStageMessage (final String text) {
    GameCanvas.wrapText (GameCanvas.font, text, GameCanvas.screenWidth - 120);
    GameCanvas.textScroll = 0;
    GameCanvas.boxOffsetY = (320 - GameCanvas.screenHeight) / 2;
    GameCanvas.listBoxY = 6 * (GameCanvas.getFontHeight (GameCanvas.font) + 2);
    GameCanvas.listTextY = 67 - Math.min (70, GameCanvas.boxOffsetY);
    GameCanvas.listBoxHeightPad = 0;
    GameCanvas.listBoxContentHeight =
        GameCanvas.getWrappedLines ().length * (GameCanvas.getFontHeight (GameCanvas.font) + 2);
    if (GameCanvas.listBoxContentHeight < GameCanvas.listBoxY) {
      GameCanvas.listTextY += (GameCanvas.listBoxY -
          GameCanvas.listBoxContentHeight);
      GameCanvas.listBoxY = GameCanvas.listBoxContentHeight;
    }
  }

  /**
   * Keys 8 and -6 both confirm: the tutorial moves to the next step and true is returned. Without
   * a key, GameCanvas.update runs for this frame and false is returned.
   */
  private boolean advanceOnConfirm () {
    if (!isKeyPressed (8) && !isKeyPressed (-6)) {
      GameCanvas.update ();
      return false;
    }
    puzzleStep++;
    return true;
  }

  /**
   * Every key test in this class goes through GameCanvas.checkKey.
   */
  private boolean isKeyPressed (final int vKey) {
    return GameCanvas.checkKey (vKey);
  }

  /**
   * Draws the message box prepared by the show...Message methods.
   */
  private void drawGame (final Graphics g) {
    GameCanvas.paintList (g);
  }

  private void drawGameOverlay (final Graphics g, final int center, final int h) {
    GameCanvas.paintSoftKeys (g);
  }

  // ////////////////////////////////////////
  // // MENU
  // ////////////////////////////////////////
  public final void showMainMenu () {
    // Builds the menu rows from the three role flags. hasRestart is set false first, so with
    // resume and help on, the second layout applies: five rows with slotFourth at -1. It then
    // enters phase 3, slides the list in from the bottom-right corner and sets the volume, sound
    // and hint icons to their current values.
    hasRestart = false;
    menuIndex = 0;
    GameCanvas.stopSound ();
    if ((true == hasResume) && (true == hasRestart) && (true == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = 3;
      slotFifth = 4;
      slotSixth = 5;
      slotCount = 6;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotFourth ] = GameCanvas.getText (9, 3);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((true == hasResume) && (false == hasRestart) &&
        (true == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = -1;
      slotFifth = 3;
      slotSixth = 4;
      slotCount = 5;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((false == hasResume) && (false == hasRestart) &&
        (true == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = -1;
      slotFourth = -1;
      slotFifth = 2;
      slotSixth = 3;
      slotCount = 4;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((false == hasResume) && (true == hasRestart) &&
        (true == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = -1;
      slotFourth = 2;
      slotFifth = 3;
      slotSixth = 4;
      slotCount = 5;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotFourth ] = GameCanvas.getText (9, 3);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((true == hasResume) && (true == hasRestart) &&
        (false == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = 3;
      slotFifth = -1;
      slotSixth = 4;
      slotCount = 5;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotFourth ] = GameCanvas.getText (9, 3);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((true == hasResume) && (false == hasRestart) &&
        (false == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = -1;
      slotFifth = -1;
      slotSixth = 3;
      slotCount = 4;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((false == hasResume) && (false == hasRestart) &&
        (false == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = -1;
      slotFourth = -1;
      slotFifth = -1;
      slotSixth = 2;
      slotCount = 3;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((false == hasResume) && (true == hasRestart) &&
        (false == hasHelp)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = -1;
      slotFourth = 2;
      slotFifth = -1;
      slotSixth = 3;
      slotCount = 4;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotFourth ] = GameCanvas.getText (9, 3);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    }
    phase = 3;
    GameCanvas.setMessageCodes (0, -1);
    setList (menuItems, menuIndex, GameCanvas.screenWidth,
        GameCanvas.screenHeight, GameCanvas.screenWidth - 100,
        GameCanvas.screenHeight - 20);
    GameCanvas.markPause ();
    GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 6, false);
    if (GMIDlet.soundEnabled) {
      GameCanvas.menuIcons [ 1 ].setAnimation (23, false);
    } else {
      GameCanvas.menuIcons [ 1 ].setAnimation (22, false);
    }
    if (GMIDlet.hintEnabled [ userIndex ]) {
      GameCanvas.menuIcons [ 2 ].setAnimation (23, false);
      return;
    }
    GameCanvas.menuIcons [ 2 ].setAnimation (22, false);
  }

  /**
   * Clamps volume to 0..5. Zero only turns music off. Other values set the player to volume * 20
   * (3 gives 60) and turn music on, which is skipped when there is no player.
   */
  public final static void setMusicVolume (final int volume) {
    int multiplier = volume;
    if (volume > 5) {
      multiplier = 5;
    }
    if (multiplier < 0) {
      multiplier = 0;
    }
    if (0 == multiplier) {
      GMIDlet.musicEnabled = false;
      return;
    }
    if (null != GameCanvas.soundPlayer) {
      GameCanvas.soundPlayer.setVolume (multiplier * 20);
      GMIDlet.musicEnabled = true;
    }
  }

  /**
   * Runs one frame of the puzzle menu. Once the list has slid fully out, it returns to input,
   * saves, and resumes music when enabled. Up and down move between rows, wrapping at the end of
   * the method, and confirm acts on the highlighted row's role.
   */
  public final void updateMainMenu () {
    if (isMenuIdle ()) {
      if (canUndo ()) {
        GameCanvas.setMessageCodes (8, 5);
      } else {
        GameCanvas.setMessageCodes (-1, 5);
      }
      phase = 0;
      saveUser ();
      GameCanvas.resumeTime ();
      GMIDlet.saveData ();
      GameCanvas.dialogOpen = false;
      if (GMIDlet.musicEnabled) {
        GameCanvas.playLastSound ();
      } else {
        GameCanvas.stopSound ();
      }
    } else if (isKeyPressed (-7)) {
      closeMenu ();
    } else if (isKeyPressed (1)) {
      menuIndex--;
      if (menuIndex < 0) {
        menuIndex = slotCount - 1;
      }
      // Rows whose role is volume, sound or hint get message code 4; all others get 0.
      if (menuIndex != slotThird && menuIndex != slotFourth && menuIndex != slotFifth) {
        GameCanvas.setMessageCodes (0, -1);
      } else {
        GameCanvas.setMessageCodes (4, -1);
      }
    } else if (isKeyPressed (6)) {
      menuIndex++;
      if (menuIndex != slotThird && menuIndex != slotFourth && menuIndex != slotFifth) {
        GameCanvas.setMessageCodes (0, -1);
      } else {
        GameCanvas.setMessageCodes (4, -1);
      }
    } else if (menuIndex == slotFirst) {
      // First row: confirm starts the slide-out, and play resumes when isMenuIdle becomes true.
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        closeMenu ();
      }
    } else if (menuIndex == slotSecond) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        startStage (stageIndex);
        GameCanvas.dialogOpen = false;
      }
    } else if (menuIndex == slotThird) {
      // Volume row: right raises and left lowers by one within 0..5, and confirm raises it,
      // wrapping from 5 back to 0. The icon animation is picked from the value before or after the
      // change.
      if (!isKeyPressed (-6) && !isKeyPressed (8)) {
        if (isKeyPressed (5)) {
          if (GMIDlet.musicVolume < 5) {
            GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 12, false);
            setMusicVolume (++GMIDlet.musicVolume);
          }
        } else if (isKeyPressed (2) && 0 < GMIDlet.musicVolume) {
          setMusicVolume (--GMIDlet.musicVolume);
          GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 17, false);
        }
      } else if (GMIDlet.musicVolume < 5) {
        GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 12, false);
        setMusicVolume (++GMIDlet.musicVolume);
      } else {
        GMIDlet.musicVolume = 0;
        setMusicVolume (GMIDlet.musicVolume);
        GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 17, false);
      }
      GameCanvas.menuIcons [ 0 ].update ();
    } else if (menuIndex == slotFourth) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
        if (GMIDlet.soundEnabled) {
          GameCanvas.menuIcons [ 1 ].setAnimation (24, false);
        } else {
          GameCanvas.menuIcons [ 1 ].setAnimation (25, false);
        }
      }
      GameCanvas.menuIcons [ 1 ].update ();
    } else if (menuIndex == slotFifth) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        GMIDlet.hintEnabled [ userIndex ] = !GMIDlet.hintEnabled [ userIndex ];
        if (GMIDlet.hintEnabled [ userIndex ]) {
          GameCanvas.menuIcons [ 2 ].setAnimation (24, false);
        } else {
          GameCanvas.menuIcons [ 2 ].setAnimation (25, false);
        }
      }
      GameCanvas.menuIcons [ 2 ].update ();
    } else if (menuIndex == slotSixth && (isKeyPressed (-6) || isKeyPressed (8))) {
      // Last row: saves and sets phase 10, so update leaves the stage without applying a result.
      phase = 10;
      GameCanvas.setMessageCodes (-1, -1);
      GameCanvas.dialogOpen = false;
      saveUser ();
      GMIDlet.saveData ();
    }
    // Wraps the index after a down step past the last row, or any value left below 0.
    if (menuIndex < 0) {
      menuIndex = slotCount - 1;
    }
    if ((slotCount - 1) < menuIndex) {
      menuIndex = 0;
    }
    updateList ();
  }

  public final void paintMainMenu (final Graphics g) {
    paintList (g, menuIndex);
  }

  /**
   * Starts sliding the list in, up to height pixels.
   */
  private void openList (final int height) {
    scrollingIn = true;
    scrollOffset = 0;
    scrollBusy = true;
    scrollTarget = height;
    GameCanvas.startNewGame ();
    GameCanvas.setMessageCodes (-1, -1);
  }

  /**
   * Starts the slide-out. stepScroll clears scrollBusy once scrollOffset is back at 0, and
   * isMenuIdle then reports true.
   */
  private void closeMenu () {
    scrollingIn = false;
    scrollBusy = true;
    GameCanvas.setMessageCodes (-1, -1);
  }

  /**
   * True only after the list has slid fully out; while it slides in or stays open, it is false.
   */
  private boolean isMenuIdle () {
    if (!scrollingIn && !scrollBusy) {
      return true;
    }
    return false;
  }

  /** slides the list in or out */
  private void stepScroll () {
    // Moves 52 px per frame. Sliding in to 120 px gives 52, 104 and then 120, where the slide ends
    // and the target flash starts. Sliding out subtracts 52 until scrollOffset is 0 or below, then
    // sets it to 0.
    if (scrollBusy) {
      if (scrollingIn) {
        if ((scrollOffset + 52) <= scrollTarget) {
          scrollOffset += 52;
        } else {
          scrollOffset = scrollTarget;
          scrollBusy = false;
          GameCanvas.startTargetFlash ();
        }
      } else if (0 < scrollOffset) {
        scrollOffset -= 52;
      } else {
        scrollOffset = 0;
        scrollBusy = false;
      }
      GameCanvas.resetDirtyRect ();
    }
  }

  /** Set the list */
  public final void setList (final String [] items, final int index, final int x,
      final int y, final int width, final int height) {
    // Lists use 22-px rows plus 10 px. The height becomes the content height, or, when the content
    // is taller than height, height rounded down to whole rows; five items give 120 px. The
    // highlight starts on the chosen row without easing, and the slide-in begins.
    listItems = items;
    listX = x;
    listY = y;
    listWidth = width;
    listHeight = height;
    listTopIndex = 0;
    listContentHeight = items.length * 22 + 10;
    if (listHeight < listContentHeight) {
      listHeight = height - height % 22 + 10;
    } else {
      listHeight = listContentHeight - listContentHeight % 22 + 10;
    }
    new StringBuffer ().append ("listBoxX ").append (listX).toString ();
    new StringBuffer ().append ("listBoxY ").append (listY).toString ();
    new StringBuffer ().append ("listBoxWidth ").append (listWidth).toString ();
    new StringBuffer ().append ("listBoxHeight ").append (listHeight).toString ();
    new StringBuffer ().append ("listBoxListHeight ").append (listContentHeight).toString ();
    new StringBuffer ().append ("list.length ").append (items.length).toString ();
    easeStep = 0;
    listAnimating = false;
    listScroll = index * 22;
    openList (listHeight);
  }

  /**
   * Advances the slide each frame and forces a redraw while the highlight is still easing.
   */
  private void updateList () {
    stepScroll ();
    if (listAnimating) {
      GameCanvas.resetDirtyRect ();
    }
  }

  /** List class draw method */
  public final void paintList (final Graphics mg, final int selectedIndex) {
    // Draws the list anchored at its right and bottom edges. The highlight eases toward the
    // selected row over at most three frames (0 to 22 goes 3, 18, 21, then snaps to 22). During a
    // slide, x, y and width follow scrollOffset, so the box grows out of the corner. Rows whose
    // text equals the volume, sound or hint label also show their icon, animated only on the
    // still, selected row.
    if ((null != listItems) && (listItems.length >= 0)) {
      // Selector
      if (listScroll != selectedIndex * 22 && easeStep < 3) {
        listAnimating = true;
        if (listScroll < selectedIndex * 22) {
          listScroll += Math.max (1, 22 * scrollEaseTable [ easeStep++ ] / 10000);
        } else {
          listScroll -= Math.max (1, 22 * scrollEaseTable [ easeStep++ ] / 10000);
        }
      } else {
        listScroll = selectedIndex * 22;
        easeStep = 0;
        listAnimating = false;
      }
      final String [] list = listItems;
      final int width = Math.min (listWidth, scrollBusy ? scrollOffset : listWidth);
      final int x = scrollBusy ? Math.max (listX - listWidth, listX - scrollOffset) : listX - listWidth;
      final int y = listY - scrollOffset;
      final int rowNumInList = listHeight / 22;
      // Next Rendering top index
      if (listHeight < listContentHeight) {
        // listTopIndex keeps the selected row among the visible rows when the content is taller
        // than the box.
        if (rowNumInList - (selectedIndex + 1 - listTopIndex) < 0) {
          listTopIndex = selectedIndex + 1 - rowNumInList;
        } else if (selectedIndex + 1 - listTopIndex <= 0) {
          listTopIndex = selectedIndex;
        }
      }
      GameCanvas.saveClip (mg);
      setClipRect (mg, x, y, width, scrollOffset, 3);
      // bg
      if (16 < width - 6 + 2 && 16 < scrollOffset - 6 + 2) {
        // The background is filled only once the box is wider and taller than 20 px.
        mg.setColor (0xffffff);
        mg.fillRect (x, y, width, scrollOffset);
      }
      final int selY = y + listScroll + 11 + 5;
      // highlight
      if (!scrollBusy) {
        GameCanvas.fillBox (mg, x, selY - 11, width, 22, 16751616, 16767129, false);
      }
      for (int i = 0; i < list.length; ++i) {
        final int textY = y + i * 22 + 11 + 5;
        // The selected row uses font style 0 only when the list is neither sliding nor easing.
        final boolean selected = selectedIndex == i && !scrollBusy && 0 == easeStep;
        if (selected) {
          GameCanvas.setFontHeight (GameCanvas.font, 0);
        } else {
          GameCanvas.setFontHeight (GameCanvas.font, 1);
        }
        if (0 == GameCanvas.getText (9, 2).compareTo (list [ i ])) {
          // volume setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 8, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 0 ].paint (mg, width / 2 + x + 16, textY + 8);
          } else {
            GameCanvas.menuIcons [ 0 ].paintFrame (mg, GMIDlet.musicVolume, 0,
                width / 2 + x + 16, textY + 8);
          }
        } else if (0 == GameCanvas.getText (9, 3).compareTo (list [ i ])) {
          // SFX setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 16, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 1 ].paint (mg, width / 2 + x + 21, textY + 8);
          } else {
            GameCanvas.menuIcons [ 1 ].paintFrame (mg, GMIDlet.soundEnabled ? 27 : 26, 0,
                width / 2 + x + 21, textY + 8);
          }
        } else if (0 == GameCanvas.getText (9, 4).compareTo (list [ i ])) {
          // hint setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 16, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 2 ].paint (mg, width / 2 + x + 21, textY + 8);
          } else {
            GameCanvas.menuIcons [ 2 ].paintFrame (mg, GMIDlet.hintEnabled [ userIndex ] ? 27 : 26, 0,
                width / 2 + x + 21, textY + 8);
          }
        } else {
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x, textY, 3);
        }
      }
      // Border
      if (16 < width - 6 + 4 && 16 < scrollOffset - 6 + 4) {
        drawFrameBorder (mg, x, y, width - 6 + 4, scrollOffset - 6 + 4);
      }
      GameCanvas.restoreClip (mg);
    }
  }

  /**
   * Tiles 12-px border frames along the four edges of a box, then draws the four corners.
   */
  public final void drawFrameBorder (final Graphics g, final int x, final int y,
      final int width, final int height) {
    for (int i = 6; i < width - 6; i += 12) {
      GameCanvas.sprites [ 0 ].drawFrame (g, 0, 2, x + i, y - 6);
      GameCanvas.sprites [ 0 ].drawFrame (g, 0, 2, x + i, y + height - 6);
    }
    for (int i = 6; i < height - 6; i += 12) {
      GameCanvas.sprites [ 0 ].drawFrame (g, 0, 6, x - 6, y + i);
      GameCanvas.sprites [ 0 ].drawFrame (g, 0, 6, x + width - 6, y + i);
    }
    // corners
    GameCanvas.sprites [ 0 ].drawFrame (g, 0, 0, x - 6, y - 6);
    GameCanvas.sprites [ 0 ].drawFrame (g, 0, 12, x + width - 18, y - 18);
    GameCanvas.sprites [ 0 ].drawFrame (g, 0, 11, x - 18, y + height - 18);
    GameCanvas.sprites [ 0 ].drawFrame (g, 0, 10, x + width - 6, y + height - 6);
  }

  /**
   * The clip starts 16 px left of and above the box, keeping its width and height plus 16, so
   * border sprites drawn outside the top-left edge stay visible.
   */
  public final static void setClipRect (final Graphics g, final int x, final int y,
      final int w, final int h, final int flag) {
    g.setClip (x - 16, y - 16, w + 16, h + 16);
  }

  /////////////////////////////////////////////////////////
  // ENDLESS mode
  public final void startEndless () {
    // Resets endless mode to its intro: two starting rows from y = screenHeight - 20, a fresh
    // score and spawn rate, and the intro text in phase 0. The high score is loaded first for the
    // HUD and the record check.
    GMIDlet.loadEndlessRecord ();
    GameCanvas.setMessageCodes (0, -1);
    lines = new Vector ();
    stackTop = GameCanvas.screenHeight - 20;
    lineCounter = 0;
    lines.addElement (createRow ());
    lines.addElement (createRow ());
    spawnTicks = 0;
    spawnInterval = 8;
    endlessPhase = 0;
    score = 0;
    selectedColumn = 0;
    selectedLine = 0;
    animFrames = 0;
    clearedLines = 0;
    showMessageEndless (GameCanvas.getText (15, 0));
    showCursor = false;
    newRecord = false;
    GameCanvas.dialogOpen = false;
    popupScore = 0;
    popupTimer = 0;
    popupY = 0;
    if (GMIDlet.musicEnabled) {
      GameCanvas.playSound (2, true);
    } else {
      GameCanvas.stopSound ();
    }
    System.gc ();
  }

  /**
   * Runs one endless frame by phase. Phases 0 and 2 wait for a confirm key, and phase 3 runs the
   * pause menu.
   */
  public final void updateEndless () {
    if (0 == endlessPhase) {
      GameCanvas.updateMessage ();
      if (isKeyPressed (8) || isKeyPressed (-6)) {
        GameCanvas.setMessageCodes (11, 5);
        endlessPhase = 1;
        GameCanvas.sprites [ 1 ].setAnimation (0, true);
        showCursor = true;
      }
      GameCanvas.sprites [ 9 ].update ();
      GameCanvas.update ();
    } else if (2 == endlessPhase) {
      GameCanvas.updateMessage ();
      if (isKeyPressed (8) || isKeyPressed (-6)) {
        GMIDlet.saveData ();
        renderWithOverlay (false);
        GameCanvas.instance.enterScreen (0);
        GameCanvas.dialogOpen = false;
        GameCanvas.playSound (0, true);
        GameCanvas.setFullRepaint (true);
      }
      GameCanvas.sprites [ 9 ].update ();
      GameCanvas.update ();
    } else if (3 == endlessPhase) {
      updatePauseMenu ();
      GameCanvas.sprites [ 1 ].update ();
    } else if (1 == endlessPhase) {
      // Rows are appended while the bottom of the stack sits above screenHeight + 13, so rows keep
      // filling down past the bottom of the screen.
      if (stackTop + computeHeightOfAll () < GameCanvas.screenHeight + 13) {
        lines.addElement (createRow ());
      }
      // the stack rises faster as more lines are cleared
      if (spawnInterval <= spawnTicks++) {
        spawnTicks = 0;
        stackTop--;
        if (40 < clearedLines) {
          stackTop--;
        }
        if (100 < clearedLines) {
          stackTop--;
        }
      }
      // When a flip animation ends, the direction codes are reset and the rows around the cursor
      // are checked for matches.
      if (animFrames != 0 && 0 == --animFrames) {
        settleRows (false);
        scoreMatches ();
      }
      GameCanvas.sprites [ 1 ].update ();
      // The stack rising above y = 65 ends the game, with the record text if the score beat the
      // old high score.
      if (stackTop < 65) {
        endlessPhase = 2;
        GameCanvas.setMessageCodes (0, -1);
        showEndingMessageEndless (newRecord ? 0 : 1);
        showCursor = false;
      }
      // Key -6 pulls a new row up at once: shiftStack scrolls the stack 19 px up over the next
      // frames, and a row is appended.
      if (isKeyPressed (-6)) {
        shiftStack (-19);
        lines.addElement (createRow ());
      }
      if (isKeyPressed (-7)) {
        startPauseMenu ();
      }
      if (isKeyPressed (8)) {
        settleRows (true);
      }
      // Cursor movement, scrolling, row aging and the cheat reset run on every play frame after
      // the key handling, in this order.
      handleHorizontalMove ();
      applyShift ();
      ageRows ();
      processRowResets ();
    }
    GameCanvas.resetDirtyRect ();
  }

  /**
   * Builds a fresh row with all direction codes 6, row number lineCounter (its parity sets the
   * draw offset), timer 100 and eight random colour bits.
   */
  private int [] createRow () {
    final int [] list = new int [ 10 ];
    resetRow (list);
    setRowShift (list, lineCounter);
    for (int i = 0; i < 8; i++) {
      // nextInt() % 2 is 0, 1 or -1, so 0 gives colour 0 and both other results give colour 1.
      setCellBit (0 == GameCanvas.random.nextInt () % 2 ? 0 : 1, list, i);
    }
    // never create a row that is already complete
    boolean sameColor = true;
    for (int i = 1; i < 8; i++) {
      if (getCellBit (list, 0) != getCellBit (list, i)) {
        sameColor = false;
        break;
      }
    }
    if (sameColor) {
      // If all eight cells share a colour, one random cell is switched to the other colour, so a
      // new row never starts complete.
      setCellBit (0 == getCellBit (list, 0) ? 1 : 0, list,
          Math.abs (GameCanvas.random.nextInt () % 8));
    }
    lineCounter++;
    new StringBuffer ().append ("createNewLine ").append (lineCounter).toString ();
    return list;
  }

  /**
   * Draws the rows, cursor, HUD, popup and top border, then the message box in phases 0 and 2 or
   * the pause menu in phase 3.
   */
  public final void paintEndless (final Graphics g) {
    GameCanvas.drawBackground (g);
    drawRows2 (g);
    drawRowsAlt (g);
    drawScoreHud (g);
    drawPopupScore (g);
    drawFrameBorder2 (g, 0, 70, GameCanvas.screenWidth, 70);
    if (0 == endlessPhase) {
      drawGame (g);
      return;
    }
    if (2 == endlessPhase) {
      drawGame (g);
      return;
    }
    if (3 == endlessPhase) {
      paintPause (g);
    }
  }

  /**
   * Draws the endless HUD: white panels, the score label and value on the left, the high-score
   * label and value shifted by screenWidthOffset, and two corner frames.
   */
  private void drawScoreHud (final Graphics g) {
    g.setColor (0xffffff);
    g.fillRect (GameTables.uiRectsEndless [ 4 ] [ 0 ],
        GameTables.uiRectsEndless [ 4 ] [ 1 ], GameTables.uiRectsEndless [ 4 ] [ 2 ],
        GameTables.uiRectsEndless [ 4 ] [ 3 ]);
    g.fillRect (GameTables.uiRectsEndless [ 5 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiRectsEndless [ 5 ] [ 1 ], GameTables.uiRectsEndless [ 5 ] [ 2 ],
        GameTables.uiRectsEndless [ 5 ] [ 3 ]);
    GameCanvas.setFontHeight (GameCanvas.font, 1);
    GameCanvas.drawText (GameCanvas.font, g,
        GameCanvas.getText (3, 11),
        GameTables.uiRectsEndless [ 0 ] [ 0 ],
        GameTables.uiRectsEndless [ 0 ] [ 1 ],
        GameTables.uiRectsEndless [ 0 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g, String.valueOf (score),
        GameTables.uiRectsEndless [ 1 ] [ 0 ],
        GameTables.uiRectsEndless [ 1 ] [ 1 ],
        GameTables.uiRectsEndless [ 1 ] [ 2 ]);
    GameCanvas.sprites [ 0 ].paintFrame (g, 1, 7, 0, 0);
    GameCanvas.drawText (GameCanvas.font, g,
        GameCanvas.getText (3, 14),
        GameTables.uiRectsEndless [ 2 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiRectsEndless [ 2 ] [ 1 ],
        GameTables.uiRectsEndless [ 2 ] [ 2 ]);
    GameCanvas.drawText (GameCanvas.font, g,
        String.valueOf (GMIDlet.endlessHighScore),
        GameTables.uiRectsEndless [ 3 ] [ 0 ] + GameCanvas.screenWidthOffset,
        GameTables.uiRectsEndless [ 3 ] [ 1 ],
        GameTables.uiRectsEndless [ 3 ] [ 2 ]);
    GameCanvas.sprites [ 0 ].paintFrame (g, 1, 8, GameCanvas.screenWidth, 0);
  }

  /**
   * Moves the endless cursor one step, within columns 0 to 7 and rows 0 to the second-to-last row.
   * Stepping down from that row appends a row and scrolls the stack 19 px up so the cursor can
   * follow. The diagonal keys are read but have no effect.
   */
  private void handleHorizontalMove () {
    if (isKeyPressed (2)) {
      if (0 < selectedColumn) {
        selectedColumn--;
        return;
      }
    } else if (isKeyPressed (5)) {
      if (selectedColumn < 7) {
        selectedColumn++;
        return;
      }
    } else if (isKeyPressed (1)) {
      if (0 < selectedLine) {
        selectedLine--;
        return;
      }
    } else {
      if (isKeyPressed (6)) {
        if (selectedLine < lines.size () - 2) {
          selectedLine++;
          return;
        }
        shiftStack (-19);
        lines.addElement (createRow ());
        selectedLine++;
        return;
      }
      if (isKeyPressed (49)) {
        return;
      }
      if (isKeyPressed (55)) {
        return;
      }
      if (isKeyPressed (51)) {
        return;
      }
      isKeyPressed (57);
    }
  }

  /**
   * Queues a scroll of offset pixels and restarts the easing.
   */
  private void shiftStack (final int offset) {
    scrollOffsetEndless += offset;
    shakeStep = 0;
  }

  /**
   * Eases a queued scroll over four frames by shakeEaseTable shares of the remaining distance, at
   * least 1 px each, then applies the rest at once. Example for -19: steps of 1, 2, 13 and 1 leave
   * -2, which the fifth frame applies.
   */
  private void applyShift () {
    if ((shakeStep < 4) && (0 != scrollOffsetEndless)) {
      final int step = Math.max (1, ((Math.abs (scrollOffsetEndless) *
          shakeEaseTable [ shakeStep++ ]) / 10000));
      if (scrollOffsetEndless < 0) {
        if (0 >= (step + scrollOffsetEndless)) {
          stackTop -= step;
          scrollOffsetEndless += step;
        }
      } else {
        if (0 <= (scrollOffsetEndless - step)) {
          stackTop += step;
          scrollOffsetEndless -= step;
        }
      }
      return;
    }
    stackTop += scrollOffsetEndless;
    shakeStep = 0;
    scrollOffsetEndless = 0;
  }

  /** y position of the selected line */
  private int computeRowsHeight () {
    // Sums the row pitch above the cursor row: 24 px between rows of equal parity or past the last
    // row, 19 px between alternating rows.
    int y = stackTop;
    for (int i = 0; i < selectedLine; ++i) {
      if (isRowBoundary (i, i + 1)) {
        y += 24;
      } else {
        y += 19;
      }
    }
    return y;
  }

  /**
   * Draws the endless cursor on the selected cell. Odd-numbered rows are shifted 25 / 2 = 12 px to
   * the right.
   */
  private void drawRowsAlt (final Graphics g) {
    if (showCursor) {
      final int rowsBarX = (GameCanvas.screenWidth - 200) / 2;
      final int rowsBarY = computeRowsHeight ();
      final int [] row = getRow (selectedLine);
      if (null == row) {
        return;
      }
      final int shift = getRowShift (row) % 2 * 25 / 2;
      drawSprite (g, GameCanvas.images [ 2 ], shift + rowsBarX + selectedColumn * 24, rowsBarY,
          50, 0, 25, 25, 20);
      if (GMIDlet.endlessHintEnabled) {
        GameCanvas.sprites [ 1 ].paint (g, shift + rowsBarX + selectedColumn * 24, rowsBarY);
      }
    }
  }

  /**
   * Counts popupTimer down on each paint and draws each digit with sprite 13, passing the digit
   * and the timer as its two frame indexes. The number rises 2 px per paint toward popupY, and
   * non-negative scores keep every character a digit for parseInt.
   */
  private void drawPopupScore (final Graphics g) {
    if (0 < popupTimer--) {
      final String str = String.valueOf (popupScore);
      int x = GameCanvas.screenWidth / 2;
      for (int i = 0; i < str.length (); ++i) {
        GameCanvas.sprites [ 13 ].paintFrame (g, Integer.parseInt (String.valueOf (str.charAt (i))),
            popupTimer, x, popupY + popupTimer * 2);
        x += GameCanvas.sprites [ 13 ].getFrameSize () [ 2 ];
      }
    }
  }

  /**
   * Draws ordinary rows first and clearing rows on top in a second pass, both laid out with the
   * same pitch rules as computeRowsHeight.
   */
  private void drawRows2 (final Graphics g) {
    final int rowsBarX = (GameCanvas.screenWidth - 200) / 2;
    int rowsBarY = stackTop;
    for (int i = 0; i < lines.size (); i++) {
      final int [] row = getRow (i);
      if (null == row) {
        return;
      }
      if (isRowFresh (row)) {
        drawRow (g, rowsBarX, rowsBarY, row);
      }
      if (isRowBoundary (i, i + 1)) {
        rowsBarY += 24;
      } else {
        rowsBarY += 19;
      }
    }
    rowsBarY = stackTop;
    for (int i = 0; i < lines.size (); i++) {
      final int [] row = getRow (i);
      if (null == row) {
        return;
      }
      if (!isRowFresh (row)) {
        drawRowHighlight (g, rowsBarX, rowsBarY, row);
      }
      if (isRowBoundary (i, i + 1)) {
        rowsBarY += 24;
      } else {
        rowsBarY += 19;
      }
    }
  }

  /**
   * Total height of the stack using the same pitches; updateEndless uses it to decide when to
   * append rows.
   */
  private int computeHeightOfAll () {
    int y = 0;
    for (int i = 0; i < lines.size (); i++) {
      if (isRowBoundary (i, i + 1)) {
        y += 24;
      } else {
        y += 19;
      }
    }
    return y;
  }

  /**
   * Repeats image 31 horizontally from x up to w at height y.
   */
  private void drawFrameBorder2 (final Graphics g, final int x, final int y,
      final int w, final int h) {
    final int width = GameCanvas.images [ 31 ].getWidth ();
    for (int px = x; px < w; px += width) {
      drawImage (g, GameCanvas.images [ 31 ], px, y, 20);
    }
  }

  /**
   * Draws eight cells 24 px apart. Outside an animation, the colour bit picks the tile. During
   * one, the direction code picks the flip frame group (+0 for 0 and 3, +4 for 2 and 5, +8 for 1
   * and 4), and code 6 draws the plain tile.
   */
  private void drawRow (final Graphics g, final int rowsBarX, final int rowsBarY,
      final int [] row) {
    if (null == row) {
      return;
    }
    final int shift = getRowShift (row) % 2 * 25 / 2;
    for (int i = 0; i < 8; i++) {
      final int cellX = shift + rowsBarX + i * 24;
      final int cellColor = getCellBit (row, i);
      if (animFrames <= 0) {
        drawSprite (g, GameCanvas.images [ 2 ], cellX, rowsBarY,
            cellColor * 25, 0, 25, 25, 20);
      } else {
        final int direction;
        if ((direction = getCellColor (row, i)) != 0 && direction != 3) {
          if (direction != 2 && direction != 5) {
            if (direction != 1 && direction != 4) {
              drawSprite (g, GameCanvas.images [ 2 ], cellX, rowsBarY,
                  cellColor * 25, 0, 25, 25, 20);
            } else {
              GameCanvas.sprites [ 3 ].drawFrame (g, 0, tileFrameTable [ cellColor ] [ animFrames - 1 ] + 8,
                  cellX, rowsBarY);
            }
          } else {
            GameCanvas.sprites [ 3 ].drawFrame (g, 0, tileFrameTable [ cellColor ] [ animFrames - 1 ] + 4,
                cellX, rowsBarY);
          }
        } else {
          GameCanvas.sprites [ 3 ].drawFrame (g, 0, tileFrameTable [ cellColor ] [ animFrames - 1 ],
              cellX, rowsBarY);
        }
      }
    }
  }

  /**
   * Draws a clearing row with sprite 15 for colour 0 and 14 for colour 1; timer 4 shows frame 2
   * and timer 0 shows frame 4.
   */
  private void drawRowHighlight (final Graphics g, final int rowsBarX,
      final int rowsBarY, final int [] row) {
    if (null == row) {
      return;
    }
    final int shift = getRowShift (row) % 2 * 25 / 2;
    final int frame = getRowTimer (row);
    for (int i = 0; i < 8; i++) {
      if (0 == getCellBit (row, i)) {
        GameCanvas.sprites [ 15 ].paintFrame (g, 0, 4 - frame / 2,
            shift + rowsBarX + i * 24, rowsBarY);
      } else {
        GameCanvas.sprites [ 14 ].paintFrame (g, 0, 4 - frame / 2,
            shift + rowsBarX + i * 24, rowsBarY);
      }
    }
  }

  // row layout: [0..7] cells (bit 0 color, bits 1-3 flip direction), [8] row number, [9] timer
  private void resetRow (final int [] row) {
    // Sets every direction code to 6; entries 8 and 9 are outside setCellColor's range and stay 0.
    // The row is then marked fresh with timer 100.
    for (int i = 0; i < row.length; ++i) {
      row [ i ] = 0;
      setCellColor (6, row, i);
    }
    row [ 9 ] = 100;
  }

  /**
   * Element 8 holds the row number; its parity chooses the draw offset, the neighbour table and
   * the pitch to adjacent rows.
   */
  private int getRowShift (final int [] row) {
    return row [ 8 ];
  }

  private void setRowShift (final int [] row, final int value) {
    row [ 8 ] = value;
  }

  /**
   * Timer 100 means the row is in play. setRowFlash sets it to 4, and ageRows counts it down and
   * removes the row at 0.
   */
  private boolean isRowFresh (final int [] row) {
    if (row [ 9 ] == 100) {
      return true;
    }
    return false;
  }

  private int getRowTimer (final int [] row) {
    return row [ 9 ];
  }

  private void setRowFlash (final int [] row) {
    row [ 9 ] = 4;
  }

  private boolean isRowExpired (final int [] row) {
    if (0 == row [ 9 ]) {
      return true;
    }
    return false;
  }

  /**
   * Returns null for indexes outside lines, which drawing, scoring and settleRows treat as no row.
   */
  private int [] getRow (final int i) {
    if ((0 <= i) && (i < lines.size ())) {
      return (int []) lines.elementAt (i);
    }
    return null;
  }

  private void removeRow (final int i) {
    lines.removeElementAt (i);
  }

  /**
   * The boundary between brick lines.
   */
  private boolean isRowBoundary (final int row1, final int row2) {
    // True when the two rows have the same parity or either index lies outside lines; such a pair
    // is drawn 24 px apart, and settleRows does not flip across it. Equal indexes return false, so
    // flips within the cursor row always apply.
    if (row1 == row2) {
      return false;
    }
    final int [] list1 = getRow (row1);
    final int [] list2 = getRow (row2);
    if ((null != list1) && (null != list2)) {
      if ((getRowShift (list1) % 2) == (getRowShift (list2) % 2)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Bit 0 of a cell is its colour and bits 1 to 3 its direction code; the setters ignore columns
   * outside 0 to 7.
   */
  private int getCellBit (final int [] row, final int col) {
    return row [ col ] & 1;
  }

  /**
   * A single entry in a line.
   */
  private void setCellBit (final int value, final int [] row, final int col) {
    if ((0 <= col) && (col < 8)) {
      row [ col ] &= (~1);
      row [ col ] |= (value & 1);
    }
  }

  /**
   * Direction code 0 to 7 from bits 1 to 3; for example, 0x0d gives 6.
   */
  private int getCellColor (final int [] row, final int col) {
    return (row [ col ] & 0xe) >> 1;
  }

  private void setCellColor (final int value, final int [] row, final int col) {
    if ((0 <= col) && (col < 8)) {
      row [ col ] &= (~0xe);
      row [ col ] |= ((value << 1) & 0xe);
    }
  }

  /**
   * With false, resets every direction code to 6 after an animation. With true, flips the colour
   * of the selected cell and its six neighbours and stores each flip's direction for the two-frame
   * animation.
   */
  private void settleRows (final boolean flag) {
    if (!flag) {
      for (int i = 0; i < lines.size (); i++) {
        final int [] line = (int []) lines.elementAt (i);
        for (int x = 0; x < line.length; ++x) {
          setCellColor (6, line, x);
        }
      }
      return;
    }
    final int [] currentCursorRow = getRow (selectedLine);
    if (null == currentCursorRow) {
      return;
    }
    if (flag) {
      animFrames = 2;
    }
    final int [] [] offsets;
    // Even-numbered rows use evenRowOffsets, so for column 3 the upper neighbours are columns 2
    // and 3; odd rows use columns 3 and 4, matching their 12-px shift. Neighbour rows across a
    // boundary and columns outside 0 to 7 are skipped.
    if (0 == getRowShift (currentCursorRow) % 2) {
      offsets = evenRowOffsets;
    } else {
      offsets = oddRowOffsets;
    }
    // flip the selected cell and its neighbours
    for (int k = 0; k < offsets.length; ++k) {
      if (!isRowBoundary (selectedLine, selectedLine + offsets [ k ] [ 1 ])) {
        final int [] nextRow = getRow (selectedLine + offsets [ k ] [ 1 ]);
        if (null != nextRow) {
          final int col = selectedColumn + offsets [ k ] [ 0 ];
          if ((null != nextRow) && (0 <= col) && (col < 8)) {
            setCellBit (0 == getCellBit (nextRow, col) ? 1 : 0, nextRow, col);
            setCellColor (neighborOrder [ k ], nextRow, col);
          }
        }
      }
    }
  }

  /**
   * Removes rows whose timer has reached 0 and counts other clearing rows down by one per frame.
   * stackTop moves 19 px down on each removal, so rows after the removed one keep their screen
   * position.
   */
  private void ageRows () {
    for (int i = 0; i < lines.size (); ++i) {
      final int [] line = (int []) lines.elementAt (i);
      if (isRowExpired (line)) {
        removeRow (i);
        stackTop += 19;
      } else if (line [ 9 ] != 100 && 0 < line [ 9 ]) {
        line [ 9 ]--;
      }
    }
  }

  /**
   * Checks the rows below, at and above the cursor. A row is complete when all eight cells match
   * cell 0, and it then starts flashing. Each 20th cleared line shortens spawnInterval and adds
   * clearedLines / 20 * 5000. One, two or three rows at once add 100, 1000 or 10000, so two rows
   * taking clearedLines from 19 to 21 earn 6000. A new high score sets newRecord.
   */
  private void scoreMatches () {
    int bonus = 0;
    int matchedRow = 0;
    for (int i = 0; i < rowDirections.length; ++i) {
      final int [] line = getRow (selectedLine + rowDirections [ i ]);
      if (null != line) {
        for (int m = 1; m < 8 && getCellBit (line, 0) == getCellBit (line, m); m++) {
          if (7 == m) {
            setRowFlash (line);
            matchedRow++;
            clearedLines++;
            if (0 == clearedLines % 20) {
              if (0 < spawnInterval) {
                spawnInterval--;
              }
              bonus += clearedLines / 20 * 5000;
            }
          }
        }
      }
    }
    if (0 < matchedRow) {
      if (1 == matchedRow) {
        bonus += 100;
      }
      if (2 == matchedRow) {
        bonus += 1000;
      }
      if (3 == matchedRow) {
        bonus += 10000;
      }
      popupScore = bonus;
      popupTimer = 12;
      popupY = computeRowsHeight () - popupTimer * 2;
      score += bonus;
      if (GMIDlet.endlessHighScore < score) {
        GMIDlet.endlessHighScore = score;
        newRecord = true;
      }
    }
  }

  /** cheat: clears all but the last two rows */
  private void processRowResets () {
    if (cheatDone [ 3 ]) {
      for (int m = 0; m < lines.size () - 2; ++m) {
        final int [] line = (int []) lines.elementAt (m);
        if (null != line) {
          setRowFlash (line);
          // The cursor moves up one row for each row that is set flashing.
          if (0 < selectedLine) {
            selectedLine--;
          }
        }
      }
      cheatDone [ 3 ] = false;
    }
  }

  /**
   * Lays out the endless intro text in the same box as the ending text, with no padding, and
   * starts a random idle animation on sprite 9.
   */
  private void showMessageEndless (final String text) {
    GameCanvas.wrapText (GameCanvas.font, text, GameCanvas.screenWidth - 120);
    GameCanvas.textScroll = 0;
    GameCanvas.boxOffsetY = (320 - GameCanvas.screenHeight) / 2;
    GameCanvas.listBoxY = GameCanvas.screenHeight - 182 + 32 + GameCanvas.boxOffsetY;
    GameCanvas.listTextY = 6;
    GameCanvas.listBoxHeightPad = 0;
    GameCanvas.listBoxContentHeight =
        GameCanvas.getWrappedLines ().length * (GameCanvas.getFontHeight (GameCanvas.font) + 2);
    if (GameCanvas.listBoxContentHeight < GameCanvas.listBoxY) {
      GameCanvas.listTextY += (GameCanvas.listBoxY -
          GameCanvas.listBoxContentHeight);
      GameCanvas.listBoxY = GameCanvas.listBoxContentHeight;
    }
    GameCanvas.sprites [ 9 ].setAnimation (14 + Math.abs (GameCanvas.random.nextInt ()) % 3,
        true);
    GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
  }

  /**
   * Shows ending text 0 (new record) or 1 with the player's name, sized like showEndingMessage,
   * and starts the matching animations.
   */
  private void showEndingMessageEndless (final int id) {
    GameCanvas.setFullRepaint (false);
    final String name = GameCanvas.replaceMarker (GameCanvas.getText (16, id),
        GMIDlet.userNames [ userIndex ]);
    GameCanvas.wrapText (GameCanvas.font, name, GameCanvas.screenWidth - 120);
    GameCanvas.textScroll = 0;
    GameCanvas.boxOffsetY = (320 - GameCanvas.screenHeight) / 2;
    GameCanvas.listBoxY = GameCanvas.screenHeight - 182 + 32 + GameCanvas.boxOffsetY;
    GameCanvas.listTextY = 6;
    GameCanvas.listBoxHeightPad = 0;
    GameCanvas.listBoxContentHeight =
        GameCanvas.getWrappedLines ().length * (GameCanvas.getFontHeight (GameCanvas.font) + 2) +
        GameCanvas.listBoxHeightPad;
    if (GameCanvas.listBoxContentHeight < GameCanvas.listBoxY) {
      GameCanvas.listTextY += (GameCanvas.listBoxY -
          GameCanvas.listBoxContentHeight);
      GameCanvas.listBoxY = GameCanvas.listBoxContentHeight;
    }
    switch (id) {
      case 0:
        GameCanvas.sprites [ 9 ].setAnimation (6 +
            Math.abs (GameCanvas.random.nextInt ()) % 5, false);
        GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
        GameCanvas.sprites [ 11 ].setAnimation (0, false);
        GameCanvas.sprites [ 11 ].setNextAnimation (1, true);
        return;
      case 1:
        GameCanvas.sprites [ 9 ].setAnimation (11 +
            Math.abs (GameCanvas.random.nextInt ()) % 3, false);
        GameCanvas.sprites [ 9 ].setNextAnimation (0, true);
        GameCanvas.sprites [ 11 ].setAnimation (6, false);
        GameCanvas.sprites [ 11 ].setNextAnimation (6, true);
        break;
      default:
        break;
    }
  }

  /**
   * Endless version of showMainMenu. hasRestart is set false first, so five rows without
   * slotFourth are built. The endless hint flag sets the hint icon, and endlessPhase 3 routes
   * updates here.
   */
  public final void startPauseMenu () {
    hasRestart = false;
    menuIndex = 0;
    GameCanvas.stopSound ();
    if ((true == hasResume) && (true == hasRestart)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = 3;
      slotFifth = 4;
      slotSixth = 5;
      slotCount = 6;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotFourth ] = GameCanvas.getText (9, 3);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((true == hasResume) && (false == hasRestart)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = 2;
      slotFourth = -1;
      slotFifth = 3;
      slotSixth = 4;
      slotCount = 5;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotThird ] = GameCanvas.getText (9, 2);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    } else if ((false == hasResume) && (false == hasRestart)) {
      slotFirst = 0;
      slotSecond = 1;
      slotThird = -1;
      slotFourth = -1;
      slotFifth = 2;
      slotSixth = 3;
      slotCount = 4;
      menuItems = new String [ slotCount ];
      menuItems [ slotFirst ] = GameCanvas.getText (9, 0);
      menuItems [ slotSecond ] = GameCanvas.getText (9, 1);
      menuItems [ slotFifth ] = GameCanvas.getText (9, 4);
      menuItems [ slotSixth ] = GameCanvas.getText (9, 5);
    }
    endlessPhase = 3;
    GameCanvas.setMessageCodes (0, -1);
    setList (menuItems, menuIndex, GameCanvas.screenWidth,
        GameCanvas.screenHeight, GameCanvas.screenWidth - 100,
        GameCanvas.screenHeight - 20);
    GameCanvas.markPause ();
    GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 6, false);
    if (GMIDlet.soundEnabled) {
      GameCanvas.menuIcons [ 1 ].setAnimation (23, false);
    } else {
      GameCanvas.menuIcons [ 1 ].setAnimation (22, false);
    }
    if (GMIDlet.endlessHintEnabled) {
      GameCanvas.menuIcons [ 2 ].setAnimation (23, false);
      return;
    }
    GameCanvas.menuIcons [ 2 ].setAnimation (22, false);
  }

  /**
   * Endless pause menu logic. It differs from updateMainMenu in four ways: closing returns to
   * endlessPhase 1, the second row saves and restarts endless mode, the hint row toggles the
   * endless hint flag, and the last row saves and leaves for screen 0.
   */
  public final void updatePauseMenu () {
    if (isMenuIdle ()) {
      endlessPhase = 1;
      GameCanvas.setMessageCodes (11, 5);
      GameCanvas.resumeTime ();
      GameCanvas.dialogOpen = false;
      if (GMIDlet.musicEnabled) {
        GameCanvas.playLastSound ();
      } else {
        GameCanvas.stopSound ();
      }
    } else if (isKeyPressed (-7)) {
      closeMenu ();
    } else if (isKeyPressed (1)) {
      menuIndex--;
      if (menuIndex < 0) {
        menuIndex = slotCount - 1;
      }
      if (menuIndex != slotThird && menuIndex != slotFourth && menuIndex != slotFifth) {
        GameCanvas.setMessageCodes (0, -1);
      } else {
        GameCanvas.setMessageCodes (4, -1);
      }
    } else if (isKeyPressed (6)) {
      menuIndex++;
      if (menuIndex != slotThird && menuIndex != slotFourth && menuIndex != slotFifth) {
        GameCanvas.setMessageCodes (0, -1);
      } else {
        GameCanvas.setMessageCodes (4, -1);
      }
    } else if (menuIndex == slotFirst) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        closeMenu ();
      }
    } else if (menuIndex == slotSecond) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        GMIDlet.saveData ();
        startEndless ();
        GameCanvas.dialogOpen = false;
      }
    } else if (menuIndex == slotThird) {
      if (!isKeyPressed (-6) && !isKeyPressed (8)) {
        if (isKeyPressed (5)) {
          if (GMIDlet.musicVolume < 5) {
            GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 12, false);
            setMusicVolume (++GMIDlet.musicVolume);
          }
        } else if (isKeyPressed (2) && 0 < GMIDlet.musicVolume) {
          setMusicVolume (--GMIDlet.musicVolume);
          GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 17, false);
        }
      } else if (GMIDlet.musicVolume < 5) {
        GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 12, false);
        setMusicVolume (++GMIDlet.musicVolume);
      } else {
        GMIDlet.musicVolume = 0;
        setMusicVolume (GMIDlet.musicVolume);
        GameCanvas.menuIcons [ 0 ].setAnimation (GMIDlet.musicVolume + 17, false);
      }
      GameCanvas.menuIcons [ 0 ].update ();
    } else if (menuIndex == slotFourth) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
        if (GMIDlet.soundEnabled) {
          GameCanvas.menuIcons [ 1 ].setAnimation (24, false);
        } else {
          GameCanvas.menuIcons [ 1 ].setAnimation (25, false);
        }
      }
      GameCanvas.menuIcons [ 1 ].update ();
    } else if (menuIndex == slotFifth) {
      if (isKeyPressed (-6) || isKeyPressed (8)) {
        GMIDlet.endlessHintEnabled = !GMIDlet.endlessHintEnabled;
        if (GMIDlet.endlessHintEnabled) {
          GameCanvas.menuIcons [ 2 ].setAnimation (24, false);
        } else {
          GameCanvas.menuIcons [ 2 ].setAnimation (25, false);
        }
      }
      GameCanvas.menuIcons [ 2 ].update ();
    } else if (menuIndex == slotSixth && (isKeyPressed (-6) || isKeyPressed (8))) {
      GameCanvas.dialogOpen = false;
      GMIDlet.saveData ();
      renderWithOverlay (false);
      GameCanvas.instance.enterScreen (0);
      GameCanvas.playSound (0, true);
      GameCanvas.setFullRepaint (true);
    }
    if (menuIndex < 0) {
      menuIndex = slotCount - 1;
    }
    if ((slotCount - 1) < menuIndex) {
      menuIndex = 0;
    }
    updateList ();
  }

  public final void paintPause (final Graphics g) {
    paintPauseList (g, menuIndex);
  }

  /**
   * Same drawing as paintList, except that the hint row shows the endless hint flag.
   */
  public final void paintPauseList (final Graphics mg, final int selectedIndex) {
    if ((null != listItems) && (listItems.length >= 0)) {
      // Selector
      if (listScroll != selectedIndex * 22 && easeStep < 3) {
        listAnimating = true;
        if (listScroll < selectedIndex * 22) {
          listScroll += Math.max (1, 22 * scrollEaseTable [ easeStep++ ] / 10000);
        } else {
          listScroll -= Math.max (1, 22 * scrollEaseTable [ easeStep++ ] / 10000);
        }
      } else {
        listScroll = selectedIndex * 22;
        easeStep = 0;
        listAnimating = false;
      }
      final String [] list = listItems;
      final int width = Math.min (listWidth, scrollBusy ? scrollOffset : listWidth);
      final int x = scrollBusy ? Math.max (listX - listWidth, listX - scrollOffset) : listX - listWidth;
      final int y = listY - scrollOffset;
      final int rowNumInList = listHeight / 22;
      // Next Rendering top index
      if (listHeight < listContentHeight) {
        if (rowNumInList - (selectedIndex + 1 - listTopIndex) < 0) {
          listTopIndex = selectedIndex + 1 - rowNumInList;
        } else if (selectedIndex + 1 - listTopIndex <= 0) {
          listTopIndex = selectedIndex;
        }
      }
      GameCanvas.saveClip (mg);
      setClipRect (mg, x, y, width, scrollOffset, 3);
      // bg
      if (16 < width - 6 + 2 && 16 < scrollOffset - 6 + 2) {
        mg.setColor (0xffffff);
        mg.fillRect (x, y, width, scrollOffset);
      }
      final int selY = y + listScroll + 11 + 5;
      // highlight
      if (!scrollBusy) {
        GameCanvas.fillBox (mg, x, selY - 11, width, 22, 16751616, 16767129, false);
      }
      for (int i = 0; i < list.length; ++i) {
        final int textY = y + i * 22 + 11 + 5;
        final boolean selected = selectedIndex == i && !scrollBusy && 0 == easeStep;
        if (selected) {
          GameCanvas.setFontHeight (GameCanvas.font, 0);
        } else {
          GameCanvas.setFontHeight (GameCanvas.font, 1);
        }
        if (0 == GameCanvas.getText (9, 2).compareTo (list [ i ])) {
          // volume setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 8, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 0 ].paint (mg, width / 2 + x + 16, textY + 8);
          } else {
            GameCanvas.menuIcons [ 0 ].paintFrame (mg, GMIDlet.musicVolume, 0,
                width / 2 + x + 16, textY + 8);
          }
        } else if (0 == GameCanvas.getText (9, 3).compareTo (list [ i ])) {
          // SFX setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 16, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 1 ].paint (mg, width / 2 + x + 21, textY + 8);
          } else {
            GameCanvas.menuIcons [ 1 ].paintFrame (mg, GMIDlet.soundEnabled ? 27 : 26, 0,
                width / 2 + x + 21, textY + 8);
          }
        } else if (0 == GameCanvas.getText (9, 4).compareTo (list [ i ])) {
          // hint setting
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x + 16, textY, 10);
          if (selected) {
            GameCanvas.menuIcons [ 2 ].paint (mg, width / 2 + x + 21, textY + 8);
          } else {
            GameCanvas.menuIcons [ 2 ].paintFrame (mg, GMIDlet.endlessHintEnabled ? 27 : 26, 0,
                width / 2 + x + 21, textY + 8);
          }
        } else {
          GameCanvas.drawText (GameCanvas.font, mg,
              GameCanvas.fitText (GameCanvas.font, list [ i ], width),
              width / 2 + x, textY, 3);
        }
      }
      // Border
      if (16 < width - 6 + 4 && 16 < scrollOffset - 6 + 4) {
        drawFrameBorder (mg, x, y, width - 6 + 4, scrollOffset - 6 + 4);
      }
      GameCanvas.restoreClip (mg);
    }
  }

  /**
   * Opens the pause menu only during active endless play.
   */
  public final void openPauseMenu () {
    if (1 == endlessPhase) {
      startPauseMenu ();
    }
  }
}
