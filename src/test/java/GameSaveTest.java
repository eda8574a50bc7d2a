/*
 * Checks that a slot written by saveRecord is read back by the game's own loading path. While the
 * game waits at the sound prompt, the test sets the party, levels, stats, inventory, sockets,
 * skills, money, chapter, a hidden NPC and the leader's position directly, then saves. It then
 * wipes these values, drives the menus to load the slot and compares each field. Saves go to a
 * temporary folder through GameDriver, so no earlier record is seen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameSaveTest {
    @Rule
    public TemporaryFolder saves = new TemporaryFolder();

    @Test
    public void aSlotSavedByTheGameIsRestoredByTheLoadingStep() {
        GameDriver game = new GameDriver(saves.getRoot());
        try {
            game.await("the sound prompt", () -> SwordGameCanvas.currentState == 3);
            GameData.resetParty();
            GameData.reset();
            GameData.party[1] = 1;
            GameData.partyMax = 1;
            GameData.levels[1] = 5;
            GameData.exp[1] = 42;
            // recalcStats gives member 1 its level-5 maximums. Current HP and stat 3 are then set
            // below them, so a load that refilled them would fail.
            GameData.recalcStats(1);
            GameData.stats[1][2] = 7;
            GameData.stats[1][3] = 3;
            GameData.addItem(201, 4, GameData.inventory, 96);
            // Socket and skill values are arbitrary markers that differ from the reset values.
            GameData.slotTable[8][2] = 3;
            GameData.skills[3][12] = 1;
            GameData.setMoney(1234);
            // Area 1 after Moxie joined: the cutscene is over and her NPC hidden.
            Dialog.chapter = 3;
            SwordGameCanvas.hideItem((byte) 1);
            SwordGameCanvas.saveSlot = 1;
            // The leader is placed at 200, 420 so the restored position cannot be mistaken for a
            // start point.
            GameWorld.sprites[0] = GameWorld.loadSprite(100);
            GameWorld.sprites[0].setPosition(200, 420, (byte) 1);
            // The record name must be the one the first slot's load reads, or the load below finds
            // nothing.
            assertTrue(SwordGameCanvas.saveRecord("gjxcb_l1"));

            // Clearing everything, money included, makes each value asserted below come from the
            // record alone.
            GameData.resetParty();
            GameData.reset();
            GameData.setMoney(0);
            SwordGameCanvas.saveSlot = 0;
            game.press(GameDriver.FIRE);
            game.await("the title", () -> SwordGameCanvas.currentState == 4);
            game.press(GameDriver.FIRE);
            game.press(GameDriver.FIRE);
            game.await("the save slots", () -> SwordGameCanvas.currentState == 16);
            // Picks the first slot and confirms; with a record in it, this loads instead of
            // starting a new game.
            game.press(GameDriver.FIRE);
            game.press(GameDriver.FIRE);
            // Reaching state 10 directly shows no cutscene ran, since chapter 3 was saved.
            game.await("the saved area's map, with no cutscene", () -> SwordGameCanvas.currentState == 10);

            // Member 0 leads, member 1 follows, and -1 marks the empty third place.
            assertArrayEquals(new byte[] {0, 1, -1}, GameData.party);
            assertEquals(1, GameData.partyMax);
            assertEquals(5, GameData.levels[1]);
            assertEquals(42, GameData.exp[1]);
            assertEquals(7, GameData.stats[1][2]);
            assertEquals(3, GameData.stats[1][3]);
            assertEquals(201, GameData.inventory[0][0]);
            assertEquals(4, GameData.inventory[0][1]);
            assertEquals(3, GameData.slotTable[8][2]);
            assertEquals(1, GameData.skills[3][12]);
            assertEquals(1234, GameData.getMoney());
            assertEquals(3, Dialog.chapter);
            assertEquals(1, SwordGameCanvas.saveSlot);
            assertEquals(200, GameDriver.leader().x);
            assertEquals(420, GameDriver.leader().y);
            // Sprite 4 must still be hidden after the load, as hideItem(1) left it.
            assertFalse(GameWorld.sprites[4].isVisible());
        } finally {
            game.stop();
        }
    }
}
