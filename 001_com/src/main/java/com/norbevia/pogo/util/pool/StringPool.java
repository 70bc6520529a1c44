package com.norbevia.pogo.util.pool;

/**
 * Keeps one instance of each equal string, so that many equal strings share one object.
 */
public interface StringPool {

    /** The pooled instance equal to the given string (the string itself when it is new). */
    String intern(String s);
}
