/**
 * Game-wide settings.
 */
public final class Config {
    /**
     * Level from which battles give no more experience, -1 for none. 99 is the top level that
     * level-ups and the level purchases allow.
     */
    public static int levelCap = 99;
}
