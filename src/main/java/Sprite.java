/*
 * Draws animations whose frames are assembled from rectangular pieces of images. loadFromStream
 * parses a table of fragments (source rectangles per image) and of animations (frames listing
 * which fragment to draw at what offset, with a duration), and precomputes each frame's bounding
 * box. advanceFrames steps the current animation on a tick counter and can chain into a queued
 * animation, while drawFrame clips each part so only its fragment of the image shows. Offsets and
 * sizes are multiplied by scale per mille, where 1000 leaves them unchanged.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int positionX;
	public int positionY;
	private int frameIndex;
	private int animIndex;
	private int restartAnimation = 0;
	public boolean finished = true;
	private boolean looping = false;
	private boolean restartLoop = false;
	private boolean restartPending = false;
	/**
	 * One row per image, four unsigned bytes per fragment: source x, source y, width, height.
	 */
	private byte[][] fragments;
	/**
	 * Four bytes per part: image index, fragment index, then signed x and y offsets.
	 */
	private byte[][][] frames;
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;
	private Image[] images;
	/**
	 * Per frame: box left, top, width and height, then the frame's duration in ticks.
	 */
	private short[][][] frameRects;
	private int frameTimer = 0;
	public int speed = 1;
	private int scale = 1000;

	public Sprite(byte[][] fragments, byte[][][] frames, short[][][] frameRects, int frameTimer,
			Image[] images) {
		this.fragments = fragments;
		this.frames = frames;
		this.images = images;
		this.frameRects = frameRects;
		this.frameTimer = frameTimer;
	}

	/**
	 * Shares the same table and image arrays but has its own position, playback state, speed and
	 * scale.
	 */
	public final Sprite copy() {
		return new Sprite(this.fragments, this.frames, this.frameRects, this.frameTimer, this.images);
	}

	/**
	 * The given image becomes image 0; loadFromStream closes the stream.
	 */
	public Sprite(InputStream data, Image image) {
		this.loadFromStream(data);
		this.images = new Image[1];
		this.images[0] = image;
	}

	/**
	 * Needs GMIDlet.instance, set in startApp, to find the resource.
	 */
	public Sprite(String resourceName, Image image) {
		this.loadFromResource(resourceName);
		this.images = new Image[1];
		this.images[0] = image;
	}

	public final void setPosition(int x, int y) {
		this.positionX = x;
		this.positionY = y;
	}

	public final void draw(Graphics g) {
		this.drawAt(g, this.positionX, this.positionY);
	}

	public final void drawAt(Graphics g, int x, int y) {
		this.setPosition(x, y);
		this.drawFrame(g, this.animIndex, this.frameIndex, x, y);
	}

	public final void drawFrame(Graphics g, int anim, int frame, int x, int y) {
		for (int part = 0; part < this.frames[anim][frame].length / 4; ++part) {
			this.drawFragment(g, this.frames[anim][frame][part * 4 + 0], this.frames[anim][frame][part * 4 + 1],
					this.frames[anim][frame][part * 4 + 2] * this.scale / 1000 + x,
					this.frames[anim][frame][part * 4 + 3] * this.scale / 1000 + y);
		}

	}

	public final short[] getFrameRect() {
		return this.frameRects[this.animIndex][this.frameIndex];
	}

	/**
	 * Clears any queued restart, so setRestart must come after this call.
	 */
	public final void setAnimation(int animation, boolean loops) {
		this.frameIndex = 0;
		this.animIndex = animation;
		this.finished = false;
		this.looping = loops;
		this.restartPending = false;
		this.frameTimer = 0;
	}

	public final void stop() {
		this.finished = true;
	}

	/**
	 * Fires once, when a non-looping animation ends, because setAnimation clears the flag.
	 */
	public final void setRestart(int animation, boolean loops) {
		this.restartAnimation = animation;
		this.restartLoop = loops;
		this.restartPending = true;
	}

	public final void advance() {
		this.advanceFrames(this.speed);
	}

	/**
	 * With interval 2 and a frame duration of 3 the frame changes on the sixth call; a duration of
	 * 0 changes it on every call. A non-looping animation stops on its last frame, and a looping
	 * one wraps to frame 0.
	 */
	public final void advanceFrames(int interval) {
		if (!this.finished) {
			this.frameTimer++;

			if (this.frameTimer >= interval * this.frameRects[this.animIndex][this.frameIndex][4]) {
				this.frameTimer = 0;

				if (!this.looping && this.frames[this.animIndex].length <= this.frameIndex + 1) {
					this.finished = true;

					if (this.restartPending)
						this.setAnimation(this.restartAnimation, this.restartLoop);
				} else {
					this.frameIndex = (this.frameIndex + 1) % this.frames[this.animIndex].length;
				}
			}
		}

	}

	public final void setFrame(int frame) {
		// An index past the end wraps, so 5 in a 3-frame animation gives 2.
		this.frameIndex = frame % this.frames[this.animIndex].length;
	}

	private void loadFromResource(String resourceName) {
		InputStream data = GMIDlet.instance.getClass().getResourceAsStream(resourceName);
		this.loadFromStream(data);
	}

	/**
	 * Layout: 4 skipped header bytes, a table count, then per table a fragment count n and 4n
	 * bytes; then an animation count and, per animation, a frame count and per frame a duration
	 * byte, a part count n and 4n part bytes. Any failure ends parsing quietly and the stream is
	 * closed.
	 */
	private void loadFromStream(InputStream data) {
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(data);
			byte[] version = new byte[4];
			stream.read(version);
			byte fragmentCount = stream.readByte();
			this.fragments = new byte[fragmentCount][];

			for (int i = 0; i < fragmentCount; ++i) {
				byte size = stream.readByte();
				this.fragments[i] = new byte[size * 4];
				stream.read(this.fragments[i]);
			}

			byte animationCount = stream.readByte();

			if (0 < animationCount) {
				this.frames = new byte[animationCount][][];
				this.frameRects = new short[animationCount][][];

				for (int anim = 0; anim < animationCount; ++anim) {
					byte frameCount = stream.readByte();
					this.frames[anim] = new byte[frameCount][];
					this.frameRects[anim] = new short[frameCount][5];

					for (int frame = 0; frame < frameCount; ++frame) {
						this.frameRects[anim][frame][4] = stream.readByte();
						byte partCount = stream.readByte();
						this.frames[anim][frame] = new byte[partCount * 4];
						stream.read(this.frames[anim][frame]);
						int maxWidth = 0;
						int maxHeight = 0;

						for (int part = 0; part < partCount; ++part) {
							byte fileIndex = this.frames[anim][frame][part * 4 + 0];
							byte fragmentIndex = this.frames[anim][frame][part * 4 + 1];
							int right = this.frames[anim][frame][part * 4 + 2] + (255 & this.fragments[fileIndex][fragmentIndex * 4 + 2]);
							int bottom = this.frames[anim][frame][part * 4 + 3] + (255 & this.fragments[fileIndex][fragmentIndex * 4 + 3]);
							maxWidth = Math.max(right, maxWidth);
							maxHeight = Math.max(bottom, maxHeight);
							// The entries start at 0, so left and top become the smaller of 0 and
							// the least part offset.
							this.frameRects[anim][frame][0] = (short) Math.min(
									this.frames[anim][frame][part * 4 + 2], this.frameRects[anim][frame][0]);
							this.frameRects[anim][frame][1] = (short) Math.min(
									this.frames[anim][frame][part * 4 + 3], this.frameRects[anim][frame][1]);
							this.frameRects[anim][frame][2] = (short) Math.max(255 & this.fragments[fileIndex][fragmentIndex * 4 + 2],
									this.frameRects[anim][frame][2]);
							this.frameRects[anim][frame][3] = (short) Math.max(255 & this.fragments[fileIndex][fragmentIndex * 4 + 3],
									this.frameRects[anim][frame][3]);
						}

						// Parts at (-4, 2) with a 10x8 fragment and at (3, -1) with a 6x6 one
						// reach right 9 and bottom 10 from left -4 and top -1, giving width 13 and
						// height 11 before scaling.
						this.frameRects[anim][frame][2] = (short) (maxWidth - this.frameRects[anim][frame][0]);
						this.frameRects[anim][frame][3] = (short) (maxHeight - this.frameRects[anim][frame][1]);
						this.frameRects[anim][frame][0] = (short) (this.frameRects[anim][frame][0] * this.scale / 1000);
						this.frameRects[anim][frame][1] = (short) (this.frameRects[anim][frame][1] * this.scale / 1000);
						this.frameRects[anim][frame][2] = (short) (this.frameRects[anim][frame][2] * this.scale / 1000);
						this.frameRects[anim][frame][3] = (short) (this.frameRects[anim][frame][3] * this.scale / 1000);
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}

	}

	private void saveClip(Graphics g) {
		this.savedClipX = g.getClipX();
		this.savedClipY = g.getClipY();
		this.savedClipWidth = g.getClipWidth();
		this.savedClipHeight = g.getClipHeight();
	}

	private void restoreClip(Graphics g) {
		g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	}

	/**
	 * Intersects the rectangle with the clip saved just before: clip (0,0,100,100) and area
	 * (90,90,20,20) give (90,90,10,10), and a disjoint area returns false and leaves the clip
	 * alone.
	 */
	private boolean clipToArea(Graphics g, int x, int y, int width, int height) {
		int left = Math.max(x, this.savedClipX);
		int top = Math.max(y, this.savedClipY);
		int right = Math.min(x + width, this.savedClipX + this.savedClipWidth);
		int bottom = Math.min(y + height, this.savedClipY + this.savedClipHeight);
		int clipWidth = right - left;
		int clipHeight = bottom - top;

		if (clipWidth >= 0 && clipHeight >= 0) {
			g.setClip(left, top, clipWidth, clipHeight);
			return true;
		} else {
			return false;
		}
	}

	private void drawImagePart(Graphics g, Image image, int destX, int destY, int srcX, int srcY, int width,
			int height) {
		// Saving first and restoring after leaves the caller's clip as it was.
		this.saveClip(g);
		if (this.clipToArea(g, destX, destY, width, height)) {
			// Shifting the whole image by the source offset makes only the clipped piece visible.
			g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
		}

		this.restoreClip(g);
	}

	/**
	 * The source rectangle is the fragment's four unsigned bytes, each scaled.
	 */
	public final void drawFragment(Graphics g, int fileIndex, int fragmentIndex, int x, int y) {
		this.drawImagePart(g, this.images[fileIndex], x, y, (255 & this.fragments[fileIndex][fragmentIndex * 4 + 0])
				* this.scale / 1000, (255 & this.fragments[fileIndex][fragmentIndex * 4 + 1]) * this.scale / 1000, (255 & this.fragments[fileIndex][fragmentIndex * 4 + 2]) * this.scale / 1000, (255 & this.fragments[fileIndex][fragmentIndex * 4 + 3]) * this.scale / 1000);
	}
}
