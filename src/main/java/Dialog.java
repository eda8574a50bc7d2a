import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * The script engine: the area's scripts run commands that show messages and lists, give
 * rewards, keep story progress, move the scene and change the game's state.
 *
 * /d/sc.hy holds the names: a short count and that many UTF NPC names, the same for area names,
 * then a short count of hints, each a byte quest slot and a UTF text. /d/sc(area).hy holds the
 * area's scripts: a byte count, then per script a byte kind (0 entry, 1 talk to an NPC, 2 event),
 * a byte id (area, NPC id or event id), a byte chapter (-1 for any), a short length and the
 * commands. A command is a byte opcode followed by its arguments (b byte, s short, i int, u UTF);
 * sprite numbers index GameWorld.sprites:
 * 0 end; 1 message b speaker (SwordGameCanvas.showMessage types) u text; 2 list b count, u each;
 * 3 case b choice s length: the next length bytes run only for that list choice; 4 reward s item
 * code b count; 5 money s amount; 6 join b member b skill revealed; 7 flag b id b set; 8 tag b id
 * b set; 9 if-tag b id s length: the next length bytes run only while the tag is set; 10 hide
 * b visibility id b hide (0 shows); 11 quest b slot b state; 12 move b sprite s dx s dy; 13 face
 * b sprite b direction; 14 wait b frames; 15 shake b frames; 16 fade; 17 emote b sprite b action;
 * 18 effect b action s x s y; 19 flash b frames b count, i colour each; 20 battle b count, b unit
 * row each; 21 area b area s x s y; 22 purchase gate (the activation, item 0); 23 story end;
 * 24 chapter b value; 25 back to the title; 26 intro; 27 sword power b sprite s star power: opens
 * the 神兵 (socket) system, and the sprite gives the leader that much star power.
 */
public final class Dialog {
    private static final int END = 0, MESSAGE = 1, LIST = 2, CASE = 3, REWARD = 4, MONEY = 5, JOIN = 6,
            FLAG = 7, TAG = 8, IF_TAG = 9, HIDE = 10, QUEST = 11, MOVE = 12, FACE = 13, WAIT = 14,
            SHAKE = 15, FADE = 16, EMOTE = 17, EFFECT = 18, FLASH = 19, BATTLE = 20, AREA = 21,
            GATE = 22, STORY_END = 23, CHAPTER = 24, TITLE = 25, INTRO = 26, SWORD_POWER = 27;
    /** Pixels a scripted move advances per frame. */
    private static final int MOVE_SPEED = 4;
    /** Story progress, kept across areas and saved. */
    public static short chapter = 0;
    public static String[] npcNames = new String[0];
    public static String[] areaNames = new String[0];
    /** One hint per quest slot. */
    public static String[] hintTexts = new String[100];
    public static boolean slideshowActive = false;
    public static int slideImageId = -1;
    public static int slideWait = 0;
    public static int slideScroll = 0;
    /** A flash is playing: flashColors[frame % length] fills the screen, 1 shows the map. */
    public static boolean animating = false;
    public static int[] flashColors;
    public static int frame = 0;
    public static int frameLimit = 0;
    public static boolean showActors = false;
    public static int[] actorIds = new int[0];
    public static int[] actorAnims = new int[0];
    public static int actorCount = 0;
    private static byte[][] scripts = new byte[0][];
    private static byte[] running;
    private static DataInputStream commands;
    private static int gateStart = -1;
    /** Set by a command that goes on only through next(). */
    private static boolean waiting = false;
    private static Actor mover;
    private static int moveX;
    private static int moveY;
    private static int turnFrames = -1;
    private static int waitFrames = -1;
    private static int shakeFrames = -1;
    private static int fadeFrames = -1;
    private static int shakeX;
    private static Actor talker;
    private static byte talkerDirection;

    /** Stops the running script and every scene step; the chapter stays. */
    public static void init() {
        running = null;
        commands = null;
        waiting = false;
        mover = null;
        turnFrames = waitFrames = shakeFrames = fadeFrames = -1;
        talker = null;
        slideshowActive = false;
        animating = false;
        flashColors = null;
        showActors = false;
        actorIds = new int[0];
        actorAnims = new int[0];
        actorCount = 0;
    }

