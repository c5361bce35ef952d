/*
 * Static helpers for the game. They cover drawing with eight flip and rotate transforms through
 * the Nokia DirectGraphics API, integer rectangle and circle overlap tests, random numbers, an
 * integer square root, and a fixed-speed step vector toward a target. They also load images,
 * returning null on failure, and fill translucent rectangles from pixel arrays. None of the shown
 * members keep state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.res.io.ResourceLoader;
import engine.ui.BaseCanvas;

public class GameUtils extends BaseCanvas {
	/**
	 * Digit key codes equal the ASCII codes of the characters '0' to '9'; star and pound are '*'
	 * and '#'.
	 */
	public static final byte KEY_0 = 48;
	public static final byte KEY_1 = 49;
	public static final byte KEY_2 = 50;
	public static final byte KEY_3 = 51;
	public static final byte KEY_4 = 52;
	public static final byte KEY_5 = 53;
	public static final byte KEY_6 = 54;
	public static final byte KEY_7 = 55;
	public static final byte KEY_8 = 56;
	public static final byte KEY_9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;
	public static final byte ACTION_UP = 1;
	public static final byte ACTION_DOWN = 6;
	public static final byte ACTION_LEFT = 2;
	public static final byte ACTION_RIGHT = 5;
	public static final byte ACTION_FIRE = 8;
	public static final byte ACTION_CODE_3 = 3;
	public static final byte ACTION_CODE_4 = 4;
	public static final byte STATE_OFF = 0;
	public static final byte STATE_ON = 1;
	public static final byte STATE_NONE = 0;
	static final boolean ENABLED = true;
	public static final byte SOFT_KEY_LEFT = -6;
	public static final byte SOFT_KEY_RIGHT = -7;
	public static final byte NOKIA_SOFT_LEFT = -6;
	public static final byte NOKIA_SOFT_RIGHT = -7;

	/**
	 * t picks one of eight transforms numbered 0 to 7, and any other value draws nothing. Anchor 0
	 * places posX, posY at the image's top-left corner.
	 */
	public static void drawTransformed(Image image, Graphics g, int t, int posX, int posY) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		switch (t) {
		case 0:// RotateNorm
			g.drawImage(image, posX, posY, 0);
			break;

		case 1:// Rotate180FlipHorizontal
			dg.drawImage(image, posX, posY, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
			break;

		case 2:// FlipHorizontal
			dg.drawImage(image, posX, posY, 0, DirectGraphics.FLIP_HORIZONTAL);
			break;

		case 3:// Rotate180
			dg.drawImage(image, posX, posY, 0, DirectGraphics.ROTATE_180);
			break;

		case 4:// Rotate270FlipHorizontal
			dg.drawImage(image, posX, posY, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
			break;

		case 5:// Rotate270
			dg.drawImage(image, posX, posY, 0, DirectGraphics.ROTATE_270);
			break;

		case 6:// Rotate90
			dg.drawImage(image, posX, posY, 0, DirectGraphics.ROTATE_90);
			break;

		case 7:// Rotate90FlipHorizontal
			dg.drawImage(image, posX, posY, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
			break;
		}
	}

	private static void drawPixels(Graphics g, int[] rgbData, int posX, int posY, int width, int height) {
		// The final true makes the top byte of each pixel act as alpha, which fillRectAlpha relies
		// on.
		g.drawRGB(rgbData, 0, width, posX, posY, width, height, true);
	}

	public static int abs(int n) {
		return n >= 0 ? n : -n;
	}

	/**
	 * Overlap is tested by comparing the centre distance on each axis with half the summed sizes;
	 * + binds tighter than >>, so the bound is (w1 + w2) >> 1. For x1=0, w1=10 and x2=10, w2=10,
	 * the distance is 10 and the bound is 10, so touching edges give false.
	 */
	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int distX = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
		int distY = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

		if ((distX < abs(w1 + w2 >> 1)) && (distY < abs(h1 + h2 >> 1))) {
			return true;
		}
		return false;
	}

	public static boolean circlesIntersect(int x1, int y1, int radius1, int x2, int y2, int radius2) {
		// Comparing squared distance with the squared radius sum avoids a square root; exact
		// contact returns false.
		if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < (radius1 + radius2) * (radius1 + radius2)) {
			return true;
		}
		return false;
	}

	/**
	 * The upper end is exclusive. For 3 and 7, randomBelow(4) gives -3 to 3, abs folds that to 0
	 * to 3, and the result is 3 to 6.
	 */
	public static int randomBetween(int n1, int n2) {
		if (n1 == n2) {
			return n1;
		}
		return Math.min(n1, n2) + abs(randomBelow(Math.abs(n2 - n1)));
	}

	/**
	 * In Java the remainder keeps the sign of the dividend, so the result lies between -(n-1) and
	 * n-1. The zero check avoids division by zero.
	 */
	public static int randomBelow(int n) {
		if (n == 0) {
			return 0;
		}
		return GameCanvas.random.nextInt() % n;
	}

	/**
	 * Newton iteration starting from number/2, stopping when n squared is within 1 of number or
	 * the estimate stops changing. For 10: 5 gives 25, off by more than 1, so n becomes (5 + 2) /
	 * 2 = 3; 9 is within 1, so 3 is returned.
	 */
	public static int sqrt(int number) {
		try {
			if (number <= 0) {
				return 0;
			}
			if (number < 3) {
				return 1;
			}

			int n = number / 2;
			int n2 = 0;
			while (abs(n * n - number) > 1 && n2 != n) {
				n2 = n;
				n = (n + number / n) / 2;
			}
			return n;
		} catch (Exception e) {
			System.out.println("Sqrt Error");
			return 0;
		}
	}

	/**
	 * @param x1
	 *            Origin
	 * @param x2
	 *            Target
	 * @param vel
	 *            Speed
	 * @return Vector X,Y
	 **/
	public static int[] stepVector(int x1, int y1, int x2, int y2, byte vel) {
		int[] buf = new int[2];
		int difX = abs(x1 - x2);
		int difY = abs(y1 - y2);

		// Zero when both points coincide; the divisions below then throw, and the catch blocks
		// give 0.
		int hipS = sqrt((difX * difX) + (difY * difY));

		try {
			// Magnitudes come from absolute differences, and signs are applied afterwards. From
			// (0,0) to (3,4) at speed 10 the length is 5, giving 6 and 8. The byte cast wraps
			// results outside -128 to 127.
			buf[0] = (byte) (vel * difX / hipS);
		} catch (Exception e) {
			buf[0] = 0;
		}

		try {
			buf[1] = (byte) (vel * difY / hipS);
		} catch (Exception e) {
			buf[1] = 0;
		}

		if (x1 > x2) {
			buf[0] = -buf[0];
		}
		if (y1 > y2) {
			buf[1] = -buf[1];
		}
		return buf;
	}

	/**
	 * Logs and returns null on any failure, so callers must check the result.
	 */
	public static Image loadDatImage(String fileName) {
		try {
			return ResourceLoader.loadImage("/img/" + fileName + ".dat");
		} catch (Exception e) {
			System.out.println("LoadImage " + fileName + " Error:" + e.toString());
			return null;
		}
	}

	public static Image loadPngImage(String fileName) {
		try {
			return Image.createImage("/" + fileName + ".png");
		} catch (Exception e) {
			System.out.println("LoadImage " + fileName + " Error:" + e.toString());
			return null;
		}
	}

	/**
	 * Works in thousandths to keep integer precision. For 1 of 3 over 90: 1000/3 = 333, times 90 =
	 * 29970, divided by 1000 = 29.
	 */
	public static int proportion(int value, int maxValue, int w) {
		if (maxValue == 0 || value == 0) {
			return 0;
		}
		return (((value * 1000) / maxValue) * w) / 1000;
	}

	/**
	 * The current colour's RGB is combined with transparency shifted into the top byte, which
	 * drawPixels then uses as alpha.
	 */
	public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int transparency) {
		int color = g.getColor();
		color |= transparency << 24;

		// Trims the rectangle to 0 to getClipWidth() by 0 to getClipHeight(); for example x=-5,
		// w=20 becomes x=0, w=15.
		if (x < 0) {
			w += x;
			x = 0;
		}

		if (x + w > g.getClipWidth()) {
			w -= (x + w - g.getClipWidth());
		}

		if (y < 0) {
			h += y;
			y = 0;
		}

		if (y + h > g.getClipHeight()) {
			h -= (y + h - g.getClipHeight());
		}

		// Skips drawing when trimming leaves nothing visible, which also avoids allocating a
		// negative-sized array.
		if (!((w < 0) || (h < 0) || (x > g.getClipWidth()) || (y > g.getClipHeight())
				|| (x + w < 0) || (y + h < 0))) {

			int[] rgbData = new int[w * h];
			fillArray(rgbData, w * h, color);
			drawPixels(g, rgbData, x, y, w, h);
			rgbData = null;
		}
	}

	// Fills the array by copying the already filled part forward in doubling chunks
	public static void fillArray(int[] array, int len, int v) {
		int chunk = 1;
		int filled = 0;
		int next = 1;
		// For len 10, single writes fill indexes 0 and 1, then copies of 2 and 4 reach 8, and the
		// last chunk is cut to 2. A len of zero or less writes nothing.
		while (filled < len) {
			if (chunk == 1) {
				array[filled] = v;
			} else {
				System.arraycopy(array, 0, array, filled, chunk);
			}

			filled = next;
			chunk = filled;
			next = filled + chunk;
			if (next >= len) {
				chunk = len - filled;
				next = len;
			}
		}
	}

}
