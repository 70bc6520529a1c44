/*
 * Declares a string-keyed map of restrictions. The standard keys are given as constants, each
 * equal to its own name, and typed getters take a fallback value.
 */
package com.ibm.cognos.aurora.api.query.provider;

import java.util.EnumSet;
import java.util.Map;

/**
 * Because this extends Map<String, Object>, restrictions can be stored with put under these keys
 * and read raw with get, as well as through the typed getters.
 */
public interface IRestrictions extends Map<String, Object> {
	
    public final static String CATALOG_NAME = "CATALOG_NAME";
    public final static String CUBE_NAME = "CUBE_NAME";
    public final static String DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";
    public final static String HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";
    public final static String LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";
    public final static String LEVEL_NUMBER = "LEVEL_NUMBER";
    public final static String MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";
    public final static String MEASURE_UNIQUE_NAME = "MEASURE_UNIQUE_NAME";
    public final static String PROPERTY_NAME = "PROPERTY_NAME";
    public final static String TREEOPS = "TREEOPS";
    public final static String ROOTS_ONLY = "ROOTS_ONLY";
    public final static String FROM = "FROM";
    public final static String SIZE = "SIZE";

    /**
     * Each typed getter takes a fallback value of its own type. How a stored Object becomes a
     * boolean, int, String or EnumSet, and when the fallback applies, is left to implementations.
     */
    boolean booleanValue(String name, boolean defaultValue);
    int intValue(String name, int defaultValue);
    String stringValue(String name, String defaultValue);
    <E extends Enum<E>> EnumSet<E> enumSetValue(String name, EnumSet<E> defaultValue);
}
