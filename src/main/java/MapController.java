/*
 * Runs the per-frame behaviour of map actors of types 90, 91 and 93, kept as indexed slots in an
 * Actor, and checks them against the hero reached through parent. Type 90 in states 2 or 3 drops
 * to 0 or 1 once the hero's position point enters its body. In states 0 or 1, its attack box hurts
 * the hero by 20 and spawns a hit effect. Types 91 and 93 snap to their cell centre in phase 0 and
 * mark their tile with 1 in ViewScroller. When isHitByHero reports a strike, they clear the tile
 * to 0 and move to phase 2. After that, type 91 is removed through onAnimationEnd, while type 93
 * spawns one actor through parent.enemies and stops animating in phase 3.
 */
import engine.world.Actor;

public class MapController extends Actor
{
    private GameCanvas parent;
    
    /**
     * The multi flag goes unchanged to Actor. parent supplies hero, sprites and enemies.
     */
    public MapController(boolean multi, GameCanvas parent)
    {
        super(multi);
        this.parent = parent;
        
    }
    public void onShow() { }
    public void onHide() { }
    public void onReset() { }
    
    /**
     * Any type other than 90, 91 and 93 is only animated.
     */
    public void update(int index)
    {
        switch (getType(index))
        {
            case 90:
                // The hero is tested as a 1x1 point at its position, not by its body box.
                // Subtracting 2 maps state 2 to 0 and state 3 to 1.
                if (getState(index) == 2 || getState(index) == 3)
                {
                    final int hx = getX(index) + getBodyOffsetX(index);
                    final int hy = getY(index) + getBodyOffsetY(index);
                    final byte hw = getBodyWidth(index);
                    final byte hh = getBodyHeight(index);
                    if (GameUtils.rectsIntersect(parent.hero.getX(0), parent.hero.getY(0), 1, 1, hx, hy, hw, hh))
                    {
                        setState(index, getState(index) - 2, 0);
                    }
                }
                else if (getState(index) == 0 || getState(index) == 1)
                {
                    final int ax = getX(index) + getAttackOffsetX(index);
                    final int ay = getY(index) + getAttackOffsetY(index);
                    final byte aw = getAttackWidth(index);
                    final byte ah = getAttackHeight(index);
                    final int hx = parent.hero.getX(0) + parent.hero.getBodyOffsetX(0);
                    final int hy = parent.hero.getY(0) + parent.hero.getBodyOffsetY(0);
                    final byte hw = parent.hero.getBodyWidth(0);
                    final byte hh = parent.hero.getBodyHeight(0);
                    // A zero attack width or height means no active attack box. The test runs on
                    // every update, so the hero takes 20 damage on each frame the boxes overlap.
                    if (aw != 0 && ah != 0 && GameUtils.rectsIntersect(ax, ay, aw, ah, hx, hy, hw, hh))
                    {
                        parent.hero.takeDamage(20);
                        // The effect position is the body corner plus nextInt() % (hw / 2). That
                        // remainder can be negative, so with hw 10 the offset falls between -4 and
                        // 4. hw and hh need to be at least 2 here, because hw / 2 is the modulo
                        // divisor.
                        parent.sprites.spawnEffect(
                            300,
                            0,
                            GameUtils.abs(GameCanvas.random.nextInt() % 2),
                            hx + (GameCanvas.random.nextInt() % (hw / 2)),
                            hy + (GameCanvas.random.nextInt() % (hh / 2)),
                            isFacingLeft(index),
                            0, 0, 0
                        );
                    }
                }
                break;
                
            case 91:
                // Phase 2 does nothing here; the actor only animates until onAnimationEnd removes
                // it.
                if (getPhase(index) == 2)
                {
                }
                else if (getPhase(index) == 0)
                {
                    // Takes back the +3 that is added on a hit, so state 5 becomes 2.
                    if (getState(index) > 3) setState(index, getState(index) - 3, 0);
                    // Integer division snaps the actor to its cell centre: with a cell size of 16,
                    // x 37 gives 37/16 = 2, then 2*16 + 8 = 40.
                    setPosition(index, ((getX(index) / GameCanvas.cellSize) * GameCanvas.cellSize) + (GameCanvas.cellSize / 2), ((getY(index) / GameCanvas.cellSize) * GameCanvas.cellSize) + (GameCanvas.cellSize /  2));
                    setPhase(index, (short) 1);
                    final int tx = getX(index) / GameCanvas.cellSize;
                    final int ty = getY(index) / GameCanvas.cellSize;
                    // markTile takes the row first, then the column.
                    ViewScroller.markTile(ty, tx, (byte) 1);
                }
                else if ( isHitByHero(index) )
                {
                    if (getPhase(index) > 0)
                    {
                        final int tx = getX(index) / GameCanvas.cellSize;
                        final int ty = getY(index) / GameCanvas.cellSize;
                        ViewScroller.markTile(ty, tx, (byte) 0);
                        // The state rises above 3, which is the sign onAnimationEnd uses to remove
                        // this actor.
                        setState(index, getState(index) + 3, 0);
                        setPhase(index, (short) 2);
                    }
                }
                break;
                
            case 93:
                // Phase 3 is final, and the early return skips animate, so the actor stops
                // animating.
                if (getPhase(index) == 3) return;
                if (getPhase(index) == 2)
                {
                    // The phase moves to 3 before the spawn, so the spawn happens only once.
                    setPhase(index, (short) 3);
                    
                    parent.enemies.spawnActor(
                        getX(index),
                        getY(index),
                        (short)getParam(index),
                        getVariant(index),
                        (byte)0,
                        false,
                        "",
                        (byte)0,
                        (byte)0,
                        getVariant(index),
                        (short)-1
                    );
                }
                else if (getPhase(index) == 0)
                {
                    setPosition(index, ((getX(index) / GameCanvas.cellSize) * GameCanvas.cellSize) + (GameCanvas.cellSize / 2), ((getY(index) / GameCanvas.cellSize) * GameCanvas.cellSize) + (GameCanvas.cellSize /  2));
                    setPhase(index, (short) 1);
                    final int tx = getX(index) / GameCanvas.cellSize;
                    final int ty = getY(index) / GameCanvas.cellSize;
                    ViewScroller.markTile(ty, tx, (byte) 1);
                }
                else if ( isHitByHero(index) && getState(index) != 0 )
                {
                    final int tx = getX(index) / GameCanvas.cellSize;
                    final int ty = getY(index) / GameCanvas.cellSize;
                    ViewScroller.markTile(ty, tx, (byte) 0);
                    setState(index, 0, 0);
                    setPhase(index, (short) 2);
                }
                break;
        }
        animate(index);
    }

