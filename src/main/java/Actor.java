import com.a.a.bi.o;
import com.a.a.bi.p;

/**
 * A sprite in world coordinates: frames cut from one image and actions that play frame
 * sequences. A step of an action may be flagged as a hit frame, on which battle damage lands.
 * Definitions are shared by every copy; position, action and loop counters are per sprite.
 */
public final class Actor {
    public int x;
    /** Foot line; the scene is drawn in order of y. */
    public int y;
    public boolean visible = false;
    public byte action = 0;
    /** Facing: 0 up, 1 down, 2 left, 3 right. */
    public byte direction = 1;
    /** Loops to play before the last frame is held; 0 loops for ever. */
    public int loopCount = 0;
    /** A locked sprite keeps its pose when the battle would change it. */
    public boolean locked = false;
    /** Event run when the player reaches an event object; -1 for none. */
    public short eventId = -1;
    /** Chest content: 0 item, 1 equipment, 2 treasure, 3 money (itemIndex * 100). */
    public byte itemKind = 0;
    public byte itemIndex = 0;
    public int itemCount = 0;
    /** Id of the NPC this sprite plays, -100 for none. */
    public byte npcId = -100;
    /** Id of the chest or object this sprite plays, -1 for none. */
    public short objectId = -1;
    /** Id of the bit in SwordGameCanvas.hiddenBits that hides this sprite, -1 for none. */
    public byte visibilityId = -1;

    private p image;
    /** Per frame: source x, y, width, height, then the drawing offset x, y from the foot. */
    private short[][] frames;
    /** Per action and step: frame, ticks, flags (bit 0: hit frame). */
    private byte[][][] actions;
    private int step = 0;
    private int ticks = 0;
    private int loops = 0;
    private boolean hitEntered = false;

    Actor(p image, short[][] frames, byte[][][] actions) {
        this.image = image;
        this.frames = frames;
        this.actions = actions;
    }

    /** A new sprite sharing the definition of source, invisible, at action 0. */
    public static Actor copy(Actor source) {
        return new Actor(source.image, source.frames, source.actions);
    }

    /**
     * True once each time the sprite's animation has entered a hit frame since the last call,
     * so damage applied on a true result lands once per hit frame.
     */
    public static boolean isHitFrame(Actor actor) {
        boolean hit = actor.hitEntered;
        actor.hitEntered = false;
        return hit;
    }

    /** Starts the action from its first step, with the loop count reset. */
    public void setAction(byte action) {
        this.action = action;
        step = 0;
        ticks = 0;
        loops = 0;
        hitEntered = isHit();
    }

    public void setPosition(int x, int y, byte action) {
        this.x = x;
        this.y = y;
        setAction(action);
    }

    public void moveX(int dx) {
        x += dx;
    }

    public void moveY(int dy) {
        y += dy;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInAction(byte action) {
        return this.action == action;
    }

    /** True when the sprite faces direction. */
    public boolean canMove(byte direction) {
        return this.direction == direction;
    }

    /** True once the current action has played n loops. */
    public boolean isLoopDone(int n) {
        return loops >= n;
    }

    public byte getNpcId() {
        return npcId;
    }

    public short getObjectId() {
        return objectId;
    }

    /**
     * Draws the current frame at the world position less the map scroll, then advances the
     * animation by one tick.
     */
    public void paint(o g) {
        if (!visible || action >= actions.length) {
            return;
        }
        byte[] current = actions[action][step];
        short[] frame = frames[current[0]];
        UiRenderer.drawImageRotated(g, image, frame[0], frame[1], frame[2], frame[3], 0,
                x - TileMap.getScrollX() + frame[4], y - TileMap.getScrollY() + frame[5]);
        UiRenderer.clearScreen(g);
        // After loopCount loops the last frame is held.
        if ((loopCount == 0 || loops < loopCount) && ++ticks >= current[1]) {
            ticks = 0;
            if (step + 1 < actions[action].length) {
                step++;
            } else if (++loops < loopCount || loopCount == 0) {
                step = 0;
            } else {
                return;
            }
            if (isHit()) {
                hitEntered = true;
            }
        }
    }

    private boolean isHit() {
        return action < actions.length && (actions[action][step][2] & 1) != 0;
    }
}
