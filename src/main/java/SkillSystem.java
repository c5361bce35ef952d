/*
 * Drives the player hero as unit id 0: it derives stats from an upgrade table, counts combat
 * actions to unlock achievements, writes and reads progress as one archive record, and turns key
 * presses into animation states. Each `update` runs tile collision, regeneration, hazard damage
 * and door transitions, then animates. The static `moveStep`, `resolveCollision`,
 * `resolveVertical` and `resolveHorizontal` helpers work on any `Actor` by trimming its velocity
 * so its body edges land on cell boundaries. `reset` must run before stat, save or load calls,
 * because every table stays null until then and `release` nulls them again.
 */
import engine.world.Actor;
import engine.world.TileMap;
import javax.microedition.lcdui.Graphics;

public class SkillSystem extends Actor
{
	/**
	 * Owning canvas, used for screen shake, the sprite manager (story step, flags, effects,
	 * messages, scene loading) and `game.hero`.
	 */
	private GameCanvas game;
	boolean actionLocked = false;// khoa
	byte actionState;// trang thai
	boolean pendingSave = false;

	/** Tile id groups used by the collision probes */
	static int[] floorTileIds =
	{	1};
	/**
	 * The id sets overlap: 2 is both a wall and a trigger, 1 is floor and ladder, and 3 is door
	 * and ladder. A tile can therefore satisfy several probes at once.
	 */
	static int[] wallTileIds =
	{	0, 55, 2};
	static int[] doorTileIds =
	{	3};
	/**
	 * Probes against this set treat floor id 1 and door id 3 as standable ground, so `moveStep`
	 * and `resolveVertical` land the hero on either.
	 */
	static int[] ladderTileIds =
	{	1, 3};
	/**
	 * When the hero's point matches one of these ids, `update` deals 20 damage and starts a
	 * countdown that ends in a respawn at the current door.
	 */
	static int[] triggerTileIds =
	{	2};

	/** Slope tile IDs for slopes */
	final byte slopeUpTile = 10;
	/**
	 * The probes read `slopeUpTileIds` and `slopeDownTileIds` below, not these bytes, so changing
	 * a slope id means editing those arrays.
	 */
	final byte slopeDownTile = 11;

	static int[] slopeUpTileIds =
	{10};
	static int[] slopeDownTileIds =
	{11};
	/**
	 * Union of both slope sets, used by `resolveCollision` to snap y onto a cell boundary next to
	 * a slope.
	 */
	static int[] slopeTileIds =
	{10, 11};

	/** Attack state */
	boolean isCharging = false;
	byte comboIndex = 0;
	byte comboStep = 0;
	boolean hasTarget = false;
	/**
	 * Set when an attack starts from idle or walk. While it is true, `onAnimationEnd` chains the
	 * next attack, and `update` clears it 300 ms after the key is released.
	 */
	boolean holdingKey = false;
	boolean keyReleased = false; 
	/**
	 * Allows one attack (state 28) from states 5, 6 or 7. It becomes true again only when the
	 * landing branch of `update` runs `finishAttack`.
	 */
	boolean canAttack = true;
	boolean inputLocked = false;
	byte mapState = -1;
	byte attackIndex = 0;
	/**
	 * Each entry plus 9 is an attack state, so the chain runs through states 9, 10, 11 and 12. An
	 * entry of -1 makes `onAnimationEnd` restart from index 0.
	 */
	byte[] attackKeys = {0, 1, 2,3};
	byte[] skillKeys = {7, 8, 9,12,13};
	/**
	 * Stays 0 while the attack key is held, so the chain cannot expire. The key release stamps the
	 * time, and `update` ends the chain 300 ms later.
	 */
	long holdStartTime = 0;
	/**
	 * Stamped on every up press. A release under 300 ms later counts as a tap (state 5). A press
	 * held past 300 ms in state 0 or 4 lets `update` switch to state 7.
	 */
	long chargeStartTime = 0;
	/**
	 * `tapTime1`, `tapTime2` and `tapTime3` record successive hits in `takeDamage`. Three hits
	 * with gaps under 1000 ms each grant 100 cooldown ticks.
	 */
	long tapTime1 = 0;  // Thời gian trượng đầu tiên
	long tapTime2 = 0;  // Thời gian trượng thứ hai
	long tapTime3 = 0;  // Thời gian trượng thứ ba
	/**
	 * While nonzero, `takeDamage` ignores hits. `update` decrements it once per call, and a
	 * respawn sets it to 50.
	 */
	byte cooldownTicks = 0;
	/**
	 * While true, `save` refuses to write.
	 */
	boolean isFrozen = false;
	/**
	 * When true, `handleAction` drops every press and release.
	 */
	public boolean disabled = false;
	private final byte keyA = 9;
	private final byte keyB = 12;

	/** Dich chuyen */
	private boolean delayActive = false;
	/**
	 * Set to 20 on a trigger hit. The respawn fires once the value drops below zero, which is the
	 * 21st `update` after the hit.
	 */
	private int delayTicks = 0;
	/**
	 * True while the hero stands at a door of mode 0. `render` then draws a key icon 60 px above
	 * the hero.
	 */
	private boolean showTarget = false;
	/**
	 * Set by an up press while `showTarget` is true. The next `update` at a mode-0 door then loads
	 * that door's scene.
	 */
	private boolean pendingCharge = false;

	/** Trang bi */
	public byte equippedSlot = -1;

	/** Chi So Nhv */
	public short hp = 999;
	/**
	 * The 999/1000/100 starting values are replaced by `recomputeStats`, which `reset` calls with
	 * the level-0 table rows.
	 */
	public short maxHp = 999;
	public short mp = 999;
	public short maxMp = 999;
	public short attack = 1000;
	public byte critChance = 100;
	public byte hpRegen = 100;
	public byte mpRegen = 100;
	public int score = 0;
	public int killCount = 0;
	public int coins = 0;
	public int ninjaKills = 0;
	public int kills = 0;
	public int slashCount = 0;
	public int stabCount = 0;
	public int chopCount = 0;
	public int blockCount = 0;
	public int dodgeCount = 0;
	public int hitCount = 0;
	public int critCount = 0;
	/**
	 * Action counters bumped by `checkAchievements`. `save` and `load` store all eight as 4-byte
	 * ints in this order.
	 */
	public int actionCount = 0;

	/** Mang thanh tựu Nhv */
	public String[][] achievementNames = null;
	/**
	 * Each row is {unlocked flag, score reward}. Only the flag is saved, narrowed to one byte.
	 */
	public short[][] achievementData = null;
	/** Ky nang id: [nhom][cap] */
	public byte[][] skillIds = null;

	/** Chi so thang cap */
	public String[][] upgradeNames = null;
	/**
	 * Rows 0 to 5 feed `recomputeStats` and rows 6 to 8 are the three skills; the column layout is
	 * listed in `reset`. `skillIds` has 5 entries per group, so a skill row's level must stay
	 * between 0 and 4 to index it.
	 */
	public short[][] skillTable = null;

	/**
	 * Index of the most recent unlock, set together with `GameView.state = 4`.
	 */
	byte lastAchievement = 0;

	// Định nghĩa state
	boolean dead = false;
	/**
	 * The methods below compare `getState` against numeric literals rather than these named
	 * constants.
	 */
	final byte stateIdle = 0;
	final byte stateWalk = 1;
	final byte stateJump = 2;
	final byte stateFall = 3;
	final byte stateHurt = 4;
	final byte stateAttack = 5;
	final byte stateDie = 6;

