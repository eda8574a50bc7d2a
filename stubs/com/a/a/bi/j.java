package com.a.a.bi;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

/** Stand-in for MIDP's Display (obfuscated name): one per MIDlet, holding what is current. */
public class j {
    private static final Map<MIDlet, j> DISPLAYS = new IdentityHashMap<>();

    private volatile k current;

    /** getDisplay(MIDlet). */
    public static synchronized j a(MIDlet midlet) {
        return DISPLAYS.computeIfAbsent(midlet, m -> new j());
    }

    /** setCurrent(Displayable); null shows nothing. */
    public void a(k displayable) {
        current = displayable;
    }

    /** What the host shows. */
    public k current() {
        return current;
    }
}
