/*
 * Runs the game's front end as a state machine keyed by a byte. paint draws the screen for the
 * current state and counts frames in tick, while handleKey sends each key to that state's logic,
 * which changes state or stage or sets shared GameCanvas flags. The constructor starts the first
 * instance at the logo and later ones at the menu. init must then run before any paint or key,
 * because it stores the canvas and midlet and loads the images and menu table the other methods
 * read. stage has two uses: a timed phase counter on the logo and the selected entry on the menu,
 * and the paged-text screens share game.gameFont, resetting it as they are entered or left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.ui.text.Canvas;
import engine.gfx.sprite.SpriteSheet;
import engine.res.io.ResourceLoader;

public class GameMenuScreen {

    /**
     * On the logo this is the phase (0 draws the background, 1 the splash image, 2 or more ends
     * the logo). On the menu it is the selected entry index, which must stay within menuActions
     * and the label table in drawMenu.
     */
    private int stage = 0;
    private Image splashImage = null;
    private Image[] soundIcons;
    private Image[] menuImages;
    private boolean hasSave = false;
    private boolean autoStart = false;
    /**
     * Counts finished cycles of splashScreen. It starts at 1, so it passes 8 after eight cycles,
     * and that ends the splash.
     */
    private short splashFrame = 1;
    /**
     * Maps each menu entry index to the state constant it opens; its length bounds the menu
     * selection.
     */
    private byte[] menuActions;
    private boolean hasContinue = false;
    Animation splashScreen;
    private byte subState = 0;
    private byte helpIndex = 0;
    Image bgImage = null;
    /**
     * While true, drawLogo stops advancing and handleKey waits for a soft key answer.
     */
    boolean waiting = false;
    public boolean accepted = false;
    public boolean active = false;

    public void init(GameCanvas game, CMidlet midlet) {
        // The UI image and sprite sheet load first. If the sheet constructor throws, the error is
        // only printed and uiSprites keeps its previous value, which drawMenu later draws from.
        game.sprites.uiImages = ResourceLoader.loadImage("/da/ui240.data");
        try {
            game.sprites.uiSprites = new SpriteSheet(game.sprites.uiImages,
                    "/ui240.bin");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.game = game;
        this.midlet = midlet;
        stage = 0;
        splashImage = null;
        this.game.hasExtras = true;
        menuImages = new Image[11];
        menuImages[0] = GameUtils.loadDatImage("m_0");
        menuImages[1] = GameUtils.loadDatImage("m_1");
        menuImages[2] = GameUtils.loadDatImage("m_2");
        menuImages[3] = GameUtils.loadDatImage("m_3");
        menuImages[4] = GameUtils.loadDatImage("m_4");
        menuImages[5] = GameUtils.loadDatImage("m_5");
        menuImages[6] = GameUtils.loadDatImage("m_6");
        menuImages[7] = GameUtils.loadDatImage("m_7");
        menuImages[8] = GameUtils.loadDatImage("m_8");
        menuImages[9] = GameUtils.loadDatImage("m_9");
        // Each menu entry holds the state it opens
        if (this.game.hasExtras) {
            // With extras the third entry is stateOtherGames, giving seven entries instead of six;
            // drawMenu's label table follows the same order.
            menuActions = new byte[]{
                stateNewGame,
                stateNoSave,
                stateOtherGames,
                stateMusicToggle,
                stateHelp,
                stateInfo,
                stateExitConfirm
            };
        } else {
            menuActions = new byte[]{
                stateNewGame,
                stateNoSave,
                stateMusicToggle,
                stateHelp,
                stateInfo,
                stateExitConfirm
            };
        }
        {
            // A first byte other than -1 in record 1 counts as a saved game. When starting on the
            // menu, this preselects entry 1, the continue slot.
            byte[] savedRecord = ArchiveStore.getArchiveRecord((byte) 1, 1);
            if (savedRecord[0] != -1) {
                hasContinue = true;
                if (state == stateMenu) {
                    stage = 1;
                }
            } else {
                hasContinue = false;
            }
        }
        // onStart runs only when this instance began at the logo, which happens for the first
        // instance alone.
        if (state == stateLogo) {
            onStart();
        }
        GameCanvas.midFileName = "m.mid";
    }

    /**
     * Nulls every held image and reference. Because game and midlet become null, the screen must
     * not be painted or given keys afterwards.
     */
    public void release() {
        game = null;
        midlet = null;
        if (soundIcons != null) {
            for (int i = 0; i < soundIcons.length; i++) {
                if (soundIcons[i] != null) {
                    soundIcons[i] = null;
                }
            }
            soundIcons = null;
        }
        if (menuImages != null) {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] != null) {
                    menuImages[i] = null;
                }
            }
            menuImages = null;
        }
        splashImage = null;
        menuActions = null;
        if (bgImage != null) {
            bgImage = null;
        }
    }

    public void onStart() {
    }

    public void onShow() {
    }
    /**
     * Screen states. menuActions stores these same values, so a menu entry and the screen it opens
     * share one byte.
     */
    private final byte stateLogo = 0;
    private final byte stateSoundIntro = 1;
    private final byte statePressAnyKey = 2;
    private final byte stateMenu = 3;
    private final byte stateMusicToggle = 4;
    private final byte stateHelp = 5;
    private final byte stateInfo = 6;
    private final byte stateOtherGames = 7;
    private final byte stateSplash = 8;
    private final byte stateNoSave = 9;
    private final byte stateNewGame = 10;
    private final byte stateBlank = 11;
    private final byte stateExitConfirm = 12;
    private final byte stateEmpty = 13;
    private final byte stateCopyright = 14;
    private byte state = 0;
    private int tick = 0;
    private GameCanvas game;
    private CMidlet midlet;
    /**
     * Static, so only the first GameMenuScreen built in the process shows the logo sequence; later
     * ones open straight on the menu.
     */
    private static boolean firstInstance = true;
    public int infoStep = 0;

    public GameMenuScreen() {
        if (firstInstance) {
            state = stateLogo;
            firstInstance = false;
        } else {
            state = stateMenu;
        }
    }

    /**
     * Shakes the screen first, then draws the current state, then counts the frame in tick.
     * drawLogo uses tick as a timer and drawPressAnyKey uses it for blinking.
     */
    public void paint(Graphics g) {
        game.shakeScreen(g);
        switch (state) {
            case stateLogo:
                drawLogo(g);
                break;
            case stateSoundIntro:
                drawSoundIntro(g);
                break;
            case statePressAnyKey:
                drawPressAnyKey(g);
                break;
            case stateMenu:
                drawMenu(g);
                break;
            case stateMusicToggle:
                drawMusicToggle(g);
                break;
            case stateHelp:
                drawHelp(g);
                break;
            case stateInfo:
                drawInfo(g);
                break;
            case stateOtherGames:
                drawOtherGames(g);
                break;
            case stateSplash:
                drawSplashAnim(g);
                break;
            case stateNoSave:
                drawNoSave(g);
                break;
            case stateNewGame:
                drawNewGame(g);
                break;
            case stateBlank:
                drawPlaceholder(g);
                break;
            case stateExitConfirm:
                drawExitConfirm(g);
                break;
            case stateEmpty:
                drawEmpty(g);
                break;
            case stateCopyright:
                drawCopyright(g);
                break;
            default:
                break;
        }
        ++tick;
    }

    private void drawLogo(Graphics g) {
        // After more than 45 frames in one phase, unless waiting for an answer, moves to the next
        // phase and drops the previous images.
        if (tick > 45 && !waiting) {
            tick = 0;
            ++stage;
            splashImage = null;
            game.background = null;
        }
        switch (stage) {
            case 0:
                g.setColor(game.bgRed, game.bgGreen, game.bgBlue);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(game.background, (GameCanvas.screenWidth - game.background.getWidth()) / 2, (GameCanvas.screenHeight - game.background.getHeight()) / 2, 0);
                break;
            case 1:
                if (splashImage == null) {
                    splashImage = GameUtils.loadDatImage("sphinx");
                }
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(splashImage, (GameCanvas.screenWidth - splashImage.getWidth()) / 2, (GameCanvas.screenHeight - splashImage.getHeight()) / 2, 0);
                break;
            default:
                splashImage = null;
                game.background = null;
                stage = 0;
                state = stateSoundIntro;
                if (hasSave) {
                    state = stateCopyright;
                }
                game.gameFont.reset();
        }
    }

    private void drawSoundIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The icons load on first draw. The first sits just above the vertical centre and the
        // second one pixel below it.
        if (soundIcons == null) {
            soundIcons = new Image[2];
            soundIcons[0] = GameUtils.loadDatImage("sound_0");
            soundIcons[1] = GameUtils.loadDatImage("sound_1");
        }
        g.drawImage(soundIcons[0], (GameCanvas.screenWidth - soundIcons[0].getWidth()) / 2, GameCanvas.screenHeight / 2 - soundIcons[0].getHeight(), 0);
        g.drawImage(soundIcons[1], (GameCanvas.screenWidth - soundIcons[1].getWidth()) / 2, GameCanvas.screenHeight / 2 + 1, 0);
        GameCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 16777215);
    }

    private void drawPressAnyKey(Graphics g) {
        g.drawImage(menuImages[1], 0, 0, 0);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so this image is centred horizontally and
        // ends 5 pixels above the screen bottom.
        g.drawImage(menuImages[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - menuImages[2].getHeight() - 5, 17);
        // The text shows on three of every four frames and is hidden when tick is a multiple of 4,
        // so it blinks.
        if (tick % 4 != 0) {
            Canvas.drawText(g, "Nhấn phím bất kỳ để bắt đầu", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 60, 16777215, 0, 17);
        }
    }

    private void drawMenu(Graphics g) {
        g.drawImage(menuImages[1], 0, 0, 0);
        game.sprites.uiSprites.drawFrame(g, 5, null, (GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight - 60);
        int[] labelImages;
        // Maps the selected entry to the menuImages index of its label. The table has the same
        // length and order as menuActions, so with extras entry 2 (other games) shows image 9.
        if (game.hasExtras) {
            labelImages = new int[]{3, 4, 9, 5, 6, 7, 8};
        } else {
            labelImages = new int[]{3, 4, 5, 6, 7, 8};
        }
        g.drawImage(menuImages[labelImages[stage]], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 54, 17);
    }

    private void handleMenuKey(int key) {
        if (key == GameUtils.KEY_4 || key == GameUtils.ACTION_LEFT) {
            // Wraps around at both ends. With seven entries, left from 0 gives -1 and becomes 6,
            // and right from 6 gives 7 and becomes 0.
            stage = --stage < 0 ? (byte) (menuActions.length - 1) : stage;
            return;
        }
        if (key == GameUtils.KEY_6 || key == GameUtils.ACTION_RIGHT) {
            stage = ++stage > menuActions.length - 1 ? (byte) 0 : stage;
            return;
        }
        if (key == GameUtils.KEY_5 || key == GameUtils.ACTION_FIRE || key == GameUtils.SOFT_KEY_LEFT) {
            switch (menuActions[stage]) {
                case stateNewGame:
                    state = stateNewGame;
                    break;
                case stateInfo:
                    state = stateInfo;
                    game.gameFont.reset();
                    break;
                case stateHelp:
                    state = stateHelp;
                    game.gameFont.reset();
                    break;
                case stateMusicToggle:
                    state = stateMusicToggle;
                    break;
                case stateOtherGames:
                    state = stateOtherGames;
                    break;
                // The second entry acts as continue. With a save it sets paymentRequested and
                // switches the canvas to state 3; without one it shows the no-save notice.
                case stateNoSave:
                    if (hasContinue) {
                        game.sprites.paymentRequested = true;
                        GameCanvas.setState((byte) 3);
                    } else {
                        state = stateNoSave;
                    }
                    break;
                // The exit entry quits at once without showing drawExitConfirm.
                case stateExitConfirm:
                    midlet.exit();
                    break;
            }
        }
    }

    private void drawOtherGames(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("Trò chơi khác", GameCanvas.screenWidth / 2, 5, 17);
        // The address shown comes from GameCanvas.dataStrings[1].
        g.drawString("Vui lòng truy cập:" + GameCanvas.dataStrings[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
        g.drawLine(GameCanvas.screenWidth / 2 - 40, 30, GameCanvas.screenWidth / 2 + 40, 30);
        GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 16777215);
    }

    private void drawMusicToggle(Graphics g) {
        game.sprites.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Only displays the setting; the toggle itself happens in handleKey on the left soft key.
        if (!GameCanvas.musicOn) {
            Canvas.drawText(g, "Âm nhạc: tắt", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16777215, 0, 17);
        } else {
            Canvas.drawText(g, "Âm nhạc: mở", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16777215, 0, 17);
        }
        GameCanvas.drawSoftKeys(g, (byte) 6, (byte) 1, 0);
    }

    private void drawHelp(Graphics g) {
        game.sprites.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int left = 20;
        int top = 20;
        int width = GameCanvas.screenWidth - left * 2;
        int height = GameCanvas.screenHeight - top * 2;
        // subState 0 lists the topic titles of GameView.helpItems, each row holding a title and
        // its text. subState 1 pages through the text of the topic chosen by helpIndex.
        switch (subState) {
            case 0:
                g.setColor(16777215);
                g.drawString("Hướng dẫn chơi", GameCanvas.screenWidth / 2, top + 2, 17);
                // Rows are 30 pixels apart starting 50 below top, so item 2 sits at y 130. The
                // selected row gets a marker 20 pixels left of its centred title.
                for (int item = 0; item < GameView.helpItems.length; ++item) {
                    Canvas.drawText(g, GameView.helpItems[item][0], GameCanvas.screenWidth / 2, top + 50 + item * 30, 0, 16777215, 17);
                    if (helpIndex == item) {
                        Canvas.drawHighlight(g, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(GameView.helpItems[item][0]) / 2 - 20, top + 53 + item * 30, 4467273, 16777215, 5);
                    }
                    // Restores the full-screen clip after each row.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
                break;
            case 1:
                g.setColor(16777215);
                g.drawString(GameView.helpItems[helpIndex][0], GameCanvas.screenWidth / 2, top + 2, 17);
                if (game.gameFont.isTextActive()) {
                    // The page height rounds down to whole lines. With a screen height of 320 and
                    // a line height of 25, (280 - 50) / 25 * 25 gives 225, which is nine lines.
                    game.gameFont.layout(GameView.helpItems[helpIndex][1], width - 20, (height - 50) / game.gameFont.getLineHeight() * game.gameFont.getLineHeight(), false, 0, 16777215);
                }
                game.gameFont.draw(g, left + 10, top + 30);
                if (game.gameFont.getPageCount() > 1) {
                    g.drawString(game.gameFont.getPage() + " / " + game.gameFont.getPageCount(), GameCanvas.screenWidth / 2, top + height - 25, 17);
                    GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
                } else {
                    GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
                }
        }
    }

    public void handleHelpKey(int key) {
        switch (subState) {
            case 0:
                // In the list, up or left and down or right both move the selection, wrapping at
                // either end like the main menu.
                if (key == GameUtils.KEY_2 || key == GameUtils.ACTION_UP || key == GameUtils.KEY_4 || key == GameUtils.ACTION_LEFT) {
                    helpIndex = --helpIndex < 0 ? (byte) (GameView.helpItems.length - 1) : helpIndex;
                    return;
                }
                if (key == GameUtils.KEY_8 || key == GameUtils.ACTION_DOWN || key == GameUtils.KEY_6 || key == GameUtils.ACTION_RIGHT) {
                    helpIndex = ++helpIndex > GameView.helpItems.length - 1 ? (byte) 0 : helpIndex;
                    return;
                }
                if (key == GameUtils.SOFT_KEY_RIGHT) {
                    game.gameFont.reset();
                    state = stateMenu;
                    return;
                }
                // Opens the selected topic and resets the shared font before drawHelp lays out the
                // topic text.
                if (key == GameUtils.KEY_5 || key == GameUtils.ACTION_FIRE || key == GameUtils.SOFT_KEY_LEFT) {
                    subState = 1;
                    game.gameFont.reset();
                    return;
                }
                break;
            case 1:
                // On a topic page, up and down flip pages and the right soft key returns to the
                // list.
                if (key == GameUtils.KEY_2 || key == GameUtils.ACTION_UP) {
                    game.gameFont.prevPage();
                    return;
                }
                if (key == GameUtils.KEY_8 || key == GameUtils.ACTION_DOWN) {
                    game.gameFont.nextPage();
                    return;
                }
                if (key == GameUtils.SOFT_KEY_RIGHT) {
                    game.gameFont.reset();
                    subState = 0;
                    return;
                }
        }
    }

    private void drawInfo(Graphics g) {
        game.sprites.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("vào", GameCanvas.screenWidth / 2, 22, 17);
        int left = 20;
        int top = 20;
        int width = GameCanvas.screenWidth - left * 2;
        int height = GameCanvas.screenHeight - top * 2;
        // Lays out game.infoText in the same box the help pages use.
        if (game.gameFont.isTextActive()) {
            String text = game.infoText;
            game.gameFont.layout(text, width - 20, (height - 50) / game.gameFont.getLineHeight() * game.gameFont.getLineHeight(), false, 0, 16777215);
        }
        game.gameFont.draw(g, left + 10, top + 30);
        if (game.gameFont.getPageCount() > 1) {
            g.drawString(game.gameFont.getPage() + " / " + game.gameFont.getPageCount(), GameCanvas.screenWidth / 2, top + height - 25, 17);
        }
        GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
    }

    private void drawSplashAnim(Graphics g) {
        if (splashScreen != null) {
            int centerX = GameCanvas.screenWidth / 2;
            int centerY = GameCanvas.screenHeight / 2;
            splashScreen.draw(g, centerX, centerY);
            // Each time the animation reports a finished cycle, the screen flashes white and
            // splashFrame counts up. Cycles 4 and 5 also draw the menu background and title image,
            // and passing 8 goes to the press-any-key screen.
            if (splashScreen.advance()) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                ++splashFrame;
                if (splashFrame > 8) {
                    state = statePressAnyKey;
                } else if (splashFrame > 3 && splashFrame <= 5) {
                    g.drawImage(menuImages[1], 0, 0, 0);
                    g.drawImage(menuImages[0], GameCanvas.screenWidth / 2, 10, 17);
                }
            }
        }
    }

    private void drawNewGame(Graphics g) {
        game.sprites.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Canvas.drawText(g, "Bắt đầu trò chơi mới", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 30, 16777215, 0, 17);
        Canvas.drawText(g, "Sẽ ghi đè lên các kho lưu trữ trước đó", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16777215, 0, 17);
        GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
    }

    private void drawEmpty(Graphics g) {
    }

    private void drawPlaceholder(Graphics g) {
    }

    private void drawNoSave(Graphics g) {
        game.sprites.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Canvas.drawText(g, "không lưu trữ", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 30, 16777215, 0, 17);
        GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
    }

    /**
     * A two-step exit prompt that shares infoStep with drawExitConfirm. At step 0, confirm moves
     * to the second page and the right soft key returns to the menu. At step 1, confirm opens a
     * fixed web address before exiting, and the right soft key exits at once.
     */
    public void handleInfoKey(int key) {
        if (infoStep == 0) {
            if (key == GameUtils.SOFT_KEY_LEFT || key == GameUtils.ACTION_FIRE || key == GameUtils.KEY_5) {
                infoStep = 1;
            } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                state = stateMenu;
            }
        } else {
            if (key == GameUtils.SOFT_KEY_LEFT || key == GameUtils.ACTION_FIRE || key == GameUtils.KEY_5) {
                midlet.openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                midlet.exit();
                return;
            } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                midlet.exit();
            }
        }
    }

    public void handleKey(int key) {
        switch (state) {
            case stateLogo:
                // The logo waits only while waiting is set. The left soft key records acceptance
                // and the right records refusal; either clears waiting so drawLogo resumes.
                if (waiting) {
                    if (key == GameUtils.SOFT_KEY_LEFT) {
                        accepted = true;
                        waiting = false;
                    } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                        accepted = false;
                        waiting = false;
                    }
                }
                break;
            case stateSoundIntro:
                // Both soft keys answer the sound question, turning music on or off; with
                // autoStart set, both skip ahead to the splash animation.
                if (key == GameUtils.SOFT_KEY_LEFT) {
                    GameCanvas.musicOn = true;
                    state = statePressAnyKey;
                    if (autoStart) {
                        state = stateSplash;
                    }
                } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                    GameCanvas.musicOn = false;
                    state = statePressAnyKey;
                    if (autoStart) {
                        state = stateSplash;
                    }
                }
                break;
            case statePressAnyKey:
                // Any key opens the menu, preselecting the continue entry when a save exists.
                state = stateMenu;
                stage = 0;
                if (hasContinue) {
                    stage = 1;
                }
                if (autoStart) {
                    onShow();
                }
                break;
            case stateMenu:
                handleMenuKey(key);
                break;
            case stateMusicToggle:
                if (key == GameUtils.SOFT_KEY_LEFT) {
                    GameCanvas.musicOn = !GameCanvas.musicOn;
                } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                    state = stateMenu;
                }
                break;
            case stateHelp:
                handleHelpKey(key);
                break;
            case stateInfo:
                // The info text pages like a help topic, and leaving resets the shared font.
                if (key == GameUtils.KEY_2 || key == GameUtils.ACTION_UP) {
                    game.gameFont.prevPage();
                } else if (key == GameUtils.KEY_8 || key == GameUtils.ACTION_DOWN) {
                    game.gameFont.nextPage();
                } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                    game.gameFont.reset();
                    state = stateMenu;
                }
                break;
            case stateOtherGames:
                if (key == GameUtils.SOFT_KEY_LEFT || key == GameUtils.ACTION_FIRE || key == GameUtils.KEY_5) {
                    midlet.openUrl(game.moreGamesUrl);
                    midlet.exit();
                } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                    state = stateMenu;
                }
                break;
            case stateNoSave:
                if (key == GameUtils.SOFT_KEY_RIGHT) {
                    state = stateMenu;
                }
                break;
            case stateNewGame:
                // Confirming marks the scene changed and clears archive record 1 before switching
                // the canvas to state 3. This discards the earlier save the screen warns about.
                if (key == GameUtils.SOFT_KEY_LEFT) {
                    GameView.sceneChanged = true;
                    ArchiveStore.clearArchiveRecord((byte) 1);
                    GameCanvas.setState((byte) 3);
                } else if (key == GameUtils.SOFT_KEY_RIGHT) {
                    state = stateMenu;
                }
                break;
            case stateCopyright:
                handleCopyrightKey(key);
                break;
        }
    }

    public void onKeyIgnored(int key) {
    }

    public void drawExitConfirm(Graphics g) {
        // infoStep picks the page: 0 is the exit question, 1 the more-games notice. On that
        // notice, the right label is placed using its string width so it ends 2 pixels from the
        // screen edge.
        if (infoStep == 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            g.drawString("Xác nhận Thoát", (GameCanvas.screenWidth >> 1), (GameCanvas.screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
            GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0xffffff);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString("Thêm trò chơi", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 25, 17);
            g.drawString("Các kênh trong game", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
            g.drawString("wap.games.example", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 25, 17);
            g.drawString("Xác nhận", 2, GameCanvas.screenHeight - 25, 0);
            g.drawString("Thoát", GameCanvas.screenWidth - 2 - g.getFont().stringWidth("Thoát"), GameCanvas.screenHeight - 25, 0);
        }
    }

    public void drawCopyright(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("Bản quyền", GameCanvas.screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
        if (game.gameFont.isTextActive()) {
            // Uses a fixed 25-pixel line step for the page height, so a 320-pixel screen gives 270
            // / 25 * 25 = 250.
            game.gameFont.layout("Bạn đang sử dụng game việt hóa của VIETTEAM cho mobilegames.example bạn muốn có nhiều game hơn? Hãy ghé qua wap downloads.example để tải hoặc qua mobilegames.example tham gia cùng với chúng tôi", GameCanvas.screenWidth - 20, (GameCanvas.screenHeight - 50) / 25 * 25, false, 0, 0xffffff);
        }
        game.gameFont.draw(g, 10, 30);
        if (game.gameFont.getPageCount() > 1) {
            g.drawString(game.gameFont.getPage() + " / " + game.gameFont.getPageCount(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
        }
        GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 5, 0xffffff);
    }

    public void handleCopyrightKey(int i) {
        if (i == GameUtils.KEY_2 || i == GameUtils.ACTION_UP) {
            game.gameFont.prevPage();
        } else if (i == GameUtils.KEY_8 || i == GameUtils.ACTION_DOWN) {
            game.gameFont.nextPage();
        } else if (i == GameUtils.SOFT_KEY_LEFT || i == GameUtils.ACTION_FIRE || i == GameUtils.KEY_5) {
            state = stateSoundIntro;
            game.gameFont.reset();
        } else if (i == GameUtils.SOFT_KEY_RIGHT) {
            midlet.exit();
        }
    }
}
