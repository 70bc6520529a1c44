package com.norbevia.xqe.function.convert;

/**
 * Convert functions helper class.
 */
public abstract class ConvertFunctions {
    /** Convert functions. */
    public static final Class<?>[] CLASSES = {
            Cast.class,
    };
}
