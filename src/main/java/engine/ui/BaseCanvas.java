/*
 * Full-screen canvas that runs its own loop thread. Each tick the loop calls update, repaints and
 * waits for the paint, about every 80 ms. Subclasses override the empty hooks.
 */
package engine.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas implements Runnable {
	private static final int TICK = 80;
	private volatile Thread thread;

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	public void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stopThread() {
		thread = null;
	}

	public void run() {
		Thread me = Thread.currentThread();
		// stopThread clears the field, so the loop ends after its current tick. A later
		// startThread's new thread also makes an old loop exit.
		while (thread == me) {
			long start = System.currentTimeMillis();
			try {
				update();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sleeps the rest of the tick, at least 1 ms: a 30 ms tick sleeps 50 ms.
			long wait = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void update() {
	}

	protected void paint(Graphics g) {
	}

	public void hideNotify() {
	}

	public void showNotify() {
	}
}