	/**
	 * Column 0 holds the current level.
	 */
	public int getLevel(int index)
	{
		return skillTable[index][0];
	}

	/**
	 * Column 7 holds the icon id.
	 */
	public int getIcon(int index)
	{
		return skillTable[index][7];
	}

	/**
	 * Column 5 holds the experience accumulated toward the next level.
	 */
	public int getProgress(int index)
	{
		return skillTable[index][5];
	}
	/**
	 * The threshold is base exp (column 3) plus level times step (column 4); at or past the max
	 * level (column 6) it uses level - 1, so it stops rising. For HP, level 2 gives 100 + 2*50 =
	 * 200, and level 10 gives 100 + 9*50 = 550.
	 */
	public int getNextThreshold(int index)
	{
		if (skillTable[index][0] >= skillTable[index][6])
			return skillTable[index][3]
					+ (skillTable[index][0] - 1) * skillTable[index][4];
		else
			return skillTable[index][3] + skillTable[index][0]
					* skillTable[index][4];
	}
	/**
	 * Adds to column 5 only and never levels up; the caller compares the result with
	 * `getNextThreshold`. The compound `+=` narrows to `short`, so totals past 32767 wrap.
	 */
	public void addProgress(int index, int amount)
	{
		skillTable[index][5] += amount;
	}
	/**
	 * Levels up with no cap check. At or past max, progress is set to the threshold so the bar
	 * reads full; below max, progress restarts at 0. `recomputeStats` then refreshes stats, which
	 * also refills hp and mp.
	 */
	public void levelUp(int index)
	{
		skillTable[index][0]++;

		if (skillTable[index][0] >= skillTable[index][6])
			skillTable[index][5] = (short)getNextThreshold(index);
		else
			skillTable[index][5] = 0;
		recomputeStats();
	}

	/**
	 * True once column 0 reaches column 6 (10 for the stat rows, 4 for the skill rows).
	 */
	public boolean isMaxed(int index)
	{
		if (skillTable[index][0] >= skillTable[index][6])
			return true;
		return false;
	}
	/**
	 * Returns base (column 1) plus level times step (column 2). HP at level 0 gives 50; at level 3
	 * it gives 50 + 3*45 = 185.
	 */
	public int computeValue(int index)
	{
		return skillTable[index][1] + skillTable[index][0]
				* skillTable[index][2];
	}
	/**
	 * Returns mana cost: base (column 8) plus level times step (column 9). Row 6 at level 1 costs
	 * 20 + 30 = 50; the stat rows cost 0.
	 */
	public int getCostValue(int index)
	{
		return skillTable[index][8] + skillTable[index][0]
				* skillTable[index][9];
	}
	/**
	 * The tables stay null after construction; `reset` must run before any stat, save or action
	 * method. Everything else in the class addresses the hero as id 0.
	 */
	public SkillSystem(GameCanvas game)
	{
		super(true);
		this.game = game;
		initUnits(1, (byte) 3);
	}

	public void onStart()
	{
	}

	/**
	 * Drops the tables. Any method that reads them throws a `NullPointerException` until `reset`
	 * rebuilds them.
	 */
	public void release()
	{
		if (achievementNames != null)
		{
			for (int nx = 0; nx < achievementNames.length; nx++)
			{
				if (achievementNames[nx] != null)
					achievementNames[nx] = null;
			}
			achievementNames = null;
		}
		if (upgradeNames != null)
		{
			for (int nx = 0; nx < upgradeNames.length; nx++)
			{
				if (upgradeNames[nx] != null)
					upgradeNames[nx] = null;
			}
			upgradeNames = null;
		}
		achievementData = null;
		skillIds = null;
		skillTable = null;
	}
	/**
	 * Respawns unit 0 at (100, 100), restores every field to its starting value, and rebuilds all
	 * tables. It ends with `recomputeStats` so the stats match the level-0 rows.
	 */
	public void reset()
	{
		spawnUnit(0, 100, 100, (short) 0, (byte) 0,
					(byte) 0, true, "", (byte) 0, (byte) 0,
					(byte) 0, (short) -1);
		actionLocked = false;
		actionState = 0;
		pendingSave = false;
		isCharging = false;
		comboIndex = 0;
		comboStep = 0;
		hasTarget = false;
		holdingKey = false;
		keyReleased = false;
		canAttack = true;
		inputLocked = false;
		mapState = -1;
		attackIndex = 0;
		attackKeys = new byte[]{0, 1, 2,3};
		skillKeys = new byte[]{7, 8, 9 ,12,13};
		holdStartTime = 0;
		chargeStartTime = 0;
		tapTime1 = 0;
		tapTime2 = 0;
		tapTime3 = 0;
		cooldownTicks = 0;
		isFrozen = false;
		disabled = false;
		delayActive = false;
		delayTicks = 0;
		showTarget = false;
		pendingCharge = false;
		equippedSlot = -1;
		hp = 999;
		maxHp = 999;
		mp = 999;
		maxMp = 999;
		attack = 1000;
		critChance = 100;
		hpRegen = 100;
		mpRegen = 100;
		score = 0;
		killCount = 0;
		coins = 0;
		ninjaKills = 0;
		kills = 0;
		slashCount = 0;
		stabCount = 0;
		chopCount = 0;
		blockCount = 0;
		dodgeCount = 0;
		hitCount = 0;
		critCount = 0;
		actionCount = 0;
		// Row order matches `achievementData` and the index numbers used by `checkAchievements`.
		achievementNames = new String[][]
		{
				{ "Nhập môn", "Khử 10 tên cướp biển." },
				{ "Sư môn", "Tìm giết thằng ninja." },
				{ "Cơ duyên ", "Lính giết 50 tên cướp biển." },
				{ "Thiếu lâm công", "Giết 50 lính cơ bắp" },
				{ "Phục hổ sư", "Giết tháng tới." },
				{ "Thần võ shaolin", "Giết 50 ninja gió" },
				{ "Chống trả", "Giết 100 cướp biển có súng" },
				{ "Shaolin cứu thế giới", "Giết 5 Ninja." },
				{ "Cứu rỗi Lilo", "Giết trùm cướp biển một lần" },
				{ "Anh hùng dân tộc", "Thanh toán trên 500 lính." },
		};

		// {kiem tra, diem cong}
		achievementData = new short[][]
		{
				{ 0, 500 }, // Nhap môn
				{ 0, 1000 }, // Su môn
				{ 0, 1000 }, // Cơ duyên
				{ 0, 2000 }, // Thiếu lâm công
				{ 0, 1000 }, // Phục hổ sư
				{ 0, 3000 }, // Thần võ
				{ 0, 3000 }, // Chống trả
				{ 0, 2000 }, // Shaolin
				{ 0, 2000}, // Cứu rỗi Lilo
				{ 0, 5000}, // Anh hùng dân tộc
		};

		/** Nhom ky nang */

		skillIds = new byte[][]
		{
				{ 14, 14, 15, 16,32 },
				{ 17, 17, 18, 19,33 },
				{ 20, 20, 21, 22,34 },
		};

		/** Danh sach chi so */

		upgradeNames = new String[][]
		{
				{ "Máu", "Tăng giới hạn máu." },
				{ "Nội khí", "Tăng giới hạn nội khí" },
				{ "tấn công", "Nâng cao tấn công cơ bản." },
				{ "Crit", "Tăng tỷ lệ crit." },
				{ "Máu", "Cải thiện tốc độ hồi máu" },
				{ "Cải thiện tốc độ hồi nội khí", "Cải thiện tốc độ đáp ứng nội khí." },
				{ " Luân Công", "Một trong những bí mật của Thiếu Lâm, được sử dụng để chống lại các kẻ thù ở phía trước của Đại lực kim cang chỉ"},
				{ "Liên hoàn cước", "Liên hoàn cước phương pháp được sử dụng để chống lại một loạt các kẻ thù ở phía trước."},
				{ "Côn pháp", "Thiếu Lâm côn làm việc gắn bó, gần phía trước chống lại kẻ thù."}

		};
		// {Cap, Gia tri coc, tile them, Exp coc, Tile exp, Exp hien tai, Cap toi da, iconID, Chi phi coc, Chi phi them }
		skillTable = new short[][]
		{
			{ 0, 50, 45, 100, 50, 0, 10, 0,0,0 }, // HP
			{ 0, 50, 45, 100, 50, 0, 10, 1,0,0 }, // mp
			{ 0, 5, 1, 100, 50, 0, 10, 2,0,0 }, // Range kiem trong
			{ 0, 5, 5, 100, 50, 0, 10, 3,0,0 }, // Cong co ban
			{ 0, 1, 1, 100, 50, 0, 10, 4,0,0 }, // Hp hoi
			{ 0, 1, 1, 100, 50, 0, 10, 5, 0,0 }, // nội khi

			{ 0,  2, 1, 150, 150, 0,	4, 6,20,30}, // shaolin 
			{ 0,  5, 5, 150, 150, 0,	4, 7,20,20}, // liên hoàn
			{ 0,  7, 7, 150, 150, 0,	4, 8,20,20}, // côn pháp
			
};
		// Needed because the field defaults above are not taken from the table.
		recomputeStats();
	}

