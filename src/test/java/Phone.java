import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts CMidlet in MicroEmulator's headless 240x320 device, then stops the game thread so that a
// test drives the canvas tick by tick (update, then paint) as that thread does.
public class Phone {
	static CMidlet midlet;
	static GameCanvas game;
	static Image screen = null;

	static GameCanvas start() throws Exception {
		// One emulator and game serve every test in the JVM, so tests reset by setting states.
		if (game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "CMidlet" });
			// Waits up to 200 x 50 ms for the canvas to become current.
			for (int i = 0; i < 200 && (midlet == null || midlet.display.getCurrent() != midlet.game); i++) {
				Thread.sleep(50);
				midlet = (CMidlet) MIDletBridge.getCurrentMIDlet();
			}
			game = midlet.game;
			// With the thread stopped, only tick() advances the game.
			game.stopThread();
			Thread.sleep(300);
			// Paints go into this off-screen image, which pixel() reads.
			screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		return game;
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			game.update();
			game.paint(screen.getGraphics());
		}
	}

	static void press(int key) {
		// The key is left held; tap releases it.
		game.keyPressed(key);
		tick(1);
	}

	static void tap(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		tick(1);
	}

	// the menu screen shown (GameMenuScreen's own state number)
	static int menuState() throws Exception {
		// The field is private, so it is read by reflection.
		java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField("state");
		f.setAccessible(true);
		return ((Byte) f.get(game.menu)).intValue();
	}

	// back to the main menu, as the game does after a game over
	static void toMenu() {
		GameCanvas.setState((byte) 2);
		tick(1);
	}

	static int imagePixel(Image img) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		// Alpha is masked off so only RGB is compared.
		return p[0] & 0xFFFFFF;
	}

	static int pixel(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}
}
