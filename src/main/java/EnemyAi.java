/*
 * Drives every enemy, pickup and follower in one Actor pool, keeping each actor's combat data in a
 * short table indexed first by actor and then by attribute slot. updateAll sets up each inactive
 * actor from its type, its param as a level or its variant; configureUnit fills stats and state
 * ids, then draws a first random attack. Each tick, update(i) either runs cutscene behaviour, or
 * resolves hero hits, death, and the choice between attacking (updateAi), chasing and wandering
 * before calling animate. onAnimationEnd finishes skill-hit and death animations. init must run
 * before any other call, because it allocates the table and the Random used for attack choice,
 * wandering, crits and jitter.
 */
import engine.world.Actor;
import java.util.Random;

/**
 * Extends the engine's Actor pool, where every method takes an actor index i, so one instance
 * serves all actors of the pool.
 */
public class EnemyAi extends Actor {

	/**
	 * Shared game context: the hero sits at index 0 of its own pool, and sprites provides effects,
	 * damage numbers, score flags and the freeze timer.
	 */
	private GameCanvas game;

	/**
	 * Holds one row of 31 shorts per actor, indexed by the slot constants below, whose highest is
	 * slotReward at 30. init allocates the rows and clearAttributes zeroes them.
	 */
	short attributes[][];

	/**
	 * Slots 0 to 4 hold the spawn position, current and maximum health, and the wander mode read
	 * by updateWander.
	 */
	final byte slotX = 0;
	final byte slotY = 1;
	final byte slotHealth = 2;
	final byte slotMaxHealth = 3;
	final byte slotMode = 4;

	/**
	 * The wander timer and duration pair with slotMode. The three slotAi entries are a separate
	 * mode, timer and duration used by updateChase, so chasing and wandering keep independent
	 * countdowns.
	 */
	final byte slotTimer = 5;
	final byte slotDuration = 6;
	final byte slotAiMode = 7;
	final byte slotAiTimer = 8;
	final byte slotAiDuration = 9;

	/**
	 * Holds the attack cycle. slotPhase is the 0/1/2 step of updateState and performSkill, and
	 * slotCounter counts wait ticks up to slotLimit. slotChoice picks one of slotVariants attacks,
	 * and slotRange is the hero distance that starts attacking. The sight, near and far slots feed
	 * updateChase and updateWander.
	 */
	final byte slotPhase = 10;
	final byte slotCounter = 11;
	final byte slotLimit = 12;
	final byte slotVariants = 13;
	final byte slotChoice = 14;
	final byte slotRange = 15;
	final byte slotSightRange = 16;
	final byte slotNearRange = 17;
	final byte slotFarRange = 18;
	final byte slotIdleState = 19;
	/**
	 * Damage of the main attack and of the alternate one; only MOSSWALKER choice 1 uses
	 * slotAltDamage.
	 */
	final byte slotDamage = 27;
	final byte slotAltDamage = 28;
	/**
	 * Score that checkDeath adds, at most once per death.
	 */
	final byte slotReward = 30;

	/**
	 * State ids for each kind, filled by configureUnit, so the shared hurt, chase and death logic
	 * maps onto each kind's own animation states. slotStaggerable and slotDeathPhase are flags,
	 * not state ids.
	 */
	final byte slotChaseState = 20;
	final byte slotHurtState = 21;
	final byte slotHitState = 22;
	final byte slotStaggerable = 23;
	final byte slotDeadState = 24;
	final byte slotDeathPhase = 25;
	final byte slotSkillHitState = 26;
	final byte slotRecoverState = 29;

	/**
	 * Type ids compared against getType. KIND_POTION is handled only outside cutscenes and
	 * KIND_FOLLOWER only inside them.
	 */
	final static short KIND_POTION = 92;
	final static short KIND_TINY_SLIME = 101;
	final static short KIND_STRONG_SLIME = 102;
	final static short KIND_HARPY = 103;
	final static short KIND_MOSSWALKER = 104;
	final static short KIND_HOOLIGAN_LEADER = 105;
	final static short KIND_HOOLIGAN = 106;
	final static short KIND_BOSS = 107;
	final static short KIND_FOLLOWER = 306;

	/**
	 * Per-instance generator for attack choice, wander timing, crit rolls and effect jitter. init
	 * recreates it and release clears it.
	 */
	Random random;

	/**
	 * muActor is passed straight to Actor. The attribute table stays null until init.
	 */
	public EnemyAi(boolean muActor, GameCanvas game) {
		super(muActor);
		this.game = game;
	}

	/**
	 * An existing table is kept, so a second call does not lose per-actor data. The row count is
	 * fixed by getCount() at the first allocation.
	 */
	public void init() {
		if (attributes == null)
			attributes = new short[this.getCount()][31];
		random = new Random();
	}

	/**
	 * Zeroes every slot, so all modes and phases go back to 0. Health also becomes 0, which makes
	 * checkDeath treat the actor as dead until configureUnit refills it.
	 */
	public void clearAttributes() {
		for (int i = 0; i < attributes.length; i++) {
			for (int j = 0; j < attributes[i].length; j++) {
				attributes[i][j] = 0;
			}
		}
	}

	/**
	 * Sets the wander mode; 0 makes updateWander pick a new direction and duration on its next
	 * call.
	 */
	public void setMode(int i, byte mode) {
		attributes[i][slotMode] = mode;
	}

	/**
	 * Sets the wander tick count that updateWander compares against slotDuration.
	 */
	public void setTimer(int i, short ticks) {
		attributes[i][slotTimer] = ticks;
	}

