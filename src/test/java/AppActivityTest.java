/*
 * Starts the app activity under Robolectric, waits for the game loop to reach state 3, then checks
 * that pausing the activity switches the game to state -5 before it is torn down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zallevia.mm.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule
    public TemporaryFolder saves = new TemporaryFolder();

    @Test
    public void theAppRunsTheGameAndPausesItWithTheActivity() {
        // Set before buildActivity, so the rms.dir property already points at the temporary folder
        // when the game starts.
        System.setProperty("rms.dir", saves.getRoot().getPath());
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for at most 30 s; a timeout shows up as a wrong state in the assertion
        // below.
        while (SwordGameCanvas.currentState != 3 && System.currentTimeMillis() < end) {
            GameDriver.sleep(20);
        }
        assertEquals("the sound prompt", 3, SwordGameCanvas.currentState);
        app.pause();
        assertEquals("the pause screen", -5, SwordGameCanvas.currentState);
        app.stop().destroy();
    }
}
