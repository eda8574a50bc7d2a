/*
 * Unit checks of the party and item rules in GameData without a running game. They cover levelling
 * along the experience curve, stat recomputation from sockets and bonuses, and inventory stacking,
 * removal and sorting. They also cover two reward paths reached through SwordGameCanvas. Before
 * each test, battle, skill and table data are loaded and the party and game data reset, because
 * everything under test lives in static fields shared by all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class GameDataTest {

    @Before
    public void newGame() {
        BattleScreen.loadBattleData("fm");
        GameData.loadSkills("s");
        GameData.loadTable("t");
        GameData.resetParty();
        GameData.reset();
    }

    @Test
    public void experienceRaisesLevelsOnTheCurve() {
        int first = GameData.getMax(1);
        assertTrue(GameData.getMax(2) > first);
        // One point short of getMax(1) gains nothing, while first + getMax(2) gains two levels, so
        // getMax(n) is the experience needed to leave level n.
        assertEquals(0, GameData.levelsFor(0, first - 1));
        assertEquals(2, GameData.levelsFor(0, first + GameData.getMax(2)));
        assertEquals("levelsFor only asks", 0, GameData.exp[0]);

        short attack = GameData.maxStats[0][0];
        // first + 5 spends first on one level and keeps the 5 left over, so exp counts progress
        // inside the current level, not a running total.
        GameData.addExp(0, first + 5);
        assertEquals(2, GameData.levels[0]);
        assertEquals(5, GameData.exp[0]);
        assertTrue(GameData.maxStats[0][0] > attack);

        // From level 2, 200 more levels would pass the cap. The level stops at 99, and at 99 no
        // experience yields further levels.
        GameData.addLevels(0, 200);
        assertEquals(99, GameData.levels[0]);
        assertEquals(0, GameData.levelsFor(0, 1000000));
    }

    @Test
    public void statsAddSocketsAndBonusesAndKeepCurrentHp() {
        // Index 0 of a stats row is attack and index 2 is HP, as the asserts below read them.
        short baseAttack = GameData.statAt(1, 0, 0);
        short baseHp = GameData.statAt(1, 0, 2);
        // Current HP is set below its maximum so the test can show recalcStats leaves it alone.
        GameData.stats[0][2] = 10;
        GameMenuScreen.bonusHealth[0] = 7;
        // Socket 1 holds gem 2: +10 % HP. Sockets 0 and 2 add attack 5 and HP 20 at level 0.
        GameData.slotTable[1][2] = 2;
        GameData.recalcStats(0);
        // Attack gains the socket's 5 and the bonus of 7. HP gains a tenth of its base by integer
        // division plus the flat 20, so a base of 95 gives 95 + 9 + 20.
        assertEquals(baseAttack + 5 + 7, GameData.maxStats[0][0]);
        assertEquals(baseHp + baseHp / 10 + 20, GameData.maxStats[0][2]);
        assertEquals("HP is not refilled", 10, GameData.stats[0][2]);
        assertEquals(GameData.maxStats[0][0], GameData.stats[0][0]);

        // Starting far above the maximum shows refreshMember sets current HP to the maximum even
        // when that lowers it.
        GameData.stats[0][2] = 30000;
        GameData.refreshMember(0);
        assertEquals(GameData.maxStats[0][2], GameData.stats[0][2]);
    }

    @Test
    public void theInventoryStacksFillsNinetySixRowsAndSorts() {
        short[][] inventory = GameData.inventory;
        for (int code = 95; code >= 0; code--) {
            // Adds 96 distinct codes from the top down: 201 and 200 for loop codes 95 and 94, 101
            // and 100 for 93 and 92, then 91 to 0. Every row is then taken, so 202 finds no place.
            GameData.addItem(code < 92 ? code : code < 94 ? code + 8 : code + 106, 1, inventory, 96);
        }
        GameData.addItem(202, 1, inventory, 96);
        for (short[] row : inventory) {
            assertTrue("a full inventory takes nothing new", row[0] != 202);
        }
        // Code 5 sits in row 90 (95 - 5, since the loop adds downwards), so two more stack there
        // to a count of 3.
        GameData.addItem(5, 2, inventory, 96);
        assertEquals(3, inventory[90][1]);

        // Taking the whole stack frees the row, which is marked by code -1.
        GameData.removeItem(5, 3, inventory, 96);
        assertEquals(-1, inventory[90][0]);
        GameData.removeItem(201, 1, inventory, 96);
        // 94 items remain after removing 5 and 201. Sorting puts them in ascending code from row
        // 0, ends with 200 in row 93 and leaves the two free rows last.
        GameData.sortInventory();
        assertEquals(0, inventory[0][0]);
        assertEquals(200, inventory[93][0]);
        assertEquals(-1, inventory[94][0]);
        assertEquals(-1, inventory[95][0]);
        assertEquals("the definition travels with the item", GameData.itemTable[2][0][0], inventory[93][2]);
    }

    @Test
    public void aRewardKeepsItsGroup() {
        GameWorld.loadCommon();
        SwordGameCanvas.giveReward(101, 1);
        assertEquals("a party boost stays a party boost", 101, GameData.inventory[0][0]);
    }

    @Test
    public void aLevelPurchaseCapsEachMemberOnItsOwn() throws Exception {
        // Member 0 goes from 1 to 98, so a purchase of 3 takes it only to 99, while members 1 and
        // 2 rise from 1 to 4.
        GameData.addLevels(0, 97);
        // raiseLevels is private, so reflection reaches it; its name and int parameter must match
        // for getDeclaredMethod to find it.
        Method raiseLevels = SwordGameCanvas.class.getDeclaredMethod("raiseLevels", int.class);
        raiseLevels.setAccessible(true);
        raiseLevels.invoke(new SwordGameCanvas(), 3);
        assertArrayEquals(new byte[] {99, 4, 4}, GameData.levels);
    }
}
