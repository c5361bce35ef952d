import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A fixed name order runs the logo test first. Both tests share static canvas fields such as
 * musicOn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	// started in the host, the canvas shows the logo on its background colour
	@Test
	public void logoScreenIsPaintedAtStart() throws Exception {
		GameCanvas game = Phone.start();
		assertEquals(240, GameCanvas.screenWidth);
		assertEquals(320, GameCanvas.screenHeight);
		Phone.tick(1);
		int[] logo = new int[1];
		game.background.getRGB(logo, 0, 1, 0, 0, 1, 1);
		// Only the low 24 bits are compared, because pixel gives RGB without alpha.
		assertEquals(logo[0] & 0xFFFFFF, Phone.pixel(120, 160));
		assertEquals(game.bgRed << 16 | game.bgGreen << 8 | game.bgBlue, Phone.pixel(2, 2));
	}

	// logo, splash, the sound question (left soft: music on), any key to the menu
	@Test
	public void splashThenSoundQuestionThenMenu() throws Exception {
		Phone.start();
		// 50 ticks bring the splash, and another 50 the sound question.
		Phone.tick(50);
		assertEquals(Phone.imagePixel(GameUtils.loadDatImage("sphinx")), Phone.pixel(120, 160));
		Phone.tick(50);
		assertEquals(1, Phone.menuState());
		assertEquals(Phone.imagePixel(GameUtils.loadDatImage("sound_0")), Phone.pixel(120, 150));
		Phone.press(-6);
		assertTrue(GameCanvas.musicOn);
		assertEquals(2, Phone.menuState());
		Phone.press(42);
		assertEquals(3, Phone.menuState());
	}
}
