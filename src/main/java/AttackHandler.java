/**
 * Updates attack actors by slot index. In update, types 102 and 106 move to their precomputed next
 * position. Type 103 is not moved here; it is removed, with a type-300 effect, once its position
 * matches one of SkillSystem.floorTileIds. All three call hitHero and are removed when no longer
 * visible, and every type is animated. hitHero overlaps the actor's body box with hero slot 0's
 * box and skips actors with a zero-sized box. A hit spawns effect 300 near the hero and, unless
 * the hero's state is 13, deals the actor's param as damage; the actor is removed in both cases
 * when requested. onAnimationEnd removes types 300, 301, 310 and 311.
 */
public class AttackHandler extends engine.world.Actor {
    private GameCanvas game;

    public AttackHandler(boolean owner, GameCanvas g) {
        super(owner);
        this.game = g;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onUpdate() {
    }

    public void update(int i) {
        short it = this.getType(i);
        switch(it) {
            case 102:
            case 106:
                this.setPosition(i, this.getNextX(i), this.getNextY(i));
                this.hitHero(i, true);
                if (!this.isVisible(i)) {
                    this.setRemoved(i, true);
                }
                break;
            case 103:
                this.hitHero(i, true);
                if (ViewScroller.matchesAnyTile(this.getX(i), this.getY(i), SkillSystem.floorTileIds)) {
                    this.game.sprites.spawnEffect(300, 0, GameUtils.abs(GameCanvas.random.nextInt() % 2), this.getX(i), this.getY(i), this.isFacingLeft(i), 0, 0, 0);
                    this.setRemoved(i, true);
                }

                if (!this.isVisible(i)) {
                    this.setRemoved(i, true);
                }
                break;
        }

        this.animate(i);
    }

    public void onAnimationEnd(int i) {
        short it = this.getType(i);
        switch(it) {
            case 300:
                this.setRemoved(i, true);
                break;
            case 301:
            case 310:
            case 311:
                this.setRemoved(i, true);
                break;
            default:
        }
    }

    public void hitHero(int index, boolean removeOnHit) {
        int ox = this.getX(index) + this.getBodyOffsetX(index);
        int oy = this.getY(index) + this.getBodyOffsetY(index);
        byte ow = this.getBodyWidth(index);
        byte oh = this.getBodyHeight(index);
        int mx = this.game.hero.getX(0) + this.game.hero.getBodyOffsetX(0);
        int my = this.game.hero.getY(0) + this.game.hero.getBodyOffsetY(0);
        byte mw = this.game.hero.getBodyWidth(0);
        byte mh = this.game.hero.getBodyHeight(0);
        if (ow != 0 && oh != 0) {
            if (GameUtils.rectsIntersect(ox, oy, ow, oh, mx, my, mw, mh)) {
                this.game.sprites.spawnEffect(300, 0, GameUtils.abs(GameCanvas.random.nextInt() % 2), mx + GameCanvas.random.nextInt() % (mw / 2), my + GameCanvas.random.nextInt() % (mh / 2), this.isFacingLeft(index), 0, 0, 0);
                if (this.game.hero.getState(0) == 13) {
                    if (removeOnHit) {
                        this.setRemoved(index, true);
                    }

                    return;
                }

                this.game.hero.takeDamage(this.getParam(index));
                if (removeOnHit) {
                    this.setRemoved(index, true);
                }
            }
        }

    }
}
