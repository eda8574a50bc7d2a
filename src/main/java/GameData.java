import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * The party and its progress: members, levels and experience, stats, skills, items, the sword
 * sockets and money, and the world actions that depend on them.
 *
 * Stat columns: 0 attack, 1 defense, 2 HP, 3 MP, 4 dodge %, 5 speed, 6 crit %. Member ids are
 * 0 to 2 and members join in id order, so party[i] is i.
 *
 * /d/s.hy and /d/t.hy hold tables of shorts, each a short row count and per row a short length
 * and that many shorts, and string lists, each a short count and that many UTF strings.
 * /d/s.hy: skills (13 columns), skill names (glyphs), skill name strings, skill descriptions, the
 * skill ids of each member. /d/t.hy: item definitions of groups 0 (gems), 1 (party boosts) and
 * 2 (medicine), their glyph names in the same order, the default sockets (21 rows of 13), socket
 * names, quest names, the shop list, the battle item list, per member dodge, speed and crit,
 * and the speaker names.
 */
public final class GameData {
    public static byte[] party = {0, -1, -1};
    /** Index of the last used party slot. */
    public static byte partyMax = 0;
    /** Index in GameWorld.texts of each member's name. */
    public static byte[] memberNameIds = {1, 2, 3};
    /** Speaker names of message types -1 to -4. */
    public static String[] memberNames;
    public static byte[] levels = {1, 1, 1};
    /** Experience gathered towards the next level. */
    public static int[] exp = new int[3];
    /** Current values; HP and MP may be below their maximum. */
    public static short[][] stats = new short[3][7];
    public static short[][] maxStats = new short[3][7];
    public static short[][] skills;
    private static short[][] defaultSkills;
    public static byte[][] skillLists;
    public static short[][] skillNames;
    /** Skill names as strings, shown when a member joins. */
    public static String[] memberJoinTexts;
    private static String[] skillDescriptions;
    /** Lines describing the skill highlighted in battle. */
    public static String[] skillInfo = new String[0];
    public static byte skillMenuSize;
    /** Item definitions: itemTable[code / 100][code % 100]. */
    public static short[][][] itemTable;
    public static short[][][] itemNames;
    /** 96 rows: item code (-1 empty), count, then a copy of the definition, padded with -1. */
    public static short[][] inventory = new short[96][19];
    public static short[][] shopItems;
    public static short[][] battleItems;
    /** Sockets, member * 7 + socket. */
    public static short[][] slotTable;
    private static short[][] defaultSlots;
    public static short[][] slotNames;
    public static short[][] recordNames;
    /** Per member: dodge %, speed and crit %, which do not grow with the level. */
    private static short[][] fixedStats;
    private static int money = 0;
    public static short startX;
    public static short startY;
    /** Facing of the leader at startX, startY. */
    public static int mapId;
    /** Enemy rows of random battles in the current area. */
    public static byte[] enemyPool = {0, 1};
    private static int stepsToBattle = 30;

    public static byte getLevel(int member) {
        return levels[member];
    }

    public static int getCurrent(int member) {
        return exp[member];
    }

    /**
     * Experience needed at level to reach the next one, from the first rows of BattleScreen's
     * experience tables.
     */
    public static int getMax(int level) {
        int max = BattleScreen.curStats[0][BattleScreen.coefA] * (level - 1) * (level - 1)
                + BattleScreen.curStats[0][BattleScreen.coefB] * (level - 1)
                + BattleScreen.curStats[0][BattleScreen.coefC] + BattleScreen.expTable[4][(level - 1) / 10];
        return max > 0 ? max : 1;
    }

    /** Level-ups that gain experience would give member, without giving it. */
    public static int levelsFor(int member, int gain) {
        int level = levels[member];
        int total = exp[member] + gain;
        while (level < 99 && total >= getMax(level)) {
            total -= getMax(level);
            level++;
        }
        return level - levels[member];
    }

    /** Gives member experience, with the level-ups it reaches (at most level 99). */
    public static void addExp(int member, int gain) {
        int up = levelsFor(member, gain);
        exp[member] += gain;
        for (int i = 0; i < up; i++) {
            exp[member] -= getMax(levels[member]);
            levels[member]++;
        }
        if (levels[member] >= 99) {
            exp[member] = 0;
        }
        recalcStats(member);
    }

    /** Raises member by n levels, at most to 99, keeping the experience towards the next. */
    public static void addLevels(int member, int n) {
        levels[member] = (byte) Math.min(99, levels[member] + n);
        recalcStats(member);
    }

    /**
     * Stat of member at level from the growth curves of BattleScreen: attack, defense, HP and MP
     * rows (A * (L - 1)^2 + B * (L - 1) + C) / D plus the ten-level band; the other stats are
     * fixed per member.
     */
    public static short statAt(int level, int member, int stat) {
        short[][] curve;
        switch (stat) {
        case 0:
            curve = BattleScreen.skillTable;
            break;
        case 1:
            curve = BattleScreen.growthTable;
            break;
        case 2:
            curve = BattleScreen.itemTable;
            break;
        case 3:
            curve = BattleScreen.stageSkills;
            break;
        default:
            return fixedStats[member][stat - 4];
        }
        short[] row = curve[member];
        return (short) ((row[BattleScreen.coefA] * (level - 1) * (level - 1) + row[BattleScreen.coefB] * (level - 1)
                + row[BattleScreen.coefC]) / row[BattleScreen.coefDiv] + BattleScreen.expTable[stat][(level - 1) / 10]);
    }

