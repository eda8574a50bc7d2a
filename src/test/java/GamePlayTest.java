/*
 * End-to-end run of a new game through GameDriver, which presses keys on the canvas and polls the
 * static state of SwordGameCanvas. The run pages through the intro, finishes the first quest, and
 * leaves a paid chest unpaid. It then opens a free chest, walks into area 1 and plays the scripted
 * battle through to the story end. Each step waits on a state number or flag before sending the
 * next key, so no press reaches a screen that is not yet up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GamePlayTest {
    @Rule
    public TemporaryFolder saves = new TemporaryFolder();

    /**
     * Matches only a row with this code and exactly this count; a bigger stack of the same code
     * does not match.
     */
    private static boolean holds(int code, int count) {
        for (short[] row : GameData.inventory) {
            if (row[0] == code && row[1] == count) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewGameIsPlayedFromTheTitleToTheStoryEnd() {
        GameDriver game = new GameDriver(saves.getRoot());
        try {
            game.startNewGame();
            game.await("the intro", () -> SwordGameCanvas.currentState == 6);
            game.fireUntil("the intro paged through", () -> SwordGameCanvas.currentState != 6);
            game.fireUntil("area 0", () -> SwordGameCanvas.currentState == 10 && SwordGameCanvas.saveSlot == 0
                    && !SwordGameCanvas.messageActive);
            assertEquals("the first quest is given", 1, SwordGameCanvas.itemSlots[0]);
            // The digit key is sent as its character code and opens the current quest's hint.
            game.press('0');
            game.await("the quest's hint", () -> SwordGameCanvas.messageActive);

            game.walkTo(240, 410);
            game.press(GameDriver.FIRE);
            game.await("the village head's words", () -> SwordGameCanvas.messageActive);
            // itemSlots[0] held quest 1 while it was open and turns to -1 once it is done.
            game.fireUntil("the quest done", () -> SwordGameCanvas.itemSlots[0] == -1);
            assertTrue("the medicine he gives", holds(200, 3));

            game.walkTo(380, 420);
            game.press(GameDriver.FIRE);
            game.await("the ancient chest's purchase", () -> SwordGameCanvas.currentState == -2);
            // The two soft keys leave the purchase screen without paying; chest 601 is then
            // checked to be still closed.
            game.press(GameDriver.LEFT_SOFT);
            game.pressUntil(GameDriver.RIGHT_SOFT, "the map", () -> SwordGameCanvas.currentState == 10);
            assertFalse("unpaid, the ancient chest stays closed", SwordGameCanvas.isChestOpened((short) 601));

            game.walkTo(100, 480);
            // Fire is repeated until one gem of code 0 is held, however many messages come first.
            game.fireUntil("the chest's gem", () -> holds(0, 1));

            // walkTo moves vertically first, so the walk to 240, 300 and then up to y 75 passes
            // through the wall's opening. Reaching the exit changes saveSlot, which ends the walk.
            game.walkTo(240, 300);
            game.walkTo(240, 75);
            game.await("area 1", () -> SwordGameCanvas.saveSlot == 1 && SwordGameCanvas.currentState == 9);

            game.fireUntil("area 1's map", () -> SwordGameCanvas.currentState == 10 && !SwordGameCanvas.messageActive);
            // partyMax is the last used index of party, so 1 means two members.
            assertEquals("Moxie joined", 1, GameData.partyMax);
            game.pressUntil(GameDriver.UP, "the event further on", () -> SwordGameCanvas.messageActive);
            game.fireUntil("the scripted battle", () -> SwordGameCanvas.currentState == 8);
            game.fireUntil("the script after the battle", () -> SwordGameCanvas.currentState == 9
                    && SwordGameCanvas.messageActive);
            game.fireUntil("the story end", () -> SwordGameCanvas.currentState == 15);
            assertEquals(4, Dialog.chapter);
        } finally {
            // stop clears the running flag in finally, so a failed step does not leave the game
            // loop going into later tests.
            game.stop();
        }
    }
}
