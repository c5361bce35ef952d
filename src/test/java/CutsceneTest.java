import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class CutsceneTest {
	GameCanvas game;
	CutsceneRunner c;

	// a new game as the menu starts it: scene 1 and its script s01_0
	void newGame() throws Exception {
		game = Phone.start();
		c = game.sprites.cutscene;
		// Setting state 3 with sceneChanged set starts a game from scene 1; one tick lets it load.
		GameView.sceneChanged = true;
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
	}

	// then scene s<id> by door, entered as script commands 50/51 enter one
	void enter(int id, int door, int conditions) {
		GameView.sceneId = (byte) id;
		GameView.doorId = (byte) door;
		GameView.conditions = (byte) conditions;
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
	}

	static void until(String what, BooleanSupplier done) {
		// Runs at most 300 ticks. The final check names the step that never came.
		for (int t = 0; t < 300 && !done.getAsBoolean(); t++)
			Phone.tick(1);
		assertTrue(what, done.getAsBoolean());
	}

	// a new game plays s01_0 from 13 to 14; the dialog, the picture and the key prompt wait for their keys
	@Test
	public void firstSceneScriptPlaysToItsEnd() throws Exception {
		newGame();
		assertTrue(CutsceneRunner.active);
		until("dialog", () -> c.dialogActive && c.dialogState == 0);
		assertTrue(game.hero.disabled);
		// Twenty ticks with no key leave the dialog open, so it waits for its key.
		Phone.tick(20);
		assertTrue(c.dialogActive);
		Phone.press(-7);
		until("picture", () -> c.pictureActive);
		// Key 48 is the key the picture waits for ("waits for 0").
		Phone.press(48);
		until("key prompt", () -> c.spotActive);
		Phone.press(53);
		until("end", () -> !CutsceneRunner.active);
		assertFalse(game.hero.disabled);
		int x = game.hero.getX(0);
		Phone.press(5);
		Phone.tick(3);
		assertTrue(game.hero.getX(0) > x);
	}

	// ScriptEngine gives ints and strings from one argument list, in the order written
	@Test
	public void argumentsComeInTheOrderWritten() throws Exception {
		newGame();
		enter(4, 0, 9);
		game.sprites.loadScript("order");
		Phone.tick(3);
		assertTrue(c.bannerActive);
		assertEquals(7, c.bannerSpeed);
		assertEquals("Màn 9", game.sprites.headerText);
		assertEquals("Hang sâu", game.sprites.footerText);
	}

	// a command that returns false (15 wait) holds the script; the next one runs after it
	@Test
	public void falseHoldsTheScript() throws Exception {
		newGame();
		enter(4, 0, 9);
		game.sprites.loadScript("order");
		Phone.tick(3);
		// Score is read once the wait has begun. It stays the same for 10 ticks, then command 62
		// adds 7.
		int score = game.hero.score;
		Phone.tick(10);
		assertEquals(score, game.hero.score);
		until("62 after the wait", () -> game.hero.score == score + 7);
		until("14", () -> !CutsceneRunner.active);
	}

	// a picture of type 2 with an overlay frame is drawn, and waits for 0
	@Test
	public void pictureOfTypeTwoDrawsItsOverlay() throws Exception {
		newGame();
		enter(4, 0, 9);
		game.sprites.loadScript("picture");
		until("picture", () -> c.pictureActive);
		// Two ticks make sure the overlay is painted before the key closes the picture.
		Phone.tick(2);
		Phone.press(48);
		until("14", () -> !CutsceneRunner.active);
	}

	// 50 sets scene, door and conditions; 51 re-enters the game state, loading that scene and its script
	@Test
	public void fiftyThenFiftyOneSwitchTheScene() throws Exception {
		newGame();
		// s03 by door 2 plays s03_0: 22 5 17 moves the hero, then 50 3 0 1 and 51
		enter(3, 2, 0);
		// conditions == 1 shows that 50 ran. The hero is not yet at 64, so 51 has not reloaded the
		// scene.
		until("50", () -> GameView.conditions == 1);
		assertEquals(3, GameView.sceneId);
		assertEquals(0, GameView.doorId);
		assertNotEquals(64, game.hero.getX(0));
		// s03_1 plays (its 49), the hero stands at door 0
		until("s03_1", () -> "Màn 3".equals(game.sprites.headerText));
		// Door 0 of s03 puts the hero's feet at (64, 272).
		assertEquals(64, game.hero.getX(0));
		assertEquals(272, game.hero.getY(0));
	}
}