    /**
     * Rebuilds the maximum stats of member from the level, the socketed gems, the attribute
     * sockets and the menu's bonuses. Current HP and MP are kept within the new maximum, never
     * refilled.
     */
    public static void recalcStats(int member) {
        short[] max = maxStats[member];
        for (int k = 0; k < 7; k++) {
            max[k] = statAt(levels[member], member, k);
        }
        short[] base = new short[7];
        System.arraycopy(max, 0, base, 0, 7);
        max[0] += GameMenuScreen.bonusHealth[member];
        max[1] += GameMenuScreen.bonusMana[member];
        max[2] += GameMenuScreen.bonusSpirit[member] + GameMenuScreen.bonusAttack[member];
        max[3] += GameMenuScreen.bonusSpeed[member] + GameMenuScreen.bonusDefense[member];
        for (int s = 0; s < 7; s++) {
            short[] socket = slotTable[member * 7 + s];
            if (socket[2] != -1) {
                short[] gem = itemTable[0][socket[2]];
                // Gem types above 6 are battle effects, which BattleScreen applies.
                if (gem[6] <= 6) {
                    max[gem[6]] += gem[7] != 0 ? base[gem[6]] * gem[7] / 100 : gem[8];
                }
            }
            if (socket[3] == 0 && socket[1] >= 0) {
                max[socket[4]] += socket[socket[1] * 2 + 5];
            }
        }
        refreshMember(member);
    }

    /** Copies the stats that have no current value and keeps HP and MP within 0..max. */
    public static void refreshMember(int member) {
        for (int k = 0; k < 7; k++) {
            if (k == 2 || k == 3) {
                stats[member][k] = (short) Math.max(0, Math.min(stats[member][k], maxStats[member][k]));
            } else {
                stats[member][k] = maxStats[member][k];
            }
        }
    }

    /** Fills skillInfo with the description and MP cost of skill id, or empties it for -1. */
    public static void setSkillInfo(int id, int cost) {
        if (id < 0) {
            skillInfo = new String[0];
        } else {
            skillInfo = new String[] {skillDescriptions[id], "\u6d88\u8017\u6cd5\u529b " + cost};
        }
    }

    /**
     * Adds count of item code to the row holding it, else to the first empty row below capacity
     * with a copy of its definition; a full table takes nothing.
     */
    public static void addItem(int code, int count, short[][] table, int capacity) {
        int empty = -1;
        for (int i = 0; i < capacity; i++) {
            if (table[i][0] == code) {
                table[i][1] += count;
                return;
            }
            if (empty < 0 && table[i][0] == -1) {
                empty = i;
            }
        }
        if (empty >= 0) {
            short[] definition = itemTable[code / 100][code % 100];
            short[] row = table[empty];
            for (int j = 0; j < row.length; j++) {
                row[j] = j >= 2 && j - 2 < definition.length ? definition[j - 2] : -1;
            }
            row[0] = (short) code;
            row[1] = (short) count;
        }
    }

    /** Takes count of item code away; a row that reaches 0 is emptied. */
    public static void removeItem(int code, int count, short[][] table, int capacity) {
        for (int i = 0; i < capacity; i++) {
            if (table[i][0] == code) {
                table[i][1] -= count;
                if (table[i][1] <= 0) {
                    for (int j = 0; j < table[i].length; j++) {
                        table[i][j] = -1;
                    }
                }
                return;
            }
        }
    }

    /** Uses one of the item shown at index of the menu's item list. */
    public static void consumeItemAt(int index) {
        consumeItemsAt(index, 1);
    }

    public static void consumeItemsAt(int index, int count) {
        removeItem(inventory[GameMenuScreen.findItemIndex(index)][0], count, inventory, inventory.length);
    }

    /** Moves the used rows to the front, ordered by item code. */
    public static void sortInventory() {
        for (int i = 1; i < inventory.length; i++) {
            short[] row = inventory[i];
            int j = i;
            while (j > 0 && before(row, inventory[j - 1])) {
                inventory[j] = inventory[j - 1];
                j--;
            }
            inventory[j] = row;
        }
    }

    private static boolean before(short[] a, short[] b) {
        return a[0] != -1 && (b[0] == -1 || a[0] < b[0]);
    }

    public static int getMoney() {
        return money;
    }

    public static void setMoney(int amount) {
        money = amount;
    }

    /** Changes money by delta; it does not go below 0. */
    public static void addMoney(int delta) {
        money = Math.max(0, money + delta);
    }

    /** Keeps the leader's position and facing as the place to come back to. */
    public static void rememberPosition(Actor leader) {
        startX = (short) leader.x;
        startY = (short) leader.y;
        mapId = leader.direction;
    }

