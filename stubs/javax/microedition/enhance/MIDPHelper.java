package javax.microedition.enhance;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the J2ME-on-Android wrapper's resource helper: the resource at an absolute path
 * on the class path. Callers pass String.class, so the class argument never picks the loader.
 */
public class MIDPHelper {
    public static InputStream d(Class<?> context, String path) throws IOException {
        InputStream in = MIDPHelper.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }
}
