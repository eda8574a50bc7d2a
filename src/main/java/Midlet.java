/*
 * Application entry point. startApp builds the SwordGameCanvas, passes it to display and runs it
 * on its own thread only while gameLoop is null, so a resume after pauseApp does not start a
 * second loop. destroyApp clears gameLoop.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance = null;
    public static SwordGameCanvas gameLoop = null;
    public static com.a.a.bi.j display;

    public Midlet() {
        instance = this;
        display = com.a.a.bi.j.a(this);
    }

    @Override
    public void destroyApp(boolean unconditional) {
        display.a((com.a.a.bi.k)null);
        this.notifyDestroyed();
        gameLoop = null;
    }

    @Override
    public void startApp() {
        if (gameLoop == null) {
            gameLoop = new SwordGameCanvas();
            display.a(gameLoop);
            (new Thread(gameLoop)).start();
        }

    }

    @Override
    public void pauseApp() {
        this.notifyPaused();
    }
}
