/*
 * Runs cutscene scripts. A ScriptEngine, created with this object as its listener and auto-run
 * off, hands each opcode to runCommand, which rewinds argPos to 0 and reads that command's
 * arguments in order. Timed commands (dialog, picture, fades, title, waits, camera pan, key
 * prompt, area check) return false until they finish. Their first call starts the effect, the draw
 * methods called from render advance it and set a done flag, and a later call consumes that flag
 * and returns true. handleInput routes keys to the prompt, dialog and picture handlers while the
 * static active flag is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing the engine's command listener is what lets the ScriptEngine built in the
 * constructor deliver opcodes to runCommand.
 */
public class CutsceneRunner implements engine.script.core.CommandListener {
    /**
     * Owned by this runner: built in the constructor and released by dispose.
     */
    public engine.script.core.ScriptEngine engine;

    /**
     * Incremented once at the end of every render call.
     */
    int frameCount;
    boolean paused;
    // 传的参数
    GameCanvas game;
    // 脚本指令位
    int cmdPos;
    // 脚本参数位
    int argPos;
    // 是否正在执行脚本
    static boolean active;
    int tick;
    // 上一次的指令
    int lastCmd;
    // 渐显渐隐效果
    boolean fadeInActive = false;
    /**
     * Set by drawFadeIn once alpha passes 250; runFadeIn consumes it to finish command 52.
     */
    boolean fadeInDone = false;
    /**
     * Overlay alpha for the fade-in, raised by 10 per rendered frame; runFadeIn sets it back to 0
     * whenever a fade-in starts.
     */
    short fadeInAlpha = 0;
    /**
     * The fade-out runs the other way: alpha starts at 255 and drops by 10 per frame until it goes
     * below 0.
     */
    boolean fadeOutActive = false;
    boolean fadeOutDone = false;
    short fadeOutAlpha = 0;
    /**
     * Set by command 5, cleared by command 6 and by reset.
     */
    boolean waiting = false;
    // 幕间过渡
    boolean titleActive = false;
    /**
     * Empty when the script passes a name ending in "null"; otherwise drawTitle hands it to
     * queueSound on reaching state 1.
     */
    String titleText = "";
    // 主状态：0 渐入、1 开始显示文字、2 等待结束、3 渐出
    byte titleState = 0;
    /**
     * Fill colour components for the title overlay, narrowed from the script's ints to short.
     */
    short titleColorR = 0;
    short titleColorG = 0;
    short titleColorB = 0;
    /**
     * Set by skipTitle (command 45); it moves a title that is waiting in state 2 on to state 3.
     */
    boolean titleDone = false;
    /**
     * Title overlay alpha: it rises by 10 per frame in state 0, stays unchanged in states 1 and 2,
     * and falls by 10 per frame in state 3 until clamped at 0.
     */
    short titleAlpha = 0;
    // 等待用
    int waitCounter = 0;
    // 黑屏帧数
    short flashFrames = 0;
    // 旁白
    boolean bannerActive = false;
    /**
     * Passed as the scroll speed to gameFont.drawScrolling on every banner frame.
     */
    short bannerSpeed = 0;
    // 头像信息
    boolean portraitActive = false;
    /**
     * Loaded from "m_0" by setPortrait(0) and dropped by any other mode.
     */
    Image portrait = null;
    /**
     * Centre y of the portrait. It starts half an image height above the screen top, so the image
     * begins fully off-screen, and slides down 10 px per frame until it is centred vertically.
     */
    int portraitY = 0;
    // 对话框
    boolean dialogActive = false;
    /**
     * Set by drawDialog when the closing fade ends; runDialog sees it on its next call, clears the
     * dialog and returns true.
     */
    boolean dialogDone = false;
    // 对话框段位
    byte dialogState = 0;
    /**
     * Black-overlay alpha used by dialog states 1 (falling) and 2 (rising), in steps of 10 per
     * frame.
     */
    short dialogAlpha = 0;
    // 结束后是否不显示黑屏
    boolean dialogFadeOut = false;
    // 命令脚本结束
    boolean scriptEnded = false;
    // 剧情图
    boolean pictureActive = false;
    /**
     * Set by handlePictureKey once the last page has been passed; runPicture then finishes on its
     * next call.
     */
    boolean pictureDone = false;
    Image pictureBack = null;
    Image pictureOverlay = null;
    /**
     * Script picture type narrowed to byte; it selects the placement branch and the first level of
     * the offset table in drawPicture.
     */
    byte pictureIndex = 0;
    /**
     * Holds typeFrame minus 1, so a script frame of 1 selects the first offset pair for that
     * picture type.
     */
    byte pictureFrame = 0;

    // 按键提示
    boolean spotActive = false;
    boolean spotDone = false;
    /**
     * Key prompt type 0-11: it is both the key checkSpotKey waits for and the icon passed to
     * drawKeyIcon.
     */
    byte spotType = 0;

    public CutsceneRunner(GameCanvas g) {
        // The runner passes itself as the listener. active is static, so clearing it here also
        // affects any other runner.
        this.engine = new engine.script.core.ScriptEngine(this, false, 3, 5, 5);
        this.cmdPos = 0;
        this.argPos = 0;
        this.tick = 0;
        this.frameCount = 0;
        this.paused = false;
        this.game = g;
        this.engine.setAutoRun(false);
        active = false;
    }

