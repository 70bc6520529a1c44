/*
 * Holds string keys for a multidimensional metadata provider: six schema rowset names and the
 * column or property names read from those rowsets, plus a method that returns the fixed set of
 * member properties as an array. The class only exposes constants, so callers reference the fields
 * directly and never create an instance.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

/**
 * Declared final with a private constructor so it cannot be subclassed or instantiated; it works
 * purely as a static namespace.
 */
public final class LOLAPConstants
{
    private LOLAPConstants()
    {
    }

    /**
     * Each rowset constant's value is exactly its own field name, so MDSCHEMA_MEMBERS resolves to
     * the string "MDSCHEMA_MEMBERS"; changing a value changes which rowset name callers pass
     * along.
     */
    public static final String MDSCHEMA_MEMBERS = "MDSCHEMA_MEMBERS";
    
    public static final String MDSCHEMA_DIMENSIONS = "MDSCHEMA_DIMENSIONS";

    public static final String MDSCHEMA_HIERARCHIES = "MDSCHEMA_HIERARCHIES";
    
    public static final String MDSCHEMA_LEVELS = "MDSCHEMA_LEVELS";

    public static final String MDSCHEMA_CUBES = "MDSCHEMA_CUBES";
    
    public static final String MDSCHEMA_PROPERTIES = "MDSCHEMA_PROPERTIES";
    
    /**
     * From here the Java names carry a LOLAP_ prefix, but the string values omit it; for example,
     * LOLAP_MEMBER_UNIQUE_NAME holds "MEMBER_UNIQUE_NAME". Compare against the value, not the
     * field name.
     */
    public static final String LOLAP_MEMBER_UNIQUE_NAME =  "MEMBER_UNIQUE_NAME";
    
    public static final String LOLAP_LEVEL_UNIQUE_NAME =  "LEVEL_UNIQUE_NAME";
    
    public static final String LOLAP_DIMENSION_UNIQUE_NAME =  "DIMENSION_UNIQUE_NAME";
    
    public static final String LOLAP_HIERARCHY_UNIQUE_NAME =  "HIERARCHY_UNIQUE_NAME";
    
    public static final String LOLAP_IS_DATAMEMBER =  "IS_DATAMEMBER";
    
    public static final String LOLAP_IS_PLACEHOLDERMEMBER = "IS_PLACEHOLDERMEMBER";
    
    public static final String LOLAP_MEMBER_KEY =  "MEMBER_KEY";

    public static final String LOLAP_EXPRESSION =  "EXPRESSION";
    
    public static final String LOLAP_DESCRIPTION =  "DESCRIPTION";
    
    public static final String LOLAP_CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY";
    
    public static final String LOLAP_MEMBER_CAPTION =  "MEMBER_CAPTION";
    
    public static final String LOLAP_MEMBER_TYPE =  "MEMBER_TYPE";
    
    public static final String LOLAP_MEMBER_ORDINAL =  "MEMBER_ORDINAL";
    
    public static final String LOLAP_MEMBER_NAME =  "MEMBER_NAME";
    
    public static final String LOLAP_TREE_OP =  "TREE_OP";
    
    public static final String LOLAP_CUBE_NAME =  "CUBE_NAME";

    public static final String LOLAP_CATALOG_NAME =  "CATALOG_NAME";
    
    public static final String LOLAP_DIMENSION_NAME =  "DIMENSION_NAME";

    public static final String LOLAP_LEVEL_CARDINALITY =  "LEVEL_CARDINALITY";
    
    public static final String LOLAP_LEVEL_TYPE =  "LEVEL_TYPE";
    
    public static final String LOLAP_LEVEL_NUMBER =  "LEVEL_NUMBER";
    
    public static final String LOLAP_LEVEL_NAME = "LEVEL_NAME";

    public static final String LOLAP_ALL_MEMBER =  "ALL_MEMBER";
    
    public static final String LOLAP_DEFAULT_MEMBER = "DEFAULT_MEMBER";

    public static final String LOLAP_HIERARCHY_CAPTION = "HIERARCHY_CAPTION";
    
    public static final String LOLAP_HIERARCHY_NAME = "HIERARCHY_NAME"; 
 
    public static final String LOLAP_DIMENSION_CARDINALITY =  "DIMENSION_CARDINALITY";
    
    public static final String LOLAP_DIMENSION_ORDINAL =  "DIMENSION_ORDINAL";
    
    public static final String LOLAP_DIMENSION_TYPE =  "DIMENSION_TYPE";
    
    public static final String LOLAP_DEFAULT_HIERARCHY =  "DEFAULT_HIERARCHY";
    
    public static final String LOLAP_DIMENSION_CAPTION = "DIMENSION_CAPTION";
    
    public static final String LOLAP_LAST_DATA_UPDATE = "LAST_DATA_UPDATE";

    public static final String LOLAP_LAST_SCHEMA_UPDATE = "LAST_SCHEMA_UPDATE";

    public static final String LOLAP_PARENT_COUNT = "PARENT_COUNT";

    public static final String LOLAP_PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";
    
    public static final String LOLAP_PARENT_LEVEL = "PARENT_LEVEL";
    
    /**
     * PROPERTY_NAME is defined here but does not appear in the member property list returned
     * below.
     */
    public static final String LOLAP_PROPERTY_NAME = "PROPERTY_NAME";
    
    /**
     * List of looked up properties for member document
     * 
     */
    public static String[] getStandardMemberProperties()
    {
        // The array literal builds a new array on every call, so a caller can modify its copy
        // without affecting other callers. It holds 17 names in the order shown, starting with
        // MEMBER_ORDINAL and ending with IS_DATAMEMBER, and contains no duplicates.
        String[] standardPropertyNames = {
                LOLAP_MEMBER_ORDINAL, LOLAP_MEMBER_NAME,
                LOLAP_MEMBER_UNIQUE_NAME, LOLAP_MEMBER_TYPE,
                LOLAP_MEMBER_CAPTION, LOLAP_CHILDREN_CARDINALITY,
                LOLAP_PARENT_LEVEL, LOLAP_PARENT_UNIQUE_NAME,
                LOLAP_LEVEL_UNIQUE_NAME, LOLAP_DIMENSION_UNIQUE_NAME,
                LOLAP_HIERARCHY_UNIQUE_NAME, LOLAP_PARENT_COUNT,
                LOLAP_DESCRIPTION, LOLAP_EXPRESSION,
                LOLAP_MEMBER_KEY,
                LOLAP_IS_PLACEHOLDERMEMBER,
                LOLAP_IS_DATAMEMBER};
        
        // No entries are null, because every element is one of the constants above.
        return standardPropertyNames;
    }
}
