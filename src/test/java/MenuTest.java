import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	static final int MENU = 3, MUSIC = 4, HELP = 5, INFO = 6, OTHER_GAMES = 7, NO_SAVE = 9, NEW_GAME = 10;

	GameCanvas game;

	@Before
	public void toMenu() throws Exception {
		game = Phone.start();
		// Clearing record 1 means Continue finds no save.
		ArchiveStore.clearArchiveRecord((byte) 1);
		Phone.toMenu();
	}

	// the label of the chosen entry stands at the bottom of the menu
	int label() {
		// The label is read 50 px above the bottom, in the middle.
		return Phone.pixel(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 50);
	}

	// left/right go through the seven entries and wrap
	@Test
	public void leftRightWrapThroughTheEntries() throws Exception {
		// Keys 54 and 5 both move right; alternating them tests both. After seven steps it wraps
		// back to m_3, and 52 wraps left to m_8.
		int[] labels = { 3, 4, 9, 5, 6, 7, 8 };
		for (int k = 0; k < 7; k++) {
			assertEquals(Phone.imagePixel(GameUtils.loadDatImage("m_" + labels[k])), label());
			Phone.press(k % 2 == 0 ? 54 : 5);
		}
		assertEquals(Phone.imagePixel(GameUtils.loadDatImage("m_3")), label());
		Phone.press(52);
		assertEquals(Phone.imagePixel(GameUtils.loadDatImage("m_8")), label());
	}

	// Continue without a save: the 'no save' screen, right soft back
	@Test
	public void continueWithoutSaveShowsNoSave() throws Exception {
		// One step right reaches Continue, and 8 chooses it.
		Phone.press(6 - 1);
		Phone.press(8);
		assertEquals(NO_SAVE, Phone.menuState());
		Phone.press(-7);
		assertEquals(MENU, Phone.menuState());
	}

	// the music screen toggles music with the left soft key
	@Test
	public void musicToggles() throws Exception {
		for (int k = 0; k < 3; k++)
			Phone.press(54);
		Phone.press(53);
		assertEquals(MUSIC, Phone.menuState());
		boolean before = GameCanvas.musicOn;
		Phone.press(-6);
		assertEquals(!before, GameCanvas.musicOn);
		Phone.press(-6);
		assertEquals(before, GameCanvas.musicOn);
		Phone.press(-7);
		assertEquals(MENU, Phone.menuState());
	}

	// help topics, a topic's paged text, back
	@Test
	public void helpTopicsAndPages() throws Exception {
		for (int k = 0; k < 4; k++)
			Phone.press(54);
		Phone.press(-6);
		assertEquals(HELP, Phone.menuState());
		Phone.press(56);
		Phone.press(8);
		assertTrue(game.gameFont.getPageCount() >= 1);
		assertEquals(1, game.gameFont.getPage());
		Phone.press(-7);
		Phone.press(-7);
		assertEquals(MENU, Phone.menuState());
	}

	// the info text pages forward and back
	@Test
	public void infoPages() throws Exception {
		for (int k = 0; k < 5; k++)
			Phone.press(54);
		Phone.press(8);
		assertEquals(INFO, Phone.menuState());
		assertTrue(game.gameFont.getPageCount() > 1);
		// Key 56 pages forward and 50 pages back.
		Phone.press(56);
		assertEquals(2, game.gameFont.getPage());
		Phone.press(50);
		assertEquals(1, game.gameFont.getPage());
		Phone.press(-7);
		assertEquals(MENU, Phone.menuState());
	}

	// new game asks first; right soft goes back, left soft starts and clears the save
	@Test
	public void newGameConfirms() throws Exception {
		Phone.press(53);
		assertEquals(NEW_GAME, Phone.menuState());
		Phone.press(-7);
		assertEquals(MENU, Phone.menuState());
		Phone.press(53);
		// Starting clears the save, closes the menu and loads scene 1.
		Phone.press(-6);
		assertFalse(game.menu.active);
		assertEquals(1, GameView.sceneId);
	}
}
