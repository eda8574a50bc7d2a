/**
 * What the player meets on the map: blocking tiles, and the NPC, chest or event object in reach.
 * Sprites are placed by their foot point; a tile flag of 0 is walkable, any other blocks.
 */
public final class Inventory {
    /** Distance at which an NPC or a chest can be talked to or opened. */
    private static final int REACH = 24;
    /** Distance at which stepping onto an event object runs its event. */
    private static final int TOUCH = 12;

    /**
     * True when moving the sprite step pixels in its direction would put its foot on a blocking
     * tile. The flying sword is stopped by the map edge alone.
     */
    public static boolean isBlocked(Actor sprite, int step) {
        int x = sprite.x;
        int y = sprite.y;
        switch (sprite.direction) {
        case 0:
            y -= step;
            break;
        case 1:
            y += step;
            break;
        case 2:
            x -= step;
            break;
        default:
            x += step;
            break;
        }
        if (x < 0 || y < 0) {
            return true;
        }
        byte flags = TileMap.tileAt(x / 16, y / 16);
        return sprite == GameWorld.partner ? flags == -2 : flags != 0;
    }

    /**
     * Selects the nearest NPC, chest or event object in reach of sprite; an event object runs its
     * event at once. True when an event ran.
     */
    public static boolean handleTrigger(Actor sprite) {
        int nearest = -1;
        int distance = Integer.MAX_VALUE;
        for (int i = 4; i < GameWorld.spriteCount; i++) {
            Actor other = GameWorld.sprites[i];
            int d = Math.abs(other.x - sprite.x) + Math.abs(other.y - sprite.y);
            if (checkReach(sprite, other) >= 0 && (other.eventId < 0 || d <= TOUCH) && d < distance) {
                nearest = i;
                distance = d;
            }
        }
        if (nearest < 0) {
            return false;
        }
        Actor found = GameWorld.sprites[nearest];
        int type = found.eventId >= 0 ? 64 : found.npcId >= 0 ? 8 : 32;
        SwordGameCanvas.selectObject(nearest, type);
        return type == 64;
    }

    /**
     * The direction from player to target (0 up, 1 down, 2 left, 3 right), or -1 when the target
     * is hidden or out of reach.
     */
    public static int checkReach(Actor player, Actor target) {
        int dx = target.x - player.x;
        int dy = target.y - player.y;
        if (!target.isVisible() || Math.abs(dx) > REACH || Math.abs(dy) > REACH) {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }
}
