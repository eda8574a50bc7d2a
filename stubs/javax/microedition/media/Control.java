package javax.microedition.media;

/** Stand-in for MMAPI's Control: a feature of a Player. */
public interface Control {
}
