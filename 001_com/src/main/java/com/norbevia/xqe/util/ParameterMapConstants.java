/*
 * Shared string constants: the map names "_env", "cookies" and "_governor", and message texts
 * describing map and entry lookup results.
 */
package com.norbevia.xqe.util;

public final class ParameterMapConstants {
    public static final String ENV = "_env";
    public static final String COOKIES = "cookies";
    public static final String GOVERNOR = "_governor";
    public static final String ERROR1 = "Error 1";
    public static final String ERROR2 = "Error 2";
    public static final String DUPLICATE_MAP = "Duplicate Map";
    public static final String DUPLICATE_ENTRY = "Duplicate Entry";
    /**
     * ParameterMapsApp passes this text with its runtime exception when a set names a map other
     * than its own.
     */
    public static final String MAP_NOT_FOUND = "Map Not Found";
    public static final String ENTRY_NOT_FOUND = "Entry Not Found";
    public static final String ENTRY_FOUND = "Entry Found";
}
