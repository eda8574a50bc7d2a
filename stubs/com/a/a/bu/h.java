package com.a.a.bu;

/** Stand-in for WMA's TextMessage (obfuscated name). */
public interface h extends b {
    /** setPayloadText. */
    void dh(String text);
}
