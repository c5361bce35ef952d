/*
 * Draws a multi-layer sprite animation whose frame table and images come from resource files.
 * loadImages fills a numbered image list. loadFrames reads, for each frame, which of those images
 * to draw and at what offset. Both must run before draw, because frame entries index into the
 * image list. draw stamps every layer of the current frame relative to a given position, advance
 * and reset move the frame counter, and release drops all references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.res.io.DataStream;
import engine.res.io.ResourceLoader;

// Each frame is drawn as a set of image layers placed at per-layer offsets
public class Animation {
	/**
	 * Filled by loadImages from files named name0.dat, name1.dat and so on, so the bytes in
	 * imageIndexes are positions in this array.
	 */
	Image[] images;
	short frameCount;
	/**
	 * One row per frame and one entry per layer. A row is null for a frame with no layers, and
	 * draw then draws nothing for it.
	 */
	byte[][] imageIndexes;
	short[][] offsetsX;
	short[][] offsetsY;
	int frame = 0;

	public void draw(Graphics g, int x, int y) {
		if (this.imageIndexes[this.frame] != null) {
			for (int i = 0; i < this.imageIndexes[this.frame].length; i++) {
				g.drawImage(this.images[this.imageIndexes[this.frame][i]], x + this.offsetsX[this.frame][i], y
						+ this.offsetsY[this.frame][i], 0);
			}
		}
	}

	/**
	 * Stops on the last frame rather than wrapping, and returns true once there. With frameCount 3
	 * the frame goes 0, 1, 2, and every later call returns true until reset is called.
	 */
	public boolean advance() {
		if (this.frame >= this.frameCount - 1) {
			return true;
		}

		this.frame++;
		return false;
	}

	public int getFrame() {
		return this.frame;
	}

	public void reset() {
		this.frame = 0;
	}

	public void loadImages(String name, int length) throws IOException {
		this.images = new Image[length];

		for (int i = 0; i < length; i++) {
			this.images[i] = ResourceLoader.loadImage(name + i + ".dat");
		}
	}

	/**
	 * Stream layout: a short frame count, then for each frame a byte layer count followed by that
	 * many records of a byte image index, a short x offset and a short y offset.
	 */
	public void loadFrames(String path) throws IOException {
		DataStream ds = new DataStream(path);
		this.frameCount = ds.readShort();

		if (this.frameCount > 0) {
			this.imageIndexes = new byte[this.frameCount][];
			this.offsetsX = new short[this.frameCount][];
			this.offsetsY = new short[this.frameCount][];

			for (int c = 0; c < this.frameCount; c++) {
				// A zero or negative layer count stores null rows for this frame, and reads no
				// layer records.
				int layerCount = ds.readByte();

				if (layerCount > 0) {
					this.imageIndexes[c] = new byte[layerCount];
					this.offsetsX[c] = new short[layerCount];
					this.offsetsY[c] = new short[layerCount];

					for (int i = 0; i < layerCount; i++) {
						this.imageIndexes[c][i] = (byte) ds.readByte();
						this.offsetsX[c][i] = ds.readShort();
						this.offsetsY[c][i] = ds.readShort();
					}
				} else {
					this.imageIndexes[c] = null;
					this.offsetsX[c] = null;
					this.offsetsY[c] = null;
				}
			}
		}

		ds.close();
	}

	/**
	 * Clears every row and then the arrays themselves, so draw needs fresh loadImages and
	 * loadFrames calls afterwards.
	 */
	public void release() {
		if (this.imageIndexes != null) {
			for (int c = 0; c < this.frameCount; c++) {
				if (this.imageIndexes[c] != null) {
					this.imageIndexes[c] = null;
					this.offsetsX[c] = null;
					this.offsetsY[c] = null;
				}
			}

			this.imageIndexes = null;
			this.offsetsX = null;
			this.offsetsY = null;
		}

		if (this.images != null) {
			for (int c = 0; c < this.images.length; c++) {
				if (this.images[c] != null) {
					this.images[c] = null;
				}
			}

			this.images = null;
		}
	}
}
