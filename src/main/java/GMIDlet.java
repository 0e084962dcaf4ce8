/*
 * Keeps the game's settings and three save slots in static fields, starts the GameCanvas on its
 * own thread, and stores all of it as one record-store record. loadState fills the statics from
 * record 1 and saveState writes them back in the same field order, so the two must change
 * together. loadSlot and saveSlot copy a slot's level, mark and selection data to and from
 * GameController and GameCanvas statics, and the remaining queries read the score arrays and the
 * packed mark bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GMIDlet extends MIDlet implements GameConstants {
	public static GMIDlet instance = null;
	private static GameCanvas canvas = null;
	private static Display display = null;
	/**
	 * Name of the record store opened by both saveState and loadState.
	 */
	public static String recordName = "HCB1";

	public static boolean sfxEnabled = true;
	public static int volume = 3;
	public static boolean musicEnabled = true;

	public static boolean[] slotHints = new boolean[3];
	public static boolean[] slotUsed = new boolean[3];
	public static String[] slotNames = new String[3];
	/**
	 * Score rows stay at 100 ints and mark rows at 25 bytes; the save and load loops take their
	 * lengths from these arrays.
	 */
	public static int[][] slotScores = new int[3][100];
	public static byte[] slotLevels = new byte[3];
	public static byte[][] slotMarks = new byte[3][25];
	public static int[] slotRotations = new int[3];
	public static int[] slotSelectedLevels = new int[3];
	public static int[] slotTimes = new int[3];
	public static int selectedSlot = 0;
	public static int bestScore = 0;
	public static boolean firstRun = true;
	private static int cooldown = 0;

	public final void startApp() throws MIDletStateChangeException {
		// The instance check makes a later startApp, after a pause, do nothing, so no second
		// canvas or thread is started.
		if (instance == null) {
			instance = this;
			canvas = new GameCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(canvas);

			Thread thread = new Thread(canvas);
			thread.start();
		}

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public static final void exitApp() {
		try {
			instance.notifyDestroyed();
		} catch (Exception ignored) {
		}

	}

	/**
	 * With empty names the record is 10 header bytes, 442 bytes per slot and 9 trailer bytes, 1345
	 * in all.
	 */
	public static final void saveState() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(buffer);
			byte[] snapshot = null;

			try {
				data.writeInt(GameCanvas.langIndex);
				data.writeBoolean(sfxEnabled);
				data.writeBoolean(musicEnabled);
				data.writeInt(volume);
				for (int slot = 0; slot < 3; slot++) {
					data.writeBoolean(slotUsed[slot]);
					data.writeBoolean(slotHints[slot]);
					data.writeUTF(slotNames[slot]);

					for (int i = 0; i < slotScores[slot].length; i++)
						data.writeInt(slotScores[slot][i]);

					data.writeByte(slotLevels[slot]);
					data.write(slotMarks[slot]);
					data.writeInt(slotRotations[slot]);
					data.writeInt(slotSelectedLevels[slot]);
					data.writeInt(slotTimes[slot]);
				}

				data.writeInt(selectedSlot);
				data.writeInt(bestScore);
				data.writeBoolean(firstRun);
				data.flush();
				snapshot = buffer.toByteArray();
				// The snapshot is built before setRecord, so the catch below can add it as the
				// first record.
				store.setRecord(1, snapshot, 0, snapshot.length);
			} catch (InvalidRecordIDException ignored) {
				// The record does not exist yet on first save
				store.addRecord(snapshot, 0, snapshot.length);
			}

			store.closeRecordStore();
			data.close();
			buffer.close();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}

	}

	public static final void loadState() {
		try {
			byte[] snapshot = null;
			boolean missingRecord = false;

			try {
				RecordStore store = RecordStore.openRecordStore(recordName, true);

				try {
					snapshot = store.getRecord(1);

					if (snapshot == null || snapshot.length == 0) {
						throw new IllegalStateException();
					}
				} catch (Exception e) {
					missingRecord = true;
					// langIndex is read from this zero buffer too, so it becomes 0.
					snapshot = new byte[2048];
				}

				store.closeRecordStore();
				System.gc();
			} catch (Exception ignored) {
			}

			try {
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(snapshot));

				GameCanvas.langIndex = data.readInt();

				if (missingRecord) {
					sfxEnabled = true;
					musicEnabled = true;
					volume = 3;
					resetSlot(0);
					resetSlot(1);
					resetSlot(2);
					firstRun = true;
				} else {
					sfxEnabled = data.readBoolean();
					musicEnabled = data.readBoolean();
					volume = data.readInt();
					for (int slot = 0; slot < 3; slot++) {
						slotUsed[slot] = data.readBoolean();
						slotHints[slot] = data.readBoolean();
						slotNames[slot] = data.readUTF();

						for (int i = 0; i < slotScores[slot].length; i++)
							slotScores[slot][i] = data.readInt();

						slotLevels[slot] = data.readByte();
						// Fills the 25 mark bytes in one call, matching the raw write in
						// saveState, which has no length prefix.
						data.read(slotMarks[slot]);
						slotRotations[slot] = data.readInt();
						slotSelectedLevels[slot] = data.readInt();
						slotTimes[slot] = data.readInt();
					}

				}

				// These fields are read in both branches; with a missing record they come from the
				// zeroed buffer as 0 and 0, and firstRun keeps the value set above.
				selectedSlot = data.readInt();
				bestScore = data.readInt();
				// With a missing record the boolean is never read, so firstRun stays true.
				firstRun = missingRecord || data.readBoolean();
				data.close();
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Stops at zero, so the counter never goes negative.
	 */
	public static final void decrementCooldown() {
		if (cooldown <= 0)
			return;

		cooldown--;
	}

	/**
	 * Marks the slot unused, so slotTotal and getSlotValue report 0 for it, and gives it fresh
	 * zeroed arrays of the same sizes, an empty name and hints on.
	 */
	public static final void resetSlot(int slot) {
		slotUsed[slot] = false;
		slotHints[slot] = true;
		slotNames[slot] = "";
		slotScores[slot] = new int[100];
		slotLevels[slot] = 0;
		slotMarks[slot] = new byte[25];
		slotRotations[slot] = 0;
		slotSelectedLevels[slot] = 0;
		slotTimes[slot] = 0;

		for (int i = 0; i < slotScores[slot].length; i++)
			slotScores[slot][i] = 0;

		for (int i = 0; i < slotMarks[slot].length; i++)
			slotMarks[slot][i] = 0;

	}

	/**
	 * GameController.cellStates must hold at least 25 bytes to receive the marks.
	 */
	public static final void loadSlot(int slot) {
		GameController.lastCell = slotLevels[slot];
		System.arraycopy(slotMarks[slot], 0, GameController.cellStates, 0, slotMarks[slot].length);
		GameController.textFont = slotRotations[slot];
		GameCanvas.selectedLevel = slotSelectedLevels[slot];
	}

	/**
	 * The whole of GameController.cellStates is copied, so it may hold at most 25 bytes.
	 */
	public static final void saveSlot(int slot) {
		slotLevels[slot] = GameController.lastCell;
		System.arraycopy(GameController.cellStates, 0, slotMarks[slot], 0, GameController.cellStates.length);
		slotRotations[slot] = GameController.textFont;
		slotSelectedLevels[slot] = GameCanvas.selectedLevel;
	}

	/**
	 * A negative slot or an unused slot counts as 0, which lets callers pass -1 for "no slot".
	 */
	public static final int slotTotal(int slot) {
		if (slot < 0)
			return 0;

		if (!slotUsed[slot])
			return 0;

		int sum = 0;
		for (int i = 0; i < slotScores[slot].length; i++)
			sum += slotScores[slot][i];

		return sum;
	}

	/**
	 * index must lie in 0 to 99.
	 */
	public static final int getSlotValue(int slot, int index) {
		if (slot < 0)
			return 0;

		if (!slotUsed[slot])
			return 0;

		return slotScores[slot][index];
	}

	/**
	 * Starting from -1, which reads as 0, a slot wins only with a strictly greater value, so ties
	 * keep the earlier slot and -1 is returned when all are 0 or unused; values 5, 5, 7 pick slot
	 * 0, keep it, then pick slot 2.
	 */
	public static final int findBestSlot(int index) {
		int best = -1;
		for (int slot = 0; slot < 3; slot++) {
			if (getSlotValue(best, index) < getSlotValue(slot, index))
				best = slot;
		}

		return best;
	}

	/**
	 * Returns the highest cell index from 0 to 99 whose state is 2 or 3, or -1 if there is none.
	 */
	public static final int lastMarkedCell(int slot) {
		int last = -1;

		for (int idx = 0; idx < 100; idx++) {
			// Each byte packs four 2-bit cell states
			int status = slotMarks[slot][idx >> 2] >> (idx & 3) * 2 & 3;

			if (2 == status || 3 == status)
				last = idx;
		}

		return last;
	}

	public static final boolean hasProgress() {
		if (0 < bestScore)
			return true;

		for (int slot = 0; slot < 3; slot++) {
			int count = 0;

			for (int idx = 0; idx < 100; idx++) {
				int status = slotMarks[slot][idx >> 2] >> (idx & 3) * 2 & 3;

				if (2 == status || 3 == status)
					++count;
			}

			// Progress means a best endless score or at least five marked cells in any one slot.
			if (5 <= count)
				return true;
		}

		return false;
	}
}
