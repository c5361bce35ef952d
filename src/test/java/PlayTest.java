import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import engine.world.TileMap;

/**
 * Every test begins a fresh game through the menu and keeps the canvas and its hero in these
 * fields.
 */
public class PlayTest {
	GameCanvas game;
	SkillSystem hero;

	// a new game through the menu (New game, left soft): scene 1 loads and its script starts
	@Before
	public void newGame() throws Exception {
		game = Phone.start();
		// Clearing record 1 first means any save a test finds was made by this new game.
		ArchiveStore.clearArchiveRecord((byte) 1);
		Phone.toMenu();
		// 53 is the 5 key (KEY_NUM5), which picks New game; -6 is the left soft key.
		Phone.press(53);
		Phone.press(-6);
		hero = game.hero;
	}

	// plays the running script to its end as a player does: right soft, 0 and 5 answer what it waits for
	void finishScript() {
		// The 600-tick cap stops a script that never ends from hanging the run. Each key is sent
		// only while the script still runs, so no key reaches play afterwards.
		for (int t = 0; t < 600 && CutsceneRunner.active; t++) {
			Phone.tick(1);
			for (int k : new int[] { -7, 48, 53 })
				if (CutsceneRunner.active)
					game.keyPressed(k);
		}
	}

	// a key held for some ticks, then released
	void hold(int key, int ticks) {
		game.keyPressed(key);
		Phone.tick(ticks);
		game.keyReleased(key);
		// The extra tick lets the release take effect before anything is checked.
		Phone.tick(1);
	}

	// the first live instance of a type, -1 none
	int find(engine.world.Actor a, int type) {
		for (int i = 0; i < a.getCount(); i++)
			if (a.isUsed(i) && a.getType(i) == type)
				return i;
		return -1;
	}

	// s01 at door 0 on the floor; jump and land; walk, the camera follows; skills, block; a walk-in door
	@Test
	public void play() {
		assertEquals(1, GameView.sceneId);
		assertEquals(96, hero.getX(0));
		assertEquals(272, hero.getY(0));
		// Tile 1 under the start point means the hero stands on floor.
		assertEquals(1, TileMap.tileAt(96, 272));
		finishScript();
		hold(52, 5);
		int y = hero.getY(0);
		Phone.tap(50);
		// State 5 is the jump: after 3 ticks he is more than 16 px higher, and after 20 more he is
		// back in state 0 at the same height.
		assertEquals(5, hero.getState(0));
		Phone.tick(3);
		assertTrue(hero.getY(0) < y - 16);
		Phone.tick(20);
		assertEquals(0, hero.getState(0));
		assertEquals(y, hero.getY(0));
		int x = hero.getX(0), cam = TileMap.getCameraX();
		hold(54, 25);
		// Holding 6 for 25 ticks moves him at least 96 px, and the camera follows.
		assertTrue(hero.getX(0) >= x + 96);
		assertTrue(TileMap.getCameraX() > cam);
		int mp = hero.mp;
		game.keyPressed(35);
		assertEquals(14, hero.getState(0));
		// The # skill costs 20 mp. With 5 mp it is refused and shows a message instead.
		assertEquals(mp - 20, hero.mp);
		hero.mp = 5;
		game.keyPressed(35);
		assertTrue(game.sprites.showMessage);
		assertEquals("Nội khí thiếu", game.sprites.message);
		Phone.tick(12);
		hero.mp = 50;
		game.keyPressed(55);
		assertEquals(hero.attack + hero.computeValue(8), hero.getAttackPower());
		Phone.tick(16);
		hero.mp = 30;
		game.keyPressed(57);
		Phone.tick(10);
		// Holding 9 blocks (state 13) and drains mp: from 30, at least 9 is gone after 10 ticks.
		// Releasing ends the block at once.
		assertEquals(13, hero.getState(0));
		assertTrue(hero.mp <= 21);
		game.keyReleased(57);
		assertEquals(0, hero.getState(0));
		hero.setFacingLeft(0, true);
		game.sprites.respawnAt(2);
		Phone.tick(2);
		// Standing at door 2 does not enter it. Pressing 6 walks in, reaching scene 5 at x 176.
		assertEquals(1, GameView.sceneId);
		Phone.press(54);
		assertEquals(5, GameView.sceneId);
		assertEquals(176, hero.getX(0));
	}

