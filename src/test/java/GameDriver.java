import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import com.a.a.bi.c;
import com.a.a.bi.j;

/**
 * Runs the game as the desktop launcher does, off-screen, with its saves in a folder of the
 * test's, and plays it with key presses.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final Midlet midlet;
    final c canvas;

    GameDriver(File saves) {
        System.setProperty("rms.dir", saves.getPath());
        midlet = new Midlet();
        midlet.startApp();
        canvas = (c) j.a(midlet).current();
    }

    /** Presses and releases a key, held for about two frames. */
    void press(int key) {
        canvas.keyPressed(key);
        sleep(110);
        canvas.keyReleased(key);
        sleep(110);
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + SwordGameCanvas.currentState + where());
            }
            sleep(20);
        }
    }

    /** Presses fire until the condition holds. */
    void fireUntil(String what, BooleanSupplier condition) {
        pressUntil(FIRE, what, condition);
    }

    void pressUntil(int key, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + SwordGameCanvas.currentState + where());
            }
            press(key);
        }
    }

    private static String where() {
        Actor leader = leader();
        return leader == null ? "" : " (leader at " + leader.x + ", " + leader.y + ")";
    }

    static Actor leader() {
        return GameWorld.sprites[GameData.party[0]];
    }

    /**
     * Walks the leader to x, y (vertically first), winning the battles met on the way; walking
     * into another area ends the walk.
     */
    void walkTo(int x, int y) {
        int area = SwordGameCanvas.saveSlot;
        for (int n = 0; n < 500 && SwordGameCanvas.saveSlot == area; n++) {
            fireUntil("the map", () -> SwordGameCanvas.currentState == 10 && !SwordGameCanvas.messageActive);
            int dx = x - leader().x;
            int dy = y - leader().y;
            int turned = leader().direction;
            if (Math.abs(dy) > 3) {
                press(dy < 0 ? UP : DOWN);
            } else if (Math.abs(dx) > 3) {
                press(dx < 0 ? LEFT : RIGHT);
            } else {
                return;
            }
            if (leader().x == x - dx && leader().y == y - dy && leader().direction == turned) {
                // Nothing moved: a pop-up waits to be closed.
                press(FIRE);
            }
        }
        if (SwordGameCanvas.saveSlot == area) {
            fail("could not walk to " + x + ", " + y);
        }
    }

    /** From the start: sound prompt, title, main menu, an empty slot, and a new game. */
    void startNewGame() {
        await("the sound prompt", () -> SwordGameCanvas.currentState == 3);
        press(FIRE);
        await("the title", () -> SwordGameCanvas.currentState == 4);
        press(FIRE);
        press(FIRE);
        await("the save slots", () -> SwordGameCanvas.currentState == 16);
        press(FIRE);
        press(FIRE);
    }

    void stop() {
        SwordGameCanvas.running = false;
        sleep(200);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