	/**
	 * Sets hp and mp to their new maximums, so each level-up is also a full heal. Row 2 feeds
	 * `attack` and row 3 feeds `critChance`; at max level, `critChance` is 5 + 10*5 = 55, which
	 * fits in a byte.
	 */
	public void recomputeStats()
	{
		hp = maxHp = (short) computeValue(0);
		mp = maxMp = (short) computeValue(1);
		attack = (short) computeValue(2);
		critChance = (byte) computeValue(3);
		hpRegen = (byte) computeValue(4);
		mpRegen = (byte) computeValue(5);
	}

	// ================= SAVE/LOAD =================
	private int getSaveSize()
	{
		// 12 bytes for 4 header bytes plus two position ints; 2 shorts per table row for level and
		// progress; 4 for hp and mp; 4 for score; one byte per achievement; 32 for eight counters;
		// and 2 flag bytes. With 9 rows and 10 achievements that is 100 bytes. This must match the
		// write order in `save` and the read order in `load`.
		return 12 + skillTable.length * 2 * 2 + 4 + 4 + achievementData.length + 32 + 1 + 1;
	}

	public boolean save()
	{
		// Saving is refused while frozen, during a cutscene, or at specific story-step/scene
		// pairs, which `update` also uses to block doors. Because `&&` binds tighter than `||`,
		// the `storyFlag` test applies only to the step-12 pair.
		if (isFrozen || CutsceneRunner.active) return false;

		if (game.sprites.storyStep == 2 && GameView.sceneId == 5 || game.sprites.storyStep == 6
				&& GameView.sceneId == 7 || game.sprites.storyStep == 9
				&& GameView.sceneId == 38 || game.sprites.storyStep == 12
				&& GameView.sceneId == 28 && game.sprites.storyFlag == 0
				|| game.sprites.storyStep == 14 && GameView.sceneId == 34 )
			return false;

		// The buffer is cleared and then sized before the first write.
		ArchiveStore.resetBuffer();
		ArchiveStore.allocBuffer(getSaveSize());

		ArchiveStore.writeByte(GameView.sceneId);
		ArchiveStore.writeByte(GameView.doorId);
		ArchiveStore.writeByte(GameView.conditions);
		ArchiveStore.writeByte(game.sprites.storyStep);

		ArchiveStore.writeInt(getX(0));
		ArchiveStore.writeInt(getY(0));
		for (int i = 0; i < skillTable.length; i++)
			ArchiveStore.writeShort(skillTable[i][0]);
		for (int i = 0; i < skillTable.length; i++)
			ArchiveStore.writeShort(skillTable[i][5]);
		ArchiveStore.writeShort(hp);
		ArchiveStore.writeShort(mp);
		ArchiveStore.writeInt(score);

		for (int i = 0; i < achievementData.length; i++)
		{
			ArchiveStore.writeByte((byte) achievementData[i][0]);
		}

		ArchiveStore.writeInt(slashCount);
		ArchiveStore.writeInt(stabCount);
		ArchiveStore.writeInt(chopCount);
		ArchiveStore.writeInt(blockCount);
		ArchiveStore.writeInt(dodgeCount);
		ArchiveStore.writeInt(hitCount);
		ArchiveStore.writeInt(critCount);
		ArchiveStore.writeInt(actionCount);
		ArchiveStore.writeByte(game.sprites.stageFlag);
		ArchiveStore.writeByte(game.sprites.storyFlag);

		// Stored as archive record 1, then the shared buffer is cleared again.
		ArchiveStore.setArchiveRecord(ArchiveStore.getBuffer(), (byte) 1);
		ArchiveStore.resetBuffer();
		return true;
	}
	/**
	 * Returns false when the first byte of record 1 is -1. Otherwise it reads the full record in
	 * exactly the order `save` wrote it. `recomputeStats` is not called here, so `maxHp`, `attack`
	 * and the other derived stats keep their current values while levels change.
	 */
	public boolean load()
	{
		if (ArchiveStore.getArchiveRecord((byte) 1, 1)[0] == -1)
		{
			System.out.println("Lưu Trữ trống");
			return false;
		}

		int index = 0;
		// The size comes from the table lengths, so the tables must already be built by `reset`.
		byte[] buffer = ArchiveStore.getArchiveRecord((byte) 1, getSaveSize());

		GameView.sceneId = buffer[index++];
		GameView.doorId = buffer[index++];
		GameView.conditions = buffer[index++];
		game.sprites.storyStep = buffer[index++];

		// Java evaluates arguments left to right, so each `index++` hands `combineInt` the next of
		// four consecutive bytes.
		setPosition(0, ArchiveStore.combineInt(buffer[index++], buffer[index++], buffer[index++], buffer[index++]),
				ArchiveStore.combineInt(buffer[index++], buffer[index++], buffer[index++], buffer[index++]));

		for (int i = 0; i < skillTable.length; i++)
		{
			skillTable[i][0] = ArchiveStore.combineShort(buffer[index++],
					buffer[index++]);
		}

		for (int i = 0; i < skillTable.length; i++)
		{
			skillTable[i][5] = ArchiveStore.combineShort(buffer[index++],
					buffer[index++]);
		}

		hp = ArchiveStore.combineShort(buffer[index++],
				buffer[index++]);
		mp = ArchiveStore.combineShort(buffer[index++], buffer[index++]);

		score = ArchiveStore.combineInt(buffer[index++], buffer[index++], buffer[index++], buffer[index++]);

		for (int i = 0; i < achievementData.length; i++)
		{
			// The saved flag byte is widened back into the `short` flag column.
			achievementData[i][0] = (short) buffer[index++];
		}

		slashCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		stabCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		chopCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		blockCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		dodgeCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		hitCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		critCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);
		actionCount = ArchiveStore.combineInt(buffer[index++],
				buffer[index++], buffer[index++], buffer[index++]);

