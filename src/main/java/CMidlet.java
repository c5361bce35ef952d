/*
 * Entry point that owns the game canvas and the display. startApp launches a GameLoop thread,
 * showScreen puts the canvas on screen and starts its thread, and destroyApp stops that thread
 * before telling the platform the app has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	public GameCanvas game = new GameCanvas(this);
	
	public Display display = Display.getDisplay(this);

	protected void destroyApp(boolean b) {
		game.stopThread();
		notifyDestroyed();
	}

	protected void pauseApp() {
		game.hideNotify();
	}

	protected void startApp() {
		new Thread(new GameLoop(this)).start();
	}

	public void exit() {
		destroyApp(true);
	}

	/**
	 * Any failure of the platform request shuts the app down.
	 */
	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			exit();
			e.printStackTrace();
		}
	}

	public void showScreen() {
		display.setCurrent(game);
		game.startThread();
		game.showNotify();
	}

	public void pauseScreen() {
		pauseApp();
	}

	public void destroyScreen(boolean forced) {
		destroyApp(forced);
	}
}
