import javax.microedition.lcdui.Graphics;

class Sprite {
	static int instanceCount;
	static int spawned;

	SpriteSheet sheet;
	int posX;
	int posY;
	int staticFrame; // drawn directly when >= 0
	int[] buffer;
	int[] scratch;
	int altFrame; // drawn when >= 0 and no static frame is set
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
	 * staticFrame starts at 0, so a new sprite draws image 0 until staticFrame is set negative.
	 */
	Sprite(SpriteSheet assignedSheet) {
		this.sheet = assignedSheet;
		this.visible = true;
		this.altFrame = -1;
		this.repeats = 1;
		this.step = 1;
	}

	/**
	 * This is true only on the last frame, once that frame reaches its final tick or has a tick
	 * count of 0. For example, a last frame of 5 ticks finishes at frameTick 4.
	 */
	boolean isFinished() {
		boolean bReturn = true;
		boolean lastLetter = this.frameNo == this.sheet.getSeqStart(this.sequence) - 1;
		int numTicks;
		if (lastLetter) {
			numTicks = this.sheet.getGlyphTile(this.sequence, this.frameNo);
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

	/**
	 * Setting the current sequence again keeps the animation position.
	 */
	void setSequence(int sequence) {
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
			if (this.staticFrame >= 0) {
				this.sheet.drawImage(g, this.staticFrame, x, y, this.flags);
			} else if (this.altFrame >= 0) {
				this.sheet.drawFrame(g, this.altFrame, x, y, this.flags, 0, 0);
			} else {
				this.sheet.drawCharAt(g, this.sequence, this.frameNo, x, y, this.flags, 0, 0);
			}
			// Each paint counts as one animation tick.
			this.advance();
		}
	}

	void advance() {
		if (this.sheet != null) {
			if (this.staticFrame < 0 && this.altFrame < 0) {
				// step to the next frame of the sequence, wrapping at its end
				int numTicks = this.sheet.getGlyphTile(this.sequence, this.frameNo);
				int frame;
				// A tick count of 0 holds the frame forever.
				if (numTicks == 0) {
					return;
				}
				++this.frameTick;
				if (numTicks <= this.frameTick) {
					this.frameTick = 0;
					++this.frameNo;
					frame = this.sheet.getSeqStart(this.sequence);
					if (frame <= this.frameNo) {
						this.frameNo = 0;
					}
				}
			}
		}
	}

	/**
	 * One array is reused per sprite and overwritten on each call. With no sheet, it keeps its
	 * previous box.
	 */
	int[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new int[4];
		}

		if (this.sheet != null) {
			if (this.staticFrame >= 0) {
				this.sheet.computeImageBox(this.buffer, this.staticFrame, this.posX, this.posY, this.flags);
			} else if (this.altFrame >= 0) {
				this.sheet.computePartBox(this.buffer, this.altFrame, this.posX, this.posY, this.flags, 0, 0);
			} else {
				this.sheet.computeCharBox(this.buffer, this.sequence, this.frameNo, this.posX, this.posY, this.flags, 0, 0);
			}
		}

		return this.buffer;
	}

}