	/**
	 * Drops the table and the generator. init has to run again before any update, or the next
	 * access to attributes throws NullPointerException.
	 */
	public void release() {
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i] != null)
					attributes[i] = null;
			}
			attributes = null;
		}
		random = null;
	}

	/**
	 * Walks every actor index on each call. Removal takes priority over setup, and configureUnit
	 * runs again on every call for as long as isActive stays false for that actor.
	 */
	public void updateAll() {
		for (int i = 0; i < this.getCount(); i++) {
			// a parameter of 100 marks the actor for removal
			if (this.getParam(i) == 100) {
				this.setRemoved(i, true);
			} else if (!this.isActive(i))
				configureUnit(i);
		}
	}

	/**
	 * Derives stats from the actor's type plus its param, used as level 1 to 3 with 0 treated as
	 * 1, or from its variant for HOOLIGAN_LEADER. A level outside the handled values leaves
	 * health, damage and reward as they were, which is zero after clearAttributes. Example: a
	 * HARPY with param 2 gets 150 health, 30 damage and a choice drawn from 2 attacks.
	 */
	public void configureUnit(int i) {
		short kind = this.getType(i);
		byte customVar = this.getVariant(i);
		byte level = this.getParam(i);
		// The spawn position is saved before alignToGrid moves the actor.
		attributes[i][slotX] = (short) this.getX(i);
		attributes[i][slotY] = (short) this.getY(i);

		switch (kind) {
		case KIND_TINY_SLIME: {
			if (level == 0)
				level = 1;
			// Only the local copy of level changed above; the actor's param still holds 0.
			if (level == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 50;
				attributes[i][slotDamage] = 10;
				attributes[i][slotAltDamage] = 10;
				attributes[i][slotReward] = 5;
			} else if (level == 2) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 100;
				attributes[i][slotDamage] = 15;
				attributes[i][slotAltDamage] = 15;
				attributes[i][slotReward] = 5;
			} else if (level == 3) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 200;
				attributes[i][slotDamage] = 20;
				attributes[i][slotAltDamage] = 20;
				attributes[i][slotReward] = 5;
			}
			// ========
			attributes[i][slotVariants] = 1;// number of attacks
			attributes[i][slotSightRange] = (short) 150;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states
			// ========
			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 1;
			attributes[i][slotHurtState] = 3;
			attributes[i][slotHitState] = 5;
			attributes[i][slotSkillHitState] = 7;
			attributes[i][slotRecoverState] = 4;
			attributes[i][slotDeadState] = 6;
		}
			break;

		case KIND_STRONG_SLIME: {
			if (level == 0)
				level = 1;
			if (level == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 30;
				attributes[i][slotDamage] = 10;
				attributes[i][slotAltDamage] = 10;
				attributes[i][slotReward] = 5;
			} else if (level == 2) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 60;
				attributes[i][slotDamage] = 15;
				attributes[i][slotAltDamage] = 15;
				attributes[i][slotReward] = 5;
			} else if (level == 3) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 120;
				attributes[i][slotDamage] = 20;
				attributes[i][slotAltDamage] = 20;
				attributes[i][slotReward] = 5;
			}
			// ========
			attributes[i][slotVariants] = 2;// number of attacks
			attributes[i][slotSightRange] = (short) 150;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states
			// ========
			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 1;
			// Hurt, hit, skill-hit and recover all share state 2 here, so every hurt-state check
			// matches it.
			attributes[i][slotHurtState] = 2;
			attributes[i][slotHitState] = 2;
			attributes[i][slotSkillHitState] = 2;
			attributes[i][slotRecoverState] = 2;
			attributes[i][slotDeadState] = 6;
		}
			break;

		case KIND_HARPY: {
			if (level == 0)
				level = 1;
			if (level == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 100;
				attributes[i][slotDamage] = 20;
				attributes[i][slotAltDamage] = 20;
				attributes[i][slotReward] = 5;
			} else if (level == 2) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 150;
				attributes[i][slotDamage] = 30;
				attributes[i][slotAltDamage] = 30;
				attributes[i][slotReward] = 5;
			} else if (level == 3) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 250;
				attributes[i][slotDamage] = 40;
				attributes[i][slotAltDamage] = 40;
				attributes[i][slotReward] = 5;
			}
			// ========
			attributes[i][slotVariants] = 2;// number of attacks
			attributes[i][slotSightRange] = (short) 150;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states

			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 6;
			attributes[i][slotHurtState] = 1;
			attributes[i][slotHitState] = 2;
			attributes[i][slotSkillHitState] = 9;
			attributes[i][slotRecoverState] = 3;
			attributes[i][slotDeadState] = 8;
		}
			break;

		case KIND_MOSSWALKER: {
			if (level == 0)
				level = 1;
			if (level == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 100;
				attributes[i][slotDamage] = 20;
				attributes[i][slotAltDamage] = 5;
				attributes[i][slotReward] = 5;
			} else if (level == 2) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 200;
				attributes[i][slotDamage] = 30;
				attributes[i][slotAltDamage] = 10;
				attributes[i][slotReward] = 5;
			} else if (level == 3) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 300;
				attributes[i][slotDamage] = 40;
				attributes[i][slotAltDamage] = 15;
				attributes[i][slotReward] = 5;
			}
			// ========
			attributes[i][slotVariants] = 2;// number of attacks
			attributes[i][slotSightRange] = (short) 150;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states
			// ========
			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 5;
			attributes[i][slotHurtState] = 1;
			attributes[i][slotHitState] = 2;
			attributes[i][slotSkillHitState] = 8;
			attributes[i][slotRecoverState] = 3;
			attributes[i][slotDeadState] = 7;
		}
			break;
		case KIND_HOOLIGAN_LEADER: {
			// The variant, not the level, picks the leader's stats. This break leaves the whole
			// switch, so setupAttack and alignToGrid still run.
			if (customVar == 0) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 1000;
				attributes[i][slotDamage] = 20;
				attributes[i][slotAltDamage] = 20;
				attributes[i][slotReward] = 1000;
				attributes[i][slotVariants] = 3;// number of attacks
				// The sight radius is the screen width, so these kinds notice the hero from much
				// farther than the 150 used by the smaller enemies.
				attributes[i][slotSightRange] = (short) GameCanvas.screenWidth;
				attributes[i][slotNearRange] = (short) 20;
				attributes[i][slotFarRange] = (short) 50;
				// ========
				// states
				// ========
				attributes[i][slotIdleState] = 0;
				attributes[i][slotChaseState] = 5;
				attributes[i][slotHurtState] = 1;
				attributes[i][slotHitState] = 2;
				attributes[i][slotSkillHitState] = 20;
				attributes[i][slotRecoverState] = 3;
				attributes[i][slotDeadState] = 4;
				break;
			}
			// Variant 1 has tripled health and uses state ids from 10 upward. Any variant other
			// than 0 or 1 gets no stats at all.
			if (customVar == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 3000;
				attributes[i][slotDamage] = 30;
				attributes[i][slotAltDamage] = 30;
				attributes[i][slotReward] = 2000;
				attributes[i][slotVariants] = 3;// number of attacks
				attributes[i][slotSightRange] = (short) GameCanvas.screenWidth;
				attributes[i][slotNearRange] = (short) 20;
				attributes[i][slotFarRange] = (short) 50;
				// ========
				attributes[i][slotIdleState] = 10;
				attributes[i][slotChaseState] = 15;
				attributes[i][slotHurtState] = 11;
				attributes[i][slotHitState] = 12;
				attributes[i][slotSkillHitState] = 21;
				attributes[i][slotRecoverState] = 13;
				attributes[i][slotDeadState] = 14;
			}
		}
			break;
		case KIND_HOOLIGAN: {
			attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 500;
			attributes[i][slotDamage] = 20;
			attributes[i][slotAltDamage] = 20;
			attributes[i][slotReward] = 500;
			// ========
			attributes[i][slotVariants] = 3;// number of attacks
			attributes[i][slotSightRange] = (short) GameCanvas.screenWidth;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states
			// ========
			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 5;
			attributes[i][slotHurtState] = 1;
			attributes[i][slotHitState] = 2;
			attributes[i][slotSkillHitState] = 13;
			attributes[i][slotRecoverState] = 3;
			attributes[i][slotDeadState] = 4;
		}
			break;
		case KIND_BOSS: {
			// BOSS has no level-0 default, so param 0 or any value above 2 sets no health, damage
			// or reward here.
			if (level == 1) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 5000;
				attributes[i][slotDamage] = 50;
				attributes[i][slotAltDamage] = 50;
				attributes[i][slotReward] = 5000;
			} else if (level == 2) {
				attributes[i][slotMaxHealth] = attributes[i][slotHealth] = 8000;
				attributes[i][slotDamage] = 80;
				attributes[i][slotAltDamage] = 80;
				attributes[i][slotReward] = 0;
			}
			// ========
			attributes[i][slotVariants] = 3;// number of attacks
			attributes[i][slotSightRange] = (short) GameCanvas.screenWidth;
			attributes[i][slotNearRange] = (short) 20;
			attributes[i][slotFarRange] = (short) 50;
			// ========
			// states
			// ========
			attributes[i][slotIdleState] = 0;
			attributes[i][slotChaseState] = 4;
			attributes[i][slotHurtState] = 1;
			attributes[i][slotHitState] = 2;
			attributes[i][slotSkillHitState] = 2;
			attributes[i][slotRecoverState] = 8;
			attributes[i][slotDeadState] = 3;
		}
			break;

		}
		// setupAttack divides by slotVariants, so it may only run after the switch above has set
		// it. alignToGrid then snaps the actor vertically to the cell grid.
		this.setupAttack(i);
		alignToGrid(this, i);
	}

	/**
	 * Picks the next attack as abs(nextInt % slotVariants), a value from 0 to slotVariants-1; with
	 * 3 variants, a draw of -7 gives -7 % 3 = -1, so choice 1. It then sets slotRange, the hero
	 * distance at which update hands control to updateAi, and slotLimit, the wait ticks before
	 * striking. A slotVariants of 0 would throw ArithmeticException.
	 */
	public void setupAttack(int i) {
		short kind = this.getType(i);
		switch (kind) {
		// TINY_SLIME has one attack, so no choice is drawn and slotChoice keeps its earlier value.
		case KIND_TINY_SLIME:
			attributes[i][slotRange] = 30;
			attributes[i][slotLimit] = 30;

			break;
		case KIND_STRONG_SLIME:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 150;
				attributes[i][slotLimit] = 50;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 150;
				attributes[i][slotLimit] = 50;

			}

			break;
		case KIND_HARPY:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 30;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 150;
				attributes[i][slotLimit] = 30;
			}
			break;
		case KIND_MOSSWALKER:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 30;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 80;
				attributes[i][slotLimit] = 30;
			}
			break;
		case KIND_HOOLIGAN_LEADER:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 40;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 40;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 2) {
				attributes[i][slotRange] = 40;
				attributes[i][slotLimit] = 30;
			}
			break;
		case KIND_HOOLIGAN:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 150;
				// A limit of 0 makes the wait end on the first tick, when the counter becomes 1.
				attributes[i][slotLimit] = 0;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 150;
				attributes[i][slotLimit] = 0;
			} else if (attributes[i][slotChoice] == 2) {
				attributes[i][slotRange] = 40;
				attributes[i][slotLimit] = 30;
			}
			break;
		case KIND_BOSS:
			attributes[i][slotChoice] = (short) GameUtils.abs(random.nextInt() % attributes[i][slotVariants]);
			if (attributes[i][slotChoice] == 0) {
				attributes[i][slotRange] = 50;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 1) {
				attributes[i][slotRange] = 50;
				attributes[i][slotLimit] = 30;
			} else if (attributes[i][slotChoice] == 2) {
				attributes[i][slotRange] = 150;
				attributes[i][slotLimit] = 30;
			}
			break;

		}
		// Resetting both here lets updateState and performSkill call this at the end of a cycle
		// and start the next wait from zero.
		attributes[i][slotCounter] = 0;
		attributes[i][slotPhase] = 0;
	}

	/**
	 * Runs the chosen attack for one tick. Most branches use updateState or performSkill for the
	 * wait, strike and return cycle, then test the attack box with attackHero. STRONG_SLIME choice
	 * 1, HOOLIGAN choices 0 and 1, and BOSS choice 0 add movement or grab logic keyed to states
	 * and animation frames.
	 */
	public void updateAi(int i) {
		short kind = this.getType(i);
		byte customVar = this.getVariant(i);
		switch (kind) {
		case KIND_TINY_SLIME:
			updateState(i, 2, attributes[i][slotIdleState]);
			attackHero(i, attributes[i][slotDamage]);
			break;
		case KIND_STRONG_SLIME:
			if (attributes[i][slotChoice] == 0) {
				// Fires effect type 102 in state 5 from 25 px in front of the slime, aimed at the
				// hero.
				performSkill(i, 3, attributes[i][slotIdleState], 102, 5, attributes[i][slotDamage], 25, 0, true);
				break;
			}
			if (attributes[i][slotChoice] == 1) {
				// move horizontally over the hero
				if (GameUtils.abs(this.getX(i) - game.hero.getX(0)) >= 10 && this.getState(i) != 4
						&& !ViewScroller.probeLowerMiddle(this, i, 0, 0, SkillSystem.ladderTileIds)) {
					// The approach moves 4 px per tick toward the hero's x until within 10 px.
					// State 4, or a ladder tile under the slime's middle, skips straight to the
					// height step.
					if (this.getX(i) < game.hero.getX(0)) {
						if (this.getState(i) != 0) {
							this.setState(i, 0, 0);
						}
						this.setVelocity(i, (byte) 4, (byte) 0);
						this.faceTarget(i);
						break;
					}
					if (this.getX(i) > game.hero.getX(0)) {
						if (this.getState(i) != 0) {
							this.setState(i, 0, 0);
						}
						this.setVelocity(i, (byte) -4, (byte) 0);
						this.faceTarget(i);
					}
					break;
				}
				// then keep a fixed height above the hero
				int targetY = game.hero.getY(0) - 80;
				// Example: a hero at y 300 gives targetY 220, and the slime moves 4 px per tick
				// vertically until it is within 10 px of it.
				if (GameUtils.abs(this.getY(i) - targetY) >= 10 && this.getState(i) != 4) {
					if (this.getY(i) < targetY) {
						if (this.getState(i) != 0) {
							this.setState(i, 0, 0);
						}
						this.setVelocity(i, (byte) 0, (byte) 4);
						this.faceTarget(i);
						break;
					}
					if (this.getY(i) > targetY) {
						if (this.getState(i) != 0) {
							this.setState(i, 0, 0);
						}
						this.setVelocity(i, (byte) 0, (byte) -4);
						this.faceTarget(i);
					}
					break;
				}
				// The wait-and-strike cycle runs only once the slime is aligned over the hero. Its
				// attack state 4 also disables both approach steps above.
				updateState(i, 4, attributes[i][slotIdleState]);
				if (this.isFacingLeft(i) && ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i), this.getVelocityY(i),
						SkillSystem.floorTileIds)) {
					this.setFacingLeft(i, false);
				} else if (!this.isFacingLeft(i) && ViewScroller.probeLowerRight(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)) {
					this.setFacingLeft(i, true);
				}
				byte attackWidth = this.getAttackWidth(i);
				byte attackHeight = this.getAttackHeight(i);
				// The attack box is non-empty only on attack frames. An attack offset y of exactly
				// 1 is the case that damages an already held hero instead of grabbing.
				if (attackWidth != 0 && attackHeight != 0) {
					int heroX = game.hero.getX(0) + game.hero.getBodyOffsetX(0);
					int heroY = game.hero.getY(0) + game.hero.getBodyOffsetY(0);
					byte heroWidth = game.hero.getBodyWidth(0);
					byte heroHeight = game.hero.getBodyHeight(0);
					// grab the hero
					if (game.hero.getState(0) != 30 && this.getAttackOffsetY(i) != 1
							&& GameUtils.rectsIntersect(this.getX(i) + this.getAttackOffsetX(i),
									this.getY(i) + this.getAttackOffsetY(i), attackWidth, attackHeight, heroX, heroY,
									heroWidth, heroHeight)) {
						// Hero state 30 is the held state, also used by the BOSS grab. While it
						// lasts, the hero is pinned 10 px below the slime's attack box.
						game.hero.setState(0, 30, 0);
						break;
					}
					if (game.hero.getState(0) == 30) {
						if (this.getAttackOffsetY(i) == 1) {
							// When takeDamage returns false, the hero goes to state 27 and leaves
							// state 30, so the hold ends.
							if (!game.hero.takeDamage(attributes[i][slotDamage])) {
								game.hero.setState(0, 27, 0);
							}
							break;
						}
						game.hero.setPosition(0, this.getX(i) + this.getAttackOffsetX(i),
								this.getY(i) + this.getAttackOffsetY(i) + 10);
					}
				}
			}
			break;
		case KIND_HARPY:
			if (attributes[i][slotChoice] == 0) {
				updateState(i, 4, attributes[i][slotIdleState]);
				attackHero(i, attributes[i][slotDamage]);
				break;
			}
			if (attributes[i][slotChoice] == 1) {
				// Choice 1 shoots effect type 103 from 30 px ahead and 20 px up, aimed at the
				// hero.
				performSkill(i, 5, attributes[i][slotIdleState], 103, 7, attributes[i][slotDamage], 30, -20, true);
			}
			break;
		case KIND_MOSSWALKER:
			if (attributes[i][slotChoice] == 0) {
				updateState(i, 4, attributes[i][slotIdleState]);
				attackHero(i, attributes[i][slotDamage]);
				break;
			}
			if (attributes[i][slotChoice] == 1) {
				// Choice 1 walks in state 5, turning at floor or wall probes, and hits with the
				// weaker slotAltDamage.
				updateState(i, 5, attributes[i][slotIdleState]);
				if (this.isFacingLeft(i) && (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, false);
				} else if (!this.isFacingLeft(i) && (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, true);
				}
				attackHero(i, attributes[i][slotAltDamage]);
			}
			break;
		case KIND_HOOLIGAN_LEADER:
			if (customVar == 0) {
				if (attributes[i][slotChoice] == 0) {
					updateState(i, 6, attributes[i][slotIdleState]);
					attackHero(i, attributes[i][slotDamage]);
					break;
				}
				if (attributes[i][slotChoice] == 1) {
					updateState(i, 7, attributes[i][slotIdleState]);
					// Choices 1 and 2 also run vertical or horizontal movement resolution on every
					// tick of the attack.
					SkillSystem.resolveVertical(this, i);
					attackHero(i, attributes[i][slotDamage]);
					break;
				}
				if (attributes[i][slotChoice] == 2) {
					updateState(i, 8, attributes[i][slotIdleState]);
					SkillSystem.resolveHorizontal(this, i);
					attackHero(i, attributes[i][slotDamage]);
				}
				break;
			}
			// Variant 1 runs the same three attacks with attack states 16 to 18.
			if (customVar == 1) {
				if (attributes[i][slotChoice] == 0) {
					updateState(i, 16, attributes[i][slotIdleState]);
					attackHero(i, attributes[i][slotDamage]);
					break;
				}
				if (attributes[i][slotChoice] == 1) {
					updateState(i, 17, attributes[i][slotIdleState]);
					SkillSystem.resolveVertical(this, i);
					attackHero(i, attributes[i][slotDamage]);
					break;
				}
				if (attributes[i][slotChoice] == 2) {
					updateState(i, 18, attributes[i][slotIdleState]);
					SkillSystem.resolveHorizontal(this, i);
					attackHero(i, attributes[i][slotDamage]);
				}
			}
			break;
		case KIND_HOOLIGAN:
			if (attributes[i][slotChoice] == 0) {
				// Stays in this branch from landing (state 7, frame 0) through strike state 8, and
				// for as long as performSkill's wait counter is non-zero. The jump therefore plays
				// out fully before the next decision.
				if (this.getState(i) == 7 && this.getFrame(i) == 0 || this.getState(i) == 8
						|| attributes[i][slotCounter] != 0) {
					// A non-zero moveStep during state 8 switches to state 11, the wait state
					// passed to performSkill, which lets the cycle close.
					if (SkillSystem.moveStep(this, i) != 0 && this.getState(i) == 8) {
						this.setState(i, 11, 0);
					}
					// Fires effect 106 in state 12 from 25 px ahead, using 11 as the wait state
					// instead of the idle state.
					performSkill(i, 8, 11, 106, 12, attributes[i][slotDamage], 25, 0, true);
					break;
				}
				if (this.getState(i) == 6 && this.getFrame(i) == 13) {
					// jump to a random spot above the hero
					int targetX = game.hero.getX(0) + random.nextInt() % 100;
					int targetY = game.hero.getY(0) - 60;
					// nextInt() % 100 lies in -99..99, so the landing x is up to 99 px to either
					// side of the hero. A target within 20 px of a map edge or over a ladder tile
					// falls back to the current x, and a target y above 32 is moved down to 50.
					if (targetX - 20 < 0 || targetX + 20 > ViewScroller.getMapWidth()
							|| ViewScroller.probeLowerMiddle(this, i, targetX, targetY, SkillSystem.ladderTileIds)) {
						targetX = this.getX(i);
					}
					if (targetY < 32) {
						targetY = 50;
					}
					this.setPosition(i, targetX, targetY);
					this.setState(i, 7, 0);
					this.faceTarget(i);
					break;
				}
				// Only idle or chase starts state 6, whose frame 13 triggers the jump above. Any
				// other state just waits.
				if (this.getState(i) != attributes[i][slotIdleState]
						&& this.getState(i) != attributes[i][slotChaseState]) {
					break;
				}
				this.setState(i, 6, 0);
				this.faceTarget(i);
				break;
			}
			if (attributes[i][slotChoice] == 1) {
				if (this.getState(i) == 7 && this.getFrame(i) == 0 || this.getState(i) == 9
						|| attributes[i][slotCounter] != 0) {
					if (SkillSystem.moveStep(this, i) != 0 && this.getState(i) == 9) {
						this.setState(i, 11, 0);
					}
					// Choice 1 runs like choice 0 but strikes through updateState with attack
					// state 9 and wait state 11, and spawns no effect.
					updateState(i, 9, 11);
				} else if (this.getState(i) == 6 && this.getFrame(i) == 13) {
					// jump right above the hero
					int targetX = game.hero.getX(0);
					int targetY = game.hero.getY(0) - 60;
					if (targetX - 20 < 0 || targetX + 20 > ViewScroller.getMapWidth()
							|| ViewScroller.probeLowerMiddle(this, i, targetX, targetY, SkillSystem.ladderTileIds)) {
						targetX = this.getX(i);
					}
					if (targetY < 32) {
						targetY = 50;
					}
					this.setPosition(i, targetX, targetY);
					this.setState(i, 7, 0);
					this.faceTarget(i);
				} else if (this.getState(i) == attributes[i][slotIdleState]
						|| this.getState(i) == attributes[i][slotChaseState]) {
					this.setState(i, 6, 0);
					this.faceTarget(i);
				}
				// attackHero is called on every tick of choice 1, so the attack box can hurt the
				// hero during the jump as well.
				attackHero(i, attributes[i][slotDamage]);
				break;
			}
			if (attributes[i][slotChoice] == 2) {
				updateState(i, 10, attributes[i][slotIdleState]);
				attackHero(i, attributes[i][slotDamage]);
			}
			break;
		case KIND_BOSS:
			if (attributes[i][slotChoice] == 0) {
				updateState(i, 5, attributes[i][slotIdleState]);
				if (this.getState(i) == 5) {
					// turn around near the world edges
					if (this.getX(i) < 100 && this.isFacingLeft(i)
							|| this.getX(i) > ViewScroller.getMapWidth() - 100 && !this.isFacingLeft(i)) {
						// The 100 px margin is checked only on the side the boss faces, so it
						// always turns back toward the map.
						this.setFacingLeft(i, !this.isFacingLeft(i));
					}
					// The grab follows the animation frames. On frame 18, a hero overlapping the
					// boss body widened by 25 px on each side is held. Frames 19 to 21 and 22 to
					// 26 carry the hero at two offsets that flip with facing, and frame 27 throws
					// and damages. Any later frame without a held or thrown hero returns the boss
					// to idle.
					if (this.getFrame(i) == 18 && GameUtils.rectsIntersect(
							game.hero.getX(0) + game.hero.getBodyOffsetX(0),
							game.hero.getY(0) + game.hero.getBodyOffsetY(0), game.hero.getBodyWidth(0),
							game.hero.getBodyHeight(0), this.getX(i) + this.getBodyOffsetX(i) - 25,
							this.getY(i) + this.getBodyOffsetY(i), this.getBodyWidth(i) + 50,
							this.getBodyHeight(i))) {
						// grab the hero
						game.hero.setState(0, 30, 0);
						game.hero.setFacingLeft(0, !this.isFacingLeft(i));
					} else if ((this.getFrame(i) == 19 || this.getFrame(i) == 20 || this.getFrame(i) == 21)
							&& game.hero.getState(0) == 30) {
						int offsetX = this.isFacingLeft(i) ? -60 : 60;
						game.hero.setPosition(0, this.getX(i) + offsetX, this.getY(i) - 5);
					} else if ((this.getFrame(i) == 22 || this.getFrame(i) == 23 || this.getFrame(i) == 24
							|| this.getFrame(i) == 25 || this.getFrame(i) == 26) && game.hero.getState(0) == 30) {
						int offsetX = this.isFacingLeft(i) ? 40 : -40;
						game.hero.setPosition(0, this.getX(i) + offsetX, this.getY(i) - 8);
					} else if (this.getFrame(i) == 27 && game.hero.getState(0) == 30) {
						// throw the hero
						int offsetX = this.isFacingLeft(i) ? -50 : 50;
						game.hero.setPosition(0, this.getX(i) + offsetX, this.getY(i) - 20);
						if (!game.hero.takeDamage(attributes[i][slotDamage])) {
							// State 31 follows the throw when takeDamage returns false; hero
							// states 30 and 31 both keep the boss from cutting its animation
							// short.
							game.hero.setState(0, 31, 0);
						}
					} else if (this.getFrame(i) > 19 && game.hero.getState(0) != 30
							&& game.hero.getState(0) != 31) {
						this.setState(i, attributes[i][slotIdleState], 0);
					}
				}
				break;
			}
			if (attributes[i][slotChoice] == 1) {
				updateState(i, 6, attributes[i][slotIdleState]);
				// On frame 30 of attack state 6, the boss reverses direction.
				if (this.getFrame(i) == 30) {
					this.setFacingLeft(i, !this.isFacingLeft(i));
				}
				if (this.isFacingLeft(i) && (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, false);
				} else if (!this.isFacingLeft(i) && (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, true);
				}
				attackHero(i, attributes[i][slotDamage]);
				break;
			}
			if (attributes[i][slotChoice] == 2) {
				updateState(i, 7, attributes[i][slotIdleState]);
				if (this.isFacingLeft(i) && (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, false);
				} else if (!this.isFacingLeft(i) && (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					this.setFacingLeft(i, true);
				}
				attackHero(i, attributes[i][slotDamage]);
			}
			break;
		}
	}

	/**
	 * Hurts the hero by dmg when this actor's attack box overlaps the hero's body box; an empty
	 * box (zero width or height) means no attack frame is active. Effect 300 spawns within half
	 * the hero's size of the body box's top-left corner. It runs on every tick it is called, so a
	 * box that stays out for several frames hits on each of them.
	 */
	public void attackHero(int i, int dmg) {
		int attackedX = this.getX(i) + this.getAttackOffsetX(i);
		int attackedY = this.getY(i) + this.getAttackOffsetY(i);
		byte attackedWidth = this.getAttackWidth(i);
		byte attackedHeight = this.getAttackHeight(i);

		int heroX = game.hero.getX(0) + game.hero.getBodyOffsetX(0);
		int heroY = game.hero.getY(0) + game.hero.getBodyOffsetY(0);
		byte heroWidth = game.hero.getBodyWidth(0);
		byte heroHeight = game.hero.getBodyHeight(0);

		// char intersects
		if (attackedWidth != 0 && attackedHeight != 0 && GameUtils.rectsIntersect(attackedX, attackedY, attackedWidth,
				attackedHeight, heroX, heroY, heroWidth, heroHeight)) {
			game.hero.takeDamage(dmg);
			game.sprites.spawnEffect(300, 0, GameUtils.abs(GameCanvas.random.nextInt() % 2),
					heroX + random.nextInt() % (heroWidth / 2), heroY + random.nextInt() % (heroHeight / 2),
					this.isFacingLeft(i), 0, 0, 0);
		}

	}

	/**
	 * Runs one tick of the attack cycle. Phase 0 faces the hero in waitState and counts ticks;
	 * with slotLimit 30 the counter passes the limit on the 31st tick and the phase becomes 1.
	 * Phase 1 enters attackState and moves to phase 2. Phase 2 never sets the state itself, so it
	 * waits until something else sets the state back to waitState. setupAttack then draws the next
	 * attack.
	 */
	public void updateState(int i, int attackState, int waitState) {
		if (attributes[i][slotPhase] == 0) {
			this.faceTarget(i);
			if (this.getState(i) != waitState) {
				this.setState(i, waitState, 0);
			}
			attributes[i][slotCounter]++;
			if (attributes[i][slotCounter] > attributes[i][slotLimit]) {
				attributes[i][slotPhase] = 1;
			}
		} else if (attributes[i][slotPhase] == 1) {
			this.faceTarget(i);
			this.setState(i, attackState, 0);
			attributes[i][slotPhase] = 2;
		} else if (attributes[i][slotPhase] == 2) {
			// The counter is cleared while the phase is still 2, so a caller testing slotCounter
			// != 0 sees the wait as over.
			attributes[i][slotCounter] = 0;
			if (this.getState(i) == waitState) {
				attributes[i][slotPhase] = 0;
				setupAttack(i);
			}
		}
	}

	/**
	 * Follows the same three phases as updateState. In phase 2, every tick with a non-empty attack
	 * box also spawns effect eid in state estate carrying dmg. The spawn point is offsetX in front
	 * of the actor, mirrored when facing left, with spawnY added to its y. When targeted,
	 * stepVector from the spawn point to the hero's position with step 4 gives the effect's
	 * velocity; otherwise the effect spawns at rest.
	 */
	public void performSkill(int i, int attackState, int waitState, int eid, int estate, int dmg, int offsetX,
			int spawnY, boolean targeted) {

		if (attributes[i][slotPhase] == 0) {
			this.faceTarget(i);
			if (this.getState(i) != waitState) {
				this.setState(i, waitState, 0);
			}
			attributes[i][slotCounter]++;
			if (attributes[i][slotCounter] > attributes[i][slotLimit]) {
				attributes[i][slotPhase] = 1;
			}
		} else if (attributes[i][slotPhase] == 1) {
			this.faceTarget(i);
			this.setState(i, attackState, 0);
			attributes[i][slotPhase] = 2;
		} else if (attributes[i][slotPhase] == 2) {
			attributes[i][slotCounter] = 0;
			if (this.getState(i) == waitState) {
				attributes[i][slotPhase] = 0;
				setupAttack(i);
			} else {
				if (this.getAttackWidth(i) != 0 && this.getAttackHeight(i) != 0) {
					// Example: offsetX 25 facing left gives spawnX -25.
					int spawnX = this.isFacingLeft(i) ? -offsetX : offsetX;

					if (targeted) {
						int vector[] = GameUtils.stepVector(this.getX(i) + spawnX, this.getY(i) + spawnY,
								game.hero.getX(0), game.hero.getY(0), (byte) 4);
						game.sprites.spawnEffect(eid, estate, estate, this.getX(i) + spawnX, this.getY(i) + spawnY,
								this.isFacingLeft(i), vector[0], vector[1], dmg);
					} else {
						game.sprites.spawnEffect(eid, estate, estate, this.getX(i) + spawnX, this.getY(i) + spawnY,
								this.isFacingLeft(i), 0, 0, dmg);
					}

				}
			}
		}
	}

	/**
	 * Per-tick entry for one actor. During a cutscene, only animation and scripted positioning
	 * run, and the method returns before the combat logic. Otherwise each enemy group resolves
	 * hero hits and death, then attacks, chases or wanders, with freezeTimer cancelling motion
	 * afterwards. animate runs last, except when an invisible enemy returns early.
	 */
	public void update(int i) {
		short kind = this.getType(i);
		if (CutsceneRunner.active) {
			// cutscene update
			this.animate(i);
			switch (kind) {
			case KIND_TINY_SLIME:
			case KIND_STRONG_SLIME:
			case KIND_HARPY:
			case KIND_MOSSWALKER:
			case KIND_HOOLIGAN_LEADER:
			case KIND_HOOLIGAN:
			case KIND_BOSS:
				// Enemies whose id is -1 are held in their idle state during the cutscene.
				if (this.getId(i) == -1 && this.getState(i) != attributes[i][slotIdleState]) {
					this.setState(i, attributes[i][slotIdleState], 0);
				}
				break;
			case KIND_FOLLOWER:
				// In state 0, a follower with param 0 spawns one more KIND_FOLLOWER, passing its
				// own index i as a byte argument. It then sets param 1 so it spawns only once.
				if (this.getState(i) == 0) {
					if (this.getParam(i) == 0) {
						this.spawnActor(0, 0, KIND_FOLLOWER, (byte) 0, (byte) 0, false, "", (byte) i, (byte) 0,
								(byte) 1, (short) -1);
						this.setParam(i, (byte) 1);
					}
				} else {
					// the parameter holds the index of the followed actor
					this.setPosition(i, this.getX(this.getParam(i)) + this.getBodyOffsetX(this.getParam(i)) + 15,
							this.getY(this.getParam(i)) + this.getBodyOffsetY(this.getParam(i)) - 10);
					// A followed actor whose attack box is exactly 1 by 1 ends the follow and
					// removes this actor.
					if (this.getAttackWidth(this.getParam(i)) == 1 && this.getAttackHeight(this.getParam(i)) == 1) {
						this.setRemoved(i, true);
					}
				}
				break;
			}
			return;
		}
		switch (kind) {
		// The pickup is a single point at the actor's position, taken when it lies inside the
		// hero's body box; collectItem receives the actor's variant.
		case KIND_POTION:
			if (GameUtils.rectsIntersect(game.hero.getX(0) + game.hero.getBodyOffsetX(0),
					game.hero.getY(0) + game.hero.getBodyOffsetY(0), game.hero.getBodyWidth(0),
					game.hero.getBodyHeight(0), this.getX(i), this.getY(i), 1, 1)) {
				game.sprites.collectItem(this.getVariant(i));
				this.setRemoved(i, true);
			}
			break;
		case KIND_TINY_SLIME:
		case KIND_HARPY:
		case KIND_MOSSWALKER:
			// An invisible enemy returns before animate, so it neither makes decisions nor
			// advances its animation.
			if (!this.isVisible(i)) {
				return;
			}
			// is hurt
			if (this.handleHeroHit(i, true)) {
				// While hurt, movement is resolved by SkillSystem. An actor in the hit state
				// moving down (velocity y > 0) whose moveStep returns non-zero switches to recover
				// and draws a new attack. A resolveVertical result of 3 puts it back into the hit
				// state.
				SkillSystem.resolveHorizontal(this, i);
				if (this.getState(i) == attributes[i][slotHitState] && this.getVelocityY(i) > 0
						&& SkillSystem.moveStep(this, i) != 0) {
					this.setState(i, attributes[i][slotRecoverState], 0);
					setupAttack(i);
				}

				if (SkillSystem.resolveVertical(this, i) == 3 && this.getState(i) != attributes[i][slotHitState]) {
					this.setState(i, attributes[i][slotHitState], 2);
				}
			} else if (!checkDeath(i)) {
				// checkDeath also starts the dead state, so a dying enemy stops here. A live one
				// attacks while the hero is within slotRange or a cycle is underway. Otherwise it
				// chases if the hero is in sight, and wanders only when updateChase reports the
				// hero out of sight.
				if (this.isTargetInRange(i, attributes[i][slotRange])) {
					// can hit wait
					this.updateAi(i);
				} else if (!this.updateChase(i, attributes[i][slotIdleState], attributes[i][slotChaseState],
						attributes[i][slotSightRange], attributes[i][slotNearRange], attributes[i][slotFarRange],
						true)) {
					// else go normal
					this.updateWander(i, attributes[i][slotIdleState], attributes[i][slotChaseState],
							attributes[i][slotNearRange], attributes[i][slotFarRange], true);
				}
			}
			// Frozen actors still make their decisions but keep zero velocity. handleHeroHit also
			// reports a hit on every frozen tick, so the hurt branch runs instead.
			if (game.sprites.freezeTimer != 0)
				this.setVelocity(i, (byte) 0, (byte) 0);
			break;

		case KIND_STRONG_SLIME:
			if (!this.isVisible(i)) {
				return;
			}
			// Death is checked before hits here, so a dead slime skips everything below. When it
			// is neither hurt nor in range, it tries tryRetreat before chasing. It chases and
			// wanders with canJump false, so only floor probes turn it.
			if (!checkDeath(i)) {
				// is hurt
				if (this.handleHeroHit(i, true)) {
					SkillSystem.resolveHorizontal(this, i);
					SkillSystem.resolveVertical(this, i);
				} else if (this.isTargetNear(i, attributes[i][slotRange])) {
					// can hit wait
					this.updateAi(i);
				} else if (!tryRetreat(i) && !this.updateChase(i, attributes[i][slotIdleState],
						attributes[i][slotChaseState], attributes[i][slotSightRange], attributes[i][slotNearRange],
						attributes[i][slotFarRange], false)) {
					// else go normal
					this.updateWander(i, attributes[i][slotIdleState], attributes[i][slotChaseState],
							attributes[i][slotNearRange], attributes[i][slotFarRange], false);
				}
			}
			if (game.sprites.freezeTimer != 0)
				this.setVelocity(i, (byte) 0, (byte) 0);
			break;
		case KIND_HOOLIGAN_LEADER:
		case KIND_HOOLIGAN:
		case KIND_BOSS:
			// after ten hits in a row the enemy can be staggered again
			if (this.getParam(i) >= 10 || game.hero.isAttacking()) {
				// For these kinds, param serves as a consecutive-hit counter; configureUnit also
				// reads it as the level, and updateAll treats 100 as the removal marker.
				attributes[i][slotStaggerable] = 1;
			}
			// Staggering is allowed only from idle, chase or an existing hurt state. In any other
			// state, hits still cost health but do not change the state.
			boolean staggerable = attributes[i][slotStaggerable] != 0;
			if (staggerable && this.getState(i) != attributes[i][slotIdleState]
					&& this.getState(i) != attributes[i][slotChaseState]
					&& this.getState(i) != attributes[i][slotHurtState]
					&& this.getState(i) != attributes[i][slotHitState]
					&& this.getState(i) != attributes[i][slotSkillHitState]) {
				staggerable = false;
			}

			if (handleHeroHit(i, staggerable)) {
				if (this.getState(i) != attributes[i][slotHurtState]
						&& this.getState(i) != attributes[i][slotHitState]
						&& this.getState(i) != attributes[i][slotSkillHitState]
						&& this.getState(i) != attributes[i][slotRecoverState]) {
					// A hit outside any hurt state counts toward the param counter; a hit during
					// one clears both the stagger flag and the counter.
					this.setParam(i, (byte) (this.getParam(i) + 1));
				} else {
					attributes[i][slotStaggerable] = 0;
					this.setParam(i, (byte) (0));
				}
				SkillSystem.resolveHorizontal(this, i);
				if (this.getState(i) == attributes[i][slotHitState] && this.getVelocityY(i) > 0
						&& SkillSystem.moveStep(this, i) != 0) {
					this.setState(i, attributes[i][slotRecoverState], 0);
					setupAttack(i);
				}

				if (SkillSystem.resolveVertical(this, i) == 3 && this.getState(i) != attributes[i][slotHitState]) {
					this.setState(i, attributes[i][slotHitState], 2);
				}

			} else if (!checkDeath(i)) {
				if (this.isTargetInRange(i, attributes[i][slotRange])) {
					// can hit wait
					this.updateAi(i);
				} else if (!this.updateChase(i, attributes[i][slotIdleState], attributes[i][slotChaseState],
						attributes[i][slotSightRange], attributes[i][slotNearRange], attributes[i][slotFarRange],
						true)) {
					// else go normal
					this.updateWander(i, attributes[i][slotIdleState], attributes[i][slotChaseState],
							attributes[i][slotNearRange], attributes[i][slotFarRange], true);
				}
			}
			if (game.sprites.freezeTimer != 0)
				this.setVelocity(i, (byte) 0, (byte) 0);
			break;
		}
		this.animate(i);
	}

	/**
	 * Does nothing during cutscenes. A finished skill-hit animation rolls into the hit state for
	 * every enemy kind except STRONG_SLIME and BOSS. Any enemy whose dead-state animation ends
	 * spawns effect 311 at its position and is removed.
	 */
	public void onAnimationEnd(int i) {
		if (CutsceneRunner.active)
			return;
		short kind = this.getType(i);
		switch (kind) {
		case KIND_TINY_SLIME:
		case KIND_HARPY:
		case KIND_MOSSWALKER:
		case KIND_HOOLIGAN_LEADER:
		case KIND_HOOLIGAN:
			if (this.getState(i) == attributes[i][slotSkillHitState]) {
				this.setState(i, attributes[i][slotHitState], 2);
			}
			break;
		}

		if ((kind == KIND_TINY_SLIME || kind == KIND_STRONG_SLIME || kind == KIND_HARPY || kind == KIND_MOSSWALKER
				|| kind == KIND_HOOLIGAN_LEADER || kind == KIND_HOOLIGAN || kind == KIND_BOSS)
				&& this.getState(i) == attributes[i][slotDeadState]) {
			game.sprites.spawnEffect(311, 0, 0, this.getX(i), this.getY(i), this.isFacingLeft(i), 0, 0, 0);
			this.setRemoved(i, true);
		}

	}

	/**
	 * Returns true while the actor should be treated as hurt: a new hit this tick, any tick with
	 * freezeTimer set, or any tick spent in the hurt, hit, skill-hit or recover state. The dead
	 * state always returns false. A hit is an overlap of the hero's attack box with this body box.
	 * Hero attack types 0, 1 and 2 select hurt, hit and skill-hit, each only if canStagger allows
	 * it.
	 */
	private boolean handleHeroHit(int i, boolean canStagger) {
		if (this.getState(i) == attributes[i][slotDeadState]) {
			return false;
		}
		if (game.sprites.freezeTimer != 0) {
			return true;
		}
		int heroX = game.hero.getX(0) + game.hero.getAttackOffsetX(0);
		int heroY = game.hero.getY(0) + game.hero.getAttackOffsetY(0);
		byte heroWidth = game.hero.getAttackWidth(0);
		byte heroHeight = game.hero.getAttackHeight(0);

		int bodyX = this.getX(i) + this.getBodyOffsetX(i);
		int bodyY = this.getY(i) + this.getBodyOffsetY(i);

		byte bodyWidth = this.getBodyWidth(i);
		byte bodyHeight = this.getBodyHeight(i);

		int state = this.getState(i);

		if (heroWidth != 0 && heroHeight != 0 && GameUtils.rectsIntersect(heroX, heroY, heroWidth, heroHeight, bodyX,
				bodyY, bodyWidth, bodyHeight)) {
			int attack = game.hero.getAttackType();

			if (attack == 0) {
				if (state != attributes[i][slotHitState] && canStagger
						&& this.getState(i) != attributes[i][slotHurtState]) {
					this.setState(i, attributes[i][slotHurtState], 0);
				}
			} else if (attack == 1) {
				if (canStagger) {
					this.setState(i, attributes[i][slotHitState], 0);
				}

			} else if (attack == 2 && canStagger) {
				this.setState(i, attributes[i][slotSkillHitState], 0);
			}
			this.faceTarget(i);
			// abs(nextInt % 100) is 0 to 99 and the test is <=, so critChance 10 succeeds for 11
			// of the 100 values, and critChance 0 still leaves 1 in 100. A crit subtracts double
			// attack power, for example 20 for power 10.
			if (GameUtils.abs(random.nextInt() % 100) <= game.hero.critChance) {
				// critical hit
				attributes[i][slotHealth] -= game.hero.getAttackPower() * 2;
				spawnParticle(i, 1, 0);
				game.hero.showCriticalEffect();
				// Damage numbers are placed in screen space, 30 px above the actor's origin.
				game.sprites.showDamageNumber(this.getX(i) - ViewScroller.getCameraX(),
						this.getY(i) - ViewScroller.getCameraY() - 30, 1, game.hero.getAttackPower() * 2);
			} else {
				// hit - normal
				attributes[i][slotHealth] -= game.hero.getAttackPower();
				spawnParticle(i, 0, 0);
				game.sprites.showDamageNumber(this.getX(i) - ViewScroller.getCameraX(),
						this.getY(i) - ViewScroller.getCameraY() - 30, 0, game.hero.getAttackPower());
			}
			// Health never goes below 0, so checkDeath's > 0 test sees exactly 0 on death.
			if (attributes[i][slotHealth] < 0)
				attributes[i][slotHealth] = 0;
			// been hurt
			return true;
		} else {
			// Without a new hit, staying in a hurt state still returns true, so the caller keeps
			// resolving movement until the state changes.
			if (state == attributes[i][slotHurtState] || state == attributes[i][slotHitState]
					|| state == attributes[i][slotSkillHitState] || state == attributes[i][slotRecoverState]) {
				return true;
			}
			// not hurt
			return false;
		}
	}

	/**
	 * Returns false only for a living actor: not in the dead state, health above 0, and not on a
	 * trigger tile at its position. Otherwise it enters the dead state once, pays the reward once,
	 * and runs a death event for a negative id. It returns true on that call and on every later
	 * call.
	 */
	public boolean checkDeath(int i) {
		if (this.getState(i) != attributes[i][slotDeadState] && attributes[i][slotHealth] > 0
				&& !ViewScroller.matchesAnyTile(this.getX(i), this.getY(i), SkillSystem.triggerTileIds)) {
			return false;
		}
		if (this.getState(i) != attributes[i][slotDeadState]) {
			this.setState(i, attributes[i][slotDeadState], 0);
			// slotDeathPhase 1 marks a reward still owed; it becomes -1 after payment, so later
			// calls skip the payout.
			attributes[i][slotDeathPhase] = 1;
		}
		// the reward is granted only once
		if (attributes[i][slotDeathPhase] == 1) {
			game.hero.checkAchievements(this.getType(i));
			// With bonusFlags[0] equal to 1, the reward is multiplied by 4, so a reward of 5 adds
			// 20.
			if (game.sprites.bonusFlags[0] == 1) {
				game.hero.score += attributes[i][slotReward] * 4;
			} else {
				game.hero.score += attributes[i][slotReward];
			}
			attributes[i][slotDeathPhase] = -1;
		}
		// A negative id selects a scripted follow-up: four ids load a map and script and set the
		// scene, and -103 sets endFlag. Every negative id sets activeEvent to -1. Resetting the id
		// to 0 makes the event run only once.
		if (this.getId(i) < 0) {
			System.out.println("B\u1eaft \u0111\u1ea7u k\u1ecbch b\u1ea3n ch\u1ebft:" + this.getId(i));
			switch (this.getId(i)) {
			case -104:
				game.sprites.loadMap("s15");
				game.sprites.loadScript("s15_0");
				GameView.sceneId = 15;
				break;
			case -103:
				game.sprites.endFlag = 1;
				break;
			case -102:
				game.sprites.loadMap("s10");
				game.sprites.loadScript("s10_0");
				GameView.sceneId = 10;
				break;
			case -101:
				game.sprites.loadMap("s07");
				game.sprites.loadScript("s07_0");
				GameView.sceneId = 7;
				break;
			case -100:
				game.sprites.loadMap("s03");
				game.sprites.loadScript("s03_0");
				GameView.sceneId = 3;
				break;
			}
			game.sprites.activeEvent = -1;
			this.setId(i, (short) 0);
		}
		return true;
	}

	/**
	 * Spawns a hit effect near the body centre, jittered by less than half the body size in each
	 * direction. Type 0 uses effect 300 and any other type uses effect 310, the one handleHeroHit
	 * requests on a crit.
	 */
	private void spawnParticle(int i, int type, int dmg) {
		int spawnX = this.getX(i) + this.getBodyOffsetX(i) + this.getBodyWidth(i) / 2;
		int spawnY = this.getY(i) + this.getBodyOffsetY(i) + this.getBodyHeight(i) / 2;
		int halfWidth = this.getBodyWidth(i) / 2;
		int halfHeight = this.getBodyHeight(i) / 2;

		if (type == 0) {
			game.sprites.spawnEffect(300, 0, GameUtils.abs(GameCanvas.random.nextInt() % 2),
					spawnX + random.nextInt() % halfWidth, spawnY + random.nextInt() % halfHeight,
					this.isFacingLeft(i), 0, 0, 0);
		} else {
			game.sprites.spawnEffect(310, 0, GameUtils.abs(GameCanvas.random.nextInt() % 2),
					spawnX + random.nextInt() % halfWidth, spawnY + random.nextInt() % halfHeight,
					this.isFacingLeft(i), 0, 0, 0);
		}
	}

	/**
	 * Loops through three modes in slotMode. Mode 0 picks a facing from the sign of nextInt, a
	 * mode of 1 or 2, and a duration of minTime plus 0 to randomTime-1 ticks. Mode 1 idles and
	 * mode 2 walks in chaseState until the timer passes the duration, when mode 0 runs again.
	 * Callers pass near range 20 and far range 50, giving 20 to 69 ticks.
	 */
	private void updateWander(int i, int idleState, int chaseState, int minTime, int randomTime, boolean canJump) {
		// NORMAL WALK AI
		switch (attributes[i][slotMode]) {
		case 0:
			if (random.nextInt() < 0) {
				this.setFacingLeft(i, true);
			} else {
				this.setFacingLeft(i, false);
			}
			attributes[i][slotMode] = (short) (GameUtils.abs(random.nextInt() % 2) + 1);
			attributes[i][slotDuration] = (short) (GameUtils.abs(random.nextInt() % randomTime) + minTime);
			attributes[i][slotTimer] = 0;
			// reset
			break;

		case 1:
			attributes[i][slotTimer]++;

			if (attributes[i][slotTimer] > attributes[i][slotDuration]) {
				attributes[i][slotMode] = 0;
			}
			if (this.getState(i) != idleState)
				this.setState(i, idleState, 0);
			break;
		case 2:
			attributes[i][slotTimer]++;

			if (attributes[i][slotTimer] > attributes[i][slotDuration]) {
				attributes[i][slotMode] = 0;
			}

			// Entering chaseState takes one tick, and the turning checks run only on later ticks.
			// A floor-tile match at the probe ahead turns the actor around, and with canJump true
			// a wall-tile match does too.
			if (this.getState(i) != chaseState) {
				this.setState(i, chaseState, 0);
			} else {
				if (this.isFacingLeft(i)) {
					if (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i), this.getVelocityY(i),
							SkillSystem.floorTileIds)
							|| canJump && ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
									SkillSystem.wallTileIds)) {
						this.setFacingLeft(i, false);
					}
				} else {
					if (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i), this.getVelocityY(i),
							SkillSystem.floorTileIds)
							|| canJump && ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i),
									this.getVelocityY(i), SkillSystem.wallTileIds)) {
						this.setFacingLeft(i, true);
					}
				}
			}
			break;
		}
	}

	// returns true while the hero is within the sight range
	public boolean updateChase(int i, int idleState, int chaseState, int sightRange, int minTime, int randomTime,
			boolean canJump) {
		// CHASE AI
		if (GameUtils.circlesIntersect(game.hero.getX(0), game.hero.getY(0), game.hero.getBodyWidth(0) / 2,
				this.getX(i), this.getY(i), sightRange)) {
			// Sight is a circle test: the hero's circle has half its body width as radius, and
			// this actor's has sightRange. Mode 0 decides facing: within twice the hero's body
			// width horizontally (32 px for width 16) the probes choose, otherwise the actor faces
			// the hero. A blocked probe then idles for minTime ticks (mode 1); otherwise it walks
			// for minTime plus 0 to randomTime-1 ticks (mode 2).
			switch (attributes[i][slotAiMode]) {
			case 0:
				// MOVE
				if (GameUtils.abs(game.hero.getX(0) - this.getX(i)) < (game.hero.getBodyWidth(0) << 1)) {
					if (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i), this.getVelocityY(i),
							SkillSystem.floorTileIds)
							|| canJump && ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
									SkillSystem.wallTileIds)) {
						this.setFacingLeft(i, false);
					} else {
						if (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.floorTileIds)
								|| canJump && ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i),
										this.getVelocityY(i), SkillSystem.wallTileIds)) {
							this.setFacingLeft(i, true);
						}
					}
				} else {
					if (game.hero.getX(0) > this.getX(i)) {
						this.setFacingLeft(i, false);
					} else if (game.hero.getX(0) < this.getX(i)) {
						this.setFacingLeft(i, true);
					}
				}
				if (this.isFacingLeft(i) && (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| canJump && ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					// going left, blocked
					attributes[i][slotAiMode] = 1;
					attributes[i][slotAiDuration] = (short) minTime;
				} else if (!this.isFacingLeft(i) && (ViewScroller.probeLowerRight(this, i, this.getVelocityX(i),
						this.getVelocityY(i), SkillSystem.floorTileIds)
						|| canJump && ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i), this.getVelocityY(i),
								SkillSystem.wallTileIds))) {
					// going right, blocked
					attributes[i][slotAiMode] = 1;
					attributes[i][slotAiDuration] = (short) minTime;
				} else {
					attributes[i][slotAiMode] = 2;
					attributes[i][slotAiDuration] = (short) (GameUtils.abs(random.nextInt() % randomTime)
							+ minTime);
				}
				attributes[i][slotAiTimer] = 0;
				break;
			case 1:
				attributes[i][slotAiTimer]++;
				if (attributes[i][slotAiTimer] > attributes[i][slotAiDuration]) {
					attributes[i][slotAiMode] = 0;
				}
				if (this.getState(i) != idleState)
					this.setState(i, idleState, 0);
				break;
			// Walking stops early if a probe ahead matches. The actor then idles in mode 1 with
			// the timer it already has, so the pause lasts only what remains of the walk duration.
			case 2:
				attributes[i][slotAiTimer]++;
				if (attributes[i][slotAiTimer] > attributes[i][slotAiDuration]) {
					attributes[i][slotAiMode] = 0;
				}
				if (this.getState(i) != chaseState) {
					this.setState(i, chaseState, 0);
				} else if (this.isFacingLeft(i)) {
					if (ViewScroller.probeLowerCenter(this, i, this.getVelocityX(i), this.getVelocityY(i),
							SkillSystem.floorTileIds)
							|| canJump && ViewScroller.probeLowerLeft(this, i, this.getVelocityX(i), this.getVelocityY(i),
									SkillSystem.wallTileIds)) {
						if (this.getState(i) != idleState) {
							this.setState(i, idleState, 0);
							attributes[i][slotAiMode] = 1;
						}
					}
				} else {
					// going right
					if ((ViewScroller.probeLowerRight(this, i, this.getVelocityX(i), this.getVelocityY(i),
							SkillSystem.floorTileIds)
							|| canJump && ViewScroller.probeLowerRightEdge(this, i, this.getVelocityX(i),
									this.getVelocityY(i), SkillSystem.wallTileIds))
							&& this.getState(i) != idleState) {
						this.setState(i, idleState, 0);
						attributes[i][slotAiMode] = 1;
					}
				}
				break;
			}
			// Returning true keeps the caller from wandering this tick, even while idling in mode
			// 1.
			return true;
		}
		return false;
	}

	/**
	 * Performs the same test as isTargetNear. A non-zero slotPhase keeps the actor in updateAi
	 * until its cycle returns to phase 0, even after the hero leaves range.
	 */
	private boolean isTargetInRange(int i, int t) {
		// also true while an attack is in progress
		if (GameUtils.circlesIntersect(game.hero.getX(0), game.hero.getY(0), game.hero.getBodyWidth(0) / 2,
				this.getX(i), this.getY(i), t) || attributes[i][slotPhase] != 0)
			return true;
		else
			return false;
	}

	private boolean isTargetNear(int i, int t) {
		// also true while an attack is in progress
		if (GameUtils.circlesIntersect(game.hero.getX(0), game.hero.getY(0), game.hero.getBodyWidth(0) / 2,
				this.getX(i), this.getY(i), t) || attributes[i][slotPhase] != 0)
			return true;
		else
			return false;
	}

	/**
	 * An equal x leaves the facing unchanged.
	 */
	public void faceTarget(int i) {
		if (game.hero.getX(0) > this.getX(i) && this.isFacingLeft(i)) {
			this.setFacingLeft(i, false);
		} else if (game.hero.getX(0) < this.getX(i) && !this.isFacingLeft(i)) {
			this.setFacingLeft(i, true);
		}
	}

	/**
	 * Moves the actor vertically so the bottom of its body box lands on the cell boundary at or
	 * above it. With cellSize 16, y 100, body offset y -20 and height 20, the body bottom 100
	 * floors to 96 and the new y is 96 - (20 - 20) = 96. The bottom lands exactly on the boundary
	 * whenever the body offset y is zero or negative; x is unchanged.
	 */
	public static void alignToGrid(Actor subject, int i) {
		int actorBottom = subject.getY(i) + subject.getBodyOffsetY(i);
		byte h = subject.getBodyHeight(i);

		int inCell = (actorBottom + h) / GameCanvas.cellSize;
		inCell *= GameCanvas.cellSize;
		inCell -= (h - GameUtils.abs(subject.getBodyOffsetY(i)));
		subject.setPosition(i, subject.getX(i), inCell);

	}

	/**
	 * Returns false without acting while a point four cells below stays within the map height and
	 * no ladder tile sits there. Otherwise it switches to idle, sets vertical velocity -10 while
	 * keeping the horizontal one, and returns true so update skips chase and wander.
	 */
	private boolean tryRetreat(int i) {
		int runningStepsAmount = 4;
		if (this.getY(i) + runningStepsAmount * GameCanvas.cellSize <= ViewScroller.getMapHeight()
				&& !ViewScroller.probeLowerMiddle(this, i, 0, runningStepsAmount * GameCanvas.cellSize,
						SkillSystem.ladderTileIds)) {
			return false;
		}

		if (this.getState(i) != attributes[i][slotIdleState]) {
			this.setState(i, attributes[i][slotIdleState], 0);
		}
		this.setVelocity(i, (byte) this.getVelocityX(i), (byte) -10);// RUNNING JUMPING
																// UP

		return true;
	}

}
