/*
 * Holds a fixed rectangle and hit-tests points against it; the touch and release handlers do
 * nothing.
 */
package engine.core;

public class Region {
	private int x;
	private int y;
	private int w;
	private int h;

	public Region(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	// 1 inside the region, 0 outside
	public byte zoneAt(int x, int y) {
		// Right and bottom edges are excluded: with x=10 and w=5, x=14 is inside and x=15 outside.
		return (byte) (x >= this.x && x < this.x + w && y >= this.y && y < this.y + h ? 1 : 0);
	}

	public void handleTouch(int x, int y) {
	}

	public void release() {
	}
}
