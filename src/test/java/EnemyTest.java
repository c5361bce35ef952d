import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.world.Actor;

public class EnemyTest {
	GameCanvas game;

	// a new game as the menu starts it, then scene s<id> entered as script commands 50/51 enter one;
	// conditions 9 have no script, so no cutscene holds the enemies
	void scene(int id) throws Exception {
		game = Phone.start();
		GameView.sceneChanged = true;
		// The first state 3 starts the new game; the second loads scene id in its place.
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
		GameView.sceneId = (byte) id;
		GameView.conditions = 9;
		GameCanvas.setState((byte) 3);
		Phone.tick(1);
	}

	// an enemy of level 1 on the hero's floor, dx to his right (then facing him)
	int spawn(int kind, int variant, int dx) {
		SkillSystem h = game.hero;
		// Same y as the hero, so the enemy stands on his floor.
		return game.enemies.spawnActor(h.getX(0) + dx, h.getY(0), (short) kind, (byte) 1, (byte) 0, false, "", (byte) 1,
				(byte) variant, (byte) (variant * 10), (short) -1);
	}

	static boolean has(Actor a, int type) {
		for (int k = 0; k < a.getCount(); k++)
			if (a.isUsed(k) && a.getType(k) == type)
				return true;
		return false;
	}

	// each kind, by each way it attacks, comes at a hero 100 px away (walks up, shoots, grabs) and hurts him
	@Test
	public void eachKindComesAtTheHeroAndHurtsHim() throws Exception {
		// kind, variant, attack choice, how it reaches him: 0 walks up, 1 its shot, 2 grabs him (state 30)
		int[][] rows = { { 101, 0, 0, 0 }, { 102, 0, 0, 1 }, { 102, 0, 1, 2 }, { 103, 0, 0, 0 }, { 103, 0, 1, 1 },
				{ 104, 0, 0, 0 }, { 105, 0, 0, 0 }, { 105, 1, 0, 0 }, { 106, 0, 0, 1 }, { 106, 0, 2, 0 },
				{ 107, 0, 0, 2 } };
		// Failures are gathered so one run lists every failing row, not just the first.
		StringBuffer failed = new StringBuffer();
		for (int n = 0; n < rows.length; n++) {
			int[] r = rows[n];
			scene(4);
			SkillSystem hero = game.hero;
			EnemyAi enemies = game.enemies;
			int i = spawn(r[0], r[1], 100);
			Phone.tick(1);
			// Rerolls the attack until its choice slot holds the wanted one, so each row tests one
			// way of attacking.
			while (enemies.attributes[i][enemies.slotChoice] != r[2])
				enemies.setupAttack(i);
			int hp = hero.hp, near = 100;
			boolean shot = false, grabbed = false;
			// Stops at the first hit point lost, or after 600 ticks.
			for (int t = 0; t < 600 && hero.hp == hp; t++) {
				Phone.tick(1);
				near = Math.min(near, Math.abs(enemies.getX(i) - hero.getX(0)));
				shot |= has(game.sprites.effects, r[0]);
				grabbed |= hero.getState(0) == 30;
			}
			// "Walks up" means it came within 50 px; otherwise the shot must appear among the
			// effects, or the hero must enter state 30.
			boolean reached = r[3] == 0 ? near <= 50 : r[3] == 1 ? shot : grabbed;
			if (hero.hp >= hp || !reached)
				failed.append(" " + r[0] + "/" + r[1] + "/" + r[2] + (reached ? "" : " never reached him")
						+ (hero.hp < hp ? "" : " never hurt him (closest " + near + ")"));
			Phone.tick(40); // a death the blow began plays out before the next new game
		}
		assertEquals("", failed.toString());
	}

	// out of the hero's sight (240 px for 106) an enemy wanders about on its own
	@Test
	public void enemyOutOfSightWanders() throws Exception {
		scene(1);
		// 300 px lies beyond 106's 240 px sight.
		int i = spawn(106, 0, 300), x = game.enemies.getX(i);
		boolean moved = false;
		for (int t = 0; t < 1000 && !moved; t++) {
			Phone.tick(1);
			// Movement counts only while it stays more than 250 px away, so coming at the hero
			// does not pass.
			moved = game.enemies.getX(i) != x && game.enemies.getX(i) - game.hero.getX(0) > 250;
		}
		assertTrue(moved);
	}

