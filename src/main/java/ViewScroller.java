/*
 * Keeps a tile-map view following an actor and tests points on actor bodies against tile ids.
 * refresh and followTarget fill the shared left, top, width, height and range fields through
 * loadBounds, either from the hero's body or by handing off to canvas.sprites. followTarget then
 * compares those bounds with a rectangle and issues clamped scrollX and scrollY steps, ending with
 * applyScroll. centerOn sets the map position directly, clamped to the map. The static helpers
 * need no instance: keepInsideView pushes an actor back inside the screen, and each probe turns
 * one point on an actor's body box into a matchesAnyTile lookup.
 */
import engine.world.Actor;
import engine.world.TileMap;

public class ViewScroller extends TileMap {

    /**
     * Target body bounds filled by loadBounds; for the hero, left and top have the camera position
     * subtracted, so they are relative to the view.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Largest scroll step followTarget takes per call on each axis, taken from the hero's speed.
     */
    public byte rangeX;
    public byte rangeY;
    /**
     * Step used whenever the hero's speed on an axis is zero.
     */
    public byte defaultRange = 8;
    /**
     * Read by refresh, loadBounds and followTarget; release sets it to null.
     */
    GameCanvas canvas;

    public ViewScroller(int mapWidth, int mapHeight, int cellSize, boolean wrap, GameCanvas game) {
        super(mapWidth, mapHeight, cellSize, wrap);
        this.canvas = game;
    }

    public void release() {
        this.canvas = null;
        setActive(true);
    }

    /**
     * @param type bounds source, 0 for the hero
     * @param id scrollerTarget
     * @param bindLayers whether to bind the canvas layers afterwards
     */
    public void refresh(int type, int id, boolean bindLayers) {
        // Both values are cast to byte, so inputs outside -128..127 wrap before loadBounds sees
        // them.
        loadBounds((byte)type, (byte)id);
        if(bindLayers)
            bind(canvas.tiles, canvas.enemies, canvas.items);
    }

    private void loadBounds(byte type, int scrollerTarget) {
        if(type == 0) {
            // Body left edge in map space minus the camera X, e.g. x 200, offset 4, camera 150
            // gives left 54.
            left = canvas.hero.getX(scrollerTarget) + canvas.hero.getBodyOffsetX(scrollerTarget) - getCameraX();
            top = canvas.hero.getY(scrollerTarget) + canvas.hero.getBodyOffsetY(scrollerTarget) - getCameraY();
            width = canvas.hero.getBodyWidth(scrollerTarget);
            height = canvas.hero.getBodyHeight(scrollerTarget);
            // Speed is used as the step size, so a faster hero scrolls the view further per call.
            rangeX = GameUtils.abs(canvas.hero.getVelocityX(scrollerTarget)) == 0 ? defaultRange
                          : (byte) GameUtils.abs(canvas.hero.getVelocityX(scrollerTarget));
            rangeY = GameUtils.abs(canvas.hero.getVelocityY(scrollerTarget)) == 0 ? defaultRange
                          : (byte)GameUtils.abs(canvas.hero.getVelocityY(scrollerTarget));
        }else {
            // Only the hero case sets the fields here; other types are passed on unchanged.
            canvas.sprites.loadBounds(type,scrollerTarget);
        }
    }

    /**
     * Scrolls the map so that the target's bounds stay inside the given rectangle,
     * moving at most rangeX / rangeY per call.
     *
     * @param type bounds source, 0 for the hero
     * @param scrollerTarget id
     * @param x rectangle left
     * @param y rectangle top
     * @param w rectangle width
     * @param h rectangle height
     */
    public void followTarget(int type, int scrollerTarget, int x, int y, int w, int h) {
        // While the menu is active the view neither reloads bounds nor scrolls.
        if(canvas.menu.active)
            return;
        loadBounds((byte)type,scrollerTarget);
        // A zero range falls back to defaultRange.
        rangeX = rangeX == 0 ? defaultRange : rangeX;
        rangeY = rangeY == 0 ? defaultRange : rangeY;
        // Caps a step at two pixels under a cell, e.g. cellSize 16 and range 20 give 14.
        rangeX = rangeX >= GameCanvas.cellSize ? (byte)(GameCanvas.cellSize-2) : rangeX;
        rangeY = rangeY >= GameCanvas.cellSize ? (byte)(GameCanvas.cellSize-2) : rangeY;
        // The right edge is checked before the left, so a target wider than the rectangle always
        // scrolls right. Overshoot is stepped by at most rangeX: right edge 116 against a limit of
        // 110 scrolls 6, while an overshoot of 20 scrolls 8 with rangeX 8. Inside the rectangle
        // the step is 0.
        if(left + width > x+w && GameUtils.abs(left + width-(x+w)) > rangeX)
            TileMap.scrollX(rangeX);
        else if(left + width > x+w && GameUtils.abs(left + width-(x+w)) <= rangeX)
            TileMap.scrollX(GameUtils.abs((left + width)-(x+w)));
        else if(left < x && GameUtils.abs(left-(x)) > rangeX)
            TileMap.scrollX(-rangeX);
        else if(left < x && GameUtils.abs(left-(x)) <= rangeX)
            TileMap.scrollX(-GameUtils.abs(left-(x)));
        else
            TileMap.scrollX(0);
        // Same rule on the vertical axis, with the bottom edge checked before the top.
        if(top + height > y+h && GameUtils.abs(top + height-(y+h)) > rangeY)
            TileMap.scrollY(rangeY);
        else if(top + height > y+h && GameUtils.abs(top + height-(y+h)) <= rangeY)
            TileMap.scrollY(GameUtils.abs((top + height)-(y+h)));
        else if(top < y && GameUtils.abs(top-(y)) > rangeY)
            TileMap.scrollY(-rangeY);
        else if(top < y && GameUtils.abs(top-(y)) <= rangeY)
            TileMap.scrollY(-GameUtils.abs(top-(y)));
        else
            TileMap.scrollY(0);
        // Applied once, after both axes have set their step.
        TileMap.applyScroll();
    }

