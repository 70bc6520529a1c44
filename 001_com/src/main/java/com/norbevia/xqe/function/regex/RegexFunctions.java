package com.norbevia.xqe.function.regex;

/**
 *
 * Collection of REGEX functions used by the QE
 */
public abstract class RegexFunctions {

    /**
     * Class list
     */
    public static final Class<?>[] CLASSES = {
        LikeRegex.class,
        OccurrencesRegex.class,
        PositionRegex.class,
        SubstringRegex.class
    };

}
