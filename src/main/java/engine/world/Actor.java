package engine.world;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import engine.res.io.DataStream;

// A fixed-size container of actor instances; the actor classes of the game extend it
public class Actor {
	// state row: frames, next, dx, dy, body x y w h, attack x y w h, attack from, attack to
	private static final int FRAMES = 0, NEXT = 1, DX = 2, DY = 3, BX = 4, BY = 5, BW = 6, BH = 7,
			AX = 8, AY = 9, AW = 10, AH = 11, AFROM = 12, ATO = 13;
	/**
	 * Definitions cached by type and shared by every Actor pool; they are never evicted.
	 */
	private static Hashtable defs = new Hashtable();
	// what a free slot reads as: one still frame, no boxes
	private static final Def NONE = new Def();
	static {
		// Free slots point at NONE, so box and velocity lookups on them read zeros rather than
		// fail.
		NONE.states = new int[][] { { 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 } };
		NONE.frames = new int[0][];
	}

	private int capacity;
	private boolean[] used, removed, facingLeft, paused, tinted, active;
	private short[] type, phase, id;
	private int[] x, y, state, frame, vx, vy, moveX, moveY;
	private byte[] param, variant;
	private Def[] def;

	public Actor(boolean owner) {
	}

	public void initUnits(int capacity, byte unused) {
		this.capacity = capacity;
		used = new boolean[capacity];
		removed = new boolean[capacity];
		facingLeft = new boolean[capacity];
		paused = new boolean[capacity];
		tinted = new boolean[capacity];
		active = new boolean[capacity];
		type = new short[capacity];
		phase = new short[capacity];
		id = new short[capacity];
		x = new int[capacity];
		y = new int[capacity];
		state = new int[capacity];
		frame = new int[capacity];
		vx = new int[capacity];
		vy = new int[capacity];
		moveX = new int[capacity];
		moveY = new int[capacity];
		param = new byte[capacity];
		variant = new byte[capacity];
		def = new Def[capacity];
		for (int i = 0; i < capacity; i++)
			def[i] = NONE;
	}

	public int getCount() { return capacity; }
	/**
	 * A removed instance reads as unused at once, but spawnActor only reuses its slot after tick
	 * frees it.
	 */
	public boolean isUsed(int i) { return used[i] && !removed[i]; }

	public void clear() {
		for (int i = 0; i < capacity; i++)
			used[i] = removed[i] = false;
	}

	public void tick() {
		for (int i = 0; i < capacity; i++)
			if (isUsed(i))
				update(i);
		// Slots are freed in a second pass, so indexes stay stable while update() runs.
		for (int i = 0; i < capacity; i++)
			if (removed[i])
				used[i] = removed[i] = false;
	}

	public void update(int i) {
	}

	public void onAnimationEnd(int i) {
	}

	// ---- spawning ----
	public void spawnUnit(int slot, int x, int y, short type, byte dir, byte unused, boolean unused2,
			String unused3, byte param, byte variant, byte state, short id) {
		used[slot] = true;
		removed[slot] = paused[slot] = tinted[slot] = active[slot] = false;
		this.type[slot] = type;
		this.x[slot] = x;
		this.y[slot] = y;
		facingLeft[slot] = dir != 0;
		this.param[slot] = param;
		this.variant[slot] = variant;
		phase[slot] = 0;
		this.id[slot] = id;
		moveX[slot] = moveY[slot] = 0;
		def[slot] = loadDef(type);
		// setState also loads the velocity for this state and facing.
		setState(slot, state, 0);
	}

	public int spawnActor(int x, int y, short type, byte dir, byte b, boolean f, String s, byte param,
			byte variant, byte state, short id) {
		// Takes the first free slot, or returns -1 when the pool is full.
		for (int i = 0; i < capacity; i++)
			if (!used[i]) {
				spawnUnit(i, x, y, type, dir, b, f, s, param, variant, state, id);
				return i;
			}
		return -1;
	}

	public int findById(short id) {
		for (int i = 0; i < capacity; i++)
			if (isUsed(i) && this.id[i] == id)
				return i;
		return -1;
	}

	// ---- per instance ----
	public short getType(int i) { return type[i]; }

	public int getX(int i) { return x[i]; }
	public int getY(int i) { return y[i]; }
	public void setPosition(int i, int x, int y) { this.x[i] = x; this.y[i] = y; }

	public int getState(int i) { return state[i]; }

	public void setState(int i, int state, int frame) {
		this.state[i] = state;
		this.frame[i] = frame;
		loadVelocity(i);
	}

	public int getFrame(int i) { return frame[i]; }