    /// <summary>
    /// 关闭
    /// </summary>
    public void dispose() {
        // Releases the engine and drops the game reference; runCommand and the draw methods
        // dereference game, so neither should run after dispose.
        this.engine.release();
        active = false;
        this.game = null;
    }

    /// <summary>
    /// 开始运行脚本
    /// </summary>
    /// <param name="path">脚本文件名</param>
    public void playScript(String path) {
        try {
            // A failed load is only printed; no exception reaches the caller.
            this.engine.load(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void queueVoice(String path) {
        this.engine.enqueueVoice(path);
    }

    public void queueText(String path) {
        this.engine.enqueueText(path);
    }

    /// <returns>是否可以执行下一条指令</returns>
    public boolean queueSound(String path) {
        // Returns true so it can stand as a command result; drawTitle calls it with the title
        // text.
        this.engine.enqueueSound(path);
        return true;
    }

    // 获取命令
    private int nextOpcode() {
        // Post-increment: returns the opcode at cmdPos and advances the cursor by one.
        return this.engine.getOpcode(this.cmdPos++);
    }
    // 获取命令字符串
    private String nextOpcodeString() {
        return this.engine.getOpcodeString(this.cmdPos++);
    }
    // 重置指令指针
    public int resetCursor(int pc) {
        // Rewinds cmdPos to 0 whatever pc is, and returns that 0.
        return this.cmdPos = 0;
    }
    // 获取参数
    private int nextArgInt() {
        // Each call consumes one argument slot, so within a command the call order must follow the
        // script's argument order.
        return this.engine.getArgInt(this.argPos++);
    }

    private String nextArgString(){
        return engine.getArgString(argPos++);
    }

    /**
     * Handles one command and returns false while it is still running. Because argPos is reset on
     * every call, a multi-frame command rereads the same arguments each time it is called again.
     */
    public boolean runCommand(int cmd) {
        // lastCmd only controls this log line: a command is printed when it differs from the last
        // one, and finishing sets lastCmd to -1 so that the next command is printed even if it
        // repeats.
        if (this.lastCmd != cmd) {
            this.lastCmd = (byte)cmd;
            System.out.println("发布命令 runCmd：" + this.lastCmd);
        }

        // Instant commands keep this default and finish in a single call.
        boolean done = true;
        // 参数位置设置到0，准备参数读取
        this.argPos = 0;
        int index;
        switch(cmd) {
            // 显示对话
            case 0:
                // Argument order: fade type, then text.
                done = this.runDialog(this.nextArgInt(), this.nextArgString());
                break;
            // 添加指定精灵
            case 3: {
                // Tile coordinates times cellSize give pixels, with y lifted 8 px; with a cellSize
                // of 16, tile (3, 5) becomes (48, 72).
                int x = this.nextArgInt() * GameCanvas.cellSize;
                int y = this.nextArgInt() * GameCanvas.cellSize - 8;
                short type = (short)this.nextArgInt();
                int extra = this.nextArgInt();
                // 添加单位
                int spriteIndex = this.game.enemies.spawnActor(x, y, type, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0, (short)extra);
                System.out.println("aSpriteActiveIndex:" + spriteIndex);
                break;
            }
            case 4:
                // 删除指定精灵（创建时获得的索引）
                index = this.game.enemies.findById((short)this.nextArgInt());
                this.game.enemies.setRemoved(index, true);
                break;
            case 5:
                // 播放是否等待
                this.waiting = true;
                break;
            case 6:
                // 播放是否等待
                this.waiting = false;
                break;
            case 9:
                // Argument order: picture type, frame, text.
                done = this.runPicture(this.nextArgInt(), this.nextArgInt(), this.nextArgString());
                break;
            case 10:
                // 地图滚动
                this.game.board.centerOn(this.nextArgInt(), this.nextArgInt(), GameCanvas.cellSize);
                break;
            case 12: {
                // 设置精灵动画
                index = this.game.enemies.findById((short)this.nextArgInt());
                // Argument order: id, animation state, pause flag; a flag of 0 pauses the
                // animation, and any other value lets it run.
                this.game.enemies.setState(index, this.nextArgInt(), 0);
                // 精灵动画暂停开关
                boolean paused = this.nextArgInt() == 0;
                this.game.enemies.setAnimationPaused(index, paused);
                break;
            }
            case 13:
                // 脚本开始
                active = true;
                scriptEnded = true;
                break;
            case 14:
                // Ends the cutscene: stops the engine, clears the effect state through reset and
                // gives control back to the hero.
                active = false;
                scriptEnded = false;
                this.engine.stop();
                this.reset();
                this.game.hero.disabled = false;
                break;
            case 15: {
                // 为了等待一些帧数，先获取帧数
                int frames = this.nextArgInt();
                if (this.waitCounter < frames) {
                    ++this.waitCounter;
                    done = false;
                } else {
                    this.waitCounter = 0;
                    done = true;
                }
                break;
            }
            case 22:
                // 设置主角位置
                this.game.hero.setPosition(0, this.nextArgInt() * GameCanvas.cellSize, this.nextArgInt() * GameCanvas.cellSize - 8);
                break;
            case 23: {
                // 设置主角动画
                this.game.hero.setState(0, this.nextArgInt(), 0);
                boolean paused = this.nextArgInt() == 0;
                this.game.hero.setAnimationPaused(0, paused);
                break;
            }
            case 28:
                // Commands 28 and 29 switch hero input off and on.
                this.game.hero.disabled = true;
                break;
            case 29:
                game.hero.disabled = false;
                break;
            case 37:
                // Java evaluates arguments left to right, so they are read as tile x, tile y,
                // effect type, variant, vx, vy, damage.
                done = this.spawnEffect(this.nextArgInt(), this.nextArgInt(), this.nextArgInt(), this.nextArgInt(),
                        this.nextArgInt(), this.nextArgInt(), this.nextArgInt());
                break;
            case 40:
                // 相机移动
                done = this.panCamera(this.nextArgInt(), this.nextArgInt(), this.nextArgInt());
                break;
            case 44:
                // 标题显示
                done = this.runTitle(this.nextArgInt(),this.nextArgInt(), this.nextArgInt(), this.nextArgInt(), this.nextArgString());
                break;
            case 45:
                done = this.skipTitle();
                break;
            case 47:
                done = this.runFadeOut();
                break;
            case 48:
                // Text, then scroll speed; the banner stays up until command 55 hides it.
                this.showBanner(this.nextArgString(), this.nextArgInt());
                break;
            case 49:
                // 设置配置内容
                this.game.sprites.headerText = this.nextArgString();
                this.game.sprites.footerText = this.nextArgString();
                break;
            case 50:
                // 选择地图
                GameView.sceneId = (byte)this.nextArgInt();
                GameView.doorId = (byte)this.nextArgInt();
                GameView.conditions = (byte)this.nextArgInt();
                break;
            case 51:
                // Stops the engine before switching GameCanvas to state 3.
                this.engine.stop();
                GameCanvas.setState((byte) 3);
                break;
            case 52:
                done = this.runFadeIn();
                break;
            case 53: {
                // 多个精灵的动画设置
                int animation = this.nextArgInt();
                // 是否停止
                boolean paused = this.nextArgInt() == 0;
                // Argument order: animation, pause flag, count, then that many sprite ids; a count
                // of 0 reads no ids.
                int count = this.nextArgInt();
                for (int i = 0; i < count; ++i) {
                    int target = this.game.enemies.findById((short)this.nextArgInt());
                    this.game.enemies.setState(target, animation, 0);
                    this.game.enemies.setAnimationPaused(target, paused);
                }
                break;
            }
            case 54:
                // 添加头像
                this.setPortrait(this.nextArgInt());
                break;
            case 55:
                this.hideBanner();
                break;
            case 56:
                // Blocks until the prompted key (0-11) is pressed.
                done = this.runSpot(this.nextArgInt());
                break;
            case 57:
                // Arguments: sprite id, effect type, variant, vx, vy, damage.
                done = this.spawnParticles(this.nextArgInt(), this.nextArgInt(), this.nextArgInt(),
                        this.nextArgInt(), this.nextArgInt(), this.nextArgInt());
                break;
            case 58:
                // 设置指定精灵的属性（创建时获得的索引）
                index = this.game.enemies.findById((short)this.nextArgInt());
                // After the id, the arguments are read as facing, mode and timer, each narrowed to
                // byte or short.
                this.game.enemies.setFacing(index, (byte)this.nextArgInt());
                this.game.enemies.setMode(index, (byte)this.nextArgInt());
                this.game.enemies.setTimer(index, (short)this.nextArgInt());
                break;
            case 59:
                // 设置指定精灵的着色类型
                index = this.game.enemies.findById((short)this.nextArgInt());
                this.game.enemies.applyTint(index);
                break;
            case 60:
                // Stores the sprite's pool index, narrowed to byte, rather than its script id.
                this.game.sprites.targetIndex = (byte)this.game.enemies.findById((short)this.nextArgInt());
                break;
            case 61:
                // 修改精灵的坐标
                index = this.game.enemies.findById((short)this.nextArgInt());
                // New position in tiles, with the same 8 px upward offset as a spawn.
                this.game.enemies.setPosition(index, this.nextArgInt() * GameCanvas.cellSize, this.nextArgInt() * GameCanvas.cellSize - 8);
                break;
            case 62:
                // 增加分数
                this.game.hero.score += this.nextArgInt();
                break;
            case 63: {
                // Like command 3, but it also reads a direction, and the spawned index is neither
                // kept nor logged.
                int x = this.nextArgInt() * GameCanvas.cellSize;
                int y = this.nextArgInt() * GameCanvas.cellSize - 8;
                short type = (short)this.nextArgInt(); //精灵类型
                byte dir = (byte)this.nextArgInt(); //方向
                short extra = (short)this.nextArgInt();
                this.game.enemies.spawnActor(x, y, type, dir, (byte)0, false, "", (byte)0, (byte)0, (byte)0, extra);
                break;
            }
            case 64: {
                // 判断主角是否在指定区域内
                int start_x = this.nextArgInt();
                int start_y = this.nextArgInt();
                int end_x = this.nextArgInt();
                int end_y = this.nextArgInt();
                // 将起始位置设置为像素
                int pixel_start_x = start_x *GameCanvas.cellSize;
                int pixel_start_y = start_y *GameCanvas.cellSize;
                int w = (end_x - start_x) * GameCanvas.cellSize;
                int h = (end_y - start_y) * GameCanvas.cellSize;
                // 单位与屏幕位置矩形判定
                boolean separation = GameUtils.rectsIntersect(game.hero.getX(0), game.hero.getY(0), 1, 1,
                        pixel_start_x,pixel_start_y,w,h);
                if (separation) {
                    done = true;
                    break;
                }
                done = false;
                break;
            }
            case 65:
                // Unlike command 51, this switches GameCanvas to state 2 without stopping the
                // engine.
                GameCanvas.setState((byte) 2);
                break;
            case 66:
                // 恢复状态
                game.hero.hp = game.hero.maxHp;
                game.hero.mp = game.hero.maxMp;
                game.sprites.showMessage = false;
                game.sprites.message = "";
                game.sprites.messageTimer = 0;
        }

        if (done) {
            this.lastCmd = -1;
        }

        return done;
    }

    // 渲染
    public void render(Graphics g) {
        // engine.update runs first. The overlays are then drawn in this fixed order, later ones on
        // top, so fades, the title and the black flash cover dialogs and pictures. Several draw
        // methods also advance their effect's timer, so render must run once per frame for effects
        // to progress.
        engine.update();
        drawSpot(g);
        drawBanner(g);
        drawPicture(g);
        drawPortrait(g);
        drawDialog(g);
        drawFadeOut(g);
        drawFadeIn(g);
        drawTitle(g);
        drawFlash(g);
        this.frameCount++;
    }

    public boolean handleInput(int key) {
        // All three handlers see every key while active is set. The return value reflects
        // scriptEnded, not whether a key was used.
        if(CutsceneRunner.active){
            checkSpotKey(key);
            handleDialogKey(key);
            handlePictureKey(key);
            if (this.scriptEnded) {
                return true;
            }
        }
        return false;
    }

    // 重置
    public void reset() {
        // fadeInAlpha, portraitY and scriptEnded are left unchanged; runFadeIn zeroes fadeInAlpha
        // when a new fade-in starts.
        this.cmdPos = 0;
        this.lastCmd = 0;
        this.argPos = 0;

        active = false;
        this.tick = 0;

        this.fadeOutActive = false;
        this.fadeOutDone = false;
        this.fadeOutAlpha = 0;

        this.waiting = false;

        this.titleActive = false;
        this.titleText = "";
        this.titleState = 0;
        this.titleColorR = 0;
        this.titleColorG = 0;
        this.titleColorB = 0;
        this.titleDone = false;
        this.titleAlpha = 0;
        this.waitCounter = 0;

        this.fadeInActive = false;
        this.fadeInDone = false;

        this.flashFrames = 0;

        this.bannerActive = false;
        this.bannerSpeed = 0;

        this.portraitActive = false;
        this.portrait = null;

        this.dialogActive = false;
        this.dialogDone = false;
        this.dialogState = 0;
        this.dialogAlpha = 0;
        this.dialogFadeOut = false;

        this.pictureActive = false;
        this.pictureDone = false;
        this.pictureBack = null;
        this.pictureOverlay = null;
        this.pictureIndex = 0;
        this.pictureFrame = 0;

        this.spotActive = false;
        this.spotDone = false;
        this.spotType = 0;
    }

    // 黑屏
    private void drawFlash(Graphics g) {
        // Each frame with flashFrames above 0 paints the whole screen black and counts down;
        // runFadeIn and drawDialog set it to 5, giving five black frames.
        if (this.flashFrames > 0) {
            --this.flashFrames;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

    }

    // 渐隐
    private boolean runFadeOut() {
        // The first call starts at full alpha. Later calls return false until drawFadeOut flags
        // the end, and the next call then clears the effect and returns true.
        if (!this.fadeOutActive) {
            this.fadeOutActive = true;
            this.fadeOutDone = false;
            this.fadeOutAlpha = 255;
        } else if (this.fadeOutDone) {
            this.fadeOutActive = false;
            return true;
        }

        return false;
    }

    private void drawFadeOut(Graphics g) {
        if (this.fadeOutActive) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeOutAlpha);
            // From 255 in steps of 10, alpha goes negative on the 26th draw (255 - 260), so the
            // fade lasts 26 rendered frames.
            this.fadeOutAlpha = (short)(this.fadeOutAlpha - 10);
            if (this.fadeOutAlpha < 0) {
                this.fadeOutAlpha = 0;
                this.fadeOutDone = true;
            }
        }

    }

    // 渐显
    private boolean runFadeIn() {
        if (!this.fadeInActive) {
            this.fadeInActive = true;
            this.fadeInDone = false;
            this.fadeInAlpha = 0;
        } else if (this.fadeInDone) {
            this.fadeInActive = false;
            // The fade-in ends with a 5-frame black flash, so the screen stays black for five more
            // frames after the overlay stops.
            this.flashFrames = 5;
            return true;
        }

        return false;
    }

    private void drawFadeIn(Graphics g) {
        if (this.fadeInActive) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.fadeInAlpha);
            // Alpha is drawn at 0, 10, ..., 250; the 26th draw brings it to 260, which is clamped
            // to 255 and marks the fade done.
            this.fadeInAlpha = (short)(this.fadeInAlpha + 10);
            if (this.fadeInAlpha > 250) {
                this.fadeInAlpha = 255;
                this.fadeInDone = true;
            }
        }

    }