	// a shot in the hero's body hurts him, a blocked one is absorbed; the spark ends with its animation
	@Test
	public void shotsHurtUnlessBlocking() {
		finishScript();
		int hp = hero.hp;
		game.keyPressed(57);
		game.sprites.spawnEffect(102, 5, 0, hero.getX(0), hero.getY(0) - 16, true, 0, 0, 10);
		Phone.tick(1);
		assertEquals(hp, hero.hp);
		assertEquals(-1, find(game.sprites.effects, 102));
		game.keyReleased(57);
		game.sprites.spawnEffect(102, 5, 0, hero.getX(0), hero.getY(0) - 16, true, 0, 0, 10);
		Phone.tick(1);
		// The last argument, 10, is what the unblocked shot takes from hp. A blocked shot takes
		// nothing.
		assertEquals(hp - 10, hero.hp);
		assertEquals(-1, find(game.sprites.effects, 102));
		assertNotEquals(-1, find(game.sprites.effects, 300));
		Phone.tick(8);
		// The spark (type 300) is gone within 8 ticks.
		assertEquals(-1, find(game.sprites.effects, 300));
	}

	// walking over the hill the hero picks up its potion, which fills his hp
	@Test
	public void potionOnTheHillRestoresHp() {
		finishScript();
		// The potion's index is taken before walking, so its removal can be checked after pickup.
		int item = find(game.items, 92);
		hero.hp = 20;
		hold(54, 30);
		assertEquals(hero.maxHp, hero.hp);
		assertFalse(game.items.isUsed(item));
	}

	// fire pressed for two ticks (its first attack frame meets what is before the hero), then released
	void fire() throws Exception {
		game.keyPressed(53);
		Phone.tick(2);
		game.keyReleased(53);
		Thread.sleep(310);
	}

	// jar and block fill their cells; hit, the jar frees its hp potion, the block breaks and goes
	@Test
	public void jarAndBlock() throws Exception {
		finishScript();
		game.enemies.clear(); // no enemies: only tile actors act
		assertEquals(1, TileMap.tileAt(488, 264));
		assertEquals(1, TileMap.tileAt(456, 264));
		game.sprites.respawnAt(1);
		hold(52, 6);
		// An hp of 1 makes the potion's refill to maxHp visible.
		hero.hp = 1;
		fire();
		assertEquals(0, TileMap.tileAt(488, 264));
		Phone.tick(6);
		// The enemies were cleared earlier, so a type-92 entry here can only be the potion from
		// the jar.
		assertNotEquals(-1, find(game.enemies, 92));
		hold(52, 3);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(-1, find(game.enemies, 92));
		hold(52, 8);
		int block = find(game.tiles, 91);
		assertEquals(1, TileMap.tileAt(456, 264));
		fire();
		assertEquals(0, TileMap.tileAt(456, 264));
		// A state above 3 means the block is breaking. It leaves the tiles 6 ticks later.
		assertTrue(game.tiles.getState(block) > 3);
		Phone.tick(6);
		assertEquals(-1, find(game.tiles, 91));
	}