    public void onAnimationEnd(int index)
    {
        // Only type 91 actors whose state was raised above 3 by a hit are removed; other actors
        // carry on when their animation ends.
        switch (getType(index))
        {
            case 91:
                if (getState(index) > 3)
                {
                    setRemoved(index, true);
                }
                break;
        }
    }
    
    /**
     * Compares the hero's attack box with this actor's body box. On overlap it spawns the same
     * random hit effect as type 90 and returns true on every frame the boxes overlap.
     */
    public boolean isHitByHero(int index)
    {
        final int ax = parent.hero.getX(0) + parent.hero.getAttackOffsetX(0);
        final int ay = parent.hero.getY(0) + parent.hero.getAttackOffsetY(0);
        final byte aw = parent.hero.getAttackWidth(0);
        final byte ah = parent.hero.getAttackHeight(0);
        final int hx = getX(index) + getBodyOffsetX(index);
        final int hy = getY(index) + getBodyOffsetY(index);
        final byte hw = getBodyWidth(index);
        final byte hh = getBodyHeight(index);
        if (aw != 0 && ah != 0 && GameUtils.rectsIntersect(ax, ay, aw, ah, hx, hy, hw, hh))
        {
            parent.sprites.spawnEffect(
                300,
                0,
                GameUtils.abs(GameCanvas.random.nextInt() % 2),
                hx + (GameCanvas.random.nextInt() % (hw / 2)),
                hy + (GameCanvas.random.nextInt() % (hh / 2)),
                isFacingLeft(index),
                0, 0, 0
            );
            return true;
        }
        return false;
    }
}
