/*
 * Public string constants for the opening and closing square brackets and a dot.
 */
package com.norbevia.xqe.metadata.shell;

public class ShellConstant {
    public static final String OPEN_SQUARE_BRACKET = "[";

    public static final String CLOSE_SQUARE_BRACKET = "]";

    public static final String DOT = ".";
}