    /**
     * @param x tile_x
     * @param y tile_y
     * @param zoomLevel zoom_level
     */
    public void centerOn(int x, int y, int zoomLevel) {
        // View size in zoomed units, e.g. screenWidth 240 at zoom 2 gives 120.
        int centerX = GameCanvas.screenWidth / zoomLevel;
        int centerY = GameCanvas.screenHeight / zoomLevel;
        // Top-left that puts the given point in the middle of the view.
        int keepX = x - (centerX >> 1);
        int keepY = y - (centerY >> 1);
        // Keeps the view's far edge two units short of the map's end, e.g. map width 400 at zoom 2
        // gives a limit of 198; x 180 gives keepX 120, and 120 + 120 reaches 198, so keepX becomes
        // 78 and the position is 156.
        keepX = keepX + centerX >= TileMap.getMapWidth() / zoomLevel - 2 ? TileMap.getMapWidth() / zoomLevel - 2 - centerX : keepX;
        // Applied after the upper clamp, so on a map smaller than the view the result is 0.
        keepX = keepX <= 0 ? 0 : keepX;
        keepY = keepY + centerY >= TileMap.getMapHeight() / zoomLevel - 2 ? TileMap.getMapHeight() / zoomLevel - 2 - centerY : keepY;
        keepY = keepY <= 0 ? 0 : keepY;
        TileMap.setPosition(keepX * zoomLevel, keepY * zoomLevel);
    }

    /**
     * @param ref the probe
     * @param id the element of the probe
     */
    public static void keepInsideView(Actor ref, int id) {
        // A left overflow is handled before a right one: x becomes camera X plus the absolute body
        // offset, or for the right side the screen's right edge minus the body width plus that
        // offset.
        if(ref.getX(id)  + ref.getBodyOffsetX(id) < TileMap.getCameraX())
            ref.setPosition(id, TileMap.getCameraX() + GameUtils.abs(ref.getBodyOffsetX(id)), ref.getY(id));
        else if(ref.getX(id) + ref.getBodyOffsetX(id) + ref.getBodyWidth(id)> TileMap.getCameraX()+GameCanvas.screenWidth)
            ref.setPosition(id, TileMap.getCameraX()+GameCanvas.screenWidth-ref.getBodyWidth(id)+GameUtils.abs(ref.getBodyOffsetX(id)), ref.getY(id));
        // Vertical clamp works the same way against the camera Y and screenHeight, independent of
        // the horizontal one.
        if(ref.getY(id) + ref.getBodyOffsetY(id) < TileMap.getCameraY())
            ref.setPosition(id, ref.getX(id), TileMap.getCameraY() + GameUtils.abs(ref.getBodyOffsetY(id)));
        else if(ref.getY(id) + ref.getBodyOffsetY(id) + ref.getBodyHeight(id)> TileMap.getCameraY()+GameCanvas.screenHeight)
            ref.setPosition(id, ref.getX(id), TileMap.getCameraY()+GameCanvas.screenHeight-ref.getBodyHeight(id)+GameUtils.abs(ref.getBodyOffsetY(id)));
    }

    /**
     * @param x map_x
     * @param y map_y
     * @param tileIds tile_ids
     * @return True if there is at least one of the id in the array of ids under the specified x, y position.
     */
    public static boolean matchesAnyTile(int x, int y, int[] tileIds) {
        // Coordinates outside the map, and an empty id list, give false.
        if(x >= 0 && y >= 0 && x < TileMap.getMapWidth() && y < TileMap.getMapHeight()) {
            for(int i = 0; i < tileIds.length; i++) {
                if(TileMap.tileAt(x,y) == tileIds[i])
                    return true;
            }
            return false;
        }
        return false;
    }

    public static boolean probeLowerCenter(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Tests the body's left x at three quarters of its height, e.g. top 10 and height 16 give
        // 10 + 16 - 4 = 22, shifted by the deltas.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) - (probe.getBodyHeight(id) >> 2) + delta_y, validMaps);
    }

    public static boolean probeLowerRight(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Right edge of the body at the same three-quarter height.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) - (probe.getBodyHeight(id) >> 2) + delta_y, validMaps);
    }

    public static boolean probeLowerMiddle(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Bottom edge at the body's horizontal middle, using integer division.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) / 2 + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) + delta_y, validMaps);
    }

    public static boolean probeLowerLeft(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Bottom-left corner of the body.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) + delta_y, validMaps);
    }

    public static boolean probeLowerRightEdge(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Bottom-right corner of the body.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) + delta_y, validMaps);
    }

    public static boolean probeUpperLeft(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Top-left corner of the body.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + delta_y, validMaps);
    }

    public static boolean probeUpperMiddle(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Top edge at the body's horizontal middle.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) / 2 + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + delta_y, validMaps);
    }

    public static boolean probeUpperRight(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Top-right corner of the body.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + delta_y, validMaps);
    }

    public static boolean probeRightMiddle(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Right edge at the body's vertical middle.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + probe.getBodyWidth(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) / 2 + delta_y, validMaps);
    }

    public static boolean probeLeftMiddle(Actor probe, int id, int delta_x, int delta_y, int[] validMaps) {
        // Left edge at the body's vertical middle.
        return matchesAnyTile(probe.getX(id) + probe.getBodyOffsetX(id) + delta_x, probe.getY(id) + probe.getBodyOffsetY(id) + probe.getBodyHeight(id) / 2 + delta_y, validMaps);
    }
}
