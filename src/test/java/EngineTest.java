import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import engine.world.TileMap;

public class EngineTest {
	GameCanvas game;
	SkillSystem hero;

	@Before
	public void newGame() throws Exception {
		game = Phone.start();
		// Going to the menu first gives each test a fresh game, since all tests share one game.
		Phone.toMenu();
		GameView.sceneChanged = true;
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
		hero = game.hero;
	}

	// the hero (body 14x32 above his feet point) anew at (x, y) in a state
	void put(int x, int y, int state, boolean left) {
		hero.spawnUnit(0, x, y, (short) 0, (byte) (left ? 1 : 0), (byte) 0, false, "", (byte) 0, (byte) 0,
				(byte) state, (short) -1);
	}

	// a 10x10 map: floor on row 6 (top y 96), a wall on column 5 (x 80..95) above it
	void floorAndWall() {
		// Constructing a ViewScroller replaces the static TileMap grid with 10x10 cells of 16 px.
		new ViewScroller(10, 10, 16, false, game);
		for (int c = 0; c < 10; c++)
			TileMap.markTile(6, c, (byte) 1);
		for (int r = 0; r < 6; r++)
			TileMap.markTile(r, 5, (byte) 1);
	}

	// a state's end calls onAnimationEnd, then goes to its next state unless the hook changed it
	@Test
	public void animationEndCallsTheHookThenTheNextState() {
		put(50, 50, 8, false);
		// State 8 lasts three animate calls, then returns to state 0 at frame 0.
		hero.animate(0);
		hero.animate(0);
		assertEquals(8, hero.getState(0));
		hero.animate(0);
		assertEquals(0, hero.getState(0));
		assertEquals(0, hero.getFrame(0));
		put(50, 50, 9, false);
		// A held key sends state 9 on to 10 instead.
		hero.holdingKey = true;
		for (int k = 0; k < 5; k++)
			hero.animate(0);
		assertEquals(10, hero.getState(0));
		put(50, 50, 3, false);
		for (int k = 0; k < 14; k++)
			hero.animate(0);
		// State 3 ends on the 15th call, which sets GameView.state to 5.
		assertEquals(0, GameView.state);
		hero.animate(0);
		assertEquals(5, GameView.state);
	}

	// a walk state moves by its frames' dx, mirrored when facing left
	@Test
	public void walkMovesTheWayItFaces() {
		put(100, 50, 4, true);
		hero.animate(0);
		hero.animate(0);
		// Two left steps from 100 give 92, and one right step gives 104: 4 px a frame, mirrored.
		assertEquals(92, hero.getX(0));
		put(100, 50, 4, false);
		hero.animate(0);
		assertEquals(104, hero.getX(0));
	}

	// moveStep and resolveVertical land a falling actor with its feet on the floor row's top
	@Test
	public void fallingActorLandsOnTheFloor() {
		floorAndWall();
		for (int m = 0; m < 2; m++) {
			put(20, 30, 6, false);
			int r = 0;
			for (int k = 0; k < 20 && r == 0; k++) {
				// Pass 0 lands by moveStep, pass 1 by resolveVertical; both return 1 on landing.
				r = m == 0 ? SkillSystem.moveStep(hero, 0) : SkillSystem.resolveVertical(hero, 0);
				hero.animate(0);
			}
			assertEquals(1, r);
			assertEquals(96, hero.getY(0));
			SkillSystem.moveStep(hero, 0);
			hero.animate(0);
			assertEquals(96, hero.getY(0));
		}
	}

	// resolveHorizontal stops a walking actor at a wall, from either side
	@Test
	public void wallStopsWalking() {
		floorAndWall();
		put(50, 96, 4, false);
		for (int k = 0; k < 10; k++) {
			SkillSystem.resolveHorizontal(hero, 0);
			hero.animate(0);
		}
		int right = hero.getX(0) + hero.getBodyOffsetX(0) + hero.getBodyWidth(0);
		// The wall starts at x 80 and a step is 4 px, so the right edge stops within (76, 80].
		assertTrue("right edge " + right, right <= 80 && right > 76);
		put(130, 96, 4, true);
		for (int k = 0; k < 10; k++) {
			SkillSystem.resolveHorizontal(hero, 0);
			hero.animate(0);
		}
		int left = hero.getX(0) + hero.getBodyOffsetX(0);
		// Column 5 ends at 95, so the left edge stops within [96, 100).
		assertTrue("left edge " + left, left >= 96 && left < 100);
	}

	// getDoorAt finds a door of the loaded map by its rectangle, {-1, -1, -1} elsewhere
	@Test
	public void doorsAreFoundByTheirRectangle() {
		game.sprites.loadMap("s01");
		// door 1: cells 32..33 x 14..16, to scene 5 door 0
		assertArrayEquals(new short[] { 5, 0, 1 }, TileMap.getDoorAt(512, 224));
		assertArrayEquals(new short[] { 5, 0, 1 }, TileMap.getDoorAt(543, 271));
		assertArrayEquals(new short[] { -1, -1, -1 }, TileMap.getDoorAt(544, 250));
		assertArrayEquals(new short[] { -1, -1, -1 }, TileMap.getDoorAt(511, 250));
		assertArrayEquals(new short[] { -1, -1, -1 }, TileMap.getDoorAt(530, 272));
		assertArrayEquals(new short[] { -1, -1, -1 }, TileMap.getDoorAt(530, 223));
	}

	// the camera never leaves the map, whether set, centred or following the hero
	@Test
	public void cameraStaysInsideTheMap() {
		ViewScroller map = new ViewScroller(40, 40, 16, false, game);
		TileMap.setPosition(-50, 1000);
		TileMap.applyScroll();
		assertEquals(0, TileMap.getCameraX());
		// A 40-cell map is 640 px; with a 320 px tall view, y clamps to 320.
		assertEquals(640 - 320, TileMap.getCameraY());
		map.centerOn(300, 300, 1);
		// Centering on 300 subtracts half the 240x320 view.
		assertEquals(300 - 120, TileMap.getCameraX());
		assertEquals(300 - 160, TileMap.getCameraY());
		hero.setPosition(0, 636, 636);
		for (int k = 0; k < 60; k++)
			map.followTarget(0, 0, 80, 80, 80, 160);
		assertEquals(640 - 240, TileMap.getCameraX());
		assertEquals(640 - 320, TileMap.getCameraY());
		hero.setPosition(0, 4, 34);
		for (int k = 0; k < 60; k++)
			map.followTarget(0, 0, 80, 80, 80, 160);
		assertEquals(0, TileMap.getCameraX());
		assertEquals(0, TileMap.getCameraY());
	}

	// a targeted shot's step points at the hero, 3 across for 4 down
	@Test
	public void shotStepPointsAtItsTarget() {
		// The vector (30, 40) has length 50; scaled to 10 it gives (6, 8).
		assertArrayEquals(new int[] { 6, 8 }, GameUtils.stepVector(0, 0, 30, 40, (byte) 10));
		assertArrayEquals(new int[] { -6, -8 }, GameUtils.stepVector(30, 40, 0, 0, (byte) 10));
	}
}
