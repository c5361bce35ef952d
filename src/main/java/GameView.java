/*
 * Runs the play screen: it loads a scene's map text and optional script, ticks the actor
 * containers, effects and hero, moves the camera, and draws the world, HUD, floating numbers,
 * cutscene and the achievement and game-over panels. The scene is named from the statics sceneId
 * and conditions, and the hero is placed at doorId. Scene, map and script loads asked while a tick
 * runs are queued through inTick and the pending fields. They run after the tick in the order
 * scene, map, script. Keys go first to the cutscene, then to an open panel, then to the hero.
 * Returning to the menu goes through GameCanvas.setState.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.gfx.sprite.SpriteSheet;
import engine.res.io.DataStream;
import engine.res.io.ResourceLoader;
import engine.ui.text.Canvas;
import engine.world.Actor;
import engine.world.TileMap;

public class GameView {
	/**
	 * Each entry is a title and its body text.
	 */
	public static String[][] helpItems = {
		{ "Di chuyển", "Phím 4 và 6 (hoặc trái, phải) để đi. Phím 2 (hoặc lên) để nhảy, giữ phím để nhảy cao. "
				+ "Phím 8 (hoặc xuống) khi đứng trên ô cửa để mở cửa. Khi hiện biểu tượng phím 2 trên đầu, nhấn 2 để vào cửa." },
		{ "Chiến đấu", "Phím 5 (hoặc phím giữa) để đánh, giữ phím để đánh liên hoàn; nhấn 5 khi đang nhảy để đánh trên không. "
				+ "Phím 9 để đỡ đòn, đỡ đòn tốn nội khí. Tuyệt chiêu: phím # Luân Công, phím 7 Côn pháp, phím * Liên hoàn cước, mỗi chiêu tốn nội khí." },
		{ "Đoạn phim", "Khi xem tranh, nhấn phím 0 để xem tiếp. Khi đọc hội thoại, phím 5 hoặc 8 sang trang, phím 2 trang trước, "
				+ "phím mềm phải để bỏ qua. Khi hiện biểu tượng phím trên đầu nhân vật, nhấn đúng phím đó." },
	};
	/**
	 * When set, enter starts a new game: the hero is reset and play begins at scene 1, door 0,
	 * condition 0.
	 */
	public static boolean sceneChanged = false;
	public static byte sceneId = 1;
	public static byte doorId = 0;
	/**
	 * Picks the script variant of a scene: scene 7 with conditions 2 plays s07_2.
	 */
	public static byte conditions = 0;
	// 0 play, 4 achievement shown, 5 game over
	public static byte state = 0;

	static final String KEY_CHARS = "0123456789*#";
	static final String TILE_CHARS = ".#^=/\\";
	/**
	 * A row character at position k of TILE_CHARS becomes TILE_IDS[k]: '#' gives 1 and '/' gives
	 * 10; any character not listed gives 0.
	 */
	static final byte[] TILE_IDS = { 0, 1, 2, 3, 10, 11 };
	static final int KEY_FRAME = 0;
	/**
	 * The key icon is a KEY_SIZE square drawn from frame KEY_FRAME of uiSprites.
	 */
	static final int KEY_SIZE = 16;

	GameCanvas game;
	public Image uiImages;
	public SpriteSheet uiSprites;
	public boolean paymentRequested = false;
	public String headerText = "";
	public String footerText = "";
	/**
	 * Enemy slot the camera follows while a script runs; -1 for none.
	 */
	public byte targetIndex = -1;
	public boolean showMessage = false;
	public String message = "";
	/**
	 * Ticks the current message has been shown; it closes after 30.
	 */
	public int messageTimer = 0;
	public byte storyStep = 0;
	public byte storyFlag = 0;
	public byte stageFlag = 0;
	public int[] flags = new int[8];
	public int[] bonusFlags = new int[4];
	public boolean invincible = false;
	public int freezeTimer = 0;
	public int tickCount = 0;
	public int endFlag = 0;
	public int activeEvent = -1;
	public AttackHandler effects;
	public CutsceneRunner cutscene;

	// floating damage numbers (screen positions)
	int[] numberX = new int[5];
	int[] numberY = new int[5];
	int[] numberValue = new int[5];
	byte[] numberKind = new byte[5];
	byte[] numberTimer = new byte[5];

	// a scene change asked during a tick is applied at its end
	boolean inTick = false;
	/**
	 * loadScene was asked during a tick.
	 */
	boolean pendingScene = false;
	String pendingMap = null;
	String pendingScript = null;

	public GameView(GameCanvas game) {
		this.game = game;
		effects = new AttackHandler(true, game);
		effects.initUnits(40, (byte) 0);
		cutscene = new CutsceneRunner(game);
	}

	public void enter() {
		// Closes any achievement or game-over panel.
		state = 0;
		endFlag = 0;
		if (sceneChanged) {
			sceneChanged = false;
			game.hero.reset();
			sceneId = 1;
			doorId = 0;
			conditions = 0;
			storyStep = 0;
			storyFlag = 0;
			stageFlag = 0;
		} else if (paymentRequested) {
			paymentRequested = false;
			game.hero.reset();
			game.hero.load();
		}
		loadScene();
	}

	public void loadScene() {
		// A scene change asked mid-tick waits until update finishes the tick.
		if (inTick) {
			pendingScene = true;
			return;
		}
		// Scene 7 gives "s07" and 12 gives "s12"; the script is then s07_<conditions>.
		String name = (sceneId < 10 ? "s0" : "s") + sceneId;
		// Stops the running script first so none of its commands act on the new map.
		cutscene.engine.stop();
		cutscene.reset();
		game.hero.disabled = false;
		loadMap(name);
		loadScript(name + "_" + conditions);
		// Saves on every scene load, so entering a scene is the save point.
		game.hero.save();
	}

	/*
	 * Map text /map/<name>.txt, one item a line, tokens separated by spaces ('#' lines skipped):
	 * size <cols> <rows>
	 * r <cols tile chars>                 (a row, top to bottom: . air, # floor, ^ hazard, = door floor, / \ slopes)
	 * door <col> <row> <wCells> <hCells> <mode> <targetScene> <targetDoor>
	 * a <enemy|tile|item> <x> <y> <type> <dir> <param> <variant> <state> <id>
	 */
	public void loadMap(String name) {
		if (inTick) {
			pendingMap = name;
			return;
		}
		// Every instance is dropped; targetIndex is reset because old slot numbers mean nothing in
		// the new map.
		game.enemies.clear();
		game.tiles.clear();
		game.items.clear();
		effects.clear();
		targetIndex = -1;
		try {
			// The tileset is loaded once and kept for all maps.
			if (TileMap.tileset == null)
				TileMap.tileset = ResourceLoader.loadImage("/img/tiles.png");
			DataStream ds = new DataStream("/map/" + name + ".txt");
			String line;
			int row = 0;
			while ((line = ds.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				// t[0] is the keyword; split never yields empty tokens.
				String[] t = split(line);
				if (t[0].equals("size")) {
					// Builds a new board for each map, sized in cells.
					game.board = new ViewScroller(Integer.parseInt(t[1]), Integer.parseInt(t[2]), GameCanvas.cellSize, false, game);
				} else if (t[0].equals("r")) {
					for (int c = 0; c < t[1].length(); c++) {
						int k = TILE_CHARS.indexOf(t[1].charAt(c));
						TileMap.markTile(row, c, k < 0 ? 0 : TILE_IDS[k]);
					}
					// Each "r" line fills the next row, so rows must be listed top to bottom.
					row++;
				} else if (t[0].equals("door")) {
					// Cells become pixels: a door at column 3, row 5, 2 by 3 cells becomes x 48, y
					// 80, 32 by 48.
					TileMap.addDoor(Integer.parseInt(t[1]) * GameCanvas.cellSize, Integer.parseInt(t[2]) * GameCanvas.cellSize,
							Integer.parseInt(t[3]) * GameCanvas.cellSize, Integer.parseInt(t[4]) * GameCanvas.cellSize,
							Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[7]));
				} else if (t[0].equals("a")) {
					// Any kind other than "enemy" or "tile" goes to the items.
					Actor layer = game.items;
					if (t[1].equals("enemy"))
						layer = game.enemies;
					else if (t[1].equals("tile"))
						layer = game.tiles;
					// Fields map as x t[2], y t[3], type t[4], dir t[5], param t[6], variant t[7],
					// state t[8], id t[9].
					layer.spawnActor(Integer.parseInt(t[2]), Integer.parseInt(t[3]), (short) Integer.parseInt(t[4]),
							(byte) Integer.parseInt(t[5]), (byte) 0, false, "", (byte) Integer.parseInt(t[6]),
							(byte) Integer.parseInt(t[7]), (byte) Integer.parseInt(t[8]), (short) Integer.parseInt(t[9]));
				}
			}
			ds.close();
		} catch (Exception e) {
			// An error ends reading at that line; what was read so far stays, and binding and
			// respawn below still run.
			e.printStackTrace();
		}
		game.board.bind(game.tiles, game.enemies, game.items);
		game.enemies.clearAttributes();
		// Places the hero at the door picked by doorId.
		respawnAt(doorId);
	}

	public void loadScript(String name) {
		if (inTick) {
			pendingScript = name;
			return;
		}
		String path = "/script/" + name + ".txt";
		// Only checks that the script exists; a scene with no script for the current conditions
		// just plays none.
		InputStream in = getClass().getResourceAsStream(path);
		if (in != null) {
			try {
				// The probe stream is closed here; playScript opens the path again itself.
				in.close();
			} catch (Exception e) {
			}
			cutscene.playScript(path);
		}
	}

	/**
	 * Splits on spaces only; runs of spaces yield no empty tokens, and tabs stay inside tokens.
	 */
	private static String[] split(String line) {
		Vector v = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) == ' ')
				i++;
			int j = i;
			while (j < n && line.charAt(j) != ' ')
				j++;
			if (j > i)
				v.addElement(line.substring(i, j));
			i = j;
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	// hero's feet at the bottom centre of the door, camera centred on him
	public void respawnAt(int door) {
		short[] d = TileMap.getDoorInfo((byte) door);
		SkillSystem h = game.hero;
		// The door array holds x, y, width and height; a door at 48, 80 of 32 by 48 puts the feet
		// at 64, 128.
		h.setPosition(0, d[0] + d[2] / 2, d[1] + d[3]);
		// The camera's top-left is placed so the middle of the hero's body sits at the screen
		// centre.
		TileMap.setPosition(h.getX(0) - GameCanvas.screenWidth / 2,
				h.getY(0) + h.getBodyOffsetY(0) + h.getBodyHeight(0) / 2 - GameCanvas.screenHeight / 2);
		TileMap.scrollX(0);
		TileMap.scrollY(0);
		TileMap.applyScroll();
	}

	public void update() {
		if (state != 0)
			return;
		// From here on, loads asked by ticking code are queued instead of run.
		inTick = true;
		game.enemies.updateAll();
		game.enemies.tick();
		game.tiles.tick();
		game.items.tick();
		effects.tick();
		game.hero.tick();
		// Margins handed to followTarget; a 240 by 320 screen gives 80, 80, 80 and 160.
		int rx = GameCanvas.screenWidth / 3;
		int ry = GameCanvas.screenHeight / 4;
		// while a script runs the camera is its own (cmd 10, 40) or on its target (cmd 60)
		if (!CutsceneRunner.active) {
			targetIndex = -1;
			game.board.followTarget(0, 0, rx, ry, rx, ry * 2);
			ViewScroller.keepInsideView(game.hero, 0);
		} else if (targetIndex >= 0 && game.enemies.isUsed(targetIndex)) {
			game.board.followTarget(1, targetIndex, rx, ry, rx, ry * 2);
		}
		tickCount++;
		if (showMessage && ++messageTimer > 30) {
			showMessage = false;
			message = "";
			messageTimer = 0;
		}
		// Floating numbers rise 2 pixels each tick over their 12 ticks, 24 pixels in all.
		for (int k = 0; k < numberTimer.length; k++) {
			if (numberTimer[k] > 0) {
				numberTimer[k]--;
				numberY[k] -= 2;
			}
		}
		// Cleared first so the queued loads below run now instead of queuing again.
		inTick = false;
		if (pendingScene) {
			pendingScene = false;
			// A scene load loads its own map and script, so those queued requests are dropped.
			pendingMap = null;
			pendingScript = null;
			loadScene();
		}
		if (pendingMap != null) {
			String m = pendingMap;
			pendingMap = null;
			loadMap(m);
		}
		if (pendingScript != null) {
			String s = pendingScript;
			pendingScript = null;
			loadScript(s);
		}
		if (endFlag != 0)
			GameCanvas.setState((byte) 2);
	}

	// type 1: the box of enemy instance id into the board's follow bounds (type 0 is the hero's, in ViewScroller)
	public void loadBounds(int type, int id) {
		if (type == 1) {
			EnemyAi a = game.enemies;
			ViewScroller b = game.board;
			b.left = a.getX(id) + a.getBodyOffsetX(id) - TileMap.getCameraX();
			b.top = a.getY(id) + a.getBodyOffsetY(id) - TileMap.getCameraY();
			b.width = a.getBodyWidth(id);
			b.height = a.getBodyHeight(id);
			b.rangeX = GameUtils.abs(a.getVelocityX(id)) == 0 ? b.defaultRange : (byte) GameUtils.abs(a.getVelocityX(id));
			b.rangeY = GameUtils.abs(a.getVelocityY(id)) == 0 ? b.defaultRange : (byte) GameUtils.abs(a.getVelocityY(id));
		}
	}

	public void spawnEffect(int type, int state, int variant, int x, int y, boolean flip, int vx, int vy, int damage) {
		// Returns -1 when all 40 effect slots are used; the effect is then not made and no move is
		// set.
		int i = effects.spawnActor(x, y, (short) type, (byte) (flip ? 1 : 0), (byte) 0, false, "", (byte) damage,
				(byte) variant, (byte) state, (short) -1);
		if (i >= 0)
			effects.setMove(i, vx, vy);
	}

	public void collectItem(int kind) {
		// Kind 0 refills health and kind 1 refills inner energy; other kinds do nothing.
		if (kind == 0)
			game.hero.hp = game.hero.maxHp;
		else if (kind == 1)
			game.hero.mp = game.hero.maxMp;
	}

	public void showDamageNumber(int x, int y, int kind, int value) {
		// Picks the slot with the lowest timer: a free one (0) if any, else the one nearest
		// expiry, the lowest index on ties.
		int k = 0;
		for (int j = 0; j < numberTimer.length; j++) {
			if (numberTimer[j] < numberTimer[k])
				k = j;
		}
		numberX[k] = x;
		numberY[k] = y;
		numberKind[k] = (byte) kind;
		numberValue[k] = value;
		// Shown for 12 ticks.
		numberTimer[k] = 12;
	}

	// plays /script/t<textIndex>.txt: a one-dialog script (its fade is in the file)
	public void startDialog(int fade, int textIndex) {
		// Goes through loadScript, so it is queued like any script load when asked mid-tick.
		loadScript("t" + textIndex);
	}

	// while a hero skill runs, enemy shots inside his attack box are destroyed
	public void updateHeroAttack() {
		SkillSystem h = game.hero;
		int ax = h.getX(0) + h.getAttackOffsetX(0);
		int ay = h.getY(0) + h.getAttackOffsetY(0);
		byte aw = h.getAttackWidth(0);
		byte ah = h.getAttackHeight(0);
		// A zero width or height means this frame has no attack box.
		if (aw == 0 || ah == 0)
			return;
		for (int i = 0; i < effects.getCount(); i++) {
			if (effects.isUsed(i)) {
				short t = effects.getType(i);
				// Only effect types 102, 103 and 106 are cut; each effect is tested as a 1 by 1
				// point at its position.
				if ((t == 102 || t == 103 || t == 106)
						&& GameUtils.rectsIntersect(ax, ay, aw, ah, effects.getX(i), effects.getY(i), 1, 1))
					effects.setRemoved(i, true);
			}
		}
	}

	public void paint(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		// The shake offset stays on the Graphics for the whole frame, so the HUD and panels shake
		// too.
		game.shakeScreen(g);
		// Clip and fill reach 4 pixels past the screen so a shake of up to 3 pixels leaves no
		// unpainted edge.
		g.setClip(-4, -4, w + 8, h + 8);
		g.setColor(0x101820);
		g.fillRect(-4, -4, w + 8, h + 8);
		game.board.draw(g);
		// Draw order: the three board layers, then effects, then the hero.
		for (int k = 0; k < 3; k++)
			drawActors(g, game.board.getLayer(k));
		drawActors(g, effects);
		drawActors(g, game.hero);
		game.hero.render(g, 0);

		// HUD
		g.setClip(0, 0, w, h);
		drawBar(g, 4, 4, game.hero.hp, game.hero.maxHp, 0xD02828);
		drawBar(g, 4, 12, game.hero.mp, game.hero.maxMp, 0x2850D0);
		Canvas.drawText(g, String.valueOf(game.hero.score), w - 4, 2, 0xFFE080, 0, Graphics.TOP | Graphics.RIGHT);
		if (headerText != null && headerText.length() > 0)
			Canvas.drawText(g, headerText, w / 2, 20, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		if (footerText != null && footerText.length() > 0)
			Canvas.drawText(g, footerText, w / 2, h - 2, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
		if (showMessage) {
			// Panel width is the message width plus 20 pixels of padding.
			int mw = GameCanvas.font.stringWidth(message) + 20;
			drawPanel(g, (w - mw) / 2, 40, mw, GameCanvas.font.getHeight() + 10);
			Canvas.drawText(g, message, w / 2, 45, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		}
		for (int k = 0; k < numberTimer.length; k++) {
			if (numberTimer[k] > 0) {
				// Kind 1 is drawn with "!" in yellow with a red outline; other kinds are plain
				// white.
				if (numberKind[k] == 1)
					Canvas.drawText(g, numberValue[k] + "!", numberX[k], numberY[k], 0xFFD020, 0xC00000, Graphics.BOTTOM | Graphics.HCENTER);
				else
					Canvas.drawText(g, String.valueOf(numberValue[k]), numberX[k], numberY[k], 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		// The cutscene is drawn over the HUD but under the panels below.
		cutscene.render(g);

		g.setClip(0, 0, w, h);
		int lh = GameCanvas.font.getHeight();
		// lastAchievement indexes achievementNames (title, description) and achievementData, whose
		// entry 1 is the points.
		if (state == 4) {
			SkillSystem hero = game.hero;
			drawPanel(g, 10, h / 2 - 2 * lh - 10, w - 20, 4 * lh + 20);
			Canvas.drawText(g, "Thành tựu: " + hero.achievementNames[hero.lastAchievement][0], w / 2, h / 2 - 2 * lh, 0xFFE080, 0, Graphics.TOP | Graphics.HCENTER);
			Canvas.drawText(g, hero.achievementNames[hero.lastAchievement][1], w / 2, h / 2 - lh, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
			Canvas.drawText(g, "+" + hero.achievementData[hero.lastAchievement][1] + " điểm", w / 2, h / 2, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
			Canvas.drawText(g, "Nhấn phím bất kỳ", w / 2, h / 2 + lh, 0xC0C0C0, 0, Graphics.TOP | Graphics.HCENTER);
		} else if (state == 5) {
			drawPanel(g, 20, h / 2 - lh - 10, w - 40, 2 * lh + 20);
			Canvas.drawText(g, "Bạn đã thua", w / 2, h / 2 - lh, 0xFF4040, 0, Graphics.TOP | Graphics.HCENTER);
			Canvas.drawText(g, "Nhấn phím bất kỳ", w / 2, h / 2, 0xC0C0C0, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// each used instance at its image position less the camera, mirrored when facing left
	private void drawActors(Graphics g, Actor a) {
		for (int i = 0; i < a.getCount(); i++) {
			if (a.isUsed(i)) {
				Image img = a.getImage(i);
				if (img != null)
					GameUtils.drawTransformed(img, g, a.isFacingLeft(i) ? 2 : 0, a.getImageX(i) - TileMap.getCameraX(),
							a.getImageY(i) - TileMap.getCameraY());
			}
		}
	}

	private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0);
		// An 82 by 6 frame; the fill below runs inside it at up to 80 pixels, its width from
		// GameUtils.proportion.
		g.fillRect(x, y, 82, 6);
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, 81, 5);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, GameUtils.proportion(value, max, 80), 4);
	}

	public void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x10141C);
		g.fillRect(x, y, w, h);
		g.setColor(0x806030);
		// Two borders: the outer on the edge and an inner one inset by 2 pixels.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xD0A850);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	// key 0..9 digits, 10 '*', 11 '#'; (x, y) is the centre of the icon
	public void drawKeyIcon(Graphics g, int x, int y, int key) {
		// Needs uiSprites, which this class never assigns, to be set first.
		uiSprites.drawFrame(g, KEY_FRAME, null, x - KEY_SIZE / 2, y - KEY_SIZE / 2);
		// Key 10 shows '*' and 11 shows '#'; the text's top is half a font height above the
		// centre.
		Canvas.drawText(g, String.valueOf(KEY_CHARS.charAt(key)), x, y - GameCanvas.font.getHeight() / 2, 0xFFFFFF, 0,
				Graphics.TOP | Graphics.HCENTER);
	}

	public void keyPressed(int key) {
		// A key the cutscene takes goes nowhere else.
		if (cutscene.handleInput(key))
			return;
		if (state == 4) {
			state = 0;
			// Closing an achievement resumes play and saves.
			game.hero.save();
		} else if (state == 5) {
			GameCanvas.setState((byte) 2);
		} else {
			game.hero.onKeyPressed(key);
		}
	}

	public void keyReleased(int key) {
		// Releases always reach the hero, even during a cutscene or a panel.
		game.hero.onKeyReleased(key);
	}
}
