package com.a.a.bu;

import java.io.IOException;

/** Stand-in for WMA's MessageConnection (obfuscated name). */
public interface c {
    /** newMessage(type). */
    b cZ(String type);

    /** send(message). */
    void a(b message) throws IOException;

    void close() throws IOException;
}
