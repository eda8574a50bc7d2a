import com.a.a.bi.p;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resources and the world on the map: images, the glyph texts and their bitmap font, sprite
 * definitions, the sprites of the current area and the music.
 *
 * Data files are read with a DataInputStream:
 * /d/text.hy: short count, then per text a byte length and that many short glyph codes.
 * /d/font.hy: 24 bytes per glyph code, the whole file.
 * /d/a.hy: short count, then per sprite definition: short id, UTF image path, byte frame count,
 * per frame six shorts (source x, y, width, height, offset x, offset y), byte action count, per
 * action a byte step count and per step three bytes (frame, ticks, flags; flag 1 is a hit frame).
 * /d/area.hy: byte count, then per area: UTF main tileset, UTF second tileset, short map id,
 * byte music, short start x, short start y, byte enemy level (0: no encounters), two byte enemy
 * rows.
 * /d/npc(area).hy: byte count, then per NPC: short sprite, short x, short y, byte direction,
 * byte NPC id, byte visibility id.
 * /d/obj(area).hy: byte count, then per object: short sprite, short x, short y, short object id,
 * byte item kind, byte item index, byte item count, short event id, byte visibility id.
 */
public final class GameWorld {
    /** Party members are sprites 0 to 2, the flying sword is sprite 3; NPCs and objects follow. */
    private static final int PARTNER = 3;
    public static p logoImage = null;
    public static p arrowImage = null;
    public static p markImage = null;
    /** Digit strips of the four number fonts, in the cell sizes of UiRenderer.digitSizes. */
    public static p[] digitImages = new p[4];
    public static short[][] texts;
    public static byte[] glyphData;
    public static Actor[] sprites = new Actor[64];
    public static int spriteCount = 0;
    public static int[] drawOrder = new int[0];
    public static Actor partner;
    public static Actor dropSprite;
    public static Actor[] hitSprites = new Actor[10];
    /** Emote bubble shown over a scripted actor. */
    public static Actor cursorSprite;
    /** Effect animation played by a script. */
    public static Actor hudSprite;
    /** Spare overlay, kept invisible. */
    public static Actor statusSprite;
    public static byte currentMusic = -1;
    public static int volume = 4;
    private static Player player = null;
    private static Hashtable definitions = new Hashtable();
    /** Per area: map id, music, start x, start y, enemy level, two enemy rows. */
    private static short[][] areas;
    private static String[][] tilesets;

