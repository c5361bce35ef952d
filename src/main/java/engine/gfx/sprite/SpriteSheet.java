/*
 * Loads frame rectangles from a binary resource into four parallel arrays indexed by frame number.
 * drawFrame then copies one rectangle from the sheet image, or from a given replacement image, to
 * the screen.
 */
package engine.gfx.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.res.io.DataStream;

public class SpriteSheet {
	private Image image;
	private short[] frameX;
	private short[] frameY;
	private short[] frameW;
	private short[] frameH;

	public SpriteSheet(Image image, String binPath) throws IOException {
		this.image = image;
		// Binary: short count, then count times x, y, w, h (shorts, big-endian)
		DataStream ds = new DataStream(binPath);
		// A negative count makes the array allocation throw.
		int count = ds.readShort();
		frameX = new short[count];
		frameY = new short[count];
		frameW = new short[count];
		frameH = new short[count];
		for (int i = 0; i < count; i++) {
			frameX[i] = ds.readShort();
			frameY[i] = ds.readShort();
			frameW[i] = ds.readShort();
			frameH[i] = ds.readShort();
		}
		ds.close();
	}

	public void drawFrame(Graphics g, int frame, Image override, int x, int y) {
		// The frame index is not range-checked. The same rectangles apply to the override image,
		// and x, y place the frame's top-left corner.
		g.drawRegion(override != null ? override : image, frameX[frame], frameY[frame], frameW[frame], frameH[frame],
				Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