    /**
     * One step of the walking leader. In an area with enemies, a field battle starts after 20 to
     * 40 steps.
     */
    public static void step() {
        if (BattleScreen.enemyLevel > 0 && --stepsToBattle <= 0) {
            stepsToBattle = MathUtil.randomBetween(20, 40);
            SwordGameCanvas.loadFlag = true;
            SwordGameCanvas.fadeToState(7);
        }
    }

    /** Turns the leader into the flying sword, which passes obstacles and meets no enemies. */
    public static void toggleSwordFlight() {
        Actor leader = GameWorld.sprites[party[0]];
        SwordGameCanvas.usingPartner = true;
        GameWorld.partner.setPosition(leader.x, leader.y, (byte) 0);
        GameWorld.partner.setVisible(true);
        leader.setVisible(false);
    }

    /**
     * Ends the sword flight: the leader lands where the sword is. Over a tile that blocks
     * walking the sword flies on.
     */
    public static void openInventory() {
        Actor leader = GameWorld.sprites[party[0]];
        if (TileMap.tileAt(GameWorld.partner.x / 16, GameWorld.partner.y / 16) != 0) {
            return;
        }
        SwordGameCanvas.usingPartner = false;
        leader.x = GameWorld.partner.x;
        leader.y = GameWorld.partner.y;
        leader.setVisible(true);
        GameWorld.partner.setVisible(false);
        TileMap.followTarget(leader);
    }

    /** Saves the current slot; autoSaving then takes pending. */
    public static void autoSave(boolean pending) {
        SwordGameCanvas.saveRecord(SwordGameCanvas.selectedSlot == 0 ? "gjxcb_l1" : "gjxcb_l2");
        SwordGameCanvas.autoSaving = pending;
    }

    /** The first member alone, at level 1. */
    public static void resetParty() {
        party = new byte[] {0, -1, -1};
        partyMax = 0;
        levels = new byte[] {1, 1, 1};
        exp = new int[3];
        stats = new short[3][7];
        maxStats = new short[3][7];
    }

    /**
     * A new game: default skills and sockets, no items, money or progress, members at full HP
     * and MP.
     */
    public static void reset() {
        skills = copy(defaultSkills);
        slotTable = copy(defaultSlots);
        for (int i = 0; i < inventory.length; i++) {
            for (int j = 0; j < inventory[i].length; j++) {
                inventory[i][j] = -1;
            }
        }
        money = 0;
        skillInfo = new String[0];
        Dialog.chapter = 0;
        GameMenuScreen.gold = 0;
        GameMenuScreen.godSoldierUnlocked = false;
        for (int m = 0; m < 3; m++) {
            GameMenuScreen.bonusAttack[m] = GameMenuScreen.bonusDefense[m] = GameMenuScreen.bonusSpirit[m] = 0;
            GameMenuScreen.bonusSpeed[m] = GameMenuScreen.bonusHealth[m] = GameMenuScreen.bonusMana[m] = 0;
            recalcStats(m);
            stats[m][2] = maxStats[m][2];
            stats[m][3] = maxStats[m][3];
        }
        SwordGameCanvas.itemSlots = new byte[SwordGameCanvas.slotCapacity];
        SwordGameCanvas.ownedBits = new long[20];
        SwordGameCanvas.unlockedBits = new long[20];
        SwordGameCanvas.hiddenBits = new long[20];
        SwordGameCanvas.tagBits = 0L;
    }

    private static short[][] copy(short[][] table) {
        short[][] out = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            out[i] = new short[table[i].length];
            System.arraycopy(table[i], 0, out[i], 0, table[i].length);
        }
        return out;
    }

    private static DataInputStream open(String name) throws IOException {
        String path = "/d/" + name + ".hy";
        return new DataInputStream(MIDPHelper.d(path.getClass(), path));
    }

    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /** Reads the skill tables of /d/(name).hy. */
    public static void loadSkills(String name) {
        try {
            DataInputStream in = open(name);
            defaultSkills = readTable(in);
            skills = copy(defaultSkills);
            skillNames = readTable(in);
            memberJoinTexts = readStrings(in);
            skillDescriptions = readStrings(in);
            short[][] lists = readTable(in);
            skillLists = new byte[lists.length][];
            for (int m = 0; m < lists.length; m++) {
                skillLists[m] = new byte[lists[m].length];
                for (int i = 0; i < lists[m].length; i++) {
                    skillLists[m][i] = (byte) lists[m][i];
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads the item, socket, quest and member tables of /d/(name).hy. */
    public static void loadTable(String name) {
        try {
            DataInputStream in = open(name);
            itemTable = new short[][][] {readTable(in), readTable(in), readTable(in)};
            itemNames = new short[][][] {readTable(in), readTable(in), readTable(in)};
            defaultSlots = readTable(in);
            slotTable = copy(defaultSlots);
            slotNames = readTable(in);
            recordNames = readTable(in);
            shopItems = readTable(in);
            battleItems = readTable(in);
            fixedStats = readTable(in);
            memberNames = readStrings(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
