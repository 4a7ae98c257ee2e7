/*
 * Animates and draws one sprite from a SpriteSheet. Each paint draws a fixed image, a fixed frame
 * or the current frame of a sequence, in that order of preference, and then calls advance. advance
 * moves frameTick and frameNo using the sheet's per-frame tick counts and wraps back to frame 0 at
 * the end of the sequence. getBox fills a reused four-int array through the matching sheet box
 * call, and isFinished reports whether the sequence has reached the final tick of its last frame.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {
	static int instanceCount;
	static int spawned;

	SpriteSheet sheet;
	int posX;
	int posY;
	int fixedImage; // drawn directly when >= 0
	int[] box;
	int[] scratch;
	int fixedFrame; // drawn when >= 0 and no fixed image is set
	int sequence;
	int frameNo;
	int frameTick;
	int repeats;
	int offset;
	int scale;
	int step;
	int flags;
	int speed;
	int anchor;
	boolean visible;
	boolean mirrored;
	boolean looping;

	/**
	 * fixedImage starts at 0, so a new sprite draws image 0 until fixedImage is set negative.
	 */
	Sprite(SpriteSheet assignedSheet) {
		this.sheet = assignedSheet;
		this.visible = true;
		this.fixedFrame = -1;
		this.repeats = 1;
		this.step = 1;
	}

	/**
	 * A last frame of 3 ticks finishes at frameTick 2, and a last frame of 0 ticks counts as
	 * finished at once.
	 */
	boolean isFinished() {
		boolean bReturn = true;
		boolean onLastFrame = this.frameNo == this.sheet.getSeqLength(this.sequence) - 1;
		int numTicks;
		if (onLastFrame) {
			numTicks = this.sheet.getFrameTicks(this.sequence, this.frameNo);
			if (numTicks == 0) {
				bReturn = true;
			} else if (this.frameTick != numTicks - 1) {
				bReturn = false;
			}
		} else {
			bReturn = false;
		}
		return bReturn;
	}

	void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	void setSequence(int sequence) {
		// Selecting the sequence already shown keeps the frame and tick, so the animation does not
		// restart.
		if (sequence != this.sequence) {
			this.sequence = sequence;
			this.frameNo = 0;
			this.frameTick = 0;
		}
	}

	void paint(Graphics g) {
		if (this.sheet != null) {
			int x = this.posX;
			int y = this.posY;
			if (this.fixedImage >= 0) {
				this.sheet.drawImage(g, this.fixedImage, x, y, this.flags);
			} else if (this.fixedFrame >= 0) {
				this.sheet.drawFrame(g, this.fixedFrame, x, y, this.flags, 0, 0);
			} else {
				this.sheet.drawSeqFrame(g, this.sequence, this.frameNo, x, y, this.flags, 0, 0);
			}
			// Advancing after each draw makes every paint call one animation tick.
			this.advance();
		}
	}

	void advance() {
		if (this.sheet != null) {
			if (this.fixedImage < 0 && this.fixedFrame < 0) {
				// step to the next frame of the sequence, wrapping at its end
				int numTicks = this.sheet.getFrameTicks(this.sequence, this.frameNo);
				// A frame with 0 ticks holds the animation on that frame.
				if (numTicks == 0) {
					return;
				}
				++this.frameTick;
				// With 3 ticks, frameTick rises to 1, 2 and then 3, and on that third call it
				// resets to 0 and the frame moves on.
				if (numTicks <= this.frameTick) {
					this.frameTick = 0;
					++this.frameNo;
					if (this.sheet.getSeqLength(this.sequence) <= this.frameNo) {
						this.frameNo = 0;
					}
				}
			}
		}
	}

	/**
	 * The array is allocated once and refilled on each call, so every caller receives the same
	 * instance, and with no sheet it comes back unchanged.
	 */
	int[] getBox() {
		if (this.box == null) {
			this.box = new int[4];
		}

		if (this.sheet != null) {
			if (this.fixedImage >= 0) {
				this.sheet.computeImageBox(this.box, this.fixedImage, this.posX, this.posY, this.flags);
			} else if (this.fixedFrame >= 0) {
				this.sheet.computeFrameBox(this.box, this.fixedFrame, this.posX, this.posY, this.flags, 0, 0);
			} else {
				this.sheet.computeSeqFrameBox(this.box, this.sequence, this.frameNo, this.posX, this.posY, this.flags, 0, 0);
			}
		}

		return this.box;
	}

}