    /**
     * Reads the names and the scripts of the area SwordGameCanvas.saveSlot. With enter, leaves
     * the loading state: into a cutscene when the area has an entry script for the chapter,
     * else onto the map.
     */
    public static void loadScripts(boolean enter) {
        try {
            DataInputStream in = open("/d/sc.hy");
            npcNames = readStrings(in);
            areaNames = readStrings(in);
            for (int i = 0; i < hintTexts.length; i++) {
                hintTexts[i] = "";
            }
            for (int n = in.readShort(); n > 0; n--) {
                hintTexts[in.readByte()] = in.readUTF();
            }
            in.close();
            in = open("/d/sc" + SwordGameCanvas.saveSlot + ".hy");
            scripts = new byte[in.readByte()][];
            byte[] key = new byte[3];
            for (int i = 0; i < scripts.length; i++) {
                in.readFully(key);
                scripts[i] = new byte[3 + in.readShort()];
                System.arraycopy(key, 0, scripts[i], 0, 3);
                in.readFully(scripts[i], 3, scripts[i].length - 3);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (enter) {
            // The entry script starts with the cutscene's first update, once the fade is over.
            SwordGameCanvas.fadeInState(begin(0, SwordGameCanvas.saveSlot) ? 9 : 10);
        }
    }

    private static DataInputStream open(String path) throws IOException {
        return new DataInputStream(MIDPHelper.d(path.getClass(), path));
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    private static byte[] find(int kind, int id) {
        for (int i = 0; i < scripts.length; i++) {
            byte[] s = scripts[i];
            if (s[0] == kind && s[1] == id && (s[2] == -1 || s[2] == chapter)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Makes the script of kind and id the running one, if the area has one for the chapter and no
     * script runs.
     */
    private static boolean begin(int kind, int id) {
        byte[] script = running == null ? find(kind, id) : null;
        if (script != null) {
            running = script;
            commands = new DataInputStream(new ByteArrayInputStream(script, 3, script.length - 3));
            waiting = false;
        }
        return script != null;
    }

    /** Runs the script once per frame, after what it waited for has ended. */
    public static void tick() {
        if (waitFrames > 0) {
            waitFrames--;
        }
        run();
    }

    /** True while a slideshow plays; the map and cutscene logic wait for it. */
    public static boolean isBusy() {
        return slideshowActive;
    }

    /** Runs the script of a cutscene; commands that wait stop it until their end. */
    public static void updateScript() {
        run();
    }

    /**
     * Lets the script go on with the next frame, after the message, list, pop-up, battle or flash
     * it waited for.
     */
    public static void next() {
        waiting = false;
    }

    /** Talks to the NPC SwordGameCanvas.selectedIndex. */
    public static void step() {
        begin(1, SwordGameCanvas.selectedIndex);
    }

    /** Turns the NPC who was talked to back to where it looked. */
    public static void resume() {
        if (talker != null && running == null) {
            talker.direction = talkerDirection;
            talker.setAction(talkerDirection);
            talker = null;
        }
    }

    /** Runs the purchase gate again after a purchase. */
    public static void retry() {
        if (gateStart >= 0 && running != null) {
            commands = new DataInputStream(new ByteArrayInputStream(running, gateStart, running.length - gateStart));
            gateStart = -1;
            next();
        }
    }

    public static void triggerEvent(int id) {
        begin(2, id);
    }

    /** Turns npc to the party leader. */
    public static void startTalk(Actor npc, byte pose, boolean walk) {
        if (talker == null) {
            talker = npc;
            talkerDirection = npc.direction;
        }
        Actor leader = GameWorld.sprites[GameData.party[0]];
        int dx = leader.x - npc.x;
        int dy = leader.y - npc.y;
        npc.direction = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
        npc.setAction(npc.direction);
    }

    private static boolean sceneRunning() {
        return mover != null || turnFrames >= 0 || waitFrames >= 0 || shakeFrames >= 0 || fadeFrames >= 0
                || GameWorld.cursorSprite.isVisible() || GameWorld.hudSprite.isVisible();
    }

    /** Runs commands until one waits or the script ends. */
    private static void run() {
        try {
            while (running != null && !waiting && !sceneRunning()) {
                execute(commands.readByte());
            }
        } catch (IOException e) {
            finish();
        }
    }

    /** Ends the script; a cutscene goes back to the map. */
    private static void finish() {
        running = null;
        commands = null;
        resume();
        if (SwordGameCanvas.currentState == 9 || SwordGameCanvas.currentState == 18) {
            SwordGameCanvas.setState(10);
        }
    }

    private static void execute(int op) throws IOException {
        DataInputStream in = commands;
        switch (op) {
        case END:
            finish();
            break;
        case MESSAGE: {
            byte type = in.readByte();
            if (type < 0 && type > -5) {
                // A party member speaks: the head portrait of that member.
                SwordGameCanvas.tipIndex = (byte) -(type + 1);
            }
            SwordGameCanvas.showMessage(in.readUTF(), type, 0);
            SwordGameCanvas.cleanupPending = true;
            waiting = true;
            break;
        }
        case LIST: {
            String[] labels = new String[in.readByte()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = in.readUTF();
            }
            SwordGameCanvas.showList(labels);
            waiting = true;
            break;
        }
        case CASE: {
            byte choice = in.readByte();
            short length = in.readShort();
            if (SwordGameCanvas.listCursor != choice) {
                in.skipBytes(length);
            }
            break;
        }
        case REWARD: {
            short code = in.readShort();
            SwordGameCanvas.giveReward(code, in.readByte());
            SwordGameCanvas.cleanupPending = true;
            waiting = true;
            break;
        }
        case MONEY:
            SwordGameCanvas.showMoneyGain(in.readShort());
            SwordGameCanvas.cleanupPending = true;
            waiting = true;
            break;
        case JOIN: {
            byte member = in.readByte();
            GameData.party[++GameData.partyMax] = member;
            GameData.levels[member] = GameData.levels[0];
            GameData.recalcStats(member);
            GameData.stats[member][2] = GameData.maxStats[member][2];
            GameData.stats[member][3] = GameData.maxStats[member][3];
            SwordGameCanvas.showMemberGain(member, in.readByte());
            SwordGameCanvas.cleanupPending = true;
            waiting = true;
            break;
        }
        case FLAG: {
            byte id = in.readByte();
            if (in.readByte() != 0) {
                SwordGameCanvas.setFlag(id);
            } else {
                SwordGameCanvas.clearFlag(id);
            }
            break;
        }
        case TAG: {
            byte id = in.readByte();
            if (in.readByte() != 0) {
                SwordGameCanvas.setTag(id);
            } else {
                SwordGameCanvas.clearTag(id);
            }
            break;
        }
        case IF_TAG: {
            byte id = in.readByte();
            short length = in.readShort();
            if (SwordGameCanvas.isTagClear(id)) {
                in.skipBytes(length);
            }
            break;
        }
        case HIDE: {
            byte id = in.readByte();
            boolean hide = in.readByte() != 0;
            if (hide) {
                SwordGameCanvas.hideItem(id);
            } else {
                SwordGameCanvas.showItem(id);
            }
            for (int i = 0; i < GameWorld.spriteCount; i++) {
                if (GameWorld.sprites[i].visibilityId == id) {
                    GameWorld.sprites[i].setVisible(!hide);
                }
            }
            break;
        }
        case QUEST: {
            byte slot = in.readByte();
            SwordGameCanvas.showStatusEffect(slot, in.readByte());
            SwordGameCanvas.cleanupPending = true;
            waiting = true;
            break;
        }
        case MOVE:
            mover = GameWorld.sprites[in.readByte()];
            moveX = in.readShort();
            moveY = in.readShort();
            mover.direction = (byte) (moveX != 0 ? (moveX < 0 ? 2 : 3) : (moveY < 0 ? 0 : 1));
            mover.setAction((byte) (4 + mover.direction));
            break;
        case FACE: {
            Actor sprite = GameWorld.sprites[in.readByte()];
            sprite.direction = in.readByte();
            sprite.setAction(sprite.direction);
            turnFrames = 4;
            break;
        }
        case WAIT:
            waitFrames = in.readByte();
            break;
        case SHAKE:
            shakeFrames = in.readByte();
            shakeX = TileMap.getScrollX();
            break;
        case FADE:
            // The game does not tick during the fade, so the script goes on the frame after it.
            SwordGameCanvas.fadeInState(SwordGameCanvas.currentState);
            fadeFrames = 1;
            break;
        case EMOTE: {
            Actor sprite = GameWorld.sprites[in.readByte()];
            GameWorld.cursorSprite.setPosition(sprite.x, sprite.y - 40, in.readByte());
            GameWorld.cursorSprite.setVisible(true);
            break;
        }
        case EFFECT: {
            byte action = in.readByte();
            short x = in.readShort();
            GameWorld.hudSprite.setPosition(x, in.readShort(), action);
            GameWorld.hudSprite.setVisible(true);
            break;
        }
        case FLASH: {
            frameLimit = in.readByte();
            flashColors = new int[in.readByte()];
            for (int i = 0; i < flashColors.length; i++) {
                flashColors[i] = in.readInt();
            }
            frame = 0;
            animating = true;
            waiting = true;
            break;
        }
        case BATTLE: {
            BattleScreen.netEnemyCount = in.readByte();
            for (int i = 0; i < BattleScreen.netEnemyCount; i++) {
                BattleScreen.teamSlots[i] = in.readByte();
            }
            SwordGameCanvas.newGameFlag = true;
            SwordGameCanvas.fadeToState(7);
            waiting = true;
            break;
        }
        case AREA:
            SwordGameCanvas.saveSlot = in.readByte();
            GameData.startX = in.readShort();
            GameData.startY = in.readShort();
            SwordGameCanvas.nextAction = -1;
            SwordGameCanvas.selectedIndex = -1;
            SwordGameCanvas.fadeToState(7);
            running = null;
            break;
        case GATE:
            gateStart = running.length - in.available() - 1;
            if (!SwordGameCanvas.checkFeature(1)) {
                waiting = true;
            }
            break;
        case STORY_END:
            SwordGameCanvas.setState(15);
            waiting = true;
            break;
        case CHAPTER:
            chapter = in.readByte();
            break;
        case TITLE:
            SwordGameCanvas.fadeToState(13);
            running = null;
            break;
        case INTRO:
            SwordGameCanvas.backgroundImage = GameWorld.loadImage("/h/0");
            SwordGameCanvas.scrollY = -SwordGameCanvas.backgroundImage.getHeight();
            SwordGameCanvas.scrollDone = false;
            slideImageId = -1;
            slideshowActive = true;
            SwordGameCanvas.nextAction = 0;
            SwordGameCanvas.fadeToState(7);
            running = null;
            break;
        case SWORD_POWER: {
            GameMenuScreen.godSoldierUnlocked = true;
            Actor giver = GameWorld.sprites[in.readByte()];
            SwordGameCanvas.addStarPower(in.readShort(), giver);
            break;
        }
        default:
            finish();
            break;
        }
    }

    /** Moves the scripted sprite; true while it has not arrived. */
    public static boolean updateMovement() {
        if (mover == null) {
            return false;
        }
        int dx = Math.max(-MOVE_SPEED, Math.min(MOVE_SPEED, moveX));
        int dy = Math.max(-MOVE_SPEED, Math.min(MOVE_SPEED, moveY));
        mover.moveX(dx);
        mover.moveY(dy);
        moveX -= dx;
        moveY -= dy;
        if (moveX == 0 && moveY == 0) {
            mover.setAction(mover.direction);
            mover = null;
        }
        return mover != null;
    }

    public static boolean updateFacing() {
        return turnFrames >= 0 && --turnFrames >= 0;
    }

    /** True while the wait that tick counts down lasts. */
    public static boolean updateWait() {
        if (waitFrames == 0) {
            waitFrames = -1;
        }
        return waitFrames > 0;
    }

    /** Shakes the map sideways; true while shaking. */
    public static boolean updateShake() {
        if (shakeFrames < 0) {
            return false;
        }
        shakeFrames--;
        TileMap.setScrollX(shakeFrames < 0 ? shakeX : shakeX + (shakeFrames % 2 == 0 ? 4 : -4), false);
        TileMap.needsRedraw = true;
        return shakeFrames >= 0;
    }

    public static boolean updateFade() {
        return fadeFrames >= 0 && --fadeFrames >= 0;
    }

    /** Plays the emote bubble once; true while it shows. */
    public static boolean updateEmote() {
        return overlayPlaying(GameWorld.cursorSprite);
    }

    /** Plays the effect animation once; true while it shows. */
    public static boolean updateEffect() {
        return overlayPlaying(GameWorld.hudSprite);
    }

    private static boolean overlayPlaying(Actor overlay) {
        if (overlay == null || !overlay.isVisible()) {
            return false;
        }
        if (overlay.isLoopDone(1)) {
            overlay.setVisible(false);
            return false;
        }
        return true;
    }
}
