// A small working replacement of the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what the game uses, drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static class Direct implements DirectGraphics {
		// Nokia rotates counter-clockwise and flips after rotating; rows: no flip, horizontal flip;
		// columns: rotation 0, 90, 180, 270
		private static final int[][] TRANSFORMS = {
			{Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
			{Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
		};
		private Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int flip = (manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0;
			int rotation = (manipulation & 0x0FFF) / 90 % 4;
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flip][rotation], x, y,
					anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}
}