    // 幕间过渡效果
    private boolean runTitle(int type, int colorR, int colorG, int colorB, String adrs) {
        if (!this.titleActive) {
            this.titleActive = true;
            // A name ending in "null", in any letter case, means a title with no text.
            if (adrs.toLowerCase().endsWith("null")) {
                this.titleText = "";
            } else {
                this.titleText = adrs;
            }

            // The type becomes the starting state: 0 fades in from alpha 0, and any other value
            // starts fully opaque in that state, so type 1 skips the fade-in.
            this.titleState = (byte)type;
            // 显示类型不是0就立即显示
            this.titleAlpha = (short)(this.titleState == 0 ? 0 : 255);
            this.titleColorR = (short)colorR;
            this.titleColorG = (short)colorG;
            this.titleColorB = (short)colorB;
            this.titleDone = false;
        } else if (this.titleActive && this.titleState == 3 && this.titleAlpha == 0) {
            this.titleActive = false;
            return true;
        }

        return false;
    }

    private boolean skipTitle() {
        // Sets titleDone whether or not a title is running; runTitle clears it when the next title
        // starts.
        this.titleDone = true;
        return true;
    }
    // 绘制标题
    private void drawTitle(Graphics g) {
        if (this.titleActive) {
            g.setColor(this.titleColorR, this.titleColorG, this.titleColorB);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            switch (this.titleState) {
                case 0:
                    GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.titleAlpha);
                    this.titleAlpha = (short)(this.titleAlpha + 10);
                    // In steps of 10 from 0, alpha reaches 260 on the 26th frame and the state
                    // moves to 1.
                    if (this.titleAlpha >= 255) {
                        this.titleState = 1;
                    }
                    break;
                case 1:
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // With text, queueSound is called once before moving to state 2; without text
                    // the title goes straight to fading out.
                    if (this.titleText.length() != 0) {
                        this.queueSound(this.titleText);
                        this.titleState = 2;
                    } else {
                        this.titleState = 3;
                    }
                    break;
                case 2:
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The solid colour is held until command 45 sets titleDone.
                    if (this.titleDone) {
                        this.titleState = 3;
                    }
                    break;
                case 3:
                    // While alpha is still above 240, a solid fill is drawn beneath the
                    // translucent one.
                    if (this.titleAlpha > 240) {
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }

                    GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.titleAlpha);
                    this.titleAlpha = (short)(this.titleAlpha - 10);
                    // The clamp to exactly 0 is what runTitle checks for to finish.
                    if (this.titleAlpha <= 0) {
                        this.titleAlpha = 0;
                    }
            }
        }

    }

    /// <summary>
    /// 场景移动
    /// </summary>
    /// <param name="tileX">目的地 x</param>
    /// <param name="tileY">目的地 y</param>
    /// <param name="speed">相机移动速度</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean panCamera(int tileX, int tileY, int speed) {
        int pixelX = tileX * GameCanvas.cellSize;
        int pixelY = tileY * GameCanvas.cellSize;
        // The target is the camera position that centres the tile, clamped to the map. With a
        // 240-px-wide screen and a cellSize of 16, tile x 2 gives 32 - 120 = -88, which is clamped
        // to 0.
        int targetX = pixelX - GameCanvas.screenWidth / 2;
        int targetY = pixelY - GameCanvas.screenHeight / 2;
        if (targetX < 0) {
            targetX = 0;
        }

        if (targetY < 0) {
            targetY = 0;
        }

        if (targetX + GameCanvas.screenWidth > ViewScroller.getMapWidth()) {
            targetX = ViewScroller.getMapWidth() - GameCanvas.screenWidth;
        }

        if (targetY + GameCanvas.screenHeight > ViewScroller.getMapHeight()) {
            targetY = ViewScroller.getMapHeight() - GameCanvas.screenHeight;
        }

        // Each axis gets a scroll of speed toward the target, and 0 once the remaining distance is
        // within speed, so the camera is not snapped exactly onto the target.
        if (ViewScroller.getCameraX() != targetX) {
            if (ViewScroller.getCameraX() > targetX) {
                ViewScroller.scrollX(-speed);
            } else if (ViewScroller.getCameraX() < targetX) {
                ViewScroller.scrollX(speed);
            }
        }

        if (Math.abs(ViewScroller.getCameraX() - targetX) <= speed) {
            ViewScroller.scrollX(0);
        }

        if (ViewScroller.getCameraY() != targetY) {
            if (ViewScroller.getCameraY() > targetY) {
                ViewScroller.scrollY(-speed);
            } else if (ViewScroller.getCameraY() < targetY) {
                ViewScroller.scrollY(speed);
            }
        }

        if (Math.abs(ViewScroller.getCameraY() - targetY) <= speed) {
            ViewScroller.scrollY(0);
        }

        ViewScroller.applyScroll();
        // The command finishes only when both axes are within speed of the target, after zeroing
        // both scrolls.
        if (Math.abs(ViewScroller.getCameraX() - targetX) <= speed && Math.abs(ViewScroller.getCameraY() - targetY) <= speed) {
            ViewScroller.scrollX(0);
            ViewScroller.scrollY(0);
            ViewScroller.applyScroll();
            return true;
        } else {
            return false;
        }
    }

    /// <summary>
    /// 旁白
    /// </summary>
    /// <param name="text">显示文字</param>
    /// <param name="speed">滚动速度</param>
    private void showBanner(String text, int speed) {
        this.bannerActive = true;
        this.bannerSpeed = (short)speed;
        // gameFont is shared with dialogs and pictures, so starting either of them replaces the
        // banner's text layout.
        this.game.gameFont.reset();
        this.game.gameFont.layout(text, GameCanvas.screenWidth - 20, 80, false, 80, 16777215);
    }

    private void hideBanner() {
        this.bannerActive = false;
        this.bannerSpeed = 0;
        this.game.gameFont.reset();
    }
    // 绘制旁白
    private void drawBanner(Graphics g) {
        if (this.bannerActive) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            // Black bars, 100 px at the top and 40 px at the bottom, frame the scrolling text
            // drawn at (10, 10).
            g.fillRect(0, 0, GameCanvas.screenWidth, 100);
            g.fillRect(0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, 40);
            this.game.gameFont.drawScrolling(g, 10, 10, -1, this.bannerSpeed, false);
        }

    }

    private void setPortrait(int mode) {
        if (mode == 0) {
            this.portraitActive = true;
            this.portrait = GameUtils.loadDatImage("m_0");
            // With a centred anchor (3), an image 80 px tall starts at y -40 and spans -80 to 0,
            // fully above the screen.
            this.portraitY = -(this.portrait.getHeight() / 2);
        } else {
            this.portraitActive = false;
            this.portrait = null;
            this.portraitY = 0;
        }

    }
    // 绘制肖像
    private void drawPortrait(Graphics g) {
        if (this.portraitActive) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(this.portrait, GameCanvas.screenWidth / 2, this.portraitY, 3);
            this.portraitY += 10;
            // The clamp leaves the portrait centred vertically.
            if (this.portraitY >= GameCanvas.screenHeight / 2) {
                this.portraitY = GameCanvas.screenHeight / 2;
            }
        }

    }

    /// <summary>
    /// 执行游戏内对话
    /// </summary>
    /// <param name="fadeType">开头 0：结束时渐隐 不显示黑屏 1：结束后显示黑屏 2：渐显开始</param>
    /// <param name="text">要显示的文字</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean runDialog(int fadeType, String text) {
        if (!this.dialogActive) {
            this.dialogActive = true;
            this.dialogDone = false;
            this.game.gameFont.reset();
            // The page height is screenHeight - 40 rounded down to whole lines: with a 320-px
            // screen and 16-px lines, 280 becomes 17 * 16 = 272.
            this.game.gameFont.layout(text, GameCanvas.screenWidth - 40, (GameCanvas.screenHeight - 40) / this.game.gameFont.getLineHeight() * this.game.gameFont.getLineHeight(), true, 0, 16777215);
            this.dialogState = 0;
            // Type 0 closes with a 26-frame fade from 255 and no flash. Type 1 closes from alpha 0
            // in one frame and then shows the 5-frame flash. Type 2 first fades a black overlay
            // in, then shows the text page and closes from alpha 0.
            if (fadeType == 0) {
                this.dialogAlpha = 255;
                this.dialogFadeOut = true;
            } else if (fadeType == 1) {
                this.dialogAlpha = 0;
                this.dialogFadeOut = false;
            } else if (fadeType == 2) {
                this.dialogAlpha = 0;
                this.dialogState = 2;
            }
        } else if (this.dialogDone) {
            this.dialogActive = false;
            this.dialogDone = false;
            this.dialogFadeOut = false;
            this.game.gameFont.reset();
            return true;
        }

        return false;
    }

    private void drawDialog(Graphics g) {
        // Nothing is drawn once the dialog is done; runDialog has to be called to clear it.
        if (!this.dialogActive || this.dialogDone) {
            return;
        }

        switch (this.dialogState) {
            case 0:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.gameFont.draw(g, 20, 20);
                // The page counter and paging soft key only appear when the text needs more than
                // one page.
                if (this.game.gameFont.getPageCount() > 1) {
                    g.setColor(16777215);
                    g.drawString(this.game.gameFont.getPage() + " / " + this.game.gameFont.getPageCount(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 25, 17);
                }

                if (this.game.gameFont.getPageCount() > 1) {
                    GameCanvas.drawSoftKeys(g, (byte)0, (byte)4, 16777215);
                } else {
                    GameCanvas.drawSoftKeys(g, (byte)-1, (byte)4, 16777215);
                }
                break;
            case 1:
                // 黑幕渐隐
                g.setColor(0);
                // State 1 is the closing fade; it finishes when alpha drops below 0.
                GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.dialogAlpha);
                this.dialogAlpha = (short)(this.dialogAlpha - 10);
                if (this.dialogAlpha < 0 ) {
                    this.dialogAlpha = 0;
                    this.dialogDone = true;

                    if (!this.dialogFadeOut) {
                        this.flashFrames = 5;
                    }
                }
                break;
            case 2:
                // 画面出现黑幕
                g.setColor(0);
                GameUtils.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.dialogAlpha);
                this.dialogAlpha = (short)(this.dialogAlpha + 10);
                if (this.dialogAlpha >= 255) {
                    // Reaching 255 hands over to the text page with alpha reset to 0, so a later
                    // close from state 1 takes a single frame.
                    this.dialogAlpha = 0;
                    this.dialogState = 0;
                }
        }

    }

    /**
     * While a dialog is active every key is consumed. Up keys page back and down or fire keys page
     * forward. The right soft key starts the closing fade, but only from the text state 0.
     */
    private boolean handleDialogKey(int key) {
        if (!this.dialogActive) {
            return false;
        } else {
            switch(key) {
                case '2':
                case GameUtils.ACTION_UP:
                    this.game.gameFont.prevPage();
                    break;
                case '8':
                case GameUtils.SOFT_KEY_LEFT:
                case GameUtils.ACTION_DOWN:
                case GameUtils.KEY_5:
                case GameUtils.ACTION_FIRE:
                    this.game.gameFont.nextPage();
                    break;
                case GameUtils.SOFT_KEY_RIGHT:
                    if (this.dialogState == 0) {
                        this.dialogState = 1;
                    }
            }

            return true;
        }
    }
    /// <summary>
    /// 剧情图
    /// </summary>
    /// <param name="type">类型</param>
    /// <param name="typeFrame">帧 1-3</param>
    /// <param name="text">要显示的文字</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean runPicture(int type, int typeFrame, String text) {
        if (!this.pictureActive) {
            this.pictureActive = true;
            this.pictureDone = false;
            // Images left from an earlier picture are dropped before loading. Type -1 loads no
            // images and gives a text-only panel; frame 0 loads the background alone.
            if (this.pictureBack != null) {
                this.pictureBack = null;
            }

            if (this.pictureOverlay != null) {
                this.pictureOverlay = null;
            }
            // 如果类型不是-1
            if (type != -1) {
                // Type 1 with frame 2 loads "h1" as the background and "h1_2" as the overlay.
                this.pictureBack = GameUtils.loadDatImage("h" + type);
                if (typeFrame != 0) {
                    this.pictureOverlay = GameUtils.loadDatImage("h" + type + "_" + typeFrame);
                }
            }

            this.pictureIndex = (byte)type;
            this.pictureFrame = (byte)(typeFrame - 1);
            this.game.gameFont.reset();
            // Text is laid out 50 px high per page, to fit inside the 70 px panel.
            this.game.gameFont.layout(text, GameCanvas.screenWidth - 40, 50, true, 0, 16777215);
        } else if (this.pictureDone) {
            this.game.gameFont.reset();
            this.pictureDone = false;
            this.pictureActive = false;
            if (this.pictureBack != null) {
                this.pictureBack = null;
            }

            if (this.pictureOverlay != null) {
                this.pictureOverlay = null;
            }

            return true;
        }

        return false;
    }

    private void drawPicture(Graphics g) {
        if (!this.pictureActive || this.pictureDone) {
            return;
        }

        int right = GameCanvas.screenWidth;
        int panelHeight = 70;
        if (this.pictureBack != null) {
            // Overlay offsets indexed by picture type, then frame: type 0 has three frames and
            // types 1 and 2 one each, so overlays are only valid for those types and frames.
            short[][][] offsets = new short[][][]{{{7, 2}, {7, 2}, {7, 2}}, {{19, 32}}, {{7, 2}}};
            switch (this.pictureIndex){
                case 0:
                case 2:
                    // Types 0 and 2 anchor the background bottom-left (36) just above the panel,
                    // and other types anchor it bottom-right (40). The overlay's top-left is the
                    // background's top-left plus the table offset.
                    g.drawImage(this.pictureBack, 0, GameCanvas.screenHeight - panelHeight, 36);
                    if (this.pictureOverlay != null) {
                        g.drawImage(this.pictureOverlay, (int)offsets[this.pictureIndex][this.pictureFrame][0], GameCanvas.screenHeight - panelHeight - this.pictureBack.getHeight() + (int)offsets[this.pictureIndex][this.pictureFrame][1], 0);
                    }
                    break;
                default:
                    g.drawImage(this.pictureBack, right, GameCanvas.screenHeight - panelHeight, 40);
                    if (this.pictureOverlay != null) {
                        g.drawImage(this.pictureOverlay, right - this.pictureBack.getWidth() + (int)offsets[this.pictureIndex][this.pictureFrame][0], GameCanvas.screenHeight - panelHeight - this.pictureBack.getHeight() + (int)offsets[this.pictureIndex][this.pictureFrame][1], 0);
                    }
            }
        }
        // The panel is drawn after the images, then the text at 10 px below its top and key icon 0
        // at the bottom-right.
        this.game.sprites.drawPanel(g, 0, GameCanvas.screenHeight - panelHeight, GameCanvas.screenWidth, panelHeight);
        this.game.gameFont.draw(g, 20, GameCanvas.screenHeight - panelHeight + 10);
        this.game.sprites.drawKeyIcon(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 22, 0);
    }

    // 剧情图翻页，全部看完后结束
    private boolean handlePictureKey(int key) {
        if (!this.pictureActive) {
            return false;
        }
        // Only KEY_0 advances. It is consumed even on a middle page, and the picture ends only
        // when gameFont.nextPage returns true.
        if (key == GameUtils.KEY_0) {
            if (this.game.gameFont.nextPage()) {
                this.pictureDone = true;
                if (this.pictureBack != null) {
                    this.pictureBack = null;
                }

                if (this.pictureOverlay != null) {
                    this.pictureOverlay = null;
                }
            }
            return true;
        }
        return false;
    }

    /// <summary>
    /// 在指定格子上添加效果
    /// </summary>
    /// <param name="tileX">格子 x</param>
    /// <param name="tileY">格子 y</param>
    /// <param name="effectType">效果类型</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean spawnEffect(int tileX, int tileY, int effectType, int variant, int vx, int vy, int damage) {
        // Tile coordinates are converted to pixels with no y offset, and the facing flag is false.
        game.sprites.spawnEffect(effectType, 0, variant, tileX * GameCanvas.cellSize, tileY * GameCanvas.cellSize, false, vx, vy, damage);

        return true;
    }

    /// <summary>
    /// 在指定精灵范围内的随机位置添加效果
    /// </summary>
    /// <param name="spriteId">精灵 ID</param>
    /// <param name="effectType">效果类型</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean spawnParticles(int spriteId, int effectType, int variant, int vx, int vy, int damage) {
        int index = this.game.enemies.findById((short)spriteId);
        // The effect is placed around the sprite's body centre: nextInt() % halfWidth lies between
        // -(halfWidth - 1) and halfWidth - 1, so a 20-px-wide body gives an x offset of -9 to 9.
        int centerX = this.game.enemies.getX(index) + this.game.enemies.getBodyOffsetX(index) + this.game.enemies.getBodyWidth(index) / 2;
        int centerY = this.game.enemies.getY(index) + this.game.enemies.getBodyOffsetY(index) + this.game.enemies.getBodyHeight(index) / 2;
        int halfWidth = this.game.enemies.getBodyWidth(index) / 2;
        int halfHeight = this.game.enemies.getBodyHeight(index) / 2;
        game.sprites.spawnEffect(effectType, 0, variant, centerX + GameCanvas.random.nextInt() % halfWidth, centerY + GameCanvas.random.nextInt() % halfHeight, false, vx, vy, damage);

        return true;
    }

    /// <summary>
    /// 等待按下指定按键
    /// </summary>
    /// <param name="keyIndex">按键类型 0-11</param>
    /// <returns>是否可以执行下一条指令</returns>
    private boolean runSpot(int keyIndex) {
        // Same start-then-finish pattern as the other timed commands; checkSpotKey sets spotDone.
        if (!this.spotActive) {
            this.spotActive = true;
            this.spotDone = false;
            this.spotType = (byte)keyIndex;
        } else if (this.spotDone) {
            this.spotActive = false;
            this.spotDone = false;
            return true;
        }
        return false;
    }

    // 在主角头上绘制按键提示
    private void drawSpot(Graphics g) {
        if (this.spotActive) {
            // Drawn in screen space: the hero's world position minus the camera, 60 px above the
            // hero's origin.
            int x = this.game.hero.getX(0) - ViewScroller.getCameraX();
            int y = this.game.hero.getY(0) - ViewScroller.getCameraY() - 60;
            this.game.sprites.drawKeyIcon(g, x, y, this.spotType);
        }
    }

    private void checkSpotKey(int key) {
        // Each type 0-11 accepts its digit key, star or pound; types 2, 4, 5, 6 and 8 also accept
        // the matching game action (up, left, fire, right, down).
        if (this.spotActive && (this.spotType == 0 && key == GameUtils.KEY_0 || this.spotType == 1 && key == GameUtils.KEY_1
                || this.spotType == 2 && (key == GameUtils.KEY_2 || key == GameUtils.ACTION_UP) || this.spotType == 3 && key == GameUtils.KEY_3
                || this.spotType == 4 && (key == GameUtils.KEY_4 || key == GameUtils.ACTION_LEFT) || this.spotType == 5 && (key == GameUtils.KEY_5 || key == GameUtils.ACTION_FIRE)
                || this.spotType == 6 && (key == GameUtils.KEY_6 || key == GameUtils.ACTION_RIGHT) || this.spotType == 7 && key == GameUtils.KEY_7
                || this.spotType == 8 && (key == GameUtils.KEY_8 || key == GameUtils.ACTION_DOWN) || this.spotType == 9 && key == GameUtils.KEY_9
                || this.spotType == 10 && key == GameUtils.KEY_STAR || this.spotType == 11 && key == GameUtils.KEY_POUND)) {
            this.spotDone = true;
        }
    }

}