	public boolean isFacingLeft(int i) { return facingLeft[i]; }
	public void setFacingLeft(int i, boolean left) { facingLeft[i] = left; }
	public void setFacing(int i, byte dir) { facingLeft[i] = dir != 0; }

	public byte getParam(int i) { return param[i]; }
	public void setParam(int i, byte p) { param[i] = p; }
	public byte getVariant(int i) { return variant[i]; }

	public short getPhase(int i) { return phase[i]; }
	public void setPhase(int i, short p) { phase[i] = p; }

	public short getId(int i) { return id[i]; }
	public void setId(int i, short id) { this.id[i] = id; }

	public void setRemoved(int i, boolean r) { removed[i] = r; }
	public void setAnimationPaused(int i, boolean p) { paused[i] = p; }
	public void applyTint(int i) { tinted[i] = !tinted[i]; }

	// ---- boxes of the current state, mirrored when facing left ----
	public int getBodyOffsetX(int i) {
		int[] s = row(i);
		// Mirrored: a body at x 4, width 10 becomes -14 when facing left.
		return facingLeft[i] ? -(s[BX] + s[BW]) : s[BX];
	}

	public int getBodyOffsetY(int i) { return row(i)[BY]; }
	public byte getBodyWidth(int i) { return (byte) row(i)[BW]; }
	public byte getBodyHeight(int i) { return (byte) row(i)[BH]; }

	public int getAttackOffsetX(int i) { return facingLeft[i] ? -(attack(i, 0) + attack(i, 2)) : attack(i, 0); }
	public int getAttackOffsetY(int i) { return attack(i, 1); }
	public byte getAttackWidth(int i) { return (byte) attack(i, 2); }
	public byte getAttackHeight(int i) { return (byte) attack(i, 3); }

	// ---- movement ----
	public int getVelocityX(int i) { return vx[i]; }
	public int getVelocityY(int i) { return vy[i]; }
	public void setVelocity(int i, byte vx, byte vy) { this.vx[i] = vx; this.vy[i] = vy; }

	public void setMove(int i, int dx, int dy) { moveX[i] = dx; moveY[i] = dy; }
	public int getNextX(int i) { return x[i] + moveX[i]; }
	public int getNextY(int i) { return y[i] + moveY[i]; }

	// ---- animation ----
	public void animate(int i) {
		if (!isUsed(i))
			return;
		active[i] = true;
		if (paused[i])
			return;
		// Moves by the current velocity before the frame advances. A paused instance is still
		// marked active but neither moves nor animates.
		x[i] += vx[i];
		y[i] += vy[i];
		int[] s = row(i);
		if (++frame[i] >= s[FRAMES]) {
			int st = state[i], f = frame[i];
			onAnimationEnd(i);
			// A state or frame chosen by onAnimationEnd is kept. Otherwise the state goes to its
			// next (-1 repeats) and the frame restarts.
			if (state[i] == st && frame[i] == f && !removed[i]) {
				if (s[NEXT] != -1)
					state[i] = s[NEXT];
				frame[i] = 0;
			}
		}
		// Reloaded every frame, so a new state or facing takes effect at once.
		loadVelocity(i);
	}


	public boolean isActive(int i) { return active[i]; }

	public boolean isVisible(int i) {
		int bx = x[i] + getBodyOffsetX(i), by = y[i] + getBodyOffsetY(i);
		// Overlap with the view, edges included.
		return bx <= TileMap.getCameraX() + TileMap.viewWidth && bx + getBodyWidth(i) >= TileMap.getCameraX()
				&& by <= TileMap.getCameraY() + TileMap.viewHeight && by + getBodyHeight(i) >= TileMap.getCameraY();
	}


	// ---- drawing support ----
	public Image getImage(int i) {
		Def d = def[i];
		if (!tinted[i] || d.img == null)
			return d.img;
		// The tinted image is built once per definition and shared by every instance of the type.
		if (d.tint == null)
			d.tint = tint(d.img);
		return d.tint;
	}

	public int getImageX(int i) {
		Def d = def[i];
		// Mirrors about x: with imgX -8 and width 16 at x 100, the left edge is 92 either way.
		return facingLeft[i] ? x[i] - d.imgX - (d.img == null ? 0 : d.img.getWidth()) : x[i] + d.imgX;
	}

	public int getImageY(int i) { return y[i] + def[i].imgY; }

	// ---- private helpers ----
	private static class Def {
		Image img, tint;
		int imgX, imgY;
		int[][] states; // by state id, null when not listed (then state 0 is used)
		int[][] frames; // {state, frame, ax, ay, aw, ah}: attack box of one frame
	}

	// the resolved state id of the instance: its state when listed, else 0
	private int stateId(int i) {
		int s = state[i];
		int[][] t = def[i].states;
		// A state outside the table, or not listed, resolves to 0.
		return s >= 0 && s < t.length && t[s] != null ? s : 0;
	}

