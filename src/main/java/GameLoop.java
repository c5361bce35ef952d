/**
 * Runnable that sets the save archive name and count, loads the logo image on a white background,
 * switches the canvas to state 2 and shows the screen.
 */
public class GameLoop implements Runnable {
	private CMidlet midlet;

	public GameLoop(CMidlet midlet) {
		this.midlet = midlet;
	}

	public void run() {
		ArchiveStore.setArchiveName("ThieuLamAnhHung");
		ArchiveStore.setArchiveAmount((byte) 1, true);
		midlet.game.background = GameUtils.loadPngImage("logo");
		midlet.game.bgRed = 255;
		midlet.game.bgGreen = 255;
		midlet.game.bgBlue = 255;
		GameCanvas.setState((byte) 2);
		midlet.showScreen();
	}
}
