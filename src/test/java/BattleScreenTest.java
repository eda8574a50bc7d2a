/*
 * Checks battle rules kept in private BattleScreen code: setUp loads the common data, sprites,
 * battle tables, skills and gem table and resets the party, and each test edits static tables or
 * fields through reflection, starts a battle and reads the result from private fields or a private
 * method called by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class BattleScreenTest {

    @Before
    public void battleData() {
        GameWorld.loadCommon();
        GameWorld.loadSprites();
        BattleScreen.loadBattleData("fm");
        BattleScreen.loadStrings("fb");
        GameData.loadSkills("s");
        GameData.loadTable("t");
        GameData.resetParty();
        GameData.reset();
    }

    /**
     * Opens a private BattleScreen field; static ones are read and written with a null instance.
     */
    private static Field field(String name) throws Exception {
        Field field = BattleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void eachEnemyOfAScriptedBattleDropsItsOwnItems() throws Exception {
        short[] first = ((short[][]) field("unitStats").get(null))[0];
        // A copy of enemy 0, so the two enemies differ only in the drop columns set below.
        short[] second = first.clone();
        // Enemy 1's first drop column is empty.
        second[17] = -1;
        second[18] = 201;
        second[19] = 0;
        field("unitStats").set(null, new short[][] {first, second});
        field("strings").set(null, new String[] {"first", "second"});
        // With newGameFlag set and netEnemyCount 2, start fights the two edited units.
        SwordGameCanvas.newGameFlag = true;
        BattleScreen.netEnemyCount = 2;
        BattleScreen.teamSlots = new byte[] {0, 1, 0};

        BattleScreen battle = new BattleScreen();
        battle.start();
        int[] rewards = (int[]) field("rewards").get(battle);
        // Experience of the one member, money, then the drops of enemy 0 and of enemy 1.
        assertArrayEquals(new int[] {200, 201, 0}, Arrays.copyOfRange(rewards, 2, rewards.length));
    }

    @Test
    public void typeTwelveGemsRollFromColumnSix() throws Exception {
        // Arrays.fill puts one shared array in every row, so member 0 reads 100 in the column
        // under test.
        Arrays.fill(BattleScreen.memberBonus, new short[] {0, 0, 0, 0, 0, 0, 100});
        assertEquals((short) 12, call(null, "pickHitType", 0));
        Arrays.fill(BattleScreen.memberBonus, new short[] {0, 0, 0, 0, 0, 100, 0});
        assertEquals("column 5 is the counter's", BattleScreen.noneValue, call(null, "pickHitType", 0));
    }

    /**
     * Invokes the first declared method with this name, so overloads are not told apart; a null
     * battle calls a static method.
     */
    private static Object call(BattleScreen battle, String name, Object... args) throws Exception {
        for (Method method : BattleScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(battle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static BattleScreen scriptedBattle(byte... party) {
        GameData.party = party;
        GameData.partyMax = (byte) (party.length - 1);
        SwordGameCanvas.newGameFlag = true;
        BattleScreen.netEnemyCount = 1;
        BattleScreen.teamSlots = new byte[] {0, 0, 0};
        BattleScreen battle = new BattleScreen();
        battle.start();
        return battle;
    }

    @Test
    public void anEnemyAttackOfKindTwelveHitsEveryLivingMember() throws Exception {
        short[] unit = ((short[][]) field("unitStats").get(null))[0];
        unit[14] = 100;
        BattleScreen battle = scriptedBattle((byte) 0, (byte) 1);
        // Member 0 is down with 0 HP, while member 1's HP is kept to compare after the hit.
        GameData.stats[0][2] = 0;
        int hp = GameData.stats[1][2];
        BattleScreen.actionType = 12;
        BattleScreen.activeIndex = 0;
        // Enemy 0 attacks with kind 12 aimed at member 0; actors[2] is marked as having entered
        // its hit frame so updateActiveTurn applies the hit in this one call.
        field("lastTarget").set(battle, 0);
        Field hitEntered = Actor.class.getDeclaredField("hitEntered");
        hitEntered.setAccessible(true);
        hitEntered.set(BattleScreen.actors[2], true);
        call(battle, "updateActiveTurn", true);
        assertTrue("member 1 is hit, though member 0 is the one chosen and is down", GameData.stats[1][2] < hp);
    }

    @Test
    public void aWholePartyHealSkipsAnEmptySlot() throws Exception {
        // Slot 1 is empty (-1), so partyMax is 2 and the heal must step over it.
        BattleScreen battle = scriptedBattle((byte) 0, (byte) -1, (byte) 1);
        // Both start at 1 HP so the healed amount shows: a max of 200 gives 1 + 60 = 61.
        GameData.stats[0][2] = 1;
        GameData.stats[1][2] = 1;
        BattleScreen.actionType = -2;
        BattleScreen.activeIndex = 100;
        BattleScreen.selectedSkill = -1;
        battle.skillSlot = 5;
        field("attacker").set(battle, 0);
        call(battle, "updateMenu", false);
        // Skill 5 heals 30 % of max HP, once for each member.
        assertEquals(1 + GameData.maxStats[0][2] * 30 / 100, GameData.stats[0][2]);
        assertEquals(1 + GameData.maxStats[1][2] * 30 / 100, GameData.stats[1][2]);
    }

    @Test
    public void aMemberAloneInTheFirstSlotIsLookedUpByItsTeamId() throws Exception {
        // Member 2 sits alone in slot 0, so a lookup by slot index instead of team id would read
        // member 0's data.
        GameData.party = new byte[] {2, -1, -1};
        GameData.partyMax = 0;
        // Member 0 is at the level cap, so a positive reward shows the experience came from member
        // 2's level.
        GameData.levels[0] = (byte) Config.levelCap;
        // Gem 3 gives a 10 % chance of on-hit effect 8.
        GameData.slotTable[2 * 7][2] = 3;
        // Cleared, so start runs an ordinary battle rather than a scripted one.
        SwordGameCanvas.newGameFlag = false;
        BattleScreen battle = new BattleScreen();
        battle.start();
        assertEquals("member 2's own gem", 10, BattleScreen.memberBonus[2][3]);
        assertTrue("experience by member 2's level, not member 0's", ((int[]) field("rewards").get(battle))[0] > 0);
    }
}
