import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DialogTest {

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

    private static int itemRows() {
        int rows = 0;
        for (short[] row : GameData.inventory) {
            if (row[0] != -1) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void theVillageHeadsTalkBranchesOnTheListChoiceAndOnHisTag() {
        Dialog.step();
        frameThenClose();
        frameThenClose();
        SwordGameCanvas.listCursor = 1;
        frameThenClose();
        frameThenClose();
        assertEquals("declining gives nothing", 0, itemRows());
        assertTrue(SwordGameCanvas.isTagClear((byte) 1));

        Dialog.step();
        frameThenClose();
        frameThenClose();
        SwordGameCanvas.listCursor = 0;
        for (int i = 0; i < 8; i++) {
            frameThenClose();
        }
        assertEquals(1, itemRows());
        assertEquals(300, GameData.getMoney());
        assertFalse(SwordGameCanvas.isTagClear((byte) 1));
        assertEquals(-1, SwordGameCanvas.itemSlots[0]);

        Dialog.step();
        for (int i = 0; i < 8; i++) {
            frameThenClose();
        }
        assertEquals("with his tag set he only says farewell", 300, GameData.getMoney());
        assertEquals(3, GameData.inventory[0][1]);
    }
}
