package javax.microedition.media;

/** Stand-in for MMAPI's MediaException. */
public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
