/*
 * Holds three public string constants, named for named sets, set aliases and databases.
 */
package com.norbevia.xqe.transformation.olap.util;

public class SetAliasAndNamedSetPrefixes{

    public static final String NAMED_SET = "_NS";
    public static final String SET_ALIAS = "_SA";   

    public static final String DATA_BASE = "_DB";
}
