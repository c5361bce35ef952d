/**
 * Each update, a type-92 actor whose 1x1 point at its position lies inside hero slot 0's body box
 * passes its param to game.sprites.collectItem and is removed. Every type is animated each update,
 * and the enter, exit, update and animation-end hooks do nothing.
 */
public class ItemPickupHandler extends engine.world.Actor {
    private GameCanvas game;

    public ItemPickupHandler(boolean owner, GameCanvas g) {
        super(owner);
        this.game = g;
    }

    public void onEnterItem() {
    }

    public void onExitItem() {
    }

    public void onUpdateItem() {
    }

    public void update(int index) {
        switch(this.getType(index)) {
            case 92:
                if (GameUtils.rectsIntersect(this.game.hero.getX(0) + this.game.hero.getBodyOffsetX(0), this.game.hero.getY(0) + this.game.hero.getBodyOffsetY(0), this.game.hero.getBodyWidth(0), this.game.hero.getBodyHeight(0), this.getX(index), this.getY(index), 1, 1)) {
                    this.game.sprites.collectItem(this.getParam(index));
                    this.setRemoved(index, true);
                }
                break;
        }

        this.animate(index);
    }

    public void onAnimationEnd(int eventId) {
    }
}
