/*
 * Holds one tile map's collision grid, camera and door rectangles in static fields, so the most
 * recently constructed map is the one every static query sees, and constructing a map resets all
 * three. tileAt turns pixel coordinates into a cell id. scrollX and scrollY set a camera velocity
 * that applyScroll adds, clamped to the map's bounds. getDoorAt tests a point against the stored
 * door rectangles. Each instance keeps three actor layers and draws the visible cells of the
 * static grid.
 */
package engine.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The current map: collision grid, camera and doors are static (the map last constructed)
public class TileMap {
	public static int viewWidth, viewHeight;
	public static Image tileset;

	private static byte[][] cells;
	private static int cols, rows, cellSize;
	private static int originX, originY, velocityX, velocityY;
	private static Vector doors = new Vector();

	private Actor[] layers = new Actor[3];
	private boolean active = true;

	public TileMap(int cols, int rows, int cellSize, boolean wrap) {
		TileMap.cols = cols;
		TileMap.rows = rows;
		TileMap.cellSize = cellSize;
		cells = new byte[rows][cols];
		doors = new Vector();
		originX = originY = velocityX = velocityY = 0;
	}

	public static int tileAt(int x, int y) {
		// Any pixel off the map reads as 0; with cellSize 16, x 40 falls in column 2.
		if (x < 0 || y < 0 || x >= cols * cellSize || y >= rows * cellSize)
			return 0;
		return cells[y / cellSize][x / cellSize];
	}

	public static void markTile(int row, int col, byte id) { cells[row][col] = id; }

	public static int getMapWidth() { return cols * cellSize; }
	public static int getMapHeight() { return rows * cellSize; }

	// ---- camera ----
	public static int getCameraX() { return originX; }
	public static int getCameraY() { return originY; }
	public static void setPosition(int x, int y) { originX = x; originY = y; }
	public static void scrollX(int v) { velocityX = v; }
	public static void scrollY(int v) { velocityY = v; }

	public static void applyScroll() {
		// The max is applied last, so a map narrower than the view pins the origin at 0; a
		// 640-wide map with a 240-wide view caps originX at 400.
		originX = Math.max(0, Math.min(originX + velocityX, getMapWidth() - viewWidth));
		originY = Math.max(0, Math.min(originY + velocityY, getMapHeight() - viewHeight));
	}

	// ---- doors: {x, y, w, h, mode, targetScene, targetDoor} in pixels ----
	public static void addDoor(int x, int y, int w, int h, int mode, int targetScene, int targetDoor) {
		// Each value is narrowed to short, so pixel values above 32767 wrap.
		doors.addElement(new short[] { (short) x, (short) y, (short) w, (short) h, (short) mode,
				(short) targetScene, (short) targetDoor });
	}

	public static short[] getDoorAt(int x, int y) {
		for (int k = 0; k < doors.size(); k++) {
			short[] d = (short[]) doors.elementAt(k);
			// A negative target scene makes a door unfindable here; right and bottom edges are
			// exclusive, so x 512 with width 32 covers 512..543.
			if (d[5] >= 0 && x >= d[0] && x < d[0] + d[2] && y >= d[1] && y < d[1] + d[3])
				return new short[] { d[5], d[6], (short) k };
		}
		return new short[] { -1, -1, -1 };
	}

	public static short[] getDoorInfo(byte doorIndex) { return (short[]) doors.elementAt(doorIndex); }

	// ---- instance ----
	public void bind(Actor a, Actor b, Actor c) {
		layers[0] = a;
		layers[1] = b;
		layers[2] = c;
	}

	public Actor getLayer(int k) { return layers[k]; }
	public void setActive(boolean active) { this.active = active; }

	// cell id k is drawn from the tileset region (k * cellSize, 0, cellSize, cellSize)
	public void draw(Graphics g) {
		if (!active || tileset == null)
			return;
		int c1 = Math.min(cols - 1, (originX + viewWidth) / cellSize);
		int r1 = Math.min(rows - 1, (originY + viewHeight) / cellSize);
		for (int r = originY / cellSize; r <= r1; r++)
			for (int c = originX / cellSize; c <= c1; c++) {
				int k = cells[r][c];
				// Id 0 is skipped, as is any id whose region would pass the tileset's right edge;
				// with cellSize 16 and a tileset 64 wide, only ids 1 to 3 are drawn.
				if (k > 0 && (k + 1) * cellSize <= tileset.getWidth() && cellSize <= tileset.getHeight())
					g.drawRegion(tileset, k * cellSize, 0, cellSize, cellSize, Sprite.TRANS_NONE,
							c * cellSize - originX, r * cellSize - originY, Graphics.TOP | Graphics.LEFT);
			}
	}
}