	// the hero's held combo hurts an enemy with damage numbers; it dies, scores and goes in a puff
	@Test
	public void heroHitsShowDamageNumbersAndTheKillScores() throws Exception {
		scene(4);
		EnemyAi enemies = game.enemies;
		GameView view = game.sprites;
		int i = spawn(101, 0, 20);
		Phone.tick(1);
		Phone.press(8);
		boolean number = false;
		for (int t = 0; t < 200 && enemies.isUsed(i); t++) {
			Phone.tick(1);
			for (int k = 0; k < 5; k++)
				number |= view.numberTimer[k] > 0 && view.numberValue[k] == game.hero.getAttackPower() << view.numberKind[k];
		}
		assertTrue(number);
		assertFalse(enemies.isUsed(i));
		assertTrue(has(view.effects, 311));
		// One kill of 101 scores 5.
		assertEquals(5, game.hero.score);
	}

	// in s05's cutscene the npc 306 brings a follower that keeps to it and goes when the npc is done
	@Test
	public void followerKeepsToItsNpcInTheCutscene() throws Exception {
		scene(4);
		GameView.sceneId = 5;
		GameView.conditions = 0;
		GameCanvas.setState((byte) 3);
		EnemyAi enemies = game.enemies;
		int npc = -1, f = -1;
		// s05_0: 3 12 18 306 5, 61 5 13 17 (moves it), 12 5 2 1 (done)
		for (int t = 0; t < 400 && (npc < 0 || enemies.getState(npc) != 2); t++) {
			Phone.tick(1);
			npc = enemies.findById((short) 5);
		}
		for (int k = 0; k < enemies.getCount(); k++)
			if (k != npc && enemies.isUsed(k) && enemies.getType(k) == 306)
				f = k;
		assertTrue(f >= 0);
		// The npc ends at cell 13, 13 * 16 = 208.
		assertEquals(13 * 16, enemies.getX(npc));
		// The follower sits at 208 - 8 + 15 = 215, 42 px above the npc.
		assertEquals(13 * 16 - 8 + 15, enemies.getX(f));
		assertEquals(enemies.getY(npc) - 32 - 10, enemies.getY(f));
		// One tick after the npc is done, the follower is gone.
		Phone.tick(1);
		assertFalse(enemies.isUsed(f));
	}

	// checkDeath rewards a death once over all its dead ticks; a death event switches the scene after the tick
	@Test
	public void deathRewardsOnceAndRunsItsEvent() throws Exception {
		scene(1);
		SkillSystem hero = game.hero;
		EnemyAi enemies = game.enemies;
		// s01's hazard '^' left of door 0 kills what stands on it
		int i = enemies.spawnActor(40, 272, (short) 101, (byte) 0, (byte) 0, false, "", (byte) 1, (byte) 0, (byte) 0, (short) -1);
		// After 7 ticks the dead enemy is still in its slot in state 6 and has been rewarded only
		// once (score 5, one slash, one action).
		Phone.tick(7);
		assertTrue(enemies.isUsed(i));
		assertEquals(6, enemies.getState(i));
		assertEquals(5, hero.score);
		assertEquals(1, hero.slashCount);
		assertEquals(1, hero.actionCount);
		Phone.tick(1);
		assertFalse(enemies.isUsed(i));

		// Id -100 carries a death event. One tick later the score is 10, scene 3 is loaded with an
		// actor of id -103, and its cutscene runs.
		enemies.spawnActor(40, 272, (short) 101, (byte) 0, (byte) 0, false, "", (byte) 1, (byte) 0, (byte) 0, (short) -100);
		Phone.tick(1);
		assertEquals(10, hero.score);
		assertEquals(3, GameView.sceneId);
		assertTrue(enemies.findById((short) -103) >= 0);
		assertTrue(CutsceneRunner.active);
	}
}
