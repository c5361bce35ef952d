import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	// job 1: started in the host, the canvas shows the logo on its background colour
	@Test
	public void startShowsLogoScreen() throws Exception {
		GameCanvas game = Phone.start();
		assertEquals(240, GameCanvas.screenWidth);
		assertEquals(320, GameCanvas.screenHeight);
		Phone.tick(1);
		int[] logo = new int[1];
		game.background.getRGB(logo, 0, 1, 0, 0, 1, 1);
		assertEquals(logo[0] & 0xFFFFFF, Phone.pixel(120, 160));
		assertEquals(game.bgRed << 16 | game.bgGreen << 8 | game.bgBlue, Phone.pixel(2, 2));
	}
}
