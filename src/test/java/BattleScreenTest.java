import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    private static Field field(String name) throws Exception {
        Field field = BattleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void eachEnemyOfAScriptedBattleDropsItsOwnItems() throws Exception {
        short[] first = ((short[][]) field("unitStats").get(null))[0];
        short[] second = first.clone();
        second[17] = 201;
        second[18] = 0;
        field("unitStats").set(null, new short[][] {first, second});
        field("strings").set(null, new String[] {"first", "second"});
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
        Method pickHitType = BattleScreen.class.getDeclaredMethod("pickHitType", int.class);
        pickHitType.setAccessible(true);
        BattleScreen.enemyBonus[0] = new short[] {0, 0, 0, 0, 0, 0, 100};
        assertEquals((short) 12, pickHitType.invoke(null, 0));
        BattleScreen.enemyBonus[0] = new short[] {0, 0, 0, 0, 0, 100, 0};
        assertEquals("column 5 is the counter's", BattleScreen.noneValue, pickHitType.invoke(null, 0));
    }
}