	// the tenth pirate killed shows an achievement and adds its score; a key closes it and saves
	@Test
	public void achievementShownScoredAndSaved() {
		finishScript();
		int score = hero.score;
		for (int k = 0; k < 10; k++)
			hero.checkAchievements(101);
		assertEquals(4, GameView.state);
		assertEquals(score + 500, hero.score);
		int ticks = game.sprites.tickCount;
		Phone.tick(3);
		// tickCount does not move while the achievement (state 4) is shown.
		assertEquals(ticks, game.sprites.tickCount);
		// The record is cleared so that load can only succeed from the save made by closing.
		ArchiveStore.clearArchiveRecord((byte) 1);
		hero.hp = 20;
		hero.mp = 30;
		int x = hero.getX(0), y = hero.getY(0);
		Phone.press(42);
		assertEquals(0, GameView.state);
		hero.reset();
		assertTrue(hero.load());
		assertEquals(score + 500, hero.score);
		assertEquals(1, hero.achievementData[0][0]);
		assertEquals(20, hero.hp);
		assertEquals(30, hero.mp);
		assertEquals(x, hero.getX(0));
		assertEquals(y, hero.getY(0));
	}

	// entering a scene saves; Continue from the menu returns to that scene's door with the stats
	@Test
	public void continueReturnsToTheSavedScene() throws Exception {
		assertNotEquals(-1, ArchiveStore.getArchiveRecord((byte) 1, 1)[0]);
		finishScript();
		hero.score = 1234;
		hero.skillTable[6][0] = 1;
		game.sprites.respawnAt(1);
		Phone.tick(1);
		Phone.press(50);
		Phone.tick(1);
		assertEquals(5, GameView.sceneId);
		Phone.toMenu();
		// Reset, and a wrong scene id, so every restored value must come from the save.
		hero.reset();
		GameView.sceneId = 1;
		Phone.press(8);
		assertEquals(5, GameView.sceneId);
		assertEquals(0, GameView.doorId);
		assertEquals(128, hero.getX(0));
		assertEquals(1234, hero.score);
		assertEquals(1, hero.skillTable[6][0]);
		// the start prepares the store again over this save and closes it: it can be deleted, and comes back empty
		ArchiveStore.setArchiveAmount((byte) 1, true);
		ArchiveStore.deleteArchive();
		ArchiveStore.setArchiveAmount((byte) 1, true);
		assertEquals(-1, ArchiveStore.getArchiveRecord((byte) 1, 1)[0]);
	}

	// low on hp the hero walks onto the spike trap, dies, game over, a key: the menu
	@Test
	public void gameOverBackToMenu() throws Exception {
		finishScript();
		hero.hp = 10;
		game.keyPressed(54);
		for (int t = 0; t < 80 && hero.getState(0) != 3; t++)
			Phone.tick(1);
		assertEquals(0, hero.hp);
		assertEquals(3, hero.getState(0));
		// The hero is dead, yet state 5 (game over) comes only after 15 more ticks.
		assertEquals(0, GameView.state);
		Phone.tick(15);
		assertEquals(5, GameView.state);
		Phone.press(53);
		assertTrue(game.menu.active);
		assertEquals(3, Phone.menuState());
	}

	// in scene 3 (chosen as script cmds 50, 51 do) the last boss (event -103) falls: the menu
	@Test
	public void lastBossEndsTheGame() throws Exception {
		finishScript();
		GameView.sceneId = 3;
		GameView.doorId = 0;
		GameView.conditions = 1;
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
		finishScript();
		int boss = find(game.enemies, 107);
		assertEquals(-103, game.enemies.getId(boss));
		game.enemies.attributes[boss][game.enemies.slotHealth] = 0;
		Phone.tick(2);
		assertTrue(game.menu.active);
		assertEquals(3, Phone.menuState());
	}

	// takeDamage is refused while blocking; damage equal to the hp kills
	@Test
	public void takeDamageRefusedWhileBlockingKillsAtZero() {
		finishScript();
		int hp = hero.hp;
		game.keyPressed(57);
		hero.takeDamage(20);
		assertEquals(hp, hero.hp);
		assertEquals(13, hero.getState(0));
		game.keyReleased(57);
		hero.takeDamage(hp);
		assertEquals(0, hero.hp);
		assertEquals(3, hero.getState(0));
	}
}