		game.sprites.stageFlag = buffer[index++];
		game.sprites.storyFlag = buffer[index++];

		return true;
	}

	// ================= THANH TUU =================
	public void checkAchievements(int action)
	{
		switch (action)
		{
			case 101: slashCount++; break;
			case 102: stabCount++; break;
			case 103: chopCount++; break;
			case 104: blockCount++; break;
			case 105: dodgeCount++; break;
			case 106: hitCount++; break;
			case 107: critCount++; break;
		}
		actionCount++;

		// Each test checks the flag first, so an achievement grants its score only once.
		if (achievementData[0][0] == 0 && slashCount >= 10)
		{
			achievementData[0][0] = 1;
			score += achievementData[0][1];
			lastAchievement = 0;
			GameView.state = 4;
		}
		if (achievementData[1][0] == 0 && hitCount >= 1)
		{
			achievementData[1][0] = 1;
			score += achievementData[1][1];
			lastAchievement = 1;
			GameView.state = 4;
		}
		if (achievementData[2][0] == 0 && slashCount >= 50)
		{
			achievementData[2][0] = 1;
			score += achievementData[2][1];
			lastAchievement = 2;
			GameView.state = 4;
		}
		if (achievementData[3][0] == 0 && blockCount >= 50)
		{
			achievementData[3][0] = 1;
			score += achievementData[3][1];
			lastAchievement = 3;
			GameView.state = 4;
		}
		if (achievementData[4][0] == 0 && dodgeCount >= 1)
		{
			achievementData[4][0] = 1;
			score += achievementData[4][1];
			lastAchievement = 4;
			GameView.state = 4;
		}
		if (achievementData[5][0] == 0 && stabCount >= 50)
		{
			achievementData[5][0] = 1;
			score += achievementData[5][1];
			lastAchievement = 5;
			GameView.state = 4;
		}
		if (achievementData[6][0] == 0 && chopCount >= 100)
		{
			achievementData[6][0] = 1;
			score += achievementData[6][1];
			lastAchievement = 6;
			GameView.state = 4;
		}
		if (achievementData[7][0] == 0 && hitCount >= 5)
		{
			achievementData[7][0] = 1;
			score += achievementData[7][1];
			lastAchievement = 7;
			GameView.state = 4;
		}
		if (achievementData[8][0] == 0 && critCount >= 1)
		{
			achievementData[8][0] = 1;
			score += achievementData[8][1];
			lastAchievement = 8;
			GameView.state = 4;
		}
		if (achievementData[9][0] == 0 && actionCount >= 500)
		{
			achievementData[9][0] = 1;
			score += achievementData[9][1];
			lastAchievement = 9;
			GameView.state = 4;
		}
	}

	// ================= UPDATE =================
	public void update(int id)
	{
		int wall;
		short type = getType(id);
		int state = getState(id);

		switch (type)
		{

			case 0:
				wall = 0;
				int i = getActionType(id);
				if (i == 2 || i == 3 || i == 6)
				{
					// Type 2 skips slope handling. A ceiling hit (result 2) switches to state 6
					// and cancels charging.
					if (i == 2)
					{
						resolveHorizontal(this, id);
						if (resolveVertical(this, id) == 2)
						{
							setState(id, 6, 0);
							isCharging = false;
						}
					}
					else if (i == 3)
					{
						resolveHorizontal(this, id);
						if (moveStep(this, id) != 0)
						{
							finishAttack(id);
							canAttack = true;
						}
					}
					else if (i == 6)
					{
						resolveHorizontal(this, id);
					}
				}
				else
				{
					if (!resolveCollision(this, id))
					{
						wall = resolveHorizontal(this, id);
						moveStep(this, id);
						// Result 3 means nothing lies under the body, so the hero starts state 6
						// unless it is dying or using a skill.
						if (resolveVertical(this, id) == 3)
							cancelIfNotAttacking(id);
						// A wall hit (1 or 2) while in state 4 stops the hero back to state 0.
						if ((wall == 1 || wall == 2) && state == 4)
							setState(id, 0, 0);
					}
				}
				if (isAttacking())
				{
					game.startShake(1);
					game.sprites.updateHeroAttack();
				}
				// Regeneration runs every 75 ticks. The amounts go to `this`, while the clamping
				// to the maximums is applied through `game.hero`.
				if (game.sprites.tickCount % 75 == 0)
				{
					this.hp += hpRegen;
					this.mp += mpRegen;
					if (game.hero.hp > game.hero.maxHp) // hồi
						game.hero.hp = game.hero.maxHp;
					if (game.hero.mp > game.hero.maxMp)
						game.hero.mp = game.hero.maxMp;
				}
				if (getFrame(id) == 36)
					game.startShake(1);
				else if (getState(id) == 13)
				{
					this.mp--;
					if (this.mp <= 0)
					{
						this.mp = 0;
						game.sprites.showMessage = true;
						game.sprites.message = "Nội khí thiếu";
						setState(id, 0, 0);
					}
				}
				if (holdingKey || keyReleased)
				{
					// Ends the attack chain 300 ms after the attack key is released.
					if (holdStartTime != 0 && System.currentTimeMillis() - holdStartTime > 300)
					{
						holdingKey = false;
						keyReleased = false;
						holdStartTime = 0;
					}
				}
				// Holding up for more than 300 ms in state 0 or 4 enters state 7 with effect 301,
				// variant 2. Letting go while in state 7 drops to state 6.
				if (isCharging && getState(id) != 7 && (getState(id) == 0 || getState(id) == 4))
				{
					if (System.currentTimeMillis() - chargeStartTime > 300)
					{
						setState(id, 7, 0);
						game.sprites.spawnEffect(301, 0, 2, getX(0), getY(0), isFacingLeft(0), 0, 0, 0);
					}
				}
				else if (!isCharging && getState(id) == 7)
				{
					setState(id, 6, 0);
				}
				if (cooldownTicks != 0)
					--cooldownTicks;
				if (game.sprites.freezeTimer != 0)
				{
					setVelocity(id, (byte) 0, (byte) 0);
				}
				// After a trigger hit, the hero respawns at the current door and gets 50 ticks of
				// immunity from `cooldownTicks`.
				if (delayActive)
				{
					delayTicks--;
					if (delayTicks < 0)
					{
						game.sprites.respawnAt(GameView.doorId);
						delayActive = false;
						cooldownTicks = 50;
					}
				}
				if (game.sprites.flags[1] == 1)
					mp = maxMp;
				// Off-map positions skip the trigger and door checks but still animate.
				if (getX(0) < 0 || getY(0) < 0 || getX(0) > TileMap.getMapWidth() || getY(0) > TileMap.getMapHeight())
				{
					animate(id);
					return;
				}
				// `delayActive` keeps the same trigger tile from dealing damage again before the
				// respawn.
				if (!delayActive && ViewScroller.matchesAnyTile(getX(0), getY(0), triggerTileIds))
				{
					takeDamage(20);
					delayActive = true;
					delayTicks = 20;
				}
				if (GameView.state == 3)
				{
					showTarget = false;
					break;
				}
				// The door lookup runs 20 px above the hero's y. `spot` holds {target scene,
				// target door, door info id}, and -1 in the first slot means no door.
				short[] spot = TileMap.getDoorAt(getX(0), getY(0) - 20);
				if (spot[0] == -1)
				{
					showTarget = false;
					break;
				}
				// These story-step/scene pairs lock their doors. The `break` leaves `showTarget`
				// as it was.
				if ((game.sprites.storyStep == 2 && GameView.sceneId == 5)
						|| (game.sprites.storyStep == 4 && GameView.sceneId == 7 && spot[2] == 2)
						|| (game.sprites.storyStep == 6 && GameView.sceneId == 7)
						|| (game.sprites.storyStep >= 7 && GameView.sceneId == 7 && spot[2] == 1)
						|| (game.sprites.storyStep == 9 && GameView.sceneId == 38)
						|| (game.sprites.storyStep == 12 && GameView.sceneId == 28 && game.sprites.storyFlag == 0)
						|| (game.sprites.storyStep == 14 && GameView.sceneId == 34)
						|| (game.sprites.storyStep >= 4 && GameView.sceneId == 7 && spot[2] == 0)
						|| CutsceneRunner.active) break;
				// Until `flags[3]` is set, door info 1 in scene 5 pushes the hero 50 px left and
				// opens a dialog instead of moving.
				if (game.sprites.flags[3] == 0 && GameView.sceneId == 5 && spot[2] == 1)
				{
					setPosition(id, getX(id) - 50, getY(id));
					cancelAttack();
					game.sprites.startDialog(0, 3);
					return;
				}
				short targetScene = spot[0];
				short targetDoor = spot[1];
				short[] spotInfo = TileMap.getDoorInfo((byte) spot[2]);
				// `spotInfo[4]` is the entry mode: 1 enters on contact, 2 only when facing right,
				// 3 only when facing left, and 0 needs an up press. Mode 2 while facing left
				// matches neither branch and changes nothing.
				if ((spotInfo[4] != 0 && (!isFacingLeft(0) && spotInfo[4] == 2
						|| (isFacingLeft(0) && spotInfo[4] == 3)))
						|| spotInfo[4] == 1)
				{
					cancelAttack();
					// The new scene and door are stored before `loadScene`, and the method returns
					// without animating the old scene's unit.
					GameView.sceneId = (byte) targetScene;
					GameView.doorId = (byte) targetDoor;
					GameView.conditions = (byte) 0;
					game.sprites.loadScene();
					return;
				}
				if (spotInfo[4] == 0)
				{
					showTarget = true;
					if (pendingCharge)
					{
						cancelAttack();
						GameView.sceneId = (byte) targetScene;
						GameView.doorId = (byte) targetDoor;
						GameView.conditions = (byte) 0;
						game.sprites.loadScene();
						showTarget = false;
						pendingCharge = false;
						return;
					}
				}
				break;
		}
		animate(id);
	}

	/**
	 * The skill-state groups match the rows of `skillIds`. Each group adds the value of its skill
	 * row to the base attack. For example, state 18 with row 7 at level 1 adds 5 + 5 = 10.
	 */
	public int getAttackPower()
	{
		int x = getState(0);
		if (x == 14 || x == 15 || x == 16 || x ==32)
		{
			return this.attack + computeValue(6);
		}
		else if (x == 17 || x == 18 || x == 19 || x ==33)
		{
			return this.attack + computeValue(7);
		}
		else if (x == 20 || x == 21 || x == 22 || x ==34)
		{
			return this.attack + computeValue(8);
		}
		else
		{
			return this.attack;
		}
	}
	public void showCriticalEffect()
	{
		game.startShake(1);
	}
	/**
	 * Forces unit 0 to state 0 and clears all hold, target and charge tracking.
	 */
	public void cancelAttack()
	{
		setState(0, 0, 0);
		holdingKey = false;
		keyReleased = false;
		hasTarget = false;
		holdStartTime = 0;
		isCharging = false;
		chargeStartTime = 0;
	}
	/**
	 * Hits are ignored during cooldown, in state 13, while invincible, or in states 1, 2 and 3.
	 * Every path returns false. On the death path, hp is clamped to 0 and state 3 is set.
	 */
	public boolean takeDamage(int amount)
	{
		if (cooldownTicks != 0 || getState(0) == 13 || game.sprites.invincible)
			return false;
		if (getState(0) == 1 || getState(0) == 2 || getState(0) == 3)
			return false;
		if (getState(0) != 30)
		{
			int window = 1000;
			// A lone first hit older than 1000 ms with no second one restarts the sequence.
			if (System.currentTimeMillis() - tapTime1 > window
					&& tapTime2 == 0)
			{


				tapTime1 = 0;
				tapTime2 = 0;
				tapTime3 = 0;
			}
			if (tapTime1 == 0)
			{
				tapTime1 = System.currentTimeMillis();
			}
			else if (tapTime2 == 0)
			{
				tapTime2 = System.currentTimeMillis();
				if (tapTime2 - tapTime1 > window)
				{
					tapTime1 = 0;
					tapTime2 = 0;
				}
			}
			else if (tapTime3 == 0)
			{
				tapTime3 = System.currentTimeMillis();
				if (tapTime3 - tapTime2 > window)
				{
					tapTime1 = 0;
					tapTime2 = 0;
					tapTime3 = 0;
				}
			}
			// Hits at 0, 400 and 900 ms have gaps of 400 and 500, both under 1000, so the hero
			// gets 100 cooldown ticks. The following `setState` replaces the state 1 set here.
			if (tapTime1 != 0 && tapTime2 != 0 && tapTime3 != 0
					&& tapTime2 - tapTime1 < window && tapTime3 - tapTime2 < window)
			{
				tapTime1 = 0;
				tapTime2 = 0;
				tapTime3 = 0;
				setState(0, 1, 0);
				cooldownTicks = 100;
			}
			// Action types 2 and 3 take the hit as state 27; every other type takes state 1.
			if (getActionType(0) == 2 || getActionType(0) == 3)
				setState(0, 27, 0);
			else
				setState(0, 1, 0);
		}
		holdingKey = false;
		keyReleased = false;
		hasTarget = false;
		holdStartTime = 0;
		// The compound `-=` narrows to `short`.
		hp -= amount;
		if (hp <= 0)
		{
			hp = 0;
			setDead();
			dead = true;
			return false;
		}
		return false;
	}

	public void setDead()
	{
		if (getState(0) != 3)
			setState(0, 3, 0);
	}
	/**
	 * When state 3 finishes, `GameView.state` becomes 5. While the attack key is held and the
	 * current attack's animation ends, the next attack in `attackKeys` starts.
	 */
	public void onAnimationEnd(int id)
	{
		int x = getState(id);
		if (id == 0)
		{
			if (x == 3)
			{
				GameView.state = 5;
				dead = false;
			}
			else if (holdingKey)
			{
				if (x == attackKeys[attackIndex] + 9)
				{
					// The pre-increment wraps past the last entry: index 3 becomes 4, which
					// exceeds 3, so it resets to 0.
					attackIndex = ++attackIndex > attackKeys.length - 1 ? (byte) 0 : attackIndex;
					if (attackKeys[attackIndex] == -1)
					{
						attackIndex = (byte) 0;
					}
					setState(id, attackKeys[attackIndex] + 9, 0);
				}
			}
		}
	}
	public void render(Graphics g, int id)
	{
		if (showTarget && id == 0)
		{
			// Converts world to screen coordinates by subtracting the camera offset.
			int centerX = getX(id) - ViewScroller.getCameraX();
			int centerY = getY(id) - ViewScroller.getCameraY() - 60;
			game.sprites.drawKeyIcon(g, centerX, centerY, 2);
		}
	}
	/**
	 * A positive code is a press and a negative code is the matching release; the absolute value
	 * selects the action. Codes 7, 8 and 12 reach `default` and do nothing.
	 */
	public void handleAction(int action)
	{
		if (disabled)
			return;
		switch (GameUtils.abs(action))
		{
			case 1: // Len
				if (action > 0)
				{
					// At a mode-0 door, the first up press confirms entry instead of starting a
					// charge.
					if (showTarget && !pendingCharge)
					{
						pendingCharge = true;
						break;
					}
					if (!isCharging && (getState(0) == 0 || getState(0) == 4))
						isCharging = true;
					// Stamped on every up press, even when charging did not start.
					chargeStartTime = System.currentTimeMillis();
				}
				else if (action < 0)
				{
					// A release under 300 ms from state 0 or 4 becomes state 5 with effect 301,
					// variant 0.
					if (System.currentTimeMillis() - chargeStartTime < 300 && (getState(0) == 0 || getState(0) == 4))
					{
						actionLocked = false;
						actionState = 0;
						setState(0, 5, 0);
						game.sprites.spawnEffect(301, 0, 0, getX(0), getY(0), isFacingLeft(0), 0, 0, 0);
					}
					else if (getState(0) == 7)
					{
						setState(0, 6, 0);
					}
					isCharging = false;
					chargeStartTime = 0;
				}
				break;
			case 2: // Mở khóa
				if (action > 0)
				{
					// Needs a door tile under the body and state 0 or 1 before switching to state
					// 26.
					if (ViewScroller.probeLowerMiddle(this,0, 0, 0, doorTileIds) && (getState(0) == 0 || getState(0) == 1))
					{
						setState(0, 26, 0);
					}
				}
				break;
			case 3: // Trai
				if (action > 0)
				{
					if (getState(0) == 0 || getState(0) == 4)
					{
						setFacingLeft(0, true);
						if (getState(0) != 4)
							setState(0, 4,0);
					}
					else if (getState(0) == 5 || getState(0) == 6 || getState(0) == 7 || getState(0) == 8)
					{
						setFacingLeft(0, true);
					}
				}
				else if (action < 0)
				{
					// The release stops walking only if the hero is still walking this way.
					// Releasing left while walking right changes nothing.
					if (getState(0) == 4 && isFacingLeft(0))
						setState(0, 0, 0);
				}
				break;
			case 4: // Phai
				if (action > 0)
				{
					if (getState(0) == 0 || getState(0) == 4)
					{
						setFacingLeft(0, false);
						if (getState(0) != 4)
							setState(0, 4, 0);
					}
					else if (getState(0) == 5 || getState(0) == 6 || getState(0) == 7 || getState(0) == 8)
					{
						setFacingLeft(0, false);
					}
				}
				else if (action < 0)
				{
					if (getState(0) == 4 && !isFacingLeft(0))
						setState(0, 0,0);
				}
				break;
			case 5: // Danh
				if (action > 0)
				{
					if (getState(0) == 0 || getState(0) == 4)
					{
						// Starts the chain at `attackKeys[0] + 9`, which is state 9.
						attackIndex = 0;
						setState(0, attackKeys[attackIndex] + 9, 0);
						holdingKey = true;
						holdStartTime = 0;
					}
					else if ((getState(0) == 5 || getState(0) == 6 || getState(0) == 7) && canAttack)
					{
						canAttack = false;
						setState(0, 28,  0);
					}
				}
				else if (action < 0)
				{
					holdStartTime = System.currentTimeMillis();
				}
				break;
			case 6: // Luân Công
				if (action > 0)
				{
					// The skill state comes from `skillIds` at the row's level, so levels 0 and 1
					// both play state 14. The cost is checked and then spent only when the hero
					// can act; the shortage message appears in any state.
					if (mp >= getCostValue(6))
					{
						if (getState(0) == 0 || getState(0) == 4)
						{
							setState(0, skillIds[0][skillTable[6][0]], 0);
							mp -= getCostValue(6);
						}
					}
					else
					{
						game.sprites.showMessage = true;
						game.sprites.message = "Nội khí thiếu";
					}
				}
				break;
			case 9: // Côn pháp
				if (action > 0)
				{
					if (mp >= getCostValue(8))
					{
						if (getState(0) == 0 || getState(0) == 4)
						{
							setState(0, skillIds[2][skillTable[8][0]], 0);
							mp -= getCostValue(8);
						}
					}
					else
					{
						game.sprites.showMessage = true;
						game.sprites.message = "Nội khí thiếu";
					}
				}
				break;
			case 10:
				if (action > 0)
				{
					// Holding this action keeps the hero in state 13, where `update` drains mp.
					// Releasing it returns the hero to idle.
					if (getState(0) == 0 || getState(0) == 4)
						setState(0, 13, 0);
				}
				else if (action < 0)
				{
					if (getState(0) == 13)
						setState(0, 0, 0);
				}
				break;
			case 11: // Liên hoàn cước
				if (action >0)
				{
					if (mp >= getCostValue(7))
					{
						if (getState(0) == 0 || getState(0) == 4)
						{
							setState(0, skillIds[1][skillTable[7][0]], 0);
							mp -= getCostValue(7);
						}
					}
					else
					{
						game.sprites.showMessage = true;
						game.sprites.message = "Nội khí thiếu";
					}
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Character literals are compared with the key code's character value. Keys '0', '1' and '3'
	 * send codes that `handleAction` ignores.
	 */
	public void onKeyPressed(int keyCode)
	{
		if (keyCode == GameUtils.KEY_2 || keyCode == GameUtils.ACTION_UP)
		{ 
			// UP 1
			handleAction(1);
		}
		else if (keyCode == GameUtils.KEY_8 || keyCode == GameUtils.ACTION_DOWN)
		{ 
			// DOWN 2
			handleAction(2);
		}
		else if (keyCode == GameUtils.KEY_4 || keyCode == GameUtils.ACTION_LEFT)
		{ 
			// LEFT 3
			handleAction(3);
		}
		else if (keyCode == GameUtils.KEY_6 || keyCode == GameUtils.ACTION_RIGHT)
		{
			// RIGHT 4
			handleAction(4);
		}
		else if (keyCode == GameUtils.KEY_5 || keyCode == GameUtils.ACTION_FIRE)
		{
			// FIRE 5
			handleAction(5);
		}
		else if (keyCode == '0') handleAction(12);
		else if (keyCode == '1') handleAction(7);
		else if (keyCode == '3') handleAction(8);
		else if (keyCode == '7') handleAction(9);
		else if (keyCode == '9') handleAction(10);
		else if (keyCode == '*') handleAction(11);
		else if (keyCode == '#') handleAction(6);


	}
	/**
	 * Mirrors `onKeyPressed` with negated codes, so each release pairs with its press.
	 */
	public void onKeyReleased(int keyCode)
	{
		if (keyCode == GameUtils.KEY_2 || keyCode == GameUtils.ACTION_UP)
		{ // UP
			handleAction(-1);
		}
		else if (keyCode == GameUtils.KEY_8 || keyCode == GameUtils.ACTION_DOWN)
		{ // DOWN
			handleAction(-2);
		}
		else if (keyCode == GameUtils.KEY_4 || keyCode == GameUtils.ACTION_LEFT)
		{ // LEFT
			handleAction(-3);
		}
		else if (keyCode == GameUtils.KEY_6 || keyCode == GameUtils.ACTION_RIGHT)
		{ // RIGHT
			handleAction(-4);
		}
		else if (keyCode == GameUtils.KEY_5 || keyCode == GameUtils.ACTION_FIRE)
		{ // FIRE
			handleAction(-5);
		}
		else if (keyCode == '0') handleAction(-12);
		else if (keyCode == '1') handleAction(-7);
		else if (keyCode == '3') handleAction(-8);
		else if (keyCode == '7') handleAction(-9);
		else if (keyCode == '9') handleAction(-10);
		else if (keyCode == '*') handleAction(-11);
		else if (keyCode == '#') handleAction(-6);
	}
	/**
	 * Clears the low 4 bits, flooring to a multiple of 16: 37 gives 32 and -5 gives -16.
	 */
	private static int alignDown(int x)
	{
		return x & ~0xF;
	}

	/**
	 * Arithmetic shift by 4: 37 gives tile 2.
	 */
	private int toTile(int value)
	{
		return value >> 4;
	}

	/**
	 * `subOffset` is where the body's bottom would sit inside its 16 px cell after this step. On
	 * ground tiles, vy is trimmed by that amount, so a bottom at 45 with vy 6 reaches 51, gives
	 * offset 3, and ends at 48. Slopes then add a height that depends on x within the cell. The
	 * result is 1 for ground, 2 for an up slope, 3 for a down slope, and 0 when nothing was found.
	 */
	public static int moveStep(Actor a, int id)
	{

		int subOffset = (a.getY(id) + a.getBodyOffsetY(id) + a.getBodyHeight(id) + a.getVelocityY(id)) & 0xF;

		// The probe side follows the direction of motion; with no horizontal motion, both lower
		// corners are tried.
		if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
				|| (a.getVelocityX(id) < 0 && ViewScroller.probeLowerLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds))
				|| (a.getVelocityX(id) > 0 && ViewScroller.probeLowerRightEdge(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds))
				|| (a.getVelocityX(id) == 0 && (ViewScroller.probeLowerLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
				|| ViewScroller.probeLowerRightEdge(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds))))
		{
			a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (a.getVelocityY(id) - subOffset));
			return 1;
		}

		if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), slopeUpTileIds))
		{
			int subX = (a.getX(id) + a.getVelocityX(id)) & 0xF;
			int delta = GameCanvas.cellSize - subX;
			a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (a.getVelocityY(id) - subOffset + delta));
			return 2;
		}

		if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), slopeDownTileIds))
		{
			int subX = (a.getX(id) + a.getVelocityX(id)) & 0xF;
			int delta = subX;
			a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (a.getVelocityY(id) - subOffset + delta));
			return 3;
		}

		return 0;
	}

	/**
	 * The hero is probed 8 px in each of four directions for slopes. Returns true when only a
	 * slope velocity was set, which makes `update` skip its normal passes; returns false after any
	 * snap or when no slope is near.
	 */
	public static boolean resolveCollision(Actor a, int id)
	{
		int collisionHeight = a.getY(id) + a.getBodyOffsetY(id) + a.getBodyHeight(id);
		int detectOffset = 8;
		if (ViewScroller.probeLowerMiddle(a, id, 0, -detectOffset, slopeUpTileIds)
				|| ViewScroller.probeLowerMiddle(a, id, 0, detectOffset, slopeUpTileIds)
				|| ViewScroller.probeLowerMiddle(a, id, -detectOffset, 0, slopeUpTileIds)
				|| ViewScroller.probeLowerMiddle(a, id, detectOffset, 0, slopeUpTileIds))
		{

			// On an up slope, vy is set to -vx, so moving right by 3 rises 3.
			a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (-a.getVelocityX(id)));

			if (a.getVelocityX(id) < 0)
			{
				if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
				{

					// Leaving the slope leftward onto floor drops the bottom to the cell boundary
					// below.
					int tileBottom = alignDown(collisionHeight + a.getVelocityY(id));
					a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (tileBottom - collisionHeight));
					return false;
				}
			}
			else if (a.getVelocityX(id) > 0)
			{
				if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), wallTileIds)
						&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id) + GameCanvas.cellSize / 2, floorTileIds))
				{

					int tileTop = alignDown(collisionHeight + a.getVelocityY(id) + GameCanvas.cellSize);
					a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (tileTop - collisionHeight));
					return false;
				}
			}

			return true;
		}

		if (ViewScroller.probeLowerMiddle(a, id, 0, -detectOffset, slopeDownTileIds)
				|| ViewScroller

						.probeLowerMiddle(a, id, 0, detectOffset, slopeDownTileIds)
				|| ViewScroller.probeLowerMiddle(a, id, -detectOffset, 0, slopeDownTileIds)
				|| ViewScroller.probeLowerMiddle(a, id, detectOffset, 0, slopeDownTileIds))
		{

			// On a down slope, vy equals vx, so moving right by 3 descends 3.
			a.setVelocity(id, (byte) a.getVelocityX(id), (byte) a.getVelocityX(id));

			if (a.getVelocityX(id) < 0)
			{
				if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), wallTileIds)
						&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id) + GameCanvas.cellSize / 2, floorTileIds))
				{

					int tileTop = alignDown(collisionHeight + a.getVelocityY(id) + GameCanvas.cellSize);
					a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (tileTop - collisionHeight));
					return false;
				}
			}
			else if (a.getVelocityX(id) > 0)
			{

				if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
				{

					int tileBottom = alignDown(collisionHeight + a.getVelocityY(id));
					a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (tileBottom - collisionHeight));
					return false;
				}
			}

			return true;
		}

		// Next to a wall with ground one cell down and a slope nearby, y is moved one cell down
		// and floored to a boundary. This changes the position directly, not the velocity.
		if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), wallTileIds))
		{

			if ((ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) + GameCanvas.cellSize, a.getVelocityY(id), slopeUpTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) - GameCanvas.cellSize, a.getVelocityY(id), slopeDownTileIds))
					&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id) + GameCanvas.cellSize, ladderTileIds))
			{

				int offset = a.getY(id) + GameCanvas.cellSize;
				a.setPosition(id, a.getX(id), alignDown(offset));
			}
			else if ((ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) - GameCanvas.cellSize, a.getVelocityY(id) + GameCanvas.cellSize, slopeUpTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) - (2 * GameCanvas.cellSize), a.getVelocityY(id) + GameCanvas.cellSize, slopeUpTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) - (3 * GameCanvas.cellSize), a.getVelocityY(id) + GameCanvas.cellSize, slopeUpTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) + GameCanvas.cellSize, a.getVelocityY(id) + GameCanvas.cellSize, slopeDownTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) + (2 * GameCanvas.cellSize), a.getVelocityY(id) + GameCanvas.cellSize, slopeDownTileIds)
					|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) + (3 * GameCanvas.cellSize), a.getVelocityY(id) + GameCanvas.cellSize, slopeDownTileIds))
					&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id) + GameCanvas.cellSize, ladderTileIds))
			{

				int offset = a.getY(id) + GameCanvas.cellSize;
				a.setPosition(id, a.getX(id), alignDown(offset));
			}
		}
		else
		{
			// A y that is off the grid while floor lies ahead beside a slope is floored back onto
			// the grid.
			if (alignDown(a.getY(id)) != a.getY(id)
					&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
			{
				if (ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) - GameCanvas.cellSize, a.getVelocityY(id), slopeTileIds)
						|| ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id) + GameCanvas.cellSize, a.getVelocityY(id), slopeTileIds))
				{

					int offset = a.getY(id);
					a.setPosition(id, a.getX(id), alignDown(offset));
				}
			}
		}

		return false;
	}

	/**
	 * Returns 1 when falling onto ground, 2 when rising into a ceiling, and 3 when standing still
	 * with nothing under any lower probe. The middle probe must match together with a corner
	 * probe, so a single corner touch is not a landing or a ceiling.
	 */
	public static int resolveVertical(Actor a, int id)
	{

		int vy = a.getVelocityY(id);
		if (vy > 0)
		{
			if ((ViewScroller.probeLowerLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
					&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds))
					|| (ViewScroller.probeLowerRightEdge(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
					&& ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)))
			{

				int yBottom = a.getY(id) + a.getBodyOffsetY(id) + a.getBodyHeight(id) + a.getVelocityY(id);
				int subOffset = yBottom & 0xF;
				a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (a.getVelocityY(id) - subOffset));
				return 1;
			}
		}
		else if (vy < 0)
		{
			if ((ViewScroller.probeUpperLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeUpperMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
					|| (ViewScroller.probeUpperRight(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeUpperMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)))
			{

				int yTop = a.getY(id) + a.getBodyOffsetY(id) + a.getVelocityY(id);
				int subOffset = yTop & 0xF;
				// Rising, vy becomes cellSize - offset + vy. With cellSize at 16, a top at 35 with
				// vy -5 reaches 30, gives offset 14, and becomes vy -3, stopping at 32.
				a.setVelocity(id, (byte) a.getVelocityX(id), (byte) (GameCanvas.cellSize - subOffset + a.getVelocityY(id)));
				return 2;
			}
		}
		else
		{
			if (vy == 0)
			{
				if (!ViewScroller.probeLowerLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
						&& !ViewScroller.probeLowerMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds)
						&& !ViewScroller.probeLowerRightEdge(a, id, a.getVelocityX(id), a.getVelocityY(id), ladderTileIds))
				{
					return 3;
				}
			}
		}

		return 0;
	}

	/**
	 * Returns 1 when blocked on the right and 2 when blocked on the left, after trimming vx;
	 * returns 0 otherwise.
	 */
	public static int resolveHorizontal(Actor a, int id)
	{
		int vx = a.getVelocityX(id);
		if (vx > 0)
		{
			if ((ViewScroller.probeLowerRightEdge(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeLowerRight(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
					|| (ViewScroller.probeUpperRight(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeRightMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
					|| (ViewScroller.probeLowerRight(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeRightMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)))
			{
				// The +1 makes the right edge stop one pixel before the cell boundary. A right
				// edge at 40 with vx 10 gives 51, offset 3 and vx 7, ending at 47.
				int xRight = a.getX(id) + a.getBodyOffsetX(id) + a.getBodyWidth(id) + a.getVelocityX(id) + 1;
				int subOffset = xRight & 0xF;
				a.setVelocity(id, (byte) (a.getVelocityX(id) - subOffset), (byte) a.getVelocityY(id));
				return 1;
			}
		}
		else if (vx < 0)
		{
			if ((ViewScroller.probeLowerLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeLowerCenter(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
					|| (ViewScroller.probeUpperLeft(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeLeftMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds))
					|| (ViewScroller.probeLowerCenter(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)
					&& ViewScroller.probeLeftMiddle(a, id, a.getVelocityX(id), a.getVelocityY(id), floorTileIds)))
			{
				int xLeft = a.getX(id) + a.getBodyOffsetX(id) + a.getVelocityX(id);
				int subOffset = xLeft & 0xF;
				// With cellSize at 16, a left edge at 37 with vx -8 gives 29, offset 13 and vx -5,
				// ending at 32.
				a.setVelocity(id, (byte) (GameCanvas.cellSize - subOffset + a.getVelocityX(id)), (byte) (a.getVelocityY(id)));
				return 2;
			}
		}

		return 0;
	}

	/**
	 * On landing, a hero marked dead goes to state 3. Otherwise it enters state 8 and spawns
	 * effect 301, variant 1, at the position after this step's velocity.
	 */
	private void finishAttack(int id)
	{
		if (dead)
			setState(id, 3, 0);
		else
		{
			setState(id, 8, 0);
			game.sprites.spawnEffect(301, 0, 1, getX(0) + getVelocityX(0), getY(0) + getVelocityY(0), isFacingLeft(0), 0, 0, 0);
		}
		holdStartTime = 0;
		isCharging = false;
	}

	/**
	 * Starts state 6 when ground is lost, except in death state 3 and the twelve skill states,
	 * which keep playing in the air.
	 */
	private void cancelIfNotAttacking(int id)
	{
		int x = getState(id);
		if (x != 3 && x != 14 && x != 15 && x != 16
				&& x != 17 && x != 18 && x != 19
				&& x != 20 && x != 21 && x != 22
				&& x != 32 && x != 33 && x != 34)
		{
			setState(id, 6, 0);
			holdStartTime = 0;
			isCharging = false;
		}
	}
	/**
	 * Maps states to collision paths in `update`: 2 resolves horizontally and vertically without
	 * slopes, 3 waits for landing, and 6 resolves only horizontally. The values 0, 1, 4 and 5 take
	 * the normal path, including skill states 14 to 16 and 32, which fall to `default`.
	 */
	private int getActionType(int id)
	{
		switch (getState(id))
		{
			case 4: // walk
				return 1;
			case 2:
				return 5;
			case 6:
			case 27:
			case 31:
				return 3;
			case 5:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 28:
			case 17:
			case 18:
			case 19:
			case 33:
			case 20:
			case 21:
			case 22:
			case 34:
			case 30:
				return 2;
			case 8:
			case 0: // idle
				return 0;
			case 26:
				return 6;
			default:
				return 4;
		}
	}
	/**
	 * Returns 1 on frames 30 or 110 of states 17 to 19 and 33. State 34 returns 1 on frame 30 and
	 * 2 on every other frame. All other states return 0.
	 */
	public int getAttackType()
	{
		int cd = 0;
		switch (getState(0))
		{
			case 17:
			case 18:
			case 19:
			case 33:
				if (getFrame(0) == 30 || getFrame(0) == 110)
					cd = 1;
				break;
			case 34:
				if (getFrame(0) == 30)
					cd = 1;
				else
					cd = 2;
				break;
		}
		return cd;
	}
	/**
	 * True for the twelve skill states, the same set `getAttackPower` groups and
	 * `cancelIfNotAttacking` exempts.
	 */
	public boolean isAttacking()
	{
		int x = getState(0);
		if (x == 14 || x == 15 || x == 16
				|| x == 17 || x == 18 || x == 19
				|| x == 20 || x == 21 || x == 22
				|| x == 32 || x == 33 || x == 34)
			return true;
		return false;
	}
}