	private int[] row(int i) { return def[i].states[stateId(i)]; }

	// value k (0 x, 1 y, 2 w, 3 h) of the current frame's attack box: the frame's own box when
	// listed, else the state's on its attack frames, else 0
	private int attack(int i, int k) {
		int s = stateId(i), f = frame[i];
		int[][] o = def[i].frames;
		// A frame's own box overrides the state's box.
		for (int n = 0; n < o.length; n++)
			if (o[n][0] == s && o[n][1] == f)
				return o[n][2 + k];
		int[] r = def[i].states[s];
		// atkFrom..atkTo are inclusive.
		return r[AFROM] != -1 && f >= r[AFROM] && f <= r[ATO] ? r[AX + k] : 0;
	}

	private void loadVelocity(int i) {
		int[] s = row(i);
		vx[i] = facingLeft[i] ? -s[DX] : s[DX];
		vy[i] = s[DY];
	}

	private static Def loadDef(short type) {
		Integer key = new Integer(type);
		Def d = (Def) defs.get(key);
		if (d != null)
			return d;
		d = new Def();
		Vector st = new Vector(), fr = new Vector();
		int max = 0;
		String path = null;
		/*
		 * Definition file /actor/<type>.txt: one item a line, '#' starts a comment line, tokens
		 * separated by spaces.
		 *   img <png path> <imgX> <imgY>         image, its top-left relative to the feet point
		 *   s <state> <frames> <next> <dx> <dy> <bx> <by> <bw> <bh> <ax> <ay> <aw> <ah> <atkFrom> <atkTo>
		 *       a state: frame count, next state (-1 loop), move per frame (dx facing right),
		 *       body box, attack box on frames atkFrom..atkTo (atkFrom -1: never)
		 *   f <state> <frame> <ax> <ay> <aw> <ah>  the attack box of one frame of a state
		 * States not listed are state 0.
		 */
		try {
			DataStream in = new DataStream("/actor/" + type + ".txt");
			String line;
			while ((line = in.readLine()) != null) {
				String[] t = tokens(line);
				if (t.length == 0 || t[0].startsWith("#"))
					continue;
				if (t[0].equals("img")) {
					path = t[1];
					d.imgX = Integer.parseInt(t[2]);
					d.imgY = Integer.parseInt(t[3]);
				} else if (t[0].equals("s") || t[0].equals("f")) {
					// An 's' line needs the state id and 14 values; fewer fail at the copy below,
					// outside the try.
					int[] v = new int[t.length - 1];
					for (int k = 0; k < v.length; k++)
						v[k] = Integer.parseInt(t[k + 1]);
					if (t[0].equals("s")) {
						st.addElement(v);
						if (v[0] > max)
							max = v[0];
					} else
						fr.addElement(v);
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("actor " + type + ": " + e);
		}
		// Sized by the highest state id; gaps stay null and resolve to state 0.
		d.states = new int[max + 1][];
		for (int k = 0; k < st.size(); k++) {
			int[] v = (int[]) st.elementAt(k);
			d.states[v[0]] = new int[14];
			System.arraycopy(v, 1, d.states[v[0]], 0, 14);
		}
		// With no state 0 listed, NONE's one-frame row is used.
		if (d.states[0] == null)
			d.states[0] = NONE.states[0];
		d.frames = new int[fr.size()][];
		fr.copyInto(d.frames);
		if (path != null)
			try {
				d.img = Image.createImage(path);
			} catch (Exception e) {
				System.out.println("actor " + type + ": " + path + ": " + e);
			}
		// Cached even when the file is missing, so it is never read again.
		defs.put(key, d);
		return d;
	}

	private static String[] tokens(String line) {
		Vector v = new Vector();
		int n = line.length(), k = 0;
		while (k < n) {
			// Every character up to ' ', tabs included, separates tokens.
			while (k < n && line.charAt(k) <= ' ')
				k++;
			int b = k;
			while (k < n && line.charAt(k) > ' ')
				k++;
			if (k > b)
				v.addElement(line.substring(b, k));
		}
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	// the image blended half way toward red, alpha kept
	private static Image tint(Image img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int k = 0; k < rgb.length; k++) {
			int c = rgb[k];
			// Red becomes (r + 255) / 2, green and blue are halved: r 0 gives 127, g 200 gives
			// 100.
			rgb[k] = (c & 0xFF000000) | ((((c >> 16) & 0xFF) + 255) >> 1) << 16 | (((c >> 8) & 0xFF) >> 1) << 8
					| ((c & 0xFF) >> 1);
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
}
