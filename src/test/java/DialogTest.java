/*
 * Drives area 0 as the game would: setUp loads the world and the scripts, dialog tests advance the
 * village head's talk with Dialog.step, tick and next, and menu tests write one key bit into
 * keyState and call GameMenuScreen.update, checking items, money, tags and gem sockets afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class DialogTest {
    /**
     * Key bits as written into SwordGameCanvas.keyState.
     */
    private static final int DOWN = 32768, RIGHT = 8192, FIRE = 65536;

    @Before
    public void areaZero() {
        GameWorld.loadCommon();
        GameWorld.loadSprites();
        BattleScreen.loadBattleData("fm");
        GameData.loadSkills("s");
        GameData.loadTable("t");
        GameData.resetParty();
        GameData.reset();
        SwordGameCanvas.saveSlot = 0;
        GameWorld.loadTiles();
        // Order matters: loadActors fills sprites 0 to 3 and the NPCs, and loadObjects appends the
        // objects after them and sizes drawOrder by the final spriteCount.
        GameWorld.loadActors();
        GameWorld.loadEffects();
        GameWorld.loadObjects();
        Dialog.loadScripts(false);
        SwordGameCanvas.selectedIndex = 0;
    }

    /** Lets the script run until it waits, as a frame does, then closes what it waits for. */
    private static void frameThenClose() {
        Dialog.tick();
        Dialog.next();
    }

    /**
     * Counts the non-empty inventory rows, those whose first column is not -1.
     */
    private static int itemRows() {
        int rows = 0;
        for (short[] row : GameData.inventory) {
            if (row[0] != -1) {
                rows++;
            }
        }
        return rows;
    }

    /** Talks to the village head, picks choice from his list and closes what follows. */
    private static void talkAndChoose(int choice, int frames) {
        Dialog.step();
        // Two frames bring the talk to his list; the cursor is set before the frames that take the
        // choice.
        frameThenClose();
        frameThenClose();
        SwordGameCanvas.listCursor = choice;
        for (int i = 0; i < frames; i++) {
            frameThenClose();
        }
    }

    @Test
    public void theVillageHeadsTalkBranchesOnTheListChoiceAndOnHisTag() {
        talkAndChoose(1, 2);
        assertEquals("declining gives nothing", 0, itemRows());
        assertTrue(SwordGameCanvas.isTagClear((byte) 1));
        assertFalse("the 神兵 system stays closed", GameMenuScreen.godSoldierUnlocked);

        talkAndChoose(0, 8);
        assertEquals(1, itemRows());
        assertEquals(300, GameData.getMoney());
        assertFalse(SwordGameCanvas.isTagClear((byte) 1));
        assertEquals(-1, SwordGameCanvas.itemSlots[0]);

        // A third talk, now with his tag already set.
        Dialog.step();
        for (int i = 0; i < 8; i++) {
            frameThenClose();
        }
        assertEquals("with his tag set he only says farewell", 300, GameData.getMoney());
        assertEquals(3, GameData.inventory[0][1]);
    }

    private static void press(int keyBit) {
        // Only one key bit is held per update, so each call acts as a single press.
        SwordGameCanvas.keyState = keyBit;
        GameMenuScreen.update();
    }

    @Test
    public void theVillageHeadOpensTheSwordSystemAndTheChestsGemGoesIntoASocket() throws Exception {
        // Adds one of item 0, the gem that the menu later sockets; the talk itself adds the
        // medicine.
        GameData.addItem(0, 1, GameData.inventory, 96);
        talkAndChoose(0, 8);
        assertTrue(GameMenuScreen.godSoldierUnlocked);
        assertEquals("star power for one gem", 5, GameMenuScreen.gold);

        // MathUtil's private random is swapped for a seeded one so the socketing roll is fixed.
        Field random = MathUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        // The first roll of seed 0 is 35 of 100: the 80 % chance of gem 0 succeeds.
        random.set(null, new Random(0));
        GameMenuScreen.openMenu(0);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("the 神兵 tab shows the sockets", 1, GameMenuScreen.pageIndex);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("the gem sits in socket 0", 0, GameData.slotTable[0][2]);
        assertEquals("the medicine alone is left", 1, itemRows());
        assertEquals(0, GameMenuScreen.gold);
    }

    @Test
    public void anExperienceItemUsedFromTheMenuRaisesTheLeader() {
        GameData.addItem(202, 1, GameData.inventory, 96);
        GameMenuScreen.openMenu(0);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("its 100 experience make level 2", 2, GameData.levels[0]);
        // The single item is used up, leaving no rows.
        assertEquals(0, itemRows());
    }
}
