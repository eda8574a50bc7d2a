package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for MMAPI's Manager and the device's sound: players keep their state (track data,
 * loop count, started, volume) and play nothing. The players not yet closed can be listed.
 */
public class Manager {
    private static final List<Track> OPEN = new ArrayList<>();

    public static synchronized Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        byte[] data = in.readAllBytes();
        in.close();
        if (data.length == 0) {
            throw new MediaException("no media data");
        }
        Track track = new Track(data, type);
        OPEN.add(track);
        return track;
    }

    /** The players created and not closed, oldest first. */
    public static synchronized List<Track> openPlayers() {
        return new ArrayList<>(OPEN);
    }

    /** A silent player. */
    public static final class Track implements Player, VolumeControl {
        public final byte[] data;
        public final String type;
        private int state = UNREALIZED;
        private int loopCount = 1;
        private int level = 100;

        Track(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void start() throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                // MMAPI stops a player to PREFETCHED, but this stub returns it to REALIZED.
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
            synchronized (Manager.class) {
                OPEN.remove(this);
            }
        }

        public void setLoopCount(int count) {
            // Any count is kept here, including 0, which MMAPI rejects with
            // IllegalArgumentException.
            loopCount = count;
        }

        public int getLoopCount() {
            return loopCount;
        }

        public int getState() {
            return state;
        }

        public Control getControl(String controlType) {
            // Only the short name matches here, but MMAPI also accepts the fully qualified control
            // name, which gives null in this stub.
            return "VolumeControl".equals(controlType) ? this : null;
        }

        public int setLevel(int newLevel) {
            level = Math.max(0, Math.min(100, newLevel));
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
