package com.a.a.bi;

/** Stand-in for MIDP's Displayable (obfuscated name): what a Display can show. */
public abstract class k {
}
