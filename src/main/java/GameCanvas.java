/*
 * Sets up the screen size, font, random source and the game's fixed-size actor containers, then
 * drives a menu state (2) and a gameplay state (3). A state asked for through the static setState
 * is held in a volatile byte and applied at the start of the next update, so a switch asked during
 * a tick takes effect between ticks. update then advances the GameView during play and keeps a
 * looping MIDI track in step with musicOn and whether the canvas is shown. paint and key events go
 * to the menu or the GameView by the current state. Music start and stop run under musicLock,
 * which update and hideNotify share.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import engine.world.TileMap;

public class GameCanvas extends GameUtils {
	public static Random random;
	/**
	 * Pixels per map cell; GameView turns door cell coordinates and sizes into pixels with it.
	 */
	public static final int cellSize = 16;
	public static int screenWidth;
	public static int screenHeight;
	public static Font font;
	public static boolean musicOn = false;
	public static String midFileName;
	public static String[] dataStrings = { "Thiếu Lâm Anh Hùng", "wap.games.example" };

	private static final String[] softKeyLabels = { "Chọn", "Trở về", "Mở", "Tắt", "Bỏ qua", "Thoát", "Thay đổi" };
	/**
	 * 0 means no request is pending; any other value is applied and cleared by the next update.
	 */
	private static volatile byte nextState = 0;

	public GameView sprites;
	public SkillSystem hero;
	public EnemyAi enemies;
	public MapController tiles;
	public ItemPickupHandler items;
	public ViewScroller board;
	public GameMenuScreen menu;
	public engine.ui.text.Canvas gameFont;
	public Image background;
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public boolean hasExtras = false;
	public String infoText = "Thiếu Lâm Anh Hùng, phiên bản 1.0. Vào vai một đệ tử Thiếu Lâm, "
			+ "bạn vượt qua từng màn, đánh bại bọn cướp biển, ninja và tên trùm của chúng. "
			+ "Cách chơi: phím 4 và 6 để đi sang trái, phải; phím 2 để nhảy, giữ lâu rồi thả để nhảy cao; "
			+ "phím 8 để mở cửa; phím 5 để đánh, giữ phím để đánh liên hoàn, đánh được cả khi đang nhảy; "
			+ "phím 9 để đỡ đòn, tốn nội khí. Tuyệt chiêu: phím # Luân Công, phím 7 Côn pháp, "
			+ "phím * Liên hoàn cước, mỗi chiêu tốn nội khí. Máu và nội khí tự hồi dần, "
			+ "bình thuốc trên đường và trong các hũ giúp hồi nhanh hơn. "
			+ "Cẩn thận bẫy chông và những ô nguy hiểm trên đường. Hoàn thành các thành tựu để nhận thêm điểm thưởng. "
			+ "Trò chơi tự lưu khi vào màn mới, chọn Tiếp tục để chơi tiếp. Chúc bạn chơi vui vẻ!";
	public String moreGamesUrl = "http://wap.games.example";
	public CMidlet midlet;

	/**
	 * Stays 0 until the first request is applied; meanwhile paint fills the screen black and key
	 * events are ignored.
	 */
	private byte state = 0;
	/**
	 * Frames of shake still to draw; shakeScreen counts it down once per call.
	 */
	private int shakeCount = 0;
	private Player player = null;
	private boolean musicStarted = false;
	private boolean hidden = false;
	private final Object musicLock = new Object();

	public GameCanvas(CMidlet midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Actor.isVisible tests bodies against this view size.
		TileMap.viewWidth = screenWidth;
		TileMap.viewHeight = screenHeight;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		random = new Random();
		gameFont = new engine.ui.text.Canvas();
		sprites = new GameView(this);
		hero = new SkillSystem(this);
		enemies = new EnemyAi(true, this);
		// Each container gets a fixed number of slots (enemies 40, tiles 30, items 20); once all
		// are used, spawnActor returns -1.
		enemies.initUnits(40, (byte) 0);
		enemies.init();
		tiles = new MapController(true, this);
		tiles.initUnits(30, (byte) 0);
		items = new ItemPickupHandler(true, this);
		items.initUnits(20, (byte) 0);
	}

	// 2 menu, 3 game: applied at the start of the next update
	public static void setState(byte s) {
		nextState = s;
	}

	private void applyState(byte s) {
		switch (s) {
		case 2:
			// A new menu is built each time the menu state is entered.
			menu = new GameMenuScreen();
			menu.init(this, midlet);
			menu.active = true;
			break;
		case 3:
			// Hides the menu made when state 2 was entered; GameView.enter then starts a new game
			// or reloads the current scene.
			menu.active = false;
			sprites.enter();
			break;
		}
		// Any other value is stored too, and paint then only clears the screen.
		state = s;
	}

	public void update() {
		if (nextState != 0) {
			byte s = nextState;
			// Cleared before applyState, so a request made during this update (GameView asks for
			// the menu at the end of a tick) is kept and applied on the next call.
			nextState = 0;
			applyState(s);
		}
		if (state == 3) {
			sprites.update();
		}
		updateMusic();
	}

	// plays "/" + midFileName in a loop while music is on and the canvas is shown
	private void updateMusic() {
		synchronized (musicLock) {
			if (musicOn && !hidden) {
				if (!musicStarted) {
					// Set before the player is built so a failed load is not retried every tick;
					// it stays true until the music is turned off or the canvas is hidden.
					musicStarted = true;
					try {
						player = Manager.createPlayer(getClass().getResourceAsStream("/" + midFileName), "audio/midi");
						// A loop count of -1 repeats the track until the player is stopped.
						player.setLoopCount(-1);
						player.start();
					} catch (Exception e) {
					}
				}
			} else if (musicStarted) {
				stopMusic();
			}
		}
	}

	private void stopMusic() {
		musicStarted = false;
		// player is null when creating it failed.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}

	public void hideNotify() {
		super.hideNotify();
		synchronized (musicLock) {
			// Set under the lock so update cannot restart the music between this flag and
			// stopMusic.
			hidden = true;
			stopMusic();
		}
	}

	public void showNotify() {
		super.showNotify();
		// stopMusic cleared musicStarted, so the next update starts the track again if musicOn.
		hidden = false;
	}

	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case 2:
			menu.paint(g);
			break;
		case 3:
			sprites.paint(g);
			break;
		default:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	private int translateKey(int code) {
		// Soft keys, digits, star and pound keep their raw codes.
		if (code == SOFT_KEY_LEFT || code == SOFT_KEY_RIGHT || (code >= KEY_0 && code <= KEY_9) || code == KEY_STAR
				|| code == KEY_POUND) {
			return code;
		}
		if (code < 0) {
			// Other negative codes are device keys and become their game action.
			return getGameAction(code);
		}
		int action = getGameAction(code);
		// Positive codes become a game action when they have one, else stay as they are.
		return action != 0 ? action : code;
	}

	public void keyPressed(int code) {
		int k = translateKey(code);
		if (state == 2) {
			menu.handleKey(k);
		} else if (state == 3) {
			sprites.keyPressed(k);
		}
	}

	public void keyReleased(int code) {
		int k = translateKey(code);
		// Releases reach only the gameplay; the menu reacts to presses alone.
		if (state == 3) {
			sprites.keyReleased(k);
		}
	}

	// labels: -1 none, 0 choose, 1 back, 2 on, 3 off, 4 skip, 5 exit, 6 change
	public static void drawSoftKeys(Graphics g, byte left, byte right, int color) {
		// Resets the clip to the full screen, since callers may have left a smaller one.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.setFont(font);
		// A negative index leaves that side blank; 0 to 6 pick a label from softKeyLabels.
		if (left >= 0) {
			g.drawString(softKeyLabels[left], 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right >= 0) {
			g.drawString(softKeyLabels[right], screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void shakeScreen(Graphics g) {
		// Undoes any earlier translation, so offsets never pile up across frames.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (shakeCount > 0) {
			// nextInt can be negative, so each offset is from -3 to 3 pixels.
			g.translate(random.nextInt() % 4, random.nextInt() % 4);
			--shakeCount;
		}
	}

	public void startShake(int n) {
		// Replaces any shake still running rather than adding to it.
		shakeCount = n;
	}
}
