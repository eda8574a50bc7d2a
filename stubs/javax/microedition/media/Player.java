package javax.microedition.media;

/** Stand-in for MMAPI's Player: the life cycle and loop count of one track. */
public interface Player {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int STARTED = 400;
    int CLOSED = 0;

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    void setLoopCount(int count);

    int getState();

    Control getControl(String type);
}