    /** The PNG at path, or null when there is none. */
    public static p loadImage(String path) {
        try {
            return p.createImage(path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static p loadPackedImage(String path) {
        return loadImage(path);
    }

    private static DataInputStream open(String path) throws IOException {
        return new DataInputStream(MIDPHelper.d(path.getClass(), path));
    }

    /** Loads the texts, the glyph font, the digit strips and the area table. */
    public static void loadCommon() {
        try {
            DataInputStream in = open("/d/text.hy");
            texts = new short[in.readShort()][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new short[in.readByte()];
                for (int j = 0; j < texts[i].length; j++) {
                    texts[i][j] = in.readShort();
                }
            }
            in.close();
            in = open("/d/font.hy");
            glyphData = new byte[in.available()];
            in.readFully(glyphData);
            in.close();
            in = open("/d/area.hy");
            areas = new short[in.readByte()][7];
            tilesets = new String[areas.length][2];
            for (int i = 0; i < areas.length; i++) {
                tilesets[i][0] = in.readUTF();
                tilesets[i][1] = in.readUTF();
                areas[i][0] = in.readShort();
                areas[i][1] = in.readByte();
                areas[i][2] = in.readShort();
                areas[i][3] = in.readShort();
                for (int j = 4; j < 7; j++) {
                    areas[i][j] = in.readByte();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = loadImage("/u/n" + i);
        }
    }

    /** Reads every sprite definition of /d/a.hy. */
    public static void loadSprites() {
        try {
            DataInputStream in = open("/d/a.hy");
            for (int n = in.readShort(); n > 0; n--) {
                short id = in.readShort();
                p image = loadImage(in.readUTF());
                short[][] frames = new short[in.readByte()][6];
                for (int i = 0; i < frames.length; i++) {
                    for (int j = 0; j < 6; j++) {
                        frames[i][j] = in.readShort();
                    }
                }
                byte[][][] actions = new byte[in.readByte()][][];
                for (int i = 0; i < actions.length; i++) {
                    actions[i] = new byte[in.readByte()][3];
                    for (int j = 0; j < actions[i].length; j++) {
                        in.readFully(actions[i][j]);
                    }
                }
                definitions.put(new Integer(id), new Actor(image, frames, actions));
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A new invisible sprite of definition id. */
    public static Actor loadSprite(int id) {
        return Actor.copy((Actor) definitions.get(new Integer(id)));
    }

    /** Points the tile map at the map and tilesets of the area SwordGameCanvas.saveSlot. */
    public static void loadTiles() {
        int area = SwordGameCanvas.saveSlot;
        TileMap.mapNameMain = tilesets[area][0];
        TileMap.mapNameAlt = tilesets[area][1];
        TileMap.mapId = areas[area][0];
        BattleScreen.enemyLevel = (byte) areas[area][4];
        GameData.enemyPool = new byte[] {(byte) areas[area][5], (byte) areas[area][6]};
    }

    public static void loadMap() {
        TileMap.loadMap();
    }

    /**
     * Places the party leader (or the flying sword) at GameData.startX/startY, or at the area's
     * start for (0, 0), and adds the area's NPCs after the party and the sword.
     */
    public static void loadActors() {
        int area = SwordGameCanvas.saveSlot;
        int x = GameData.startX;
        int y = GameData.startY;
        if (x == 0 && y == 0) {
            x = areas[area][2];
            y = areas[area][3];
        }
        for (int m = 0; m < 3; m++) {
            sprites[m] = loadSprite(100 + m);
            // GameData.mapId holds the facing the leader had when the position was taken.
            sprites[m].direction = (byte) GameData.mapId;
            sprites[m].setPosition(x, y, sprites[m].direction);
        }
        sprites[GameData.party[0]].setVisible(!SwordGameCanvas.usingPartner);
        partner = loadSprite(103);
        partner.setPosition(x, y, (byte) 0);
        partner.setVisible(SwordGameCanvas.usingPartner);
        sprites[PARTNER] = partner;
        spriteCount = PARTNER + 1;
        try {
            DataInputStream in = open("/d/npc" + area + ".hy");
            for (int n = in.readByte(); n > 0; n--) {
                Actor npc = loadSprite(in.readShort());
                npc.x = in.readShort();
                npc.y = in.readShort();
                npc.direction = in.readByte();
                npc.setAction(npc.direction);
                npc.npcId = in.readByte();
                addToScene(npc, in.readByte());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TileMap.setScroll(x - 180, y - 320);
    }

    private static void addToScene(Actor sprite, byte visibilityId) {
        sprite.visibilityId = visibilityId;
        sprite.setVisible(visibilityId < 0 || SwordGameCanvas.isItemVisible(visibilityId));
        sprites[spriteCount++] = sprite;
    }

    /** Creates the pop-up sprites: the ten hit marks, the chest drop and the overlays. */
    public static void loadEffects() {
        for (int i = 0; i < hitSprites.length; i++) {
            hitSprites[i] = loadSprite(105);
        }
        dropSprite = loadSprite(106);
        cursorSprite = loadSprite(107);
        hudSprite = loadSprite(108);
        statusSprite = loadSprite(108);
    }

    /**
     * Adds the area's chests and event objects; an opened chest or a hidden object stays
     * invisible. The scene is then drawn in sprite order until the first sort.
     */
    public static void loadObjects() {
        try {
            DataInputStream in = open("/d/obj" + SwordGameCanvas.saveSlot + ".hy");
            for (int n = in.readByte(); n > 0; n--) {
                Actor object = loadSprite(in.readShort());
                object.x = in.readShort();
                object.y = in.readShort();
                object.objectId = in.readShort();
                object.itemKind = in.readByte();
                object.itemIndex = in.readByte();
                object.itemCount = in.readByte();
                object.eventId = in.readShort();
                addToScene(object, in.readByte());
                if (object.eventId < 0 && SwordGameCanvas.isChestOpened(object.objectId)) {
                    object.setVisible(false);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawOrder = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = i;
        }
    }

    /** Frees the map for a battle; the scroll and the sprites stay. */
    public static void clearMap() {
        TileMap.unloadMap();
    }

    /** Reloads the map after a battle and follows the leader or the sword again. */
    public static void restoreMap() {
        TileMap.loadMap();
        TileMap.followTarget(SwordGameCanvas.usingPartner ? partner : sprites[GameData.party[0]]);
    }

    /** Releases the world on the way back to the title. */
    public static void reloadMenu() {
        TileMap.unloadMap();
        TileMap.releaseBuffers();
        spriteCount = 0;
        drawOrder = new int[0];
    }

    public static byte musicForArea(int area) {
        return (byte) areas[area][1];
    }

    /**
     * Records id as the current track and plays it in a loop at the volume; nothing plays at
     * volume 0 or for a negative id.
     */
    public static void playMusic(byte id) {
        stopMusic();
        currentMusic = id;
        if (volume <= 0 || id < 0) {
            return;
        }
        try {
            player = Manager.createPlayer(MIDPHelper.d(String.class, "/s/" + id + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 100 / 8);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops the music; currentMusic stays so that it can be played again. */
    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
