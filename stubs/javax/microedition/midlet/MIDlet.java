package javax.microedition.midlet;

/**
 * Stand-in for MIDP's MIDlet: the life-cycle calls a host (the desktop launcher or the Android
 * wrapper stand-in) makes, and the MIDlet's requests back to it.
 */
public abstract class MIDlet {
    private Runnable onDestroyed;

    protected MIDlet() {
    }

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /** The host's action when the MIDlet says it has ended. */
    public void setOnDestroyed(Runnable action) {
        onDestroyed = action;
    }

    public final void notifyDestroyed() {
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }

    public final void notifyPaused() {
    }

    /** platformRequest(url): nothing is opened here, so the request is never served. */
    public final boolean cO(String url) {
        return false;
    }
}
