/*
 * Plays music and sound effects from resources held in memory, using two player slots: 0 for
 * music, which loops, and 1 for effects, which play once. Each public method first points
 * activeSlot at its slot and then calls playSlot, closePlayer or getPlayerState, which act on
 * whatever slot activeSlot names, so that field is shared state and most methods synchronize
 * around it. Slot state is tracked in playerStates rather than asked of the players, and
 * setSources must run before any playback.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Index in each two-entry playerStates row where the tracked state is kept.
	 */
	public static int STATUS_INDEX = 1;
	public int currentSource = -1;
	public int volume = 30;
	private int activeSlot = 0;
	public int[][] playerStates;
	private int musicSlot = 0;
	private int effectSlot = 1;
	private int musicRequest = 0;
	private String[] sources = null;
	private byte[][] sourceData = null;
	private Player[] players;

	private static String contentTypeFor(String source) throws Exception {
		if (source.endsWith("wav")) {
			return "audio/x-wav";
		} else if (source.endsWith("jts")) {
			return "audio/x-tone-seq";
		} else if (source.endsWith("mid")) {
			return "audio/midi";
		} else if (source.endsWith("mp3")) {
			return "audio/mpeg";
		} else {
			throw new Exception("Cannot guess content type from URL: " + source);
		}
	}

	/**
	 * Names become absolute paths ending in wav or .mid: "intro" gives "/intro.mid", "/hit.wav" is
	 * kept, and "x.mp3" gives "/x.mp3.mid". Every file is then read into memory, and one that
	 * cannot be read is left null.
	 */
	public final synchronized boolean setSources(String[] files) {
		try {
			this.sources = new String[files.length];

			for (int i = 0; i < files.length; ++i) {
				// Names get a leading slash to form absolute resource paths.
				if (files[i].indexOf('/') != 0) {
					this.sources[i] = "/" + files[i];
				} else {
					this.sources[i] = files[i];
				}

				if (!this.sources[i].endsWith("wav") && !this.sources[i].endsWith(".mid")) {
					this.sources[i] = this.sources[i] + ".mid";
				}
			}

			this.players = new Player[2];
			this.playerStates = new int[2][];

			for (int i = 0; i < 2; ++i) {
				this.playerStates[i] = new int[2];
			}

			this.sourceData = new byte[this.sources.length][];

			for (int i = 0; i < this.sources.length; ++i) {
				this.sourceData[i] = this.readResource(this.sources[i]);
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final synchronized boolean createPlayer(int sourceIndex) {
		try {
			InputStream input = this.openSource(sourceIndex);
			// After setSources every name ends in wav or .mid, so the type is audio/x-wav or
			// audio/midi.
			this.players[this.activeSlot] = Manager.createPlayer(input, contentTypeFor(this.sources[sourceIndex]));

			// Each setup step has its own try, so one failing still lets the rest run and the
			// player is kept.
			try {
				this.players[this.activeSlot].realize();
			} catch (Exception ignored) {
			}

			try {
				this.players[this.activeSlot].prefetch();
			} catch (Exception ignored) {
			}

			try {
				this.players[this.activeSlot].addPlayerListener(this);
			} catch (Exception ignored) {
			}

			try {
				input.close();
			} catch (Exception ignored) {
			}

			this.setVolume(this.volume);
			Thread.yield();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * An effect that ended is PREFETCHED, so replaying the same index skips closePlayer and
	 * createPlayer and restarts the existing player; another index closes it and builds a new one.
	 */
	private synchronized boolean playSlot(int sourceIndex, int loopCount) {
		if (this.sources.length <= sourceIndex) {
			return false;
		} else {
			try {
				// A playing slot is STARTED and one whose media has ended is PREFETCHED. A slot
				// already playing is not restarted.
				if (this.getPlayerState() == Player.STARTED) {
					return false;
				}

				if (this.currentSource != sourceIndex) {
					this.closePlayer();
				}

				// A slot never used reads 0, Player.CLOSED, so a player is created for it.
				if ((null == this.players || Player.STARTED != this.getPlayerState() && Player.PREFETCHED != this.getPlayerState())
						&& !this.createPlayer(sourceIndex)) {
					return false;
				}

				this.players[this.activeSlot].setLoopCount(loopCount);
				this.players[this.activeSlot].start();
				this.setVolume(this.volume);
				// This recorded state is what later playSlot and closePlayer calls test;
				// playerUpdate moves it to PREFETCHED on END_OF_MEDIA.
				this.playerStates[this.activeSlot][STATUS_INDEX] = Player.STARTED;
				this.currentSource = sourceIndex;
				return true;
			} catch (Exception ex) {
				// A player that was created but did not start is marked ended, so closePlayer
				// releases it.
				this.playerStates[this.activeSlot][STATUS_INDEX] = Player.PREFETCHED;
				this.closePlayer();
				return false;
			}
		}
	}

	/**
	 * Acts only on a slot tracked as STARTED or PREFETCHED; each release step may fail without
	 * stopping the rest, and CLOSED is recorded at the end.
	 */
	public final synchronized void closePlayer() {
		try {
			if (null != this.players && (Player.STARTED == this.getPlayerState() || Player.PREFETCHED == this.getPlayerState())) {
				if (Player.STARTED == this.getPlayerState()) {
					try {
						this.players[this.activeSlot].stop();
					} catch (Exception ignored) {
					}
				}

				try {
					this.players[this.activeSlot].removePlayerListener(this);
				} catch (Exception ignored) {
				}

				try {
					this.players[this.activeSlot].deallocate();
				} catch (Exception ignored) {
				}

				try {
					this.players[this.activeSlot].close();
				} catch (Exception ignored) {
				}

				this.players[this.activeSlot] = null;
				this.playerStates[this.activeSlot][STATUS_INDEX] = Player.CLOSED;
			}
		} catch (Exception ex) {
		}
	}

	public final int getPlayerState() {
		// Before setSources creates the arrays it reports 0, Player.CLOSED.
		return null == this.players ? 0 : this.playerStates[this.activeSlot][STATUS_INDEX];
	}

	public final synchronized void setVolume(int newVolume) {
		try {
			this.volume = newVolume;

			for (int i = 0; i < this.players.length; ++i) {
				if (null != this.players[i]) {
					VolumeControl volumeControl = (VolumeControl) this.players[i].getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}
			}
		} catch (Exception ignored) {
		}

	}

	public final synchronized boolean playEffect(int effectIndex) {
		this.activeSlot = this.effectSlot;
		return this.playSlot(effectIndex, 1);
	}

	public final synchronized void stopEffect() {
		this.activeSlot = this.effectSlot;
		this.closePlayer();
	}

	public final synchronized int effectState() {
		this.activeSlot = this.effectSlot;
		return this.getPlayerState();
	}

	/**
	 * The index is remembered so resumeMusic restarts the same track; loop count -1 repeats it
	 * without end.
	 */
	public final synchronized boolean playMusic(int musicIndex) {
		this.musicRequest = musicIndex;
		this.activeSlot = this.musicSlot;
		return this.playSlot(this.musicRequest, -1);
	}

	public final synchronized boolean resumeMusic() {
		this.activeSlot = this.musicSlot;
		return this.playSlot(this.musicRequest, -1);
	}

	public final synchronized void stopMusic() {
		this.activeSlot = this.musicSlot;
		this.closePlayer();
	}

	public final synchronized int musicState() {
		this.activeSlot = this.musicSlot;
		return this.getPlayerState();
	}

	/**
	 * Not synchronized, so the three-second wait holds no lock. END_OF_MEDIA marks the effect slot
	 * ended whichever player sent it; DEVICE_UNAVAILABLE closes the player at activeSlot, then
	 * restarts the last requested music.
	 */
	public final void playerUpdate(Player player, String event, Object value) {
		try {
			if (event == END_OF_MEDIA) {
				this.playerStates[this.effectSlot][STATUS_INDEX] = Player.PREFETCHED;
			}

			if (event == DEVICE_UNAVAILABLE) {
				try {
					this.closePlayer();
					Thread.yield();
					Thread.sleep(3000L);
					this.resumeMusic();
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * Reads byte by byte and returns null if the resource is missing or a read fails.
	 */
	private byte[] readResource(String sourceName) {
		byte[] data = null;

		try {
			InputStream input = this.getClass().getResourceAsStream(sourceName);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			for (int byteValue = input.read(); byteValue >= 0; byteValue = input.read()) {
				buffer.write(byteValue);
			}

			data = buffer.toByteArray();
			input.close();
			System.gc();
		} catch (Exception ex) {
		}

		return data;
	}

	/**
	 * A new stream over the cached bytes is made each time, so a source replays without reloading.
	 */
	private InputStream openSource(int sourceIndex) {
		byte[] data = this.sourceData[sourceIndex];
		return new ByteArrayInputStream(data);
	}
}
