/*
 * Runs a turn-based battle in which party members and enemies fill time gauges each tick, and
 * whoever fills first acts. The mode field drives a state machine: update() sends each tick to the
 * command menu, targeting, the skill list, action playback or the result and defeat screens, and
 * paint() draws the overlay for the same mode. loadBattleData and loadStrings fill static tables
 * with enemy stats, growth coefficients, rewards and drops, and initBattleState reads them, so
 * both must run before start(). Party HP and MP live in GameData.stats and are changed in place. A
 * hit goes from showHit to executeAttack and the calc*Damage methods, then to addDamage or
 * damageUnit, and its number lands in one of six rotating popup slots that drawActors counts down
 * and draws.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class BattleScreen {
    /**
     * Skill ids the current member can use now, meaning skills whose column 12 is 1.
     * buildSkillList rebuilds it, and it is null when no skill qualifies.
     */
    public static byte[] skillList;
    /**
     * Columns per unitStats row, read by loadStrings. It is also the length of each scripted
     * enemy's stat row.
     */
    private static int attrCount;
    /**
     * Row count of strings and unitStats, read as a signed byte, so at most 127.
     */
    private static int stringCount;
    /**
     * Jagged int rows from loadBattleData. Rows 5 to 8 are indexed by the ten-level band (level -
     * 1) / 10 in the enemy stat and experience formulas.
     */
    public static int[][] expTable;
    /**
     * Two ints per party slot: [i*2] is the current fill and [i*2+1] the fill needed to act, set
     * to 4800 by initSprites. Slots without the team bit stay at -1.
     */
    public static int[] turnGauge;
    /**
     * Base level for random enemies. Each one gets this level or one less, and never below 1.
     */
    public static byte enemyLevel;
    public static short[][] stageSkills;
    /**
     * Fourth table in the battle data file. Row 3 or row 4 holds the quadratic coefficients that
     * calcDefValue turns into enemy stat column 2.
     */
    public static short[][] itemTable;
    /**
     * Pool entries picked for a random battle, one per enemy, before teamMask is ORed in.
     */
    public static byte[] teamIndexes;
    /**
     * Columns per baseStats row and the length of each random enemy's stat row.
     */
    private static short statCols;
    /**
     * Coefficient rows that calcSpdValue uses for enemy stat column 1.
     */
    public static short[][] growthTable;
    /**
     * Coefficient rows that calcAtkValue uses for enemy stat column 0.
     */
    public static short[][] skillTable;
    /**
     * Kind of the current action: -100 while no command is chosen, 0 for a plain attack, -1/-2 for
     * a heal on one or all members, 1/2 for a skill on one or all enemies, 10 for an enemy attack,
     * and 11/12 for enemy actions that updateActiveTurn resolves (12 hits every member).
     */
    public static int actionType;
    /**
     * Row 1 gives the coefficients for a random enemy's base experience in initEnemyStats.
     */
    public static short[][] curStats;
    /**
     * Party sprites sit at 0..partyCount-1 and enemy i sits at partyCount + i. Every method
     * indexes enemies with that offset.
     */
    public static Actor[] actors;
    /**
     * Random-enemy rows indexed by toUnsigned(enemy id). Column 5 is the gauge rate, 7 the gauge
     * threshold and 9 the sprite id. Other columns are copied straight into enemyStats.
     */
    private static short[][] baseStats;
    /**
     * Drop item ids. The row is the enemy's ten-level band and the column is picked at random.
     */
    private static short[][] rewardTable;
    private static short rewardCols;
    /**
     * Scripted enemy rows indexed like baseStats. Column 2 is scaled ×100 into HP, 15 is
     * experience, 16 is money, and 17–19 hold drop ids or -1.
     */
    private static short[][] unitStats;
    /**
     * Scripted enemy names, indexed by teamSlots.
     */
    private static String[] strings;
    /**
     * Three effect sprites used in turn through effectIndex for heals and items. initSprites
     * copies the first one for skills whose sprite id is 11.
     */
    public static Actor[] effectSprites = new Actor[3];		// 效果精灵
    /**
     * Selects the (type, cap) pair of the item being applied. updateMenu starts it at -1 and
     * increments it before each showHit.
     */
    public static byte effectPair = 0;
    /**
     * Cursor pose recorded when a command is chosen in the command menu.
     */
    public static byte selectedItem = -1;
    /**
     * Item id in use, or -1. It is read modulo 100 to index GameData.itemTable[2], and resetTarget
     * clears it after every turn.
     */
    public static short selectedSkill = -1;
    /**
     * Bit 16 is ORed into every party and enemy id. hasTeamBit tests it and toUnsigned strips it,
     * so enemy type 3 is stored as 65539.
     */
    public static int teamMask = 65536;
    /**
     * Factor applied to all experience rewards, in both scripted and random battles.
     */
    public static short expMultiplier = 1;
    /**
     * Acting party slot. The value 100 means the action covers all living members.
     */
    public static int activeIndex = -1;
    /**
     * Slot that mode 5 resets after the item page returns. The value -1 means nothing is pending
     * and mode 5 goes back to the command menu.
     */
    public static int pendingIndex = -1;
    public static short noneValue = -1;
    /**
     * One row of seven bonus chances per member (team id), filled by applyEquipBonus.
     */
    public static short[][] memberBonus = new short[3][7];
    /**
     * Set once the purchase offer after a defeat has opened, so checkBattleEnd shows it only once.
     * setMode(12) and restart clear it.
     */
    public static boolean battleEnded = false;
    /**
     * checkVictory only reports a win when this is 1.
     */
    public static byte battleMode = 0;
    /**
     * Scripted enemy type for each of up to three slots. The same value picks the enemy's name
     * from strings.
     */
    public static byte[] teamSlots = new byte[3];
    /**
     * Enemy count for scripted battles. initNetEnemy also uses it as an experience multiplier.
     */
    public static byte netEnemyCount = -1;
    /**
     * coefA to coefDiv are column indexes into a coefficient row: A·(L-1)² + B·(L-1) + C, divided
     * by the column at coefDiv.
     */
    public static byte coefA = 0;
    public static byte coefB = 1;
    public static byte coefC = 2;
    public static byte coefDiv = 3;
    /**
     * hasMoved, atkBoost and counterFlag are per-hit flags. rollHitEffect sets them, and addDamage
     * and damageUnit clear them after every hit.
     */
    private static boolean hasMoved = false;
    /**
     * When set, the next damage formula uses attack × 150 / 100, e.g. 80 → 120.
     */
    private static boolean atkBoost = false;
    /**
     * Set by an enemy-side roll of counter type 10. executeAttack then strikes the enemy back
     * before the member is hurt.
     */
    private static boolean counterFlag = false;
    private static p uiImage = null;
    /**
     * Colours for drawHpMp: entries 0–2 are the three rows of the HP bar and 3–5 the rows of the
     * MP bar.
     */
    private static int[] damageColors = {13648648, 16737332, 12062986, 614591, 2143201, 465325};
    /**
     * Blink counter for low MP, cycling 0..8. The MP fill is drawn only while it is below 4.
     */
    private static int warnCounter = 0;
    /**
     * GameData member ids of the party slots, filled by initParty. Every GameData.stats and
     * maxStats lookup for a slot goes through it.
     */
    private static int[] teamIds = new int[3]; // 我方队员
    /**
     * Source x and width in iconImage for turn-bar icons. Rows 0–2 are indexed by member id and
     * row 3 serves every enemy.
     */
    private static byte[][] iconRects = {
        { 38, 22 },
        { 20, 17 },
        { 0, 20 },
        { 61, 15 }
    };

    /**
     * Per-type enemy positions relative to the origin, used in scripted battles and indexed by
     * toUnsigned(enemy id), so each type has a fixed spot.
     */
    private static short[][] offsetsAlt = {
        { -20, 30 },
        { -20, 40 },
        { -120, 20 },
        { -20, 40 },
        { -10, 10 },
        { -20, 0 },
        { -10, 80 },
        { -10, 0 },
        { -10, 80 },
        { -10, 40 },
        { -10, 50 },
        { -10, 50 },
        { 0, 40 },
        { -20, 30 }
    };

    static {
        // 未使用的名称表
        String[] defaultNames = {"\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u6d77\u6c99\u6d3e", "\u6d77\u6c99\u6d3e",
                "\u6d77\u6c99\u6d3e", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
                "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
                "\u5143\u5175"};
    }

    /**
     * Enemy type ids with teamMask ORed in, one per enemy slot.
     */
    private int[] enemyIds;
    /**
     * Gauge fill added per tick for each enemy, taken from stat column 5.
     */
    private int[] enemyRates;
    /**
     * originX and originY are the scroll position plus (180, 320). Every formation offset is added
     * to them.
     */
    private int originY;
    public int enemyCount;
    public int partyCount;
    private p bgImage;						// 背景战斗图片
    /**
     * teamMask for each party slot. The hasTeamBit checks on it gate actions, damage and drawing
     * per member.
     */
    public int[] partyIds;
    /**
     * Gauge fill per tick per member, from maxStats column 5.
     */
    public int[] partyRates;
    private String[] enemyNames;
    private int originX;
    /**
     * Enemy stat column 8, subtracted from y so numbers and bars sit above the sprite.
     */
    private short[] enemyHeights;
    /**
     * HP at setup, the base for the HP bar width and for damage over time.
     */
    private int[] enemyMaxHp;
    /**
     * Two ints per enemy, laid out like turnGauge, starting at -1 and filled in initBattleState.
     */
    private int[] enemyGauge;
    /**
     * Experience per member at 0..partyCount-1, money at partyCount, and item ids appended after
     * it. updateItemUse walks the entries in that order.
     */
    private int[] rewards;
    private p buffIcons;
    private p iconImage;							// 图标
    /**
     * Number of learned skills. Menu rows at or past it show a placeholder text and cannot be
     * cast.
     */
    private byte skillCount;
    /**
     * First visible row of the three-row skill window.
     */
    private byte scrollTop;
    private byte cursorIndex;
    private byte[] enemyLevels;
    /**
     * Actor indexes sorted by y, so actors lower on screen are painted later.
     */
    private byte[] drawOrder;
    /**
     * Per-enemy stats. Column 0 is the attack, 1 the damage divisor, 2 HP, 4 the dodge roll, 6 the
     * crit roll, 8 the height and 14 a percent scale used for action types 11/12.
     */
    private int[][] enemyStats;
    /**
     * Length of rewards after setup, including any appended drops.
     */
    private byte rewardCount;
    /**
     * -1 shows the victory banner. Each key press in mode 11 then advances through rewards.
     */
    private byte resultIndex;
    /**
     * Displayed level per member, raised one step per level-up shown.
     */
    private byte[] memberLevels;
    /**
     * Level-ups each member's experience reward will give, computed by resetMember.
     */
    private byte[] levelUps;
    /**
     * State selector read by update() and paint(). -1 means gauges are running.
     */
    private int mode;
    /**
     * Next of the three effectSprites, cycling 0, 1, 2.
     */
    private byte effectIndex = 0;
    /**
     * Crit and dodge sparks, one per popup slot, hidden once the slot's countdown reaches 15.
     */
    public Actor[] hitEffects = new Actor[6];
    /**
     * Animation loops to wait for before a hit resolves. A type-11 roll raises it to 2, and each
     * resolution sets it back to 1.
     */
    private byte hitStep = 1;
    private int attacker = -1;
    /**
     * Enemy slot aimed at. The value 100 means all enemies.
     */
    private int target = -1;
    /**
     * Target saved when a command starts, restored when backing out of a menu.
     */
    private int lastTarget = -1;
    /**
     * Cycles 0–15. (animTick >> 3 << 2) makes the arrows bob between 0 and 4 pixels.
     */
    private int animTick = 0;
    /**
     * Skill id being used, or -1. It indexes GameData.skills and menuSprites.
     */
    public int skillSlot = -1;
    public boolean finished = false;
    /**
     * Level-ups still to show for the current member in the reward walk. setMode(11) sets it to
     * -1.
     */
    private byte levelUpsLeft = -1;
    /**
     * MP the chosen skill costs, computed by prepareSkill.
     */
    private int skillCost = 0;
    public boolean victory = false;
    /**
     * Cycles 1, 2, 0, so mode -1 re-sorts the draw order every third tick.
     */
    private int frameTick = 0;
    /**
     * Next of the six popup slots. Writers advance it modulo 6, so the oldest popup is
     * overwritten.
     */
    private byte effectSlot = 0;
    private boolean[] hitFlags = new boolean[6];		// 伤害是否暴击
    private Actor[] numberEffects = new Actor[6];
    /**
     * Per slot: [0] a countdown from 30, [1] the value, with -9999 meaning dodge and not drawn,
     * [2] and [3] the screen position.
     */
    private int[][] numberValues = new int[6][4];		// 数字部分
    private boolean[] missFlags = new boolean[6];		// 未命中
    /**
     * Six (value, turns) pairs per member: pair 0 is damage over time in percent and its turns,
     * and pair 1 a slow whose turns sit at index 3.
     */
    private int[][] partyDebuffs = new int[3][12];
    /**
     * Same layout as partyDebuffs. Pairs 0–2 also get icons in drawEnemyBars, and pair 2 at
     * indexes 4/5 is the type-12 mark.
     */
    private int[][] enemyDebuffs = new int[3][12];
    /**
     * One sprite per skill plus a last one that playUltimate uses.
     */
    public Actor[] menuSprites = null;
    private Actor cursorSprite = null;
    /**
     * Experience snapshot taken after setup. resetMember and restart restore rewards from it.
     */
    private int[] lastRewards = new int[3];
    /**
     * Percent chance per random enemy to append a drop.
     */
    private byte dropChance = 0;
    private boolean flashing = false;
    private int flashTick = 0;

    /**
     * Party positions relative to the origin, indexed [partyCount - 1][slot], so partyCount must
     * be 1 to 3.
     */
    private final byte[][][] partyOffsets = {
        {
            { 29, 33 }
        },
        {
            { 26, 74 }, { 20, -1 }
        },
        {
            { 0, 37 }, { 24, 95 }, { 24, -13 }
        }
    };

    /**
     * Enemy positions chosen by enemy count, so enemyCount has to stay between 1 and 3.
     */
    private final byte[][][] enemyOffsets = {
        {
            { -30, 32 }
        },
        {
            { -44, -1 }, { -44, 76 }
        },
        {
            { -38, -20 }, { -63, 37 }, { -38, 95 }
        }
    };

    /**
     * True when no member has HP (stats column 2) above 0, including when partyCount is 0.
     * initParty uses it to refill a wiped party.
     */
    private boolean isPartyDown() {
    	boolean isDown = true;
		for (int i = 0; i < partyCount; i++)
		if (GameData.stats[teamIds[i]][2] > 0) {
		    isDown = false;
		    break;
		}
		return isDown;
    }

    /**
     * Resolves enemy action types 11 and 12. On the enemy sprite's hit frame, each affected living
     * member takes a hit. Members go back to idle or down poses as their loops end, and once the
     * enemy has looped hitStep times it returns to formation and the battle moves on.
     */
    private void updateActiveTurn(boolean isPartyTurn) {
		// The enemy acting here is lastTarget, so its actor is at partyCount + lastTarget.
		if (Actor.isHitFrame(actors[this.partyCount + this.lastTarget])) {
		    for (byte i = 0; i < this.partyCount; i++) {
				// A member is hit when all members are targeted (activeIndex 100 or type 12) or
				// when it is the chosen one, and only while it has HP.
				if ((activeIndex == 100 || activeIndex == i || actionType == 12) && hasTeamBit(this.partyIds[i])
						&& GameData.stats[teamIds[i]][2] > 0) {
				    showHit(i, this.lastTarget, false, isPartyTurn, true, false);
				}
		    }
		}
		// Type 12 touched every member, so each one ends its turn separately. Otherwise only the
		// active member does.
		if (actionType == 12) {
		    for (int i = 0; i < this.partyCount; i++) {
				if (actors[i].isLoopDone(1)) {
				    endPartyTurn(i);
				}
		    }
		} else if (actors[activeIndex].isLoopDone(1)) {
		    endPartyTurn(activeIndex);
		}
		// Waits for the enemy's full animation. hitStep is 2 when a double-loop effect rolled, and
		// 1 otherwise.
		if (actors[this.partyCount + this.lastTarget].isLoopDone(this.hitStep)) {
		    this.hitStep = 1;
		    if (actionType == 12) {
				for (int i = 0; i < this.partyCount; i++) {
				    endPartyTurn(i);
				}
		    } else {
				endPartyTurn(activeIndex);
		    }
		    if (hasTeamBit(this.enemyIds[this.lastTarget])) {}
		    // Puts the enemy back in its formation slot, since it may have moved to attack.
		    actors[this.lastTarget + this.partyCount].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.lastTarget][0],
		    		this.originY + this.enemyOffsets[this.enemyCount - 1][this.lastTarget][1], (byte)0);
		    // A wiped party goes to defeat mode 12. Otherwise the enemy's gauge resets and gauges
		    // run again.
		    if (isPartyWiped()) {
				setMode(12);
		    } else if (GameData.stats[0][2] >= 0) {
				resetTarget(this.lastTarget, false);
		    }
		}
    }

    /**
     * With start false, hides the skill sprite and returns each member to formation, in pose 3 if
     * down. With start true, places the skill's sprite by skillSlot, sets the caster's pose and
     * deducts MP. updateTargeting and updatePlayerInput call it with true, and updateMenu with
     * false.
     */
    private void performAction(boolean start) {
		int noCost = 0;
		if (!start) {
		    // skillSlot still holds the finished skill here. resetTarget later moves the mode back
		    // to -1, and that entry clears it.
		    this.menuSprites[this.skillSlot].setVisible(false);
		    for (int i = 0; i < this.partyCount; i++) {
				if (hasTeamBit(this.partyIds[i])) {
				    actors[i].setPosition(this.originX + this.partyOffsets[this.partyCount - 1][i][0],
				    		this.originY + this.partyOffsets[this.partyCount - 1][i][1],
				    		GameData.stats[teamIds[i]][2] > 0 ? (byte)0 : (byte)3);
				}
				actors[i].setVisible(true);
		    }
		    // Positions changed, so the draw order has to be recomputed.
		    sortDrawOrder(-1);
		    return;
		}
		// Each skill's sprite sits at its own offset, either from the chosen target or from the
		// first enemy slot, so area skills are centred on the formation.
		switch (this.skillSlot) {
		    case 0:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.target][0] - 20,
						this.originY + this.enemyOffsets[this.enemyCount - 1][this.target][1] - 43,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    case 1:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][0][0] - 20, this.originY - 62,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    // Slot 2 plays an effect beside the caster instead of a menu sprite.
		    case 2:
				effectSprites[this.effectIndex].setPosition(actors[activeIndex].x + 50, actors[activeIndex].y, (byte)0);
				effectSprites[this.effectIndex].setVisible(true);
				// Pre-increment then wrap: 2 becomes 3, which is reset to 0.
				this.effectIndex = (++this.effectIndex > 2) ? (byte)0 : this.effectIndex;
				break;
		    case 3:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][0][0] - 20,
						this.enemyOffsets[this.enemyCount - 1][0][1] + this.originY,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    case 4:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.target][0] - 20,
						this.originY + this.enemyOffsets[this.enemyCount - 1][this.target][1] - 10,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    // Slot 5 plays one effect beside each living member, cycling through the three effect
		    // sprites.
		    case 5:
				for (int i = 0; i < this.partyCount; i++) {
				    if (GameData.stats[teamIds[i]][2] > 0 || this.skillSlot == 100) {
						effectSprites[this.effectIndex].setPosition(actors[i].x + 50, actors[i].y, (byte)0);
						effectSprites[this.effectIndex].setVisible(true);
						this.effectIndex = (++this.effectIndex > 2) ? (byte)0 : this.effectIndex;
				    }
				    if (this.skillSlot == 100) {
						resetMember(i, true);
				    }
				}
				break;
		    case 6:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.target][0] - 20,
						this.originY + this.enemyOffsets[this.enemyCount - 1][this.target][1] - 90,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    case 7:
				this.menuSprites[this.skillSlot].setPosition(this.originX, this.originY - 78,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    case 8:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.target][0] - 20,
						this.originY + this.enemyOffsets[this.enemyCount - 1][this.target][1] - 66,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    case 9:
				this.menuSprites[this.skillSlot].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][0][0] - 20,
						this.enemyOffsets[this.enemyCount - 1][0][1] + this.originY,
						selectedSkill == -1 ? (byte)GameData.skills[this.skillSlot][7] : (byte)0);
				this.menuSprites[this.skillSlot].setVisible(true);
				break;
		    default:
				break;
		}
		// Column 8 equal to -1 leaves the caster's pose alone. Any other value plays the caster
		// pose from column 9.
		switch (GameData.skills[this.skillSlot][8]) {
		    case -1:
				sortDrawOrder(-1);
				break;
		    default:
				actors[this.attacker].setAction((byte)GameData.skills[this.skillSlot][9]);
				actors[this.attacker].setVisible(true);
				sortDrawOrder(-1);
				break;
		}
		// Deducts skillCost from the attacker's MP, or 0 when the cost is not positive. MP can go
		// below the cost here because updateMagicMenu checks it beforehand.
		GameData.stats[teamIds[this.attacker]][3] -= this.skillCost > 0 ? this.skillCost : noCost;
    }

    /**
     * Walks the victory rewards one press at a time. For example, with partyCount 2 and five
     * entries: presses show member 0's experience, then any of member 0's level-ups one by one,
     * then member 1, then money at index 2, items at 3 and 4, and the next press leaves with state
     * 14.
     */
    private void updateItemUse() {
		if ((KeyPadOverlay.consumeTap() || SwordGameCanvas.consumeKey(196640)) && SwordGameCanvas.isEffectDone()) {
			// Pending level-ups for the current member are shown before moving to the next entry.
			if (this.levelUpsLeft > 0) {
			    this.memberLevels[this.resultIndex]++;
			    SwordGameCanvas.showLevelUp(teamIds[this.resultIndex], this.memberLevels[this.resultIndex]);
			    this.levelUpsLeft--;
			} else {
			    this.resultIndex++;
			    if (this.resultIndex < this.partyCount) {
					SwordGameCanvas.showExpGain(teamIds[this.resultIndex], this.rewards[this.resultIndex]);
					// levelUpsLeft is only refreshed when there are level-ups, so a member with
					// none leaves it at 0 and the next press advances.
					if (this.levelUps[this.resultIndex] > 0)
					    this.levelUpsLeft = this.levelUps[this.resultIndex];
			    } else if (this.resultIndex == this.partyCount) {
					SwordGameCanvas.showMoneyGain(this.rewards[this.resultIndex]);
			    } else if (this.resultIndex < this.rewardCount) {
					// Scripted battles give one of each item; other battles give
					// MathUtil.randomBetween(1, 3) of it.
					if (SwordGameCanvas.newGameFlag) {
					    SwordGameCanvas.giveReward(this.rewards[this.resultIndex], 1);
					} else {
					    SwordGameCanvas.giveReward(this.rewards[this.resultIndex], MathUtil.randomBetween(1, 3));
					}
			    } else {
			    	SwordGameCanvas.setState(14);
			    }
			}
		}
    }

    /**
     * Moves the cursor over all skillMenuSize rows with a three-row window, wrapping at both ends.
     * For example, with five rows, going up from 0 lands on 4 with scrollTop 2.
     */
    private void updateMagicMenu() {
		if (SwordGameCanvas.consumeKey(16388)) {
	    	this.cursorIndex--;
	    	// Scrolls up once the cursor would reach the window's top row.
	    	if (this.scrollTop > 0 && this.cursorIndex - this.scrollTop < 1)
				this.scrollTop--;
	    	if (this.cursorIndex < 0) {
				this.cursorIndex = (byte)(GameData.skillMenuSize - 1);
				this.scrollTop = (byte)(GameData.skillMenuSize - 3);
				// Lists shorter than three rows would give a negative top, so it is clamped to 0.
				if (this.scrollTop < 0)
				    this.scrollTop = 0;
	    	}
	    	// Only learned rows refresh skillSlot and cost. Unlearned rows keep the previous
	    	// values but cannot be cast.
	    	if (this.cursorIndex < this.skillCount)
				prepareSkill();
		} else if (SwordGameCanvas.consumeKey(33024)) {
	    	this.cursorIndex++;
	    	if (this.cursorIndex > 1 && this.cursorIndex < GameData.skillMenuSize - 1)
				this.scrollTop++;
	    	if (this.cursorIndex > GameData.skillMenuSize - 1) {
				this.cursorIndex = 0;
				this.scrollTop = 0;
	    	}
	    	if (this.cursorIndex < this.skillCount)
				prepareSkill();
		} else if (SwordGameCanvas.consumeKey(196640)) {
		    if (this.cursorIndex < this.skillCount) {
				// Compares current MP with the cost computed by prepareSkill.
				if (GameData.stats[teamIds[activeIndex]][3] < this.skillCost) {
				    UiRenderer.showPopup("魔法不足", 16711680);
				} else {
				    startMagic();
				}
		    } else {
		    	UiRenderer.showPopup("技能尚未习得", 16711680);
		    }
		} else if (SwordGameCanvas.consumeKey(262144)) {
		    // Restores the saved attacker and target and returns to the command menu.
		    activeIndex = this.attacker;
		    this.target = this.lastTarget;
		    setMode(1);
		}
    }

    /**
     * Starts the chosen skill, using its column 0 as actionType. Heals (-1 on one member, -2 on
     * all with activeIndex 100) go to member choice in mode 0. Attacks go to enemy targeting in
     * mode 2, with target 100 for type 2 meaning every enemy.
     */
    private void startMagic() {
		actionType = GameData.skills[this.skillSlot][0];
		this.attacker = activeIndex;
		this.lastTarget = this.target;
		switch (actionType) {
		    case -2:
				activeIndex = 100;
				setMode(0);
				break;
		    case -1:
				activeIndex = this.attacker;
				setMode(0);
				break;
		    case 1:
				this.target = this.lastTarget;
				setMode(2);
				break;
		    case 2:
				this.target = 100;
				setMode(2);
				break;
		    default:
				break;
		}
    }

    /**
     * Command menu. With SwordGameCanvas.smsEnabled set the cursor uses poses 7-12, otherwise 2-6. On confirm,
     * 7/2 attack (mode 2), 8/3 open page 4 (mode 6), 9/4 flee (mode 10), 10/5 open the item page
     * (mode 5), 11/6 open the skill list (mode 3), and 12 raises event -7.
     */
    private void updateCommandSelection() {
		// Each direction key maps the current pose to a neighbour. For example, from pose 10 the
		// first key goes to 7 and from any other pose to 11, so the cursor moves around a fixed
		// layout.
		if (SwordGameCanvas.smsEnabled) {
		    if (SwordGameCanvas.consumeKey(4112)) {
				switch (this.cursorSprite.action) {
				    case 10:
						this.cursorSprite.setAction((byte)7);
						break;
				    default:
						this.cursorSprite.setAction((byte)11);
						break;
				}
		    } else if (SwordGameCanvas.consumeKey(8256)) {
				switch (this.cursorSprite.action) {
				    case 11:
						this.cursorSprite.setAction((byte)7);
						break;
				    default:
						this.cursorSprite.setAction((byte)10);
						break;
				}
		    } else if (SwordGameCanvas.consumeKey(16388)) {
				switch (this.cursorSprite.action) {
				    case 8:
						if (SwordGameCanvas.smsEnabled) {
						    this.cursorSprite.setAction((byte)12);
						}
						break;
				    case 9:
						this.cursorSprite.setAction((byte)7);
						break;
				    case 12:
						break;
				    default:
						this.cursorSprite.setAction((byte)8);
						break;
				}
		    } else if (SwordGameCanvas.consumeKey(33024)) {
				switch (this.cursorSprite.action) {
				    case 8:
						this.cursorSprite.setAction((byte)7);
						break;
				    case 12:
						this.cursorSprite.setAction((byte)8);
						break;
				    default:
						this.cursorSprite.setAction((byte)9);
						break;
				}
		    } else if (SwordGameCanvas.consumeKey(196640)) {
				// Saving attacker and target here lets every later menu restore them when backing
				// out.
				this.attacker = activeIndex;
				this.lastTarget = this.target;
				selectedItem = this.cursorSprite.action;
				switch (this.cursorSprite.action) {
				    case 7:
						actionType = 0;
						setMode(2);
						break;
				    case 8:
						actionType = -100;
						setMode(6);
						GameMenuScreen.openMenu(4);
						SwordGameCanvas.fromBattleMenu = true;
						break;
				    case 9:
						actionType = -100;
						setMode(10);
						break;
				    case 10:
						actionType = -100;
						setMode(5);
						GameMenuScreen.openMenu(2);
						break;
				    case 11:
						actionType = -100;
						setMode(3);
						break;
				    case 12:
						actionType = -100;
						SwordGameCanvas.openPurchase(-7, true);
						break;
				    default:
						break;
				}
		    } else if (SwordGameCanvas.consumeKey(262144)) {
				actionType = -100;
				setMode(0);
		    }
		} else if (SwordGameCanvas.consumeKey(4112)) {
		    switch (this.cursorSprite.action) {
				case 5:
				    this.cursorSprite.setAction((byte)2);
				    break;
				default:
				    this.cursorSprite.setAction((byte)6);
				    break;
		    }
		} else if (SwordGameCanvas.consumeKey(8256)) {
		    switch (this.cursorSprite.action) {
				case 6:
				    this.cursorSprite.setAction((byte)2);
				    break;
				default:
				    this.cursorSprite.setAction((byte)5);
				    break;
		    }
		} else if (SwordGameCanvas.consumeKey(16388)) {
		    switch (this.cursorSprite.action) {
				case 3:
				    if (SwordGameCanvas.smsEnabled) {
						this.cursorSprite.setAction((byte)12);
				    }
				    break;
				case 4:
				    this.cursorSprite.setAction((byte)2);
				    break;
				case 12:
				    break;
				default:
				    this.cursorSprite.setAction((byte)3);
				    break;
		    }
		} else if (SwordGameCanvas.consumeKey(33024)) {
		    switch (this.cursorSprite.action) {
				case 3:
				    this.cursorSprite.setAction((byte)2);
				    break;
				case 12:
				    this.cursorSprite.setAction((byte)3);
				    break;
				default:
				    this.cursorSprite.setAction((byte)4);
				    break;
		    }
		} else if (SwordGameCanvas.consumeKey(196640)) {
		    this.attacker = activeIndex;
		    this.lastTarget = this.target;
		    selectedItem = this.cursorSprite.action;
		    switch (this.cursorSprite.action) {
				case 2:
				    actionType = 0;
				    setMode(2);
				    break;
				case 3:
				    actionType = -100;
				    setMode(6);
				    GameMenuScreen.openMenu(4);
				    SwordGameCanvas.fromBattleMenu = true;
				    break;
				case 4:
				    actionType = -100;
				    setMode(10);
				    break;
				case 5:
				    actionType = -100;
				    setMode(5);
				    GameMenuScreen.openMenu(2);
				    break;
				case 6:
				    actionType = -100;
				    setMode(3);
				    break;
				case 12:
				    actionType = -100;
				    SwordGameCanvas.openPurchase(-7, true);
				    break;
				default:
				    break;
		    }
		} else if (SwordGameCanvas.consumeKey(262144)) {
		    actionType = -100;
		    setMode(0);
		}
    }

    /**
     * Order matters. initParty sets partyCount before initEnemies uses it to pick the enemy count,
     * the per-battle arrays are sized after both, and loadImages fills effectSprites[0] before
     * initBattleState copies it through initSprites.
     */
    private void initBattle() {
		// The origin is the scroll position plus (180, 320), so formation offsets are relative to
		// this on-screen anchor.
		this.originX = TileMap.getScrollX() + 180;
		this.originY = TileMap.getScrollY() + 320;
		initParty();
		initEnemies();
		// Debuffs are recreated per battle, so nothing carries over from the last fight.
		this.partyDebuffs = new int[this.partyCount][12];
		this.enemyDebuffs = new int[this.enemyCount][12];
		// One extra slot holds money after the per-member experience.
		this.rewards = new int[this.partyCount + 1];
		this.levelUps = new byte[this.partyCount];
		this.memberLevels = new byte[this.partyCount];
		this.buffIcons = GameWorld.loadImage("/f/b");
		loadImages();
		initBattleState();
    }

    /**
     * The background and icon images are reloaded for each battle, while uiImage and
     * GameMenuScreen.headImage are kept if already loaded. Effect sprites after the first are copies of the
     * first.
     */
    private void loadImages() {
		this.bgImage = GameWorld.loadImage("/f/F_BG");
		if (uiImage == null)
		    uiImage = GameWorld.loadImage("/f/fightUI");
		if (GameMenuScreen.headImage == null)
		    GameMenuScreen.headImage = GameWorld.loadImage("/h/head");
		this.iconImage = GameWorld.loadImage("/f/f_icon");
		// Only the first sprite is loaded. The other five are copies, one per popup slot.
		for (int i = 0; i < this.hitEffects.length; i++) {
		    if (i == 0) {
				this.hitEffects[i] = GameWorld.loadSprite(303);
		    } else {
				this.hitEffects[i] = Actor.copy(this.hitEffects[0]);
		    }
		    this.hitEffects[i].setVisible(false);
		}
		for (int i = 0; i < 3; i++) {
		    if (i == 0) {
				effectSprites[i] = GameWorld.loadSprite(11);
		    } else {
				effectSprites[i] = Actor.copy(effectSprites[0]);
		    }
		    effectSprites[i].setVisible(false);
		}
    }

    /**
     * Returns the amount shown for a hit: positive damage, negative healing, or -9999 for a dodge.
     * Its branch follows actionType, and the effectSlot popup slot receives the crit flag.
     */
    private int executeAttack(int actor, int targetIdx, boolean rollSpecial) {
    	int damage = 0;
    	// The crit flag is cleared first, so only this hit's rolls can set it.
    	this.hitFlags[this.effectSlot] = false;
		switch (actionType) {
		    case -2:
		    case -1: {
				// Item path: the amount is computed and returned as negative healing, while this
				// method leaves HP alone.
				if (selectedSkill != -1) {
					// Item effects are (type, cap) pairs after column 2, and effectPair picks the
					// pair. Type 9 restores missing HP and type 10 missing MP, each at most the
					// cap, e.g. 80 missing with cap 50 gives -50.
					switch (GameData.itemTable[2][selectedSkill % 100][(effectPair << 1) + 2]) {
					    case 9:
		                	damage = GameData.maxStats[teamIds[actor]][2] - GameData.stats[teamIds[actor]][2];
		                	break;
					    case 10:
		                	damage = GameData.maxStats[teamIds[actor]][3] - GameData.stats[teamIds[actor]][3];
		                	break;
					    default:
					    	break;
					}
					if (damage > GameData.itemTable[2][selectedSkill % 100][(effectPair << 1) + 2 + 1])
						damage = GameData.itemTable[2][selectedSkill % 100][(effectPair << 1) + 2 + 1];
					damage = -damage;
					break;
				}
				// Skill heal: min(missing HP, maxHP × skills column 5 / 100). For example, max 500
				// and column 5 at 20 give a cap of 100, so 60 missing heals 60 and returns -60.
				int missing = GameData.maxStats[teamIds[actor]][2] - GameData.stats[teamIds[actor]][2];
				damage = -((missing > GameData.maxStats[teamIds[actor]][2] * GameData.skills[this.skillSlot][5] / 100) ? (GameData.maxStats[teamIds[actor]][2] * GameData.skills[this.skillSlot][5] / 100) : missing);
				healUnit(actor, -damage);
		    	break;
		    }
		    case 1:
		    case 2:
		    	// Skill damage is the physical damage raised by column 5 percent. For example, 80
		    	// with column 5 at 50 gives 120, before the 90–110% spread.
		    	damage = calcPhysDamage(rollSpecial, actor, targetIdx) * (GameData.skills[this.skillSlot][5] + 100) / 100;
				// Damage of 1 skips the spread, since scaling could round it down to 0.
				if (damage > 1)
				    damage = damage * MathUtil.randomBetween(90, 110) / 100;
				addDamage(targetIdx, damage);
				break;
		    case 10:
				// An enemy attacks member actor. The member dodges when the roll is below maxStats
				// column 4, which shows the dodge spark and returns -9999.
				if (hasTeamBit(this.partyIds[actor])) {
				    if (MathUtil.randomBetween(0, 100) < GameData.maxStats[teamIds[actor]][4]) {
						damage = -9999;
						this.hitEffects[this.effectSlot].setPosition(actors[actor].x, actors[actor].y - 20, (byte)1);
						this.hitEffects[this.effectSlot].setVisible(true);
				    } else {
						damage = calcMagicDamage(rollSpecial, actor, targetIdx);
						if (damage > 1)
							damage = MathUtil.randomBetween(90, 110) * damage / 100;
				    }
				} else {
				    damage = 0;
				}
				// counterFlag comes from the roll inside calcMagicDamage. The counter hits the
				// enemy and ends its turn before the member's damage lands.
				if (counterFlag) {
				    applyDamageEffect(actor, targetIdx, true, true, damage);
				    endEnemyTurn(targetIdx);
				}
				// A dodge leaves HP untouched.
				if (damage != -9999)
				    damageUnit(actor, damage);
				break;
		    case 11:
		    case 12:
				// Types 11 and 12 scale enemy damage by enemy column 14 percent, e.g. 60 at 50%
				// gives 30.
				if (hasTeamBit(this.enemyIds[targetIdx])) {
				    damage = calcMagicDamage(rollSpecial, actor, targetIdx) * this.enemyStats[targetIdx][14] / 100;
				} else {
				    damage = calcMagicDamage(rollSpecial, actor, targetIdx);
				}
				if (damage > 1)
				    damage = damage * MathUtil.randomBetween(90, 110) / 100;
				damageUnit(actor, damage);
				break;
		    // Plain attack, action type 0. The enemy dodges when the roll is below its column 4.
		    // An enemy without the team bit takes 0.
		    default:
				if (hasTeamBit(this.enemyIds[targetIdx])) {
				    if (MathUtil.randomBetween(0, 100) < this.enemyStats[targetIdx][4]) {
						damage = -9999;
						this.hitEffects[this.effectSlot].setPosition(actors[this.partyCount + targetIdx].x - 20, actors[actor].y - 40, (byte)1);
						this.hitEffects[this.effectSlot].setVisible(true);
				    } else {
				    	damage = calcPhysDamage(rollSpecial, actor, targetIdx);
				    }
				}
				if (damage > 1)
				    damage = damage * MathUtil.randomBetween(90, 110) / 100;
				// Only positive damage reaches the enemy, so a -9999 dodge changes nothing.
				if (damage > 0)
				    addDamage(targetIdx, damage);
				break;
		}
		return damage;
    }

    /**
     * Writes a popup for damage that is not part of a hit, e.g. damage over time from the gauge
     * checks, and returns the amount shown. With canCrit a crit roll shows damage × 120 / 100 (50
     * → 60), but the caller deducts HP itself.
     */
    private short spawnNumber(Actor actorSprite, boolean onEnemy, int damage, boolean canCrit, int actorIndex) {
		int baseX, baseY;
		// The two branches differ only in the x offset: +20 when onEnemy is true, -5 otherwise.
		if (onEnemy) {
		    baseX = actorSprite.x + 20;
		    baseY = actorSprite.y - this.enemyHeights[actorIndex];
		} else {
		    baseX = actorSprite.x - 5;
		    baseY = actorSprite.y - this.enemyHeights[actorIndex];
		}
		this.numberValues[this.effectSlot][0] = 30;
		short shown;
		// Values of 0 or less do not advance effectSlot, so the next popup reuses this slot.
		if (damage <= 0) {
		    this.numberValues[this.effectSlot][1] = -2;
		    this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
		    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY();
		    shown = 0;
		} else {
		    if (canCrit) {
				if (!onEnemy) {
				    if (hasTeamBit(this.partyIds[actorIndex])) {
						if (MathUtil.randomBetween(0, 100) < GameData.stats[teamIds[actorIndex]][6]) {
						    this.numberValues[this.effectSlot][1] = damage * 120 / 100;
						    this.hitFlags[this.effectSlot] = true;
						    this.hitEffects[this.effectSlot].setPosition(actors[this.partyCount + actorIndex].x, actors[this.partyCount + actorIndex].y - this.enemyHeights[actorIndex] - 20, (byte)0);
						    this.hitEffects[this.effectSlot].setVisible(true);
						} else {
						    this.numberValues[this.effectSlot][1] = damage;
						}
				    }
				} else if (hasTeamBit(this.enemyIds[actorIndex])) {
				    if (MathUtil.randomBetween(0, 100) < this.enemyStats[actorIndex][6]) {
						this.numberValues[this.effectSlot][1] = damage * 120 / 100;
						this.hitFlags[this.effectSlot] = true;
						this.hitEffects[this.effectSlot].setPosition(actors[actorIndex].x, actors[actorIndex].y - 20, (byte)0);
						this.hitEffects[this.effectSlot].setVisible(true);
				    } else {
						this.numberValues[this.effectSlot][1] = damage;
				    }
				}
		    } else {
		    	this.numberValues[this.effectSlot][1] = damage;
		    }
		    // Positions are stored relative to the scroll, so popups stay put while their
		    // countdown runs.
		    this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
		    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY();
		    this.effectSlot++;
		    if (this.effectSlot >= 6)
		    	this.effectSlot = 0;
		    shown = (short)damage;
		}
		return shown;
    }

    /**
     * Rebuilds memberBonus for member id member from its seven equipment slots. slotTable row
     * member*7+i holds the item id in column 2, with -1 meaning empty, and the item's column 6
     * type picks the bonus column: 8→3, 9→4, 10→5, 11→2, 12→6. Bonuses add up, so two type-8 items
     * worth 10 and 15 give 25.
     */
    public static void applyEquipBonus(int member) {
		clearBonus(member);
		for (int i = 0; i < 7; i++) {
		    // The null check lets this run before slot data exists, which leaves only the
		    // stat-based columns 0 and 1.
		    if (GameData.slotTable != null && GameData.slotTable[member * 7 + i][2] != -1) {
		    	short current;
		    	short bonus;
		    	short[] row;
		    	int column;
		    	switch (GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][6]) {
                    case 8:
                        row = memberBonus[member];
                        column = 3;
                        current = row[3];
                        bonus = GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7];
                        break;
                    case 9:
                        row = memberBonus[member];
                        current = row[4];
                        bonus = GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7];
                        column = 4;
                        break;
                    case 10:
                        row = memberBonus[member];
                        column = 5;
                        current = row[5];
                        bonus = GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7];
                        break;
                    case 11:
                        row = memberBonus[member];
                        current = row[2];
                        bonus = GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7];
                        column = 2;
                        break;
                    case 12:
                        row = memberBonus[member];
                        current = row[6];
                        // 上限为100
                        if (GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7] > 100) {
                            bonus = 100;
                            column = 6;
                            break;
                        }
                        bonus = GameData.itemTable[0][GameData.slotTable[member * 7 + i][2]][7];
                        column = 6;
                        break;
                    default:
                        // Other item types add nothing.
                        continue;
                }
                row[column] = (short)(bonus + current);
		    }
		}
		// Columns 0 and 1 come from base stats after the loop: maxStats column 6 feeds the type-6
		// roll in pickHitType and column 4 goes into column 1.
		memberBonus[member][0] = GameData.maxStats[member][6];
		memberBonus[member][1] = GameData.maxStats[member][4];
	}

    /**
     * Takes HP from an enemy without clamping. endEnemyTurn later clamps it to 0 and plays the
     * down pose. The per-hit flags are cleared so they do not leak into the next hit.
     */
    private void addDamage(int enemyIdx, int amount) {
		if (hasTeamBit(this.enemyIds[enemyIdx])) {
		    this.enemyStats[enemyIdx][2] -= amount;
		    counterFlag = false;
		    atkBoost = false;
		    hasMoved = false;
		}
    }

    /**
     * Plays a counter or reflected hit. onEnemy true hits the enemy for 15% of damage (200 → 30),
     * and false hits member partyIdx using calcSkillDamage's defence formula. Both play hurt pose
     * 2 for one loop and fill the popup slot.
     */
    private void applyDamageEffect(int partyIdx, int enemyIdx, boolean onEnemy, boolean withEffect, int damage) {
		int baseX;
		int baseY;
		int amount;
		if (onEnemy) {
		    actors[this.partyCount + enemyIdx].setAction((byte)2);
		    actors[this.partyCount + enemyIdx].loopCount = 1;
		    baseX = actors[this.partyCount + enemyIdx].x + 10;
		    baseY = actors[this.partyCount + enemyIdx].y;
		    amount = calcSkillDamage(damage, enemyIdx, false);
		    addDamage(enemyIdx, amount);
		} else {
		    actors[partyIdx].setAction((byte)2);
		    actors[partyIdx].loopCount = 1;
		    baseX = actors[partyIdx].x - 10;
		    baseY = actors[partyIdx].y;
		    amount = calcSkillDamage(damage, partyIdx, true);
		    damageUnit(partyIdx, amount);
		}
		this.numberValues[this.effectSlot][0] = 30;
		this.numberValues[this.effectSlot][1] = amount;
		if (!onEnemy) {
		    this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
		    // Popups over members sit 100 px above the sprite, and those over enemies sit above
		    // the sprite's height.
		    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - 100;
		} else {
		    this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX() - 20;
		    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - this.enemyHeights[enemyIdx];
		}
		if (withEffect) {
		    if (!onEnemy) {
				this.numberEffects[this.effectSlot].setPosition(baseX + 5, baseY - 10, (byte)0);
				this.numberEffects[this.effectSlot].setVisible(true);
		    } else {
				this.numberEffects[this.effectSlot].setPosition(baseX + 15, baseY - 5, (byte)0);
				this.numberEffects[this.effectSlot].setVisible(true);
		    }
		}
		this.effectSlot++;
		if (this.effectSlot >= 6)
		    this.effectSlot = 0;
    }

    /**
     * Plays the hurt pose on the struck side, then resolves the hit: the finisher path kills the
     * enemy outright, and the normal path calls executeAttack. The popup slot is filled and, when
     * withEffect is set, the hit animation is shown.
     */
    private void showHit(int partyIdx, int enemyIdx, boolean onEnemy, boolean withEffect, boolean rollSpecial, boolean finisher) {
		int baseX, baseY;
		if (onEnemy) {
		    // Target 100 puts every enemy that is not locked or already down (pose 3) into hurt
		    // pose 2.
		    if (this.target == 100) {
				for (int i = 0; i < this.enemyCount; i++) {
				    if (!actors[this.partyCount + i].locked && actors[this.partyCount + i].action != 3) {
						actors[this.partyCount + i].setAction((byte)2);
						actors[this.partyCount + i].loopCount = 1;
				    }
				}
		    } else if (!actors[this.partyCount + enemyIdx].locked && actors[this.partyCount + enemyIdx].action != 3) {
				actors[this.partyCount + enemyIdx].setAction((byte)2);
				actors[this.partyCount + enemyIdx].loopCount = 1;
		    }
		    baseX = actors[this.partyCount + enemyIdx].x - 20;
		    baseY = actors[this.partyCount + enemyIdx].y;
		} else {
		    if (activeIndex == 100) {
				for (int i = 0; i < this.partyCount; i++) {
				    // Heals (-1/-2) skip the hurt pose for living members unless the actor is
				    // locked.
				    if ((actionType != -2 && actionType != -1 || actors[partyIdx].locked) && hasTeamBit(this.partyIds[i]) && actors[i].action != 3) {
					    actors[i].setAction((byte)2);
					    actors[i].loopCount = 1;
					}
				}
		    } else if ((actionType != -2 && actionType != -1 || actors[partyIdx].locked) && hasTeamBit(this.partyIds[partyIdx]) && actors[partyIdx].action != 3) {
				actors[partyIdx].setAction((byte)2);
				actors[partyIdx].loopCount = 1;
		    }
		    baseX = actors[partyIdx].x + 50;
		    baseY = actors[partyIdx].y;
		}
		// Used by the ultimate: shows the enemy's remaining HP as the popup value, then sets HP to
		// 0 and hides the sprite.
		if (finisher) {
		    this.numberValues[this.effectSlot][0] = 30;
		    this.numberValues[this.effectSlot][1] = this.enemyStats[enemyIdx][2];
		    this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
		    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - this.enemyHeights[enemyIdx] + 30;
		    if (this.enemyStats[enemyIdx][2] > 0) {
		    	this.enemyStats[enemyIdx][2] = 0;
		    	actors[this.partyCount + enemyIdx].setVisible(false);
		    }
		} else {
		    int hitAmount = executeAttack(partyIdx, enemyIdx, rollSpecial);
		    this.numberValues[this.effectSlot][0] = 30;
		    this.numberValues[this.effectSlot][1] = hitAmount;
		    if (!onEnemy) {
				// Item heal pairs are stacked: pair 0 sits 70 px above the sprite and pair 1 sits
				// 50 px above, so two numbers from one item do not overlap.
				if (actionType != -2 && actionType != -1 || actors[partyIdx].locked) {
					this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
				    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - 100 + 30;
				} else if (effectPair == 0) {
					this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
				    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - 100 + 30;
				} else if (effectPair == 1) {
					this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
				    this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - 100 + 50;
				}
		    } else {
		    	this.numberValues[this.effectSlot][2] = baseX - TileMap.getScrollX();
		    	this.numberValues[this.effectSlot][3] = baseY - TileMap.getScrollY() - this.enemyHeights[enemyIdx] + 30;
		    }
		}
		if (withEffect) {
		    if (!onEnemy) {
				if (actionType != -2 && actionType != -1 || actors[partyIdx].locked) {
				    this.numberEffects[this.effectSlot].setPosition(baseX + 5, baseY - 10, (byte)0);
				    this.numberEffects[this.effectSlot].setVisible(true);
				}
		    } else {
				this.numberEffects[this.effectSlot].setPosition(baseX + 15, baseY - 5, (byte)0);
				this.numberEffects[this.effectSlot].setVisible(true);
		    }
		}
		this.effectSlot++;
		if (this.effectSlot >= 6)
		    this.effectSlot = 0;
    }

    /**
     * Draws one popup slot, skipping -9999 dodges. Values of 0 or less are drawn as their
     * magnitude with the heal sign. y is the stored y - 50 + countdown, so over 30 ticks the
     * number rises from 20 to 50 px above its anchor.
     */
    private void drawNumberPopup(o gfx, int slot) {
		if (this.numberValues[slot][1] != -9999) {
		    if (this.numberValues[slot][1] <= 0) {
				int value = Math.abs(this.numberValues[slot][1]);
				int x = this.numberValues[slot][2];
				int y = this.numberValues[slot][3] - 20 - 30;
				drawDamage(gfx, value, x, this.numberValues[slot][0] + y, 17, true);
		    } else {
				int value = Math.abs(this.numberValues[slot][1]);
				int x = this.numberValues[slot][2];
				int y = this.numberValues[slot][3] - 20 - 30;
				drawDamage(gfx, value, x, this.numberValues[slot][0] + y, 17, false);
		    }
		}
    }

    /**
     * Draws the HP and MP bars 70 px wide with their numbers. The fill width is current × 70 /
     * max, e.g. 150 of 300 gives 35. While MP is under a quarter, warnCounter makes the MP fill
     * blink.
     */
    private static void drawHpMp(o gfx, int x, int y, int member) {
		if (warnCounter < 4) {
		    drawGauge(gfx, x + 25, y - 13, damageColors[3], damageColors[4], damageColors[5], 70);
		} else {
		    drawGauge(gfx, x + 25, y - 13, 12924380, 7671512, 5312692, 70);
		}
		drawGauge(gfx, x + 25, y - 28, 15788224, 9336636, 4402705, 70);
		drawGauge(gfx, x + 25, y - 13, 15788224, 9336636, 4402705, 70);
		// 魔法值低于四分之一时闪烁
		if (GameData.stats[member][3] < GameData.maxStats[member][3] / 4) {
		    warnCounter++;
		    if (warnCounter > 8) {
				warnCounter = 0;
		    }
		} else {
		    warnCounter = 0;
		}
		for (int i = 0; i < 2; i++) {
		    short current = GameData.stats[member][i + 2];
		    short max = GameData.maxStats[member][i + 2];
		    if (i == 0 || warnCounter < 4) {
				int barX = x + 25;
				int barY = y - 28 + i * 15;
				int color1 = damageColors[i * 3];
				int color2 = damageColors[i * 3 + 1];
				int color3 = damageColors[i * 3 + 2];
				// Negative HP is drawn as an empty bar instead of a negative width.
				if (current <= 0) {
				    current = 0;
				}
				drawGauge(gfx, barX, barY, color1, color2, color3, current * 70 / max);
		    }
		    // Current values are floored at 0 for display, followed by a separator glyph and the
		    // maximum.
		    UiRenderer.drawNumber(gfx, GameData.stats[member][i + 2] < 0 ? 0 : (int) GameData.stats[member][i + 2], x + 35 + 25, i * 15 + (y - 35), 2, 24);
		    UiRenderer.drawImageRotated(gfx, GameWorld.digitImages[2], 60, 0, 5, 7, 0, x + 35 + 25, i * 15 + (y - 35));
		    UiRenderer.drawNumber(gfx, GameData.maxStats[member][i + 2], x + 40 + 25, i * 15 + (y - 35), 2, 20);
		}
		UiRenderer.drawGlyphs(gfx, GameWorld.texts[100], x, y - 35, 16777215, 20);
		UiRenderer.drawGlyphs(gfx, GameWorld.texts[101], x, y - 35 + 15, 16777215, 20);
    }

    private static void drawGauge(o gfx, int x, int y, int color1, int color2, int color3, int width) {
		gfx.setColor(color1);
		gfx.d(x, y, x + width, y);
		gfx.setColor(color2);
		gfx.d(x, y + 1, x + width, y + 1);
		gfx.setColor(color3);
		gfx.d(x, y + 2, x + width, y + 2);
    }

    /**
     * Draws thickness nested rectangles, each inset 1 px further, alternating color2 on even steps
     * and color1 on odd ones. drawSkillMenu passes 0 for both colours.
     */
    private static void drawBar(o gfx, int x, int y, int color1, int color2, int width, int height, int thickness) {
		for (int i = 0; i < thickness; i++) {
		    gfx.setColor(i % 2 == 0 ? color2 : color1);
		    gfx.drawRect(x + i, y + i, width - i * 2, height - i * 2);
		}
    }

    /**
     * The sign glyph (x 150 for heals, 165 for damage in GameWorld.digitImages[3]) goes left of the digits,
     * offset by drawNumber's return × 15 / 2 + 15, e.g. 3 gives 37.
     */
    private static void drawDamage(o gfx, int value, int x, int y, int anchor, boolean negative) {
		if (negative) {
		    UiRenderer.drawImageRotated(gfx, GameWorld.digitImages[3], 150, 0, 15, 23, 0, x - (UiRenderer.drawNumber(gfx, value, x, y, 3, anchor) * 15 >> 1) - 15, y);
		} else {
		    UiRenderer.drawImageRotated(gfx, GameWorld.digitImages[3], 165, 0, 15, 23, 0, x - (UiRenderer.drawNumber(gfx, value, x, y, 3, anchor) * 15 >> 1) - 15, y);
		}
    }

    /**
     * Draws bobbing arrows over the chosen targets. Target below enemyCount marks one enemy and
     * 100 marks every living enemy. activeIndex below partyCount marks one member and 100 marks
     * every living member. The coordinates add 180/320 to offsets, matching the on-screen origin.
     */
    private void paintTarget(o gfx, boolean showParty, boolean showEnemy) {
		UiRenderer.clearScreen(gfx);
		if (showEnemy) {
		    if (this.target < this.enemyCount) {
				if (SwordGameCanvas.newGameFlag) {
				    // Scripted battles place enemies by type through offsetsAlt, so the arrow
				    // follows the same table.
				    UiRenderer.drawImageRotated(gfx, GameWorld.arrowImage, 0, 0, 14, 11, 0, offsetsAlt[toUnsigned(this.enemyIds[this.target])][0] + 180 - (this.animTick >> 3 << 2) + 10,
				        offsetsAlt[toUnsigned(this.enemyIds[this.target])][1] + 320 - 35);
				} else {
				    UiRenderer.drawImageRotated(gfx, GameWorld.arrowImage, 0, 0, 14, 11, 0, this.enemyOffsets[this.enemyCount - 1][this.target][0] + 180 - (this.animTick >> 3 << 2) + 10,
				        this.enemyOffsets[this.enemyCount - 1][this.target][1] + 320 - 35);
				}
		    } else {
				for (int i = 0; i < this.enemyCount; i++) {
				    if (hasTeamBit(this.enemyIds[i]) && this.enemyStats[i][2] > 0)
				    	UiRenderer.drawImageRotated(gfx, GameWorld.arrowImage, 0, 0, 14, 11, 0, this.enemyOffsets[this.enemyCount - 1][i][0] + 180 - (this.animTick >> 3 << 2) + 10,
				    			this.enemyOffsets[this.enemyCount - 1][i][1] + 320 - 35);
				}
		    }
		}
		if (showParty) {
		    if (activeIndex < this.partyCount) {
				UiRenderer.drawImageRotated(gfx, GameWorld.arrowImage, 0, 0, 14, 11, 2, this.partyOffsets[this.partyCount - 1][activeIndex][0] + 180 - (this.animTick >> 3 << 2) + 10,
				        this.partyOffsets[this.partyCount - 1][activeIndex][1] + 320 - 40);
		    } else {
				for (int i = 0; i < this.partyCount; i++) {
				    if (hasTeamBit(this.partyIds[i]) && GameData.stats[teamIds[i]][2] > 0)
				    	UiRenderer.drawImageRotated(gfx, GameWorld.arrowImage, 0, 0, 14, 11, 2, this.partyOffsets[this.partyCount - 1][i][0] + 180 - (this.animTick >> 3 << 2) + 10,
				    			this.partyOffsets[this.partyCount - 1][i][1] + 320 - 40);
				}
		    }
		}
    }

    /**
     * Reads /d/<name>.hy as big-endian shorts: seven tables, each prefixed by row and column
     * counts, in the order baseStats, rewardTable, stageSkills, itemTable, skillTable,
     * growthTable, curStats. Then comes a count of int rows, each with its own length. On
     * IOException the tables read so far stay and later ones keep their previous contents.
     */
    public static void loadBattleData(String name) {
		try {
		    DataInputStream stream = new DataInputStream(MIDPHelper.d(name.getClass(), "/d/" + name + ".hy"));
		    short rows = stream.readShort();
		    statCols = stream.readShort();
		    baseStats = new short[rows][statCols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < statCols; j++) {
				    baseStats[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    rewardCols = stream.readShort();
		    rewardTable = new short[rows][rewardCols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < rewardCols; j++) {
				    rewardTable[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    short cols = stream.readShort();
		    stageSkills = new short[rows][cols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
				    stageSkills[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    cols = stream.readShort();
		    itemTable = new short[rows][cols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
				    itemTable[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    cols = stream.readShort();
		    skillTable = new short[rows][cols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
				    skillTable[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    cols = stream.readShort();
		    growthTable = new short[rows][cols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
				    growthTable[i][j] = stream.readShort();
				}
		    }
		    rows = stream.readShort();
		    cols = stream.readShort();
		    curStats = new short[rows][cols];
		    for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
				    curStats[i][j] = stream.readShort();
				}
		    }
		    short tableCount = stream.readShort();
		    expTable = new int[tableCount][];
		    for (int i = 0; i < tableCount; i++) {
				short length = stream.readShort();
				expTable[i] = new int[length];
				for (int j = 0; j < length; j++)
				    expTable[i][j] = stream.readInt();
		    }
		    stream.close();
		    System.gc();
		    return;
		} catch (IOException ioException) {}
    }

    /**
     * Rolls on-hit effects. For a party hit, type 6 is a crit (atkBoost, attack ×1.5), 8 starts
     * 10% damage over 3 turns, 9 a slow lasting 40 ticks, 11 a second animation loop, and 12 a
     * mark on the enemy, which carries the team bit. Effects still running are not refreshed.
     */
    private void rollHitEffect(boolean byParty, int partyIdx, int enemyIdx) {
		if (byParty) {
		    short type = pickHitType(partyIdx);
		    if (type != noneValue) {
				switch (type) {
				    case 6:
						atkBoost = true;
						this.hitFlags[this.effectSlot] = true;
						this.hitEffects[this.effectSlot].setPosition(actors[this.partyCount + enemyIdx].x - 20, actors[this.partyCount + enemyIdx].y - this.enemyHeights[enemyIdx], (byte)0);
						this.hitEffects[this.effectSlot].setVisible(true);
						break;
				    case 8:
						// Effects still running are not restarted. Damage over time here is 10%
						// for 3 gauge fills.
						if (this.enemyDebuffs[enemyIdx][1] <= 0) {
						    this.enemyDebuffs[enemyIdx][0] = 10;
						    this.enemyDebuffs[enemyIdx][1] = 3;
						}
						break;
				    case 9:
						if (this.enemyDebuffs[enemyIdx][3] <= 0) {
						    // While column 3 is positive, checkEnemyAtb adds a quarter of the
						    // rate, e.g. 40 → 10.
						    this.enemyDebuffs[enemyIdx][2] = 25;
						    this.enemyDebuffs[enemyIdx][3] = 40;
						}
						break;
				    case 11:
						// Makes the current action wait for two animation loops before resolving.
						this.hitStep = 2;
						break;
				    case 12:
						if (hasTeamBit(this.enemyIds[enemyIdx]) && this.enemyDebuffs[enemyIdx][5] <= 0) {
						    this.enemyDebuffs[enemyIdx][4] = 7;
						    this.enemyDebuffs[enemyIdx][5] = 99;
						}
						break;
				    default:
						break;
				}
		    }
		} else if (hasTeamBit(this.enemyIds[enemyIdx]) && MathUtil.randomBetween(0, 100) < this.enemyStats[enemyIdx][6]) {
		    atkBoost = true;
		    this.hitFlags[this.effectSlot] = true;
		    this.hitEffects[this.effectSlot].setPosition(actors[partyIdx].x + 50, actors[partyIdx].y - 40, (byte)0);
		    this.hitEffects[this.effectSlot].setVisible(true);
		} else {
		    switch (pickCounterType(partyIdx)) {
			    case 10:
					if (actionType == 10) {
					    this.hitEffects[this.effectSlot].setPosition(actors[partyIdx].x + 30, actors[partyIdx].y - 20, (byte)2);
					    this.hitEffects[this.effectSlot].setVisible(true);
					    counterFlag = true;
					}
					break;
			    default:
					break;
		    }
		}
    }

    /**
     * Finishes setup after party and enemies are chosen. It places the command cursor, clears the
     * six popup slots, builds party sprites through initSprites(false), then gives each enemy its
     * gauge, rate, sprite, stats, max HP, height and position. It ends by snapshotting experience
     * and resetting members.
     */
    private void initBattleState() {
		this.cursorSprite = GameWorld.loadSprite(200);
		// The cursor starts on the attack pose of the active layout: 7 with smsEnabled, 2 without.
		this.cursorSprite.setPosition(this.originX - 1, this.originY + 20, SwordGameCanvas.smsEnabled ? (byte)7 : (byte)2);
		this.cursorSprite.setVisible(true);

		for (int i = 0; i < 6; i++) {
		    for (int j = 0; j < this.numberValues[i].length; j++)
		    	this.numberValues[i][j] = 0;
		    this.hitFlags[i] = false;
		}

		this.effectSlot = 0;
		initSprites(false);
		for (int i = 0; i < 6; i++) {
		    if (i == 0) {
				this.numberEffects[i] = GameWorld.loadSprite(204);
		    } else {
				this.numberEffects[i] = Actor.copy(this.numberEffects[0]);
		    }
		    this.numberEffects[i].setVisible(false);
		}
		// Two ints per enemy, laid out like turnGauge, all -1 until filled below.
		this.enemyGauge = new int[this.enemyCount << 1];
		this.enemyRates = new int[this.enemyCount];
		this.enemyStats = new int[this.enemyCount][];
		this.enemyLevels = new byte[this.enemyCount];
		this.enemyNames = new String[this.enemyCount];
		this.enemyMaxHp = new int[this.enemyCount];
		this.enemyHeights = new short[this.enemyCount];
		for (int i = 0; i < this.enemyGauge.length; i++)
		    this.enemyGauge[i] = -1;
		for (int i = 0; i < this.enemyCount; i++) {
		    if (SwordGameCanvas.newGameFlag) {
				if (hasTeamBit(this.enemyIds[i])) {
				    // A random start of 0–1000 out of the threshold varies who acts first.
				    this.enemyGauge[i << 1] = MathUtil.randomBetween(0, 1000);
				    this.enemyGauge[(i << 1) + 1] = unitStats[toUnsigned(this.enemyIds[i])][7];
				    this.enemyRates[i] = unitStats[toUnsigned(this.enemyIds[i])][5];
				    actors[this.partyCount + i] = GameWorld.loadSprite(unitStats[toUnsigned(this.enemyIds[i])][9]);
				}
				initNetEnemy(i);
		    } else {
				if (hasTeamBit(this.enemyIds[i])) {
				    this.enemyGauge[i << 1] = MathUtil.randomBetween(0, 1000);
				    this.enemyGauge[(i << 1) + 1] = baseStats[toUnsigned(this.enemyIds[i])][7];
				    this.enemyRates[i] = baseStats[toUnsigned(this.enemyIds[i])][5];
				    actors[this.partyCount + i] = GameWorld.loadSprite(baseStats[toUnsigned(this.enemyIds[i])][9]);
				}
				initEnemyStats(i);
		    }
		    // Max HP and height are taken after the stats are built, so HP scaling (×100 for
		    // scripted enemies) is already applied.
		    if (hasTeamBit(this.enemyIds[i])) {
				this.enemyMaxHp[i] = this.enemyStats[i][2];
				this.enemyHeights[i] = (short)this.enemyStats[i][8];
		    }
		    if (SwordGameCanvas.newGameFlag) {
				actors[this.partyCount + i].setPosition(this.originX + offsetsAlt[toUnsigned(this.enemyIds[i])][0], this.originY + offsetsAlt[toUnsigned(this.enemyIds[i])][1], (byte)0);
		    } else {
				actors[this.partyCount + i].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][i][0], this.originY + this.enemyOffsets[this.enemyCount - 1][i][1], (byte)0);
		    }
		    actors[this.partyCount + i].setVisible(true);
		    this.drawOrder[this.partyCount + i] = (byte)(this.partyCount + i);
		}
		// The snapshot is taken after every enemy has added its experience, so resetMember and
		// restart restore the full total.
		for (int j = 0; j < this.partyCount; j++) {
		    this.lastRewards[j] = this.rewards[j];
		    resetMember(j, false);
		}
		// Fixed here because drops were already appended by the enemy setup above.
		this.rewardCount = (byte)this.rewards.length;
		this.resultIndex = -1;
		sortDrawOrder(-1);
    }

    private void setDropChance() {
    	// 15 percent per random enemy, rolled in initEnemyStats.
    	this.dropChance = 15;
    }

    /**
     * Packs party entries 0..partyMax (inclusive) that are not -1 into teamIds, which holds three.
     * It refills a wiped party, then rebuilds each member's equipment bonuses and marks every slot
     * with teamMask.
     */
    private void initParty() {
		int i = 0;
		this.partyCount = 0;
		for (int j = 0; j <= GameData.partyMax; j++) {
		    if (GameData.party[j] != -1) {
				teamIds[this.partyCount] = GameData.party[j];
		    	this.partyCount++;
		    }
		}
		// 全员阵亡时恢复生命和魔法
		if (isPartyDown()) {
			for (int j = 0; j < this.partyCount; j++) {
			    // Restores HP and MP to the values at the member's current level, so a wiped party
			    // starts with full bars.
			    GameData.stats[teamIds[j]][2] = GameData.statAt(GameData.levels[teamIds[j]], teamIds[j], 2);
			    GameData.stats[teamIds[j]][3] = GameData.statAt(GameData.levels[teamIds[j]], teamIds[j], 3);
			}
		}
		this.partyIds = new int[this.partyCount];
		for (; i < this.partyCount; i++) {
		    // applyEquipBonus takes the member id, because memberBonus rows are indexed by id, not
		    // by slot.
		    applyEquipBonus(teamIds[i]);
		    this.partyIds[i] = teamMask;
		}
    }

    /**
     * Scripted battles take the count from netEnemyCount and the rows from teamSlots. Otherwise
     * the count is MathUtil.randomBetween(max(2, partyCount), partyCount > 2 ? 3 : partyCount + 1): 1
     * member gives (2,2), 2 give (2,3), 3 give (3,3).
     */
    private void initEnemies() {
		int i = 0;
		if (SwordGameCanvas.newGameFlag) {
		    this.enemyCount = netEnemyCount;
		    this.enemyIds = new int[this.enemyCount];
		    for (; i < this.enemyIds.length; i++) {
				// The team bit is ORed in so hasTeamBit accepts the enemy and toUnsigned recovers
				// the type.
				this.enemyIds[i] = teamSlots[i] | teamMask;
		    }
		    return;
		}
		setDropChance();
		this.enemyCount = (byte)MathUtil.randomBetween((this.partyCount < 2) ? 2 : this.partyCount, (this.partyCount > 2) ? 3 : (this.partyCount + 1));
		teamIndexes = new byte[this.enemyCount];
		for (int j = 0; j < this.enemyCount; j++)
		    teamIndexes[j] = GameData.enemyPool[MathUtil.randomBetween(0, 1)];
		this.enemyIds = new int[this.enemyCount];
		for (; i < teamIndexes.length; i++) {
		    this.enemyIds[i] = teamIndexes[i] | teamMask;
		}
    }

    /**
     * Resolves the ultimate in mode 13. On each hit frame of the last menu sprite, every enemy
     * with HP is finished. When the sprite completes a loop it is hidden, the caster returns to
     * pose 0, and the reward screen (mode 11) starts.
     */
    private void updateResult() {
		if (Actor.isHitFrame(this.menuSprites[this.menuSprites.length - 1])) {
		    for (byte i = 0; i < this.enemyCount; i++) {
				if (this.enemyStats[i][2] > 0)
				    showHit(0, i, true, false, true, true);
		    }
		}
		if (this.menuSprites[this.menuSprites.length - 1].isLoopDone(1)) {
		    this.menuSprites[this.menuSprites.length - 1].setVisible(false);
		    actors[activeIndex].setAction((byte)0);
		    setMode(11);
		}
    }

    /**
     * Rolls columns 0, 2, 3, 4 and 6 in that order for types 6, 11, 8, 9 and 12, each with its own
     * roll. The first success wins, so earlier columns shadow later ones, and a column at 0 never
     * triggers.
     */
    private static short pickHitType(int member) {
		return (MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][0] && memberBonus[teamIds[member]][0] > 0) ? (short)6 : ((
		    MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][2] && memberBonus[teamIds[member]][2] > 0) ? (short)11 : ((
		    MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][3] && memberBonus[teamIds[member]][3] > 0) ? (short)8 : ((
		    MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][4] && memberBonus[teamIds[member]][4] > 0) ? (short)9 : ((
		    MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][6] && memberBonus[teamIds[member]][6] > 0) ? (short)12 : noneValue))));
    }

    /**
     * The counter uses column 5, where applyEquipBonus puts the bonus of type-10 gems.
     */
    private static short pickCounterType(int member) {
    	return (MathUtil.randomBetween(0, 100) <= memberBonus[teamIds[member]][5] && memberBonus[teamIds[member]][5] > 0) ? (short)10 : noneValue;
    }

    /**
     * Two passes: count the member's skills with column 12 equal to 1, then copy them into a new
     * skillList. Returns the count, or 0 with skillList null when none qualify. The byte counter
     * limits the list to 127.
     */
    private static byte buildSkillList(int member) {
		if (skillList != null)
		    skillList = null;
		byte total = (byte)GameData.skillLists[member].length;
		byte count = 0;
		byte i;
		for (i = 0; i < total; i++) {
		    if (GameData.skills[GameData.skillLists[member][i]][12] == 1)
				count++;
		}
		if (count > 0) {
		    skillList = new byte[count];
		    count = 0;
		    for (i = 0; i < total; i++) {
				if (GameData.skills[GameData.skillLists[member][i]][12] == 1) {
				    skillList[count] = GameData.skillLists[member][i];
				    count++;
				}
		    }
		    return count;
		}
		return 0;
    }

    /**
     * Base money by level band: under 10 gives 20, each further ten levels adds 1, and 60 or more
     * gives 26. For example, level 35 gives 23. initEnemyStats then applies a 70–140% spread.
     */
    private static short rewardFor(int level) {
		return (level < 10) ? (short)20 : ((level < 20) ? (short)21 : ((level < 30) ? (short)22 : ((level < 40) ? (short)23 : (
		    (level < 50) ? (short)24 : ((level < 60) ? (short)25 : (short)26)))));
    }

    /**
     * Scripted enemy stats come straight from unitStats with HP ×100 (25 → 2500). Experience per
     * member is column 15 × netEnemyCount × expMultiplier × 10, e.g. 5 × 2 × 1 × 10 = 100. Money is
     * column 16 × 10.
     */
    private void initNetEnemy(int idx) {
		if (!hasTeamBit(this.enemyIds[idx]))
		    return;
		this.enemyNames[idx] = strings[teamSlots[idx]];
		this.enemyStats[idx] = new int[attrCount];
		for (int i = 0; i < attrCount; i++) {
		    this.enemyStats[idx][i] = unitStats[toUnsigned(this.enemyIds[idx])][i];
		    if (i == 2)
		    	this.enemyStats[idx][i] *= 100;
		}
		this.enemyLevels[idx] = (byte)this.enemyStats[idx][11];
		// Experience and money are assigned, not added, so the values from the last enemy slot
		// stand. The netEnemyCount factor is what scales them with the number of enemies.
		int i = this.enemyStats[idx][15] * netEnemyCount * expMultiplier * 10;
		for (int j = 0; j < this.partyCount; j++)
		    this.rewards[j] = i;
		this.rewards[this.partyCount] = this.enemyStats[idx][16] * 10;
		int[] oldRewards = this.rewards;
		int j = oldRewards.length;
		int dropCount = 0;
		// Columns 17–19 hold drop ids or -1. Each real id is appended after the existing rewards,
		// growing the array.
		for (int k = 0; k < 3; k++) {
		    if (this.enemyStats[idx][k + 17] != -1)
		    	dropCount++;
		}
		if (dropCount != 0) {
		    this.rewards = new int[this.rewards.length + dropCount];
		    System.arraycopy(oldRewards, 0, this.rewards, 0, j);
		    for (int k = 0; k < 3; k++) {
				if (this.enemyStats[idx][k + 17] != -1)
				    this.rewards[j++] = this.enemyStats[idx][k + 17];
		    }
		}
    }

    /**
     * Ends a member's animation: a member at 0 HP or below is clamped to 0, loses its experience
     * and level-ups for this battle and plays down pose 3. A living member returns to pose 0.
     * Locked actors and slots without the team bit are left alone.
     */
    private void endPartyTurn(int partyIndex) {
		if (actors[partyIndex].locked || !hasTeamBit(this.partyIds[partyIndex]))
		    return;
		if (GameData.stats[teamIds[partyIndex]][2] <= 0) {
		    GameData.stats[teamIds[partyIndex]][2] = 0;
		    this.rewards[partyIndex] = 0;
		    this.levelUps[partyIndex] = 0;
		    actors[partyIndex].setAction((byte)3);
		} else {
		    actors[partyIndex].setAction((byte)0);
		}
    }

    /**
     * Ends an enemy's animation, the same way endPartyTurn does: HP is clamped to 0 with down pose
     * 3, or the enemy returns to idle pose 0.
     */
    private void endEnemyTurn(int enemyIdx) {
		if (!actors[this.partyCount + enemyIdx].locked && hasTeamBit(this.enemyIds[enemyIdx])) {
		    if (this.enemyStats[enemyIdx][2] <= 0) {
				this.enemyStats[enemyIdx][2] = 0;
				actors[this.partyCount + enemyIdx].setAction((byte)3);
		    } else {
				actors[this.partyCount + enemyIdx].setAction((byte)0);
		    }
		}
    }

    // 取低16位作为数据表索引
    private static short toUnsigned(int value) {
    	// For example, 65539 (teamMask | 3) gives 3.
    	return (short)(0xFFFF & value);
    }

    /**
     * Positive power gives power² / (member defence + power) against a member, e.g. 100 against
     * defence 100 gives 50, or 15% of power against an enemy. The result is at least 1. Zero or
     * negative power marks a miss for the slot and returns 1.
     */
    private int calcSkillDamage(int power, int idx, boolean vsParty) {
		int i = 1;
		if (power > 0) {
		    int j;
		    if (vsParty) {
		    	j = power * power / (GameData.maxStats[teamIds[idx]][1] + power);
		    } else {
		    	j = power * 15 / 100;
		    }
		    if (j > 0)
		    	i = j;
		    this.missFlags[this.effectSlot] = false;
		} else {
		    this.missFlags[this.effectSlot] = true;
		}
		return i;
    }

    /**
     * Member attacks enemy. Hit effects are rolled first, so a crit from this roll already boosts
     * this hit. Damage is atk² / (atk + enemy column 1), at least 1. For example, atk 120 against
     * 60 gives 14400 / 180 = 80. An enemy without the team bit returns 0.
     */
    private int calcPhysDamage(boolean roll, int partyIdx, int enemyIdx) {
		if (roll) {
		    rollHitEffect(true, partyIdx, enemyIdx);
		}
		int atk;
		if (hasTeamBit(this.partyIds[partyIdx])) {
		    atk = GameData.maxStats[teamIds[partyIdx]][0];
		    if (atkBoost)
		    	atk = atk * 150 / 100;
		} else {
		    atk = 0;
		}
		int damage;
		if (hasTeamBit(this.enemyIds[enemyIdx])) {
		    if (atk > 0) {
				damage = atk * atk / (atk + this.enemyStats[enemyIdx][1]);
				if (damage <= 0)
				    damage = 1;
				this.missFlags[this.effectSlot] = false;
		    } else {
				this.missFlags[this.effectSlot] = false;
				damage = 1;
		    }
		} else {
		    damage = 0;
		}
		return damage;
    }

    /**
     * For each living enemy, draws an HP bar HP × 30 / maxHP + 1 wide (450 of 1000 gives 14), then
     * one icon and turn count per active debuff pair among the first three, 16 px apart. Scripted
     * battles draw the bar 18 px lower and 4 px further left.
     */
    private void drawEnemyBars(o gfx) {
    	for (int i = 0; i < this.enemyCount; i++) {
		    if (hasTeamBit(this.enemyIds[i]) && this.enemyStats[i][2] > 0) {
				if (SwordGameCanvas.newGameFlag) {
				    UiRenderer.drawPanel(gfx, actors[this.partyCount + i].x - TileMap.getScrollX() - 40, actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] + 8, 5, GameText.pen[3], this.enemyStats[i][2] * 30 / this.enemyMaxHp[i] + 1, 30);
				    int shown = 0;
				    for (int j = 0; j < 3; j++) {
						if (this.enemyDebuffs[i][(j << 1) + 1] > 0) {
						    UiRenderer.drawImageRotated(gfx, this.buffIcons, j * 9, 0, 9, 9, 0, shown * 16 + (actors[this.partyCount + i].x - TileMap.getScrollX() - 31), actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] - 20);
						    UiRenderer.drawNumber(gfx, this.enemyDebuffs[i][(j << 1) + 1], actors[this.partyCount + i].x - TileMap.getScrollX() - 31 + shown * 16 + 7, actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] - 20 + 3, 2, 0);
						    shown++;
						}
				    }
				    continue;
				}
				UiRenderer.drawPanel(gfx, actors[this.partyCount + i].x - TileMap.getScrollX() - 36, actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] - 10, 5, GameText.pen[3], this.enemyStats[i][2] * 30 / this.enemyMaxHp[i] + 1, 30);
				int shown = 0;
				for (int j = 0; j < 3; j++) {
				    if (this.enemyDebuffs[i][(j << 1) + 1] > 0) {
						UiRenderer.drawImageRotated(gfx, this.buffIcons, j * 9, 0, 9, 9, 0, shown * 16 + (actors[this.partyCount + i].x - TileMap.getScrollX() - 31), actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] - 20);
						UiRenderer.drawNumber(gfx, this.enemyDebuffs[i][(j << 1) + 1], actors[this.partyCount + i].x - TileMap.getScrollX() - 31 + shown * 16 + 7, actors[this.partyCount + i].y - TileMap.getScrollY() - this.enemyHeights[i] - 20 + 3, 2, 0);
						shown++;
				    }
				}
		    }
		}
    }

    private void drawSkillMenu(o gfx, int member) {
		UiRenderer.clearScreen(gfx);
		UiRenderer.drawWindowFrame(gfx, 97, 233, 166, 174, 1847617, 4);
		UiRenderer.drawWindowFrame(gfx, 100, 323, 160, 78, 997449, 4);
		// The scroll bar covers the member's whole skill list, not just the learned ones.
		UiRenderer.drawScrollBar(gfx, 246, 238, 73, (byte)GameData.skillLists[member].length, this.cursorIndex, 0, 4941954);
		// Three rows from scrollTop, 27 px apart. The cursor row gets a frame and white text, and
		// other rows get a plain bar.
		for (int i = this.scrollTop; i < this.scrollTop + 3; i++) {
		    if (this.cursorIndex == i) {
				UiRenderer.drawFrame(gfx, 113, (i - this.scrollTop) * 27 + 238 + 3, 120, 1);
		    } else {
				drawBar(gfx, 113, (i - this.scrollTop) * 27 + 238 + 3, 0, 0, 120, 20, 3);
		    }
		    if (i >= this.skillCount) {
				UiRenderer.drawGlyphs(gfx, GameWorld.texts[94], 173, (i - this.scrollTop) * 27 + 252, (this.cursorIndex == i) ? 16777215 : 12758616, 3);
		    } else {
				UiRenderer.drawGlyphs(gfx, GameData.skillNames[skillList[i]], 173, (i - this.scrollTop) * 27 + 256, (this.cursorIndex == i) ? 16777215 : 12758616, 33);
		    }
		}
		// Skill info lines set by prepareSkill are shown only for learned rows.
		if (this.cursorIndex < this.skillCount) {
		    for (int i = 0; i < GameData.skillInfo.length; i++)
				UiRenderer.drawText(gfx, GameData.skillInfo[i], 180, i * 27 + (336 - GameText.halfFontHeight), 17, 12758616);
		}
    }

    /**
     * Drives action playback for heals and items (physical false) and for skills on enemies
     * (physical true). Heals wait for the effect sprites to finish before applying. Skills apply a
     * hit on each hit frame of the skill sprite, then end enemy turns and either reset the gauge
     * or move on to victory.
     */
    private void updateMenu(boolean physical) {
		if (!physical) {
		    if (selectedSkill != -1) {
				for (int i = 0; i < 3; i++) {
				    if (effectSprites[i].isVisible() && effectSprites[i].isLoopDone(1)) {
						effectPair = -1;
						// One showHit per (type, cap) pair, (length - 2) >> 1 of them; e.g. 6
						// entries give 2 pairs with effectPair 0 and 1.
						for (int j = 0; j < GameData.itemTable[2][selectedSkill % 100].length - 2 >> 1; j++) {
						    effectPair++;
						    showHit(activeIndex, -1, false, true, false, false);
						}
						effectSprites[i].setVisible(false);
				    }
				}
				// Once all three effect sprites are hidden, the item is used up and the member's
				// gauge resets.
				if (!effectSprites[0].isVisible() && !effectSprites[1].isVisible() && !effectSprites[2].isVisible()) {
				    GameMenuScreen.applyEquipBonus(teamIds[activeIndex], selectedSkill, 1);
				    GameData.removeItem(selectedSkill, 1, GameData.inventory, 96);
				    resetTarget(this.attacker, true);
				}
				return;
		    }
		    for (int i = 0; i < 3; i++) {
				if (effectSprites[i].isVisible() && effectSprites[i].isLoopDone(1))
				    effectSprites[i].setVisible(false);
		    }
		    if (!effectSprites[0].isVisible() && !effectSprites[1].isVisible() && !effectSprites[2].isVisible()) {
				// A heal on everyone (activeIndex 100) hits each living member.
				if (activeIndex == 100) {
				    for (int i = 0; i < this.partyCount; i++) {
						if (GameData.stats[teamIds[i]][2] > 0)
						    showHit(i, -1, false, true, false, false);
				    }
				} else {
				    showHit(activeIndex, -1, false, true, false, false);
				}
				performAction(false);
				resetTarget(this.attacker, true);
		    }
		    return;
		}
		if (this.menuSprites[this.skillSlot] != null) {
		    // Each hit frame of the skill sprite applies one hit, so multi-hit animations deal
		    // damage several times.
		    if (Actor.isHitFrame(this.menuSprites[this.skillSlot])) {
				if (this.target == 100) {
				    for (int i = 0; i < this.enemyCount; i++) {
						if (hasTeamBit(this.enemyIds[i]) && this.enemyStats[i][2] > 0)
						    showHit(this.attacker, i, true, physical, true, false);
				    }
				} else if (hasTeamBit(this.enemyIds[this.target]) && this.enemyStats[this.target][2] > 0) {
				    showHit(this.attacker, this.target, true, physical, true, false);
				}
		    }
		    if (this.target == 100) {
				// Ends after hitStep loops, or as soon as every enemy is down, so a wipe does not
				// wait for the animation.
				if ((this.menuSprites[this.skillSlot].isVisible() && this.menuSprites[this.skillSlot].isLoopDone(this.hitStep)) || isEnemyDown()) {
				    this.hitStep = 1;
				    if (actionType == 2) {
						for (int i = 0; i < this.enemyCount; i++)
						    endEnemyTurn(i);
				    } else {
						endEnemyTurn(this.target);
				    }
				    performAction(false);
				    // Only a party attacker resets its gauge or goes on to the victory screen
				    // (mode 11).
				    if (hasTeamBit(this.partyIds[this.attacker])) {
						if (isEnemyDown()) {
						    setMode(11);
						} else {
						    resetTarget(this.attacker, true);
						}
				    }
				}
		    } else if ((this.menuSprites[this.skillSlot].isVisible() && this.menuSprites[this.skillSlot].isLoopDone(this.hitStep))
		    		|| isEnemyDown() || this.enemyStats[this.target][2] <= 0) {
				this.hitStep = 1;
				if (actionType == 2) {
				    for (int i = 0; i < this.enemyCount; i++)
						endEnemyTurn(i);
				} else {
				    endEnemyTurn(this.target);
				}
				performAction(false);
				if (hasTeamBit(this.partyIds[this.attacker])) {
				    if (isEnemyDown()) {
						setMode(11);
				    } else {
						resetTarget(this.attacker, true);
				    }
				}
		    }
		}
    }

    /**
     * Enemy attacks member. Enemy-side effects are rolled first, so a crit or counter applies to
     * this hit. Damage is atk² / (atk + member maxStats column 1), at least 1. For example, atk 90
     * against 30 gives 8100 / 120 = 67. A member without the team bit returns 0.
     */
    private int calcMagicDamage(boolean roll, int partyIdx, int enemyIdx) {
		if (roll) {
		    rollHitEffect(false, partyIdx, enemyIdx);
		}
		int atk;
		if (hasTeamBit(this.enemyIds[enemyIdx])) {
		    atk = this.enemyStats[enemyIdx][0];
		    if (atkBoost) {
		    	atk = atk * 150 / 100;
		    }
		} else {
		    atk = 0;
		}
		int damage;
		if (hasTeamBit(this.partyIds[partyIdx])) {
		    if (atk > 0) {
		    	damage = atk * atk / (atk + GameData.maxStats[teamIds[partyIdx]][1]);
		    	if (damage <= 0)
		    		damage = 1;
		    	this.missFlags[this.effectSlot] = false;
		    } else {
				this.missFlags[this.effectSlot] = false;
				damage = 1;
		    }
		} else {
		    damage = 0;
		}
		return damage;
    }

    /**
     * Runs each tick in defeat mode 12. A reported win refills every member's HP and leaves with
     * state 14. Otherwise, on the first run with smsEnabled, the purchase offer opens once; in all
     * other cases the state becomes 13.
     */
    private void checkBattleEnd() {
		if (checkVictory()) {
		    for (int i = 0; i < partyCount; i++)
				GameData.stats[teamIds[i]][2] = GameData.maxStats[teamIds[i]][2];
		    victory = false;
		    SwordGameCanvas.setState(14);
		    return;
		}
		if (SwordGameCanvas.firstRun && !battleEnded && SwordGameCanvas.smsEnabled) {
		    // Set before the call, so later ticks skip to state 13.
		    battleEnded = true;
		    SwordGameCanvas.openPurchase(-2, true);
		} else {
		    SwordGameCanvas.setState(13);
		}
    }

    /**
     * Draws nothing while a popup is up. resultIndex -1 shows the victory banner centred at (180,
     * 320), and reward entries hand drawing to the effect painter.
     */
    private void drawOutcome(o gfx) {
		if (!UiRenderer.popupVisible) {
		    if (this.resultIndex < 0) {
				UiRenderer.drawStyledBox(gfx, 100, 320 - GameText.fontHeight - 6, 160, GameText.fontHeight + 6 << 1, 0);
				UiRenderer.drawText(gfx, "战斗胜利", 180, 320, 3, 12758616);
		    } else if (this.resultIndex < this.rewardCount) {
				SwordGameCanvas.paintEffect(gfx);
		    }
		}
    }

    /**
     * For each of the member's first three debuff pairs with turns left, draws an icon, a sign
     * glyph and the turn count, 16 px apart, above the member's formation spot.
     */
    private void drawPartyDebuffs(o gfx, int idx) {
		if (hasTeamBit(this.partyIds[idx]) && GameData.maxStats[teamIds[idx]][2] > 0) {
		    int shown = 0;
		    for (int i = 0; i < 3; i++) {
				if (this.partyDebuffs[idx][(i << 1) + 1] > 0) {
				    UiRenderer.drawImageRotated(gfx, this.buffIcons, i * 9, 0, 9, 9, 0, shown * 16 + (this.partyOffsets[this.partyCount - 1][idx][0] + 180 + 6),
					        this.partyOffsets[this.partyCount - 1][idx][1] + 320 - 57);
				    UiRenderer.drawImageRotated(gfx, GameWorld.digitImages[3], 165, 0, 15, 23, 0, this.partyOffsets[this.partyCount - 1][idx][0] + 180 + 6 + shown * 16 + 7 - 20,
					        this.partyOffsets[this.partyCount - 1][idx][1] + 320 - 57 + 3);
				    UiRenderer.drawNumber(gfx, Math.abs(this.partyDebuffs[idx][(i << 1) + 1]), this.partyOffsets[this.partyCount - 1][idx][0] + 180 + 6 + shown * 16 + 7,
					        this.partyOffsets[this.partyCount - 1][idx][1] + 320 - 57 + 3, 3, 20);
				    shown++;
				}
		    }
		}
    }

    // 是否带有队伍标记
    private static boolean hasTeamBit(int id) {
    	// For example, 65539 passes and 3 fails.
    	return ((teamMask & id) != 0);
    }

    /**
     * Reads /d/<name>.hy: a signed byte count, that many UTF names, a signed byte attribute count,
     * then count × attributes big-endian shorts into unitStats. On IOException the fields read so
     * far stay set.
     */
    public static void loadStrings(String name) {
		try {
		    DataInputStream stream = new DataInputStream(MIDPHelper.d(name.getClass(), "/d/" + name + ".hy"));
		    stringCount = stream.readByte();
		    strings = new String[stringCount];
		    for (int i = 0; i < stringCount; i++) {
				strings[i] = stream.readUTF();
		    }
		    attrCount = stream.readByte();
		    unitStats = new short[stringCount][attrCount];
		    for (int i = 0; i < stringCount; i++) {
				for (int j = 0; j < attrCount; j++) {
				    unitStats[i][j] = stream.readShort();
				}
		    }
		    stream.close();
		    System.gc();
		    return;
		} catch (IOException ioException) {}
    }

    /**
     * Top strip: an end cap at x 0 and at x 356, with 88 tiles 4 px wide from x 4 to 352 between
     * them, covering the full 360 px width.
     */
    private static void drawBackground(o gfx) {
		UiRenderer.clearScreen(gfx);
		UiRenderer.drawImageRotated(gfx, uiImage, 6, 0, 4, 23, 2, 0, 0);
		UiRenderer.drawImageRotated(gfx, uiImage, 6, 0, 4, 23, 0, 356, 0);
		for (int i = 0; i < 88; i++)
		    UiRenderer.drawImageRotated(gfx, uiImage, 0, 0, 4, 23, 0, i * 4 + 4, 0);
    }

    /**
     * Only member ids 0–3 draw. The portrait rectangle from memberSlots[member + 4] is
     * bottom-aligned at y 640, and the HP/MP bars are anchored at (200, 640).
     */
    private static void drawPlayerHud(o gfx, int member) {
		if (member <= 3) {
		    UiRenderer.clearScreen(gfx);
		    drawBackground(gfx);
		    drawFooter(gfx);
		    UiRenderer.drawGlyphs(gfx, GameWorld.texts[member + 1], 180, 13, 16777215, 3);
		    UiRenderer.drawImageRotated(gfx, GameMenuScreen.headImage, GameMenuScreen.memberSlots[member + 4][0], GameMenuScreen.memberSlots[member + 4][1], GameMenuScreen.memberSlots[member + 4][2],
		    	GameMenuScreen.memberSlots[member + 4][3], 0, 0, 640 - GameMenuScreen.memberSlots[member + 4][3]);
		    UiRenderer.clearScreen(gfx);
		    drawHpMp(gfx, 200, 640, member);
		}
    }

    /**
     * Ends a turn by returning to gauge mode -1 and clearing the item. A gauge is zeroed only if
     * it was full, so an actor whose gauge had not filled keeps its progress.
     */
    private void resetTarget(int idx, boolean party) {
		this.mode = -1;
		selectedSkill = -1;
		if (party) {
		    if (turnGauge[idx << 1] >= turnGauge[(idx << 1) + 1])
		    	turnGauge[idx << 1] = 0;
		} else if (this.enemyGauge[idx << 1] >= this.enemyGauge[(idx << 1) + 1]) {
		    this.enemyGauge[idx << 1] = 0;
		}
    }

    /**
     * Bottom strip at y 603, 37 px tall, reaching the 640 px bottom edge, tiled like
     * drawBackground.
     */
    private static void drawFooter(o gfx) {
		UiRenderer.clearScreen(gfx);
		UiRenderer.drawImageRotated(gfx, uiImage, 18, 0, 4, 37, 2, 0, 603);
		UiRenderer.drawImageRotated(gfx, uiImage, 18, 0, 4, 37, 0, 356, 603);
		for (int i = 0; i < 88; i++)
		    UiRenderer.drawImageRotated(gfx, uiImage, 12, 0, 4, 37, 0, i * 4 + 4, 603);
    }

    /**
     * Turn bar from x 78 to 292. An icon sits at fill × 178 / threshold + 86, e.g. 2400 of 4800
     * gives 175. Member icons are 20 px above the line and enemy icons on it. In mode 0 the acting
     * member bobs, and in mode 2 the targeted enemies bob.
     */
    private void drawTurnBar(o gfx, int y) {
		UiRenderer.clearScreen(gfx);
		UiRenderer.drawImageRotated(gfx, this.iconImage, 77, 0, 24, 17, 0, 78, y - 6);
		UiRenderer.drawImageRotated(gfx, this.iconImage, 103, 9, 9, 7, 0, 96, y - 1);
		for (int i = 0; i < 16; i++)
			UiRenderer.drawImageRotated(gfx, this.iconImage, 102, 0, 10, 7, 0, i * 10 + 105, y - 1);
		UiRenderer.drawImageRotated(gfx, this.iconImage, 103, 9, 9, 7, 2, 265, y - 1);
		UiRenderer.drawImageRotated(gfx, this.iconImage, 77, 0, 24, 17, 3, 268, y - 6);
		for (int i = 0; i < this.partyCount; i++) {
		    if (GameData.stats[teamIds[i]][2] > 0)
				UiRenderer.drawImageRotated(gfx, this.iconImage, iconRects[teamIds[i]][0], 0, iconRects[teamIds[i]][1], 20, 0, turnGauge[i << 1] *
				        178 / turnGauge[(i << 1) + 1] + 86, y - 20);
		}
		for (int i = 0; i < this.enemyCount; i++) {
		    if (this.enemyStats[i][2] > 0)
		    	UiRenderer.drawImageRotated(gfx, this.iconImage, iconRects[3][0], 0, iconRects[3][1], 20, 0, this.enemyGauge[i << 1] * 178 /
		    			this.enemyGauge[(i << 1) + 1] + 86, y);
		}
		switch (this.mode) {
		    case 0:
				if (actionType != -100) {
				    for (int i = 0; i < this.partyCount; i++) {
						if ((activeIndex == i || activeIndex == 100) && GameData.stats[teamIds[i]][2] > 0)
						    UiRenderer.drawImageRotated(gfx, this.iconImage, iconRects[teamIds[i]][0], 0, iconRects[teamIds[i]][1], 20, 0,
						    		turnGauge[i << 1] * 178 / turnGauge[(i << 1) + 1] + 86, y - (this.animTick >> 3) - 20);
				    }
				}
				break;
		    case 2:
				for (int i = 0; i < this.enemyCount; i++) {
				    if (this.enemyStats[i][2] > 0 && (this.target == i || this.target == 100))
				    	UiRenderer.drawImageRotated(gfx, this.iconImage, iconRects[3][0], 0, iconRects[3][1], 20, 0, this.enemyGauge[i << 1] * 178 / this.enemyGauge[(i << 1) + 1] + 86,
				    			y - (this.animTick >> 3));
				}
				break;
		    default:
				break;
		}
    }

    /**
     * Adds amount to the slot's HP and caps it at max HP. It has no lower clamp.
     */
    private static void healUnit(int actor, int amount) {
		GameData.stats[teamIds[actor]][2] += amount;
		if (GameData.stats[teamIds[actor]][2] > GameData.maxStats[teamIds[actor]][2])
		    GameData.stats[teamIds[actor]][2] = GameData.maxStats[teamIds[actor]][2];
    }

    /**
     * Lowers a member's HP and clamps it at 0. The per-hit flags are cleared even when the slot
     * lacks the team bit.
     */
    private void damageUnit(int actor, int amount) {
    	if (hasTeamBit(this.partyIds[actor])) {
    		GameData.stats[teamIds[actor]][2] -= amount;
    		if (GameData.stats[teamIds[actor]][2] <= 0)
    			GameData.stats[teamIds[actor]][2] = 0;
    	}
    	counterFlag = false;
    	atkBoost = false;
    	hasMoved = false;
    }

    /**
     * Steps from idx in direction dir, wrapping at both ends, until it reaches an enemy with HP
     * above 0. At least one living enemy must exist for the loop to stop.
     */
    private void moveTargetTo(int idx, int dir) {
		while (this.enemyStats[idx][2] <= 0) {
		    idx += dir;
		    if (idx < 0) {
		    	idx = (byte)(this.enemyCount - 1);
		    	continue;
		    }
		    if (idx > this.enemyCount - 1) {
		    	idx = 0;
		    }
		}
		this.target = idx;
    }

    /**
     * Member version of moveTargetTo, stepping through slots by HP. It needs at least one living
     * member.
     */
    private void moveActiveTo(int idx, int dir) {
		while (GameData.stats[teamIds[idx]][2] <= 0) {
		    idx += dir;
		    if (idx < 0) {
		    	idx = (byte)(this.partyCount - 1);
		    	continue;
		    }
		    if (idx > this.partyCount - 1) {
		    	idx = 0;
		    }
		}
		activeIndex = idx;
    }

    /**
     * Paints actors in y order. An actor that throws is reported and skipped, so the rest of the
     * frame still draws.
     */
    private void drawActors(o gfx) {
		for (int i = 0; i < this.partyCount + this.enemyCount; i++) {
		    try {
				actors[this.drawOrder[i]].paint(gfx);
		    } catch (Exception exception) {
				exception.printStackTrace();
		    }
		}
		for (int i = 0; i < this.menuSprites.length; i++) {
		    this.menuSprites[i].paint(gfx);
		}
		if (this.mode == 2 || this.mode == -1)
		    drawEnemyBars(gfx);
		// A popup slot is drawn while its countdown is 0 or more and it was not a miss. Its spark
		// hides once the countdown reaches 15, so the spark lasts about half as long as the
		// number.
		for (int i = 0; i < 6; i++) {
		    if (this.numberEffects[i].isLoopDone(1))
		    	this.numberEffects[i].setVisible(false);
		    if (this.numberValues[i][0] >= 0 && !this.missFlags[i]) {
		    	drawNumberPopup(gfx, i);
		    	this.hitEffects[i].paint(gfx);
		    	this.numberValues[i][0]--;
		    	if (this.numberValues[i][0] <= 15)
		    		this.hitEffects[i].setVisible(false);
		    }
		    this.numberEffects[i].paint(gfx);
		}
		// Member debuff icons are hidden during action playback (mode 7).
		for (int i = 0; i < this.partyCount; i++) {
		    if (this.mode != 7)
		    	drawPartyDebuffs(gfx, i);
		}
		for (int i = 0; i < 3; i++)
		    effectSprites[i].paint(gfx);
    }

    /**
     * (A·(L-1)² + B·(L-1) + C) / D plus expTable[5] for the ten-level band, using row 4 when
     * SwordGameCanvas.itemSlots[7] is set and row 3 otherwise. Level must be at least 1. For example A=2, B=10,
     * C=100, D=10 at level 11 gives (200 + 100 + 100) / 10 = 40 plus expTable[5][1].
     */
    private static int calcAtkValue(int type, int level) {
    	int row;
    	if (SwordGameCanvas.itemSlots[7] != 0) {
    		row = 4;
    	} else {
    		row = 3;
    	}
    	return (skillTable[row][coefA] * (level - 1) * (level - 1) + skillTable[row][coefB] * (level - 1) + skillTable[row][coefC]) / skillTable[row][coefDiv] + expTable[5][(level - 1) / 10];
    }

    /**
     * Same quadratic as calcAtkValue, using itemTable rows and expTable[7]. initEnemyStats stores
     * the result in column 2, the enemy's HP.
     */
    private static int calcDefValue(int type, int level) {
    	int row;
    	if (SwordGameCanvas.itemSlots[7] != 0) {
    		row = 4;
    	} else {
    		row = 3;
    	}
    	return (itemTable[row][coefA] * (level - 1) * (level - 1) + itemTable[row][coefB] * (level - 1) + itemTable[row][coefC]) / itemTable[row][coefDiv] + expTable[7][(level - 1) / 10];
    }

    /**
     * Same quadratic using growthTable rows and expTable[6]. initEnemyStats stores the result in
     * column 1, the damage divisor.
     */
    private static int calcSpdValue(int type, int level) {
    	int row;
    	if (SwordGameCanvas.itemSlots[7] != 0) {
    		row = 4;
    	} else {
    		row = 3;
    	}
    	return (growthTable[row][coefA] * (level - 1) * (level - 1) + growthTable[row][coefB] * (level - 1) + growthTable[row][coefC]) / growthTable[row][coefDiv] + expTable[6][(level - 1) / 10];
    }

    /**
     * Enemy targeting in mode 2. Two keys cycle through living enemies with wrap. The "target <=
     * enemyCount" test leaves an all-enemy target (100) fixed. Choosing a target starts the
     * action, and the last key backs out to the command menu.
     */
    private void updateTargeting() {
		if (SwordGameCanvas.consumeKey(24644)) {
		    if (this.target <= this.enemyCount) {
				this.target--;
				if (this.target < 0)
				    this.target = (byte)(this.enemyCount - 1);
				moveTargetTo(this.target, -1);
				setMode(this.mode);
		    }
		} else if (SwordGameCanvas.consumeKey(37136)) {
		    if (this.target <= this.enemyCount) {
				this.target++;
				if (this.target > this.enemyCount - 1)
				    this.target = 0;
				moveTargetTo(this.target, 1);
				setMode(this.mode);
		    }
		} else if (SwordGameCanvas.consumeKey(196640)) {
		    // An item in use takes the single-target skill path.
		    if (selectedSkill != -1)
				actionType = 1;
		    switch (actionType) {
				case 0:
					// A plain attack moves the attacker onto the target's spot in pose 1 before
					// playback.
					actors[this.attacker].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.target][0], this.originY +
					        this.enemyOffsets[this.enemyCount - 1][this.target][1], (byte)1);
					sortDrawOrder(-1);
					setMode(7);
					break;
				case 1:
				case 2:
					if (hasTeamBit(this.partyIds[activeIndex])) {
					    performAction(true);
					    setMode(7);
					}
					break;
				default:
					break;
		    }
		} else if (SwordGameCanvas.consumeKey(262144) && hasTeamBit(this.partyIds[activeIndex])) {
		    activeIndex = this.attacker;
		    this.target = this.lastTarget;
		    selectedSkill = -1;
		    setMode(1);
		}
    }

    /**
     * Each tick in mode -1, all enemies down goes to the victory screen. Otherwise the party
     * gauges advance first, and the enemies only advance on a tick when no member became ready.
     */
    private void updateTurnStart() {
		if (isEnemyDown()) {
		    setMode(11);
		}
		if (checkPartyAtb()) {
		    if (hasTeamBit(this.partyIds[activeIndex])) {
				setMode(0);
				actionType = -100;
		    }
		} else if (checkEnemyAtb()) {
		    if (SwordGameCanvas.newGameFlag && hasTeamBit(this.enemyIds[this.target])) {
				actors[this.target + this.partyCount].setAction((byte)1);
				// An enemy attack uses actionType 10, with target as the enemy and activeIndex as
				// the member it hits.
				actionType = 10;
				sortDrawOrder(-1);
		    } else if (hasTeamBit(this.enemyIds[this.target])) {
				actors[this.target + this.partyCount].setAction((byte)1);
				actionType = 10;
				sortDrawOrder(-1);
		    }
		    setMode(7);
		}
    }

    /**
     * Plays back the chosen action in mode 7 by actionType. Types 10 and 0 resolve a hit on each
     * hit frame, wait for the attacker's loops (or a wipe on either side), send the mover back to
     * formation, then end the turn or the battle.
     */
    private void updateAction() {
		switch (actionType) {
		    case -2:
		    case -1:
				updateMenu(false);
				break;
		    case 1:
		    case 2:
				updateMenu(true);
				break;
		    case 10:
				if (Actor.isHitFrame(actors[this.partyCount + this.target])) {
				    showHit(activeIndex, this.target, false, true, true, false);
				}
				if (actors[activeIndex].isLoopDone(1)) {
				    endPartyTurn(activeIndex);
				}
				// Keeps waiting until the enemy has looped hitStep times, unless the party is
				// already wiped.
				if (!actors[this.partyCount + this.target].isLoopDone(this.hitStep) && !isPartyWiped()) {
				    break;
				}
				this.hitStep = 1;
				endPartyTurn(activeIndex);
				// A surviving enemy returns to its formation spot after attacking.
				if (hasTeamBit(this.enemyIds[this.lastTarget]) && this.enemyStats[this.target][2] > 0) {
				    if (SwordGameCanvas.newGameFlag) {
						actors[this.lastTarget + this.partyCount].setPosition(this.originX + offsetsAlt[toUnsigned(this.enemyIds[this.lastTarget])][0], this.originY + offsetsAlt[toUnsigned(this.enemyIds[this.lastTarget])][1], (byte)0);
				    } else {
						actors[this.lastTarget + this.partyCount].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][this.lastTarget][0], this.originY + this.enemyOffsets[this.enemyCount - 1][this.lastTarget][1], (byte)0);
				    }
				}
				sortDrawOrder(-1);
				if (isPartyWiped()) {
				    setMode(12);
				    break;
				}
				resetTarget(this.lastTarget, false);
				break;
		    case 11:
		    case 12:
				updateActiveTurn(true);
				break;
		    default:
				if (Actor.isHitFrame(actors[activeIndex])) {
				    showHit(activeIndex, this.target, true, true, true, false);
				}
				if (actors[this.partyCount + this.target].isLoopDone(1)) {
				    endEnemyTurn(this.target);
				}
				// Keeps waiting while the member's animation runs and the target still has HP.
				if (!actors[activeIndex].isLoopDone(this.hitStep) && !isEnemyDown() && this.enemyStats[this.target][2] > 0) {
				    break;
				}
				this.hitStep = 1;
				endEnemyTurn(this.target);
				// The member walked to the target for the attack, so it is put back in formation.
				actors[activeIndex].setPosition(this.originX + this.partyOffsets[this.partyCount - 1][activeIndex][0], this.originY + this.partyOffsets[this.partyCount - 1][activeIndex][1], (byte)0);
				actors[activeIndex].setVisible(true);
				sortDrawOrder(-1);
				if (isEnemyDown()) {
				    setMode(11);
				    break;
				}
				if (!hasMoved) {
				    resetTarget(this.attacker, true);
				}
				break;
		}
    }

    /**
     * Cost is the member's level MP (statAt column 3) × the skill's percent column (column 11 + 1)
     * / 100. For example, 200 MP at 15 gives 30. With no skill list the slot is -1 and the cost 0.
     * The info text is refreshed in both cases.
     */
    private void prepareSkill() {
		if (skillList == null) {
		    this.skillSlot = -1;
		    this.skillCost = 0;
		} else {
		    this.skillSlot = skillList[this.cursorIndex];
		    this.skillCost = GameData.statAt(GameData.levels[teamIds[activeIndex]], teamIds[activeIndex], 3) * GameData.skills[this.skillSlot][GameData.skills[this.skillSlot][11] + 1] / 100;
		}
		GameData.setSkillInfo(this.skillSlot, this.skillCost);
    }

    /**
     * Returns victory. Only a scripted battle with battleMode 1 and an enemy still above 0 HP sets
     * it to true.
     */
    private boolean checkVictory() {
		boolean result;
		for (int i = 0; i < this.enemyIds.length; i++) {
		    if (this.enemyMaxHp[i] != 0 && this.enemyStats[i][2] != 0 && battleMode == 1 && this.enemyMaxHp[i] != 0 && SwordGameCanvas.newGameFlag) {
				this.victory = true;
				result = this.victory;
				return result;
		    }
		}
		result = this.victory;
		return result;
    }

    /**
     * Member selection in mode 0. At a turn's start (actionType -100), key 196640 opens the
     * command menu. With an item chosen, that key plays the item effect on the member. Otherwise
     * the member is chosen for a heal skill. Two keys cycle through living members.
     */
    private void updatePlayerInput() {
		int menuAction = 7;
		if (actionType == -100) {
		    if (SwordGameCanvas.consumeKey(196640) && hasTeamBit(this.partyIds[activeIndex])) {
				setMode(1);
				this.cursorSprite.setAction(!SwordGameCanvas.smsEnabled ? (byte)2 : (byte)menuAction);
		    }
		} else if (selectedSkill != -1) {
		    if (SwordGameCanvas.consumeKey(196640)) {
				// Plays the item effect on the chosen member. effectPair -1 makes updateMenu start
				// from pair 0.
				effectSprites[this.effectIndex].setPosition(actors[activeIndex].x + 50, actors[activeIndex].y, (byte)0);
				effectSprites[this.effectIndex].setVisible(true);
				this.effectIndex = (++this.effectIndex > 2) ? (byte)0 : this.effectIndex;
				effectPair = -1;
				setMode(7);
		    } else if (SwordGameCanvas.consumeKey(262144)) {
				activeIndex = this.attacker;
				this.target = this.lastTarget;
				selectedSkill = -1;
				setMode(1);
		    }
		    // These keys are checked on the same tick after the branch above, so switching members
		    // works while an item is chosen.
		    if (SwordGameCanvas.consumeKey(20500)) {
		    	if (activeIndex <= this.partyCount) {
		    		activeIndex--;
		    		if (activeIndex < 0)
		    			activeIndex = (byte)(this.partyCount - 1);
		    		moveActiveTo(activeIndex, -1);
		    	}
		    } else if (SwordGameCanvas.consumeKey(41280) && activeIndex <= this.partyCount) {
		    	activeIndex++;
		    	if (activeIndex > this.partyCount - 1)
		    		activeIndex = 0;
		    	moveActiveTo(activeIndex, 1);
		    }
		} else if (SwordGameCanvas.consumeKey(20500)) {
		    if (activeIndex <= this.partyCount) {
				activeIndex--;
				if (activeIndex < 0)
				    activeIndex = (byte)(this.partyCount - 1);
				moveActiveTo(activeIndex, -1);
				setMode(this.mode);
		    }
		} else if (SwordGameCanvas.consumeKey(41280)) {
		    if (activeIndex <= this.partyCount) {
				activeIndex++;
				if (activeIndex > this.partyCount - 1)
				    activeIndex = 0;
				moveActiveTo(activeIndex, 1);
				setMode(this.mode);
		    }
		} else if (SwordGameCanvas.consumeKey(196640)) {
		    performAction(true);
		    setMode(7);
		} else if (SwordGameCanvas.consumeKey(262144)) {
		    activeIndex = this.attacker;
		    this.target = this.lastTarget;
		    this.cursorSprite.setAction(!SwordGameCanvas.smsEnabled ? (byte)2 : (byte)menuAction);
		    setMode(1);
		}
    }

    private boolean isEnemyDown() {
		boolean bool = true;
		for (int i = 0; i < this.enemyCount; i++) {
		    if (hasTeamBit(this.enemyIds[i]) && this.enemyStats[i][2] > 0) {
		    	bool = false;
		    	break;
		    }
		}
		return bool;
    }

    // 按纵坐标排序绘制顺序
    private void sortDrawOrder(int pinned) {
		int i = 0;
		byte last = 0;
		int lastPos = 0;
		for (int k = 0; k < this.partyCount + this.enemyCount - 1; k++) {
		    for (int j = k + 1; j < this.partyCount + this.enemyCount; j++) {
				if (actors[this.drawOrder[j]].y < actors[this.drawOrder[k]].y) {
				    last = this.drawOrder[k];
				    this.drawOrder[k] = this.drawOrder[j];
				    this.drawOrder[j] = last;
				    lastPos = k;
				} else {
				    last = this.drawOrder[j];
				    lastPos = j;
				}
		    }
		}
		// A pinned index other than -1 trades places with the last entry the sort compared.
		if (pinned != -1) {
		    for (; i < this.partyCount + this.enemyCount; i++) {
				if (pinned == this.drawOrder[i] && pinned != last) {
				    this.drawOrder[i] = last;
				    this.drawOrder[lastPos] = (byte)pinned;
				}
		    }
		}
    }

    private boolean isPartyWiped() {
		boolean bool = true;
		for (int i = 0; i < this.partyCount; i++) {
		    if (GameData.stats[teamIds[i]][2] > 0) {
				bool = false;
				break;
		    }
		}
		return bool;
    }

    private static void clearBonus(int member) {
		for (int i = 0; i < memberBonus[member].length; i++)
		    memberBonus[member][i] = 0;
    }

    /**
     * Adds each living member's rate, or a quarter of it while slowed. When a gauge fills, damage
     * over time applies while more than one turn remains, durations of pairs 1–5 tick down, and
     * the member becomes active with the first living enemy targeted. Returns true for the first
     * ready member, so later slots do not advance this tick. For example, rate 120 fills 4800 from
     * 0 in 40 ticks.
     */
    private boolean checkPartyAtb() {
		boolean ready = false;
    	for (byte i = 0; i < this.partyCount; i++) {
		    if (hasTeamBit(this.partyIds[i]) && GameData.stats[teamIds[i]][2] > 0) {
				if (this.partyDebuffs[i][3] <= 0) {
				    turnGauge[i << 1] += this.partyRates[i];
				} else {
				    turnGauge[i << 1] += this.partyRates[i] / 4;
				}
				if (turnGauge[i << 1] >= turnGauge[(i << 1) + 1]) {
				    turnGauge[i << 1] = turnGauge[(i << 1) + 1];
				    if (this.partyDebuffs[i][1] > 1) {
						spawnNumber(actors[i], true, GameData.maxStats[teamIds[i]][2] * this.partyDebuffs[i][0] / 100, false, i);
						// Damage over time is a percent of max HP, e.g. 10% of 500 takes 50.
						GameData.stats[teamIds[i]][2] -= GameData.maxStats[teamIds[i]][2] * this.partyDebuffs[i][0] / 100;
						this.partyDebuffs[i][1]--;
						if (GameData.stats[teamIds[i]][2] <= 0) {
						    GameData.stats[teamIds[i]][2] = 0;
						    this.partyDebuffs[i][0] = 0;
						    this.partyDebuffs[i][1] = 0;
						    actors[i].setAction((byte)3);
						    // A member killed by damage over time ends the battle if no one is
						    // left. Otherwise the next member is checked.
						    if (isPartyWiped()) {
								setMode(12);
								return ready;
						    }
						    continue;
						}
				    }
				    for (int j = 0; j < 6; j++) {
						if (this.partyDebuffs[i][(j << 1) + 1] > 0 && j != 0)
						    this.partyDebuffs[i][(j << 1) + 1]--;
				    }
				    // Checked again because the damage over time above may have changed the
				    // member's state.
				    if (turnGauge[i << 1] >= turnGauge[(i << 1) + 1]) {
				    	activeIndex = i;
				    	this.attacker = activeIndex;
				    	moveTargetTo(0, 1);
				    	return true;
				    }
				}
		    }
		}
    	return ready;
    }

    /**
     * Enemy counterpart of checkPartyAtb. The slowed rate is 25% here, and durations of pairs 1–5
     * tick down on every tick while the enemy lives. When a gauge fills, the enemy targets a
     * random living member and returns true.
     */
    private boolean checkEnemyAtb() {
		boolean ready = false;
    	for (byte i = 0; i < this.enemyCount; i++) {
		    if (hasTeamBit(this.enemyIds[i]) && this.enemyStats[i][2] > 0) {
				if (this.enemyDebuffs[i][3] <= 0) {
				    this.enemyGauge[i << 1] += this.enemyRates[i];
				} else {
				    this.enemyGauge[i << 1] += this.enemyRates[i] * 25 / 100;
				}
				for (int j = 0; j < 6; j++) {
				    if (this.enemyDebuffs[i][(j << 1) + 1] > 0 && j != 0)
						this.enemyDebuffs[i][(j << 1) + 1]--;
				}
				if (this.enemyGauge[i << 1] >= this.enemyGauge[(i << 1) + 1]) {
				    this.enemyGauge[i << 1] = this.enemyGauge[(i << 1) + 1];
				    if (this.enemyDebuffs[i][1] > 0) {
						// Damage over time is enemyDebuffs[0] percent of max HP, e.g. 10% of 1000 =
						// 100.
						spawnNumber(actors[this.partyCount + i], false, this.enemyMaxHp[i] * this.enemyDebuffs[i][0] / 100, false, i);
						this.enemyStats[i][2] -= this.enemyMaxHp[i] * this.enemyDebuffs[i][0] / 100;
						this.enemyDebuffs[i][1]--;
						if (this.enemyStats[i][2] <= 0) {
						    this.enemyStats[i][2] = 0;
						    actors[this.partyCount + i].setVisible(false);
						    this.enemyDebuffs[i][0] = 0;
						    this.enemyDebuffs[i][1] = 0;
						    if (isEnemyDown()) {
								setMode(11);
								return ready;
						    }
						    continue;
						}
				    }
				    this.target = i;
				    this.lastTarget = this.target;
				    this.attacker = -1;
				    // The random pick is moved forward to the next living member.
				    moveActiveTo(MathUtil.randomBetween(0, this.partyCount - 1), 1);
				    this.attacker = activeIndex;
				    return true;
				}
		    }
		}
    	return ready;
    }

    /**
     * Builds a random enemy: its level is enemyLevel or one less (at least 1), columns 0, 2 and 1
     * come from the level formulas, and the rest come from baseStats. It then adds experience for
     * each member below the level cap, sets money and may append a drop.
     */
    private void initEnemyStats(int idx) {
		if (hasTeamBit(this.enemyIds[idx])) {
		    this.enemyLevels[idx] = (byte)(enemyLevel + MathUtil.randomBetween(-1, 0));
		    if (this.enemyLevels[idx] < 1) {
				this.enemyLevels[idx] = 1;
		    }
		    this.enemyStats[idx] = new int[statCols];
		    for (int i = 0; i < statCols; i++) {
				if (i == 0) {
				    this.enemyStats[idx][i] = calcAtkValue(toUnsigned(this.enemyIds[idx]), this.enemyLevels[idx]);
				} else if (i == 2) {
				    this.enemyStats[idx][i] = calcDefValue(toUnsigned(this.enemyIds[idx]), this.enemyLevels[idx]);
				} else if (i == 1) {
				    this.enemyStats[idx][i] = calcSpdValue(toUnsigned(this.enemyIds[idx]), this.enemyLevels[idx]);
				} else {
				    this.enemyStats[idx][i] = baseStats[toUnsigned(this.enemyIds[idx])][i];
				}
		    }
		    // Base experience is the curStats row 1 quadratic plus expTable[8] for the level band,
		    // with no division, unlike the stat formulas.
		    int baseExp = curStats[1][coefA] * (this.enemyLevels[idx] - 1) * (this.enemyLevels[idx] - 1) + curStats[1][coefB] * (this.enemyLevels[idx] - 1) + curStats[1][coefC]
		    		+ expTable[8][(this.enemyLevels[idx] - 1) / 10];
		    for (int j = 0; j < this.partyCount; j++) {
				byte level = GameData.getLevel(teamIds[j]);
				// Members at the level cap gain nothing. A cap of -1 means no cap.
				if (level >= Config.levelCap && Config.levelCap != -1) {
				    this.rewards[j] += 0;
				} else {
				    int[] current = this.rewards;
				    int before = current[j];
				    // Each level of difference moves the reward by a fifth, with a floor of 1. For
				    // example, base 100 with the enemy at level 5 and the member at 7 gives 100 -
				    // 40 = 60, times expMultiplier.
				    current[j] = ((this.enemyLevels[idx] - level) * baseExp / 5 + baseExp > 0 ? (this.enemyLevels[idx] - level) * baseExp / 5 + baseExp : 1) * expMultiplier + before;
				}
		    }
		    // Money is assigned, not added, and always uses the first enemy's level.
		    this.rewards[this.partyCount] = rewardFor(this.enemyLevels[0]) * MathUtil.randomBetween(70, 140) / 100;
		    if (MathUtil.randomBetween(0, 100) <= this.dropChance) {
				int[] old = this.rewards;
				int length = old.length;
				this.rewards = new int[this.rewards.length + 1];
				System.arraycopy(old, 0, this.rewards, 0, length);
				// The drop comes from the enemy's ten-level band row, at a random column.
				this.rewards[length] = rewardTable[(this.enemyLevels[idx] - 1) / 10][MathUtil.randomBetween(0, rewardCols - 1)];
		    }
		}
    }

    /**
     * Entry point for a battle. It clears the finished and popup state, starts at enemy 0 and
     * member 0, sets everything up, then lets the gauges run.
     */
    public final void start() {
		this.finished = false;
		UiRenderer.popupVisible = false;
		this.target = 0;
		activeIndex = 0;
		initBattle();
		setMode(-1);
    }

    /**
     * A living member gets its experience back from the snapshot, with level-ups and displayed
     * level recomputed from it. A downed member gets nothing. resetPose also returns the sprite to
     * pose 0.
     */
    public final void resetMember(int slot, boolean resetPose) {
		if (GameData.stats[teamIds[slot]][2] > 0) {
		    this.rewards[slot] = this.lastRewards[slot];
		    this.levelUps[slot] = (byte)GameData.levelsFor(teamIds[slot], this.rewards[slot]);
		    this.memberLevels[slot] = GameData.getLevel(teamIds[slot]);
		} else {
		    this.rewards[slot] = 0;
		    this.levelUps[slot] = 0;
		    this.memberLevels[slot] = 0;
		}
		if (resetPose)
		    actors[slot].setAction((byte)0);
    }

    /**
     * Draws the background colour and image, the actors and their popups, then the overlay for the
     * current mode, and finally the on-screen buttons.
     */
    public final void paint(o gfx) {
		UiRenderer.fillBackground(gfx, 4469075);
		gfx.a(this.bgImage, 0, 0, 0);
		drawActors(gfx);
		switch (this.mode) {
		    case -1:
				drawFooter(gfx);
				drawTurnBar(gfx, 620);
				break;
		    case 0:
				paintTarget(gfx, true, false);
				// activeIndex 100 (all members) has no single HUD, so the turn bar is drawn
				// instead.
				if (activeIndex > 3) {
				    drawFooter(gfx);
				    drawTurnBar(gfx, 620);
				    break;
				}
				drawPlayerHud(gfx, teamIds[activeIndex]);
				break;
		    case 1:
				this.cursorSprite.paint(gfx);
				break;
		    case 2:
				paintTarget(gfx, false, true);
				drawFooter(gfx);
				drawTurnBar(gfx, 620);
				break;
		    case 3:
				drawSkillMenu(gfx, teamIds[activeIndex]);
				break;
		    case 7:
				drawFooter(gfx);
				drawTurnBar(gfx, 620);
				break;
		    case 11:
				drawOutcome(gfx);
				break;
		    case 13:
				if (this.flashing) {
				    if (this.flashTick % 2 == 0) {
						UiRenderer.fillBackground(gfx, 11272192);
				    } else {
						UiRenderer.fillBackground(gfx, 16777215);
				    }
				    this.flashTick++;
				    if (this.flashTick > 8)
						this.flashing = false;
				}
				break;
		    default:
				break;
		}
		UiRenderer.drawButtons(gfx, true, true);
    }

    /**
     * Builds the skill sprites and party actors. reload true also rebuilds the party and the enemy
     * actors from current stats, with dead enemies hidden. Skill sprites with the same column-6 id
     * share frames through copies, and id 11 copies effectSprites[0], so loadImages must run
     * first.
     */
    public final void initSprites(boolean reload) {
		if (reload) {
		    initParty();
		    this.partyDebuffs = new int[this.partyCount][12];
		}
		this.menuSprites = new Actor[GameData.skills.length + 1];
		for (int i = 0; i < this.menuSprites.length; i++) {
		    // The extra last sprite copies skill 0's sprite for playUltimate.
		    if (i == this.menuSprites.length - 1) {
				this.menuSprites[i] = Actor.copy(this.menuSprites[0]);
				this.menuSprites[i].setVisible(false);
				break;
		    }
		    if (GameData.skills[i][6] == 11) {
				this.menuSprites[i] = Actor.copy(effectSprites[0]);
		    } else if (i > 0) {
				for (int j = i - 1; j >= 0; j--) {
				    if (GameData.skills[i][6] == GameData.skills[j][6]) {
						this.menuSprites[i] = Actor.copy(this.menuSprites[j]);
						this.menuSprites[i].setVisible(false);
						break;
				    }
				    this.menuSprites[i] = GameWorld.loadSprite(GameData.skills[i][6]);
				}
		    } else {
				this.menuSprites[i] = GameWorld.loadSprite(GameData.skills[i][6]);
		    }
		    this.menuSprites[i].setVisible(false);
		}
		actors = new Actor[this.partyCount + this.enemyCount];
		this.drawOrder = new byte[this.partyCount + this.enemyCount];
		turnGauge = new int[this.partyCount << 1];
		this.partyRates = new int[this.partyCount];
		for (int i = 0; i < turnGauge.length; i++)
		    turnGauge[i] = -1;
		for (int i = 0; i < this.partyCount; i++) {
		    if (hasTeamBit(this.partyIds[i])) {
				// A member's sprite id is its id + 201. The gauge starts randomly in 0–1000 out of
				// 4800.
				actors[i] = GameWorld.loadSprite(teamIds[i] + 200 + 1);
				turnGauge[i << 1] = MathUtil.randomBetween(0, 1000);
				turnGauge[(i << 1) + 1] = 4800;
				this.partyRates[i] = GameData.maxStats[teamIds[i]][5];
		    }
		    if (GameData.stats[teamIds[i]][2] > 0) {
		    	actors[i].setPosition(this.originX + this.partyOffsets[this.partyCount - 1][i][0], this.originY + this.partyOffsets[this.partyCount - 1][i][1], (byte)0);
		    } else {
				actors[i].setPosition(this.originX + this.partyOffsets[this.partyCount - 1][i][0], this.originY + this.partyOffsets[this.partyCount - 1][i][1], (byte)3);
		    }
		    actors[i].setVisible(true);
		    this.drawOrder[i] = (byte)i;
		}
		if (reload) {
		    for (int i = 0; i < this.enemyCount; i++) {
		    	if (SwordGameCanvas.newGameFlag) {
				    actors[this.partyCount + i] = GameWorld.loadSprite(unitStats[toUnsigned(this.enemyIds[i])][9]);
				    actors[this.partyCount + i].setPosition(this.originX + offsetsAlt[toUnsigned(this.enemyIds[i])][0], this.originY + offsetsAlt[toUnsigned(this.enemyIds[i])][1], (byte)0);
			    } else {
				    actors[this.partyCount + i] = GameWorld.loadSprite(baseStats[toUnsigned(this.enemyIds[i])][9]);
				    actors[this.partyCount + i].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][i][0], this.originY + this.enemyOffsets[this.enemyCount - 1][i][1], (byte)0);
			    }
			    if (this.enemyStats[i][2] > 0) {
				    actors[this.partyCount + i].setVisible(true);
			    } else {
				    actors[this.partyCount + i].setVisible(false);
			    }
			    this.drawOrder[this.partyCount + i] = (byte)(this.partyCount + i);
		    }
		    sortDrawOrder(-1);
		}
    }

    /**
     * Per-tick logic. Nothing advances while a popup is visible, which pauses the battle. The tick
     * counters advance, then the current mode's handler runs.
     */
    public final void update() {
		if (!UiRenderer.popupVisible) {
		    this.animTick++;
		    if (this.animTick > 15)
		    	this.animTick = 0;
		    this.frameTick++;
		    if (this.frameTick % 3 == 0)
		    	this.frameTick = 0;
		    switch (this.mode) {
		        case -1:
					updateTurnStart();
					if (this.frameTick == 1)
					    sortDrawOrder(-1);
					break;
		        case 0:
					updatePlayerInput();
					break;
		        case 1:
					updateCommandSelection();
					break;
		        case 2:
					updateTargeting();
					break;
		        case 3:
					updateMagicMenu();
					break;
		        case 5:
					// A pending slot from the item page ends that member's turn. Otherwise the
					// handler returns to the command menu.
					if (pendingIndex != -1) {
					    resetTarget(this.attacker, true);
					    resetMember(pendingIndex, true);
					    pendingIndex = -1;
					    break;
					}
					setMode(1);
					break;
		        case 6:
					setMode(1);
					break;
		        case 7:
					updateAction();
					break;
		        case 10:
					// Scripted battles cannot be fled. Elsewhere a roll above 50 escapes, and a
					// failed roll only resets the member's gauge.
					if (SwordGameCanvas.newGameFlag) {
					    UiRenderer.showPopup("无法逃跑", 12758616);
					    setMode(0);
					    break;
					}
					if (MathUtil.randomBetween(0, 100) > 50) {
					    UiRenderer.showPopup("成功逃跑", 12758616);
					    SwordGameCanvas.setState(14);
					    break;
					}
					UiRenderer.showPopup("逃跑失败", 12758616);
					resetTarget(this.attacker, true);
					break;
		        case 11:
					updateItemUse();
					break;
		        case 12:
					checkBattleEnd();
					break;
		        case 13:
					updateResult();
					break;
		        default:
					break;
		    }
		}
    }

    /**
     * Sets the mode and runs its entry work. Mode 11 marks the battle finished and falls through
     * to clear skillSlot. Mode 3 builds the skill list. Mode 12 shows the defeat popup.
     */
    public final void setMode(int mode) {
		this.mode = mode;
		switch (this.mode) {
		    case -1:
				this.skillSlot = -1;
				break;
		    case 11:
				this.finished = true;
				this.levelUpsLeft = -1;
				// 继续执行 case 1
		    case 1:
				this.skillSlot = -1;
				break;
		    case 3:
				this.scrollTop = 0;
				this.cursorIndex = 0;
				// buildSkillList has to run before prepareSkill, which reads skillList.
				this.skillCount = buildSkillList(teamIds[activeIndex]);
				GameData.skillMenuSize = (byte)GameData.skillLists[teamIds[activeIndex]].length;
				prepareSkill();
				break;
		    case 5:
				pendingIndex = -1;
				break;
		    case 12:
				battleEnded = false;
				this.skillSlot = -1;
				UiRenderer.showPopup("战斗失败", 12758616);
				break;
		    default:
				break;
		}
    }

    /**
     * Refills HP and MP for every member, restores experience from the snapshot, recomputes
     * level-ups and sets each sprite back to pose 0, ready to fight again.
     */
    public final void restart() {
		battleEnded = false;
		resetTarget(this.lastTarget, false);
		for (int i = 0; i < this.partyCount; i++) {
		    this.rewards[i] = this.lastRewards[i];
		    GameData.stats[teamIds[i]][2] = GameData.maxStats[teamIds[i]][2];
		    GameData.stats[teamIds[i]][3] = GameData.maxStats[teamIds[i]][3];
		    this.lastRewards[i] = this.rewards[i];
		    resetMember(i, false);
		    actors[i].setAction((byte)0);
		}
    }

    /**
     * Drops the battle sprites and images, then reloads the background and GameWorld.digitImages[3].
     */
    public final void release() {
		int i = 0;
		for (int j = 0; j < this.partyCount + this.enemyCount; j++)
		    actors[j] = null;
		this.cursorSprite = null;
		for (int j = 0; j < this.menuSprites.length; j++)
		    this.menuSprites[j] = null;
		this.iconImage = null;
		selectedItem = -1;
		selectedSkill = -1;
		for (; i < effectSprites.length; i++)
		    effectSprites[i] = null;
		if (GameMenuScreen.portrait != null)
		    GameMenuScreen.portrait = null;
		this.bgImage = null;
		GameMenuScreen.headImage = null;
		uiImage = null;
		System.gc();
		UiRenderer.uiImage = GameWorld.loadImage("/h/bg");
		GameWorld.digitImages[3] = GameWorld.loadImage("/u/n3");
    }

    /**
     * Plays the ultimate at the first enemy slot with member member in pose 1; updateResult
     * resolves it in mode 13.
     */
    public final void playUltimate(int member) {
		this.menuSprites[this.menuSprites.length - 1].setVisible(true);
		this.menuSprites[this.menuSprites.length - 1].setPosition(this.originX + this.enemyOffsets[this.enemyCount - 1][0][0] - 10, this.originY, (byte)0);
		actors[member].setAction((byte)1);
		setMode(13);
    }

}
