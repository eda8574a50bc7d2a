package com.a.a.bu;

/** Stand-in for WMA's Message (obfuscated name). */
public interface b {
    void setAddress(String address);
}
