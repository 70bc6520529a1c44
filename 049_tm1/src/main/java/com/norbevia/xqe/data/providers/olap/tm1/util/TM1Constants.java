package com.norbevia.xqe.data.providers.olap.tm1.util;

import java.util.regex.Pattern;

/**
 * A list of constant values that are hard coded in the TM1ODP driver
 */
public final class TM1Constants {
    // the full balanced structure
    public static final int MD_STRUCTURE_FULLYBALANCED = 0;

    // the ragged balanced structure
    public static final int MD_STRUCTURE_RAGGEDBALANCED = 1;

    // the unbalanced structure
    public static final int MD_STRUCTURE_UNBALANCED = 2;

    // the network structure
    public static final int MD_STRUCTURE_NETWORK = 3;
    
    /**
     * Property names are compared as written, so their case must be kept exactly.
     */
    public static final String PROP_NAME_FORMAT = "Format";

    public static final String PROP_NAME_DESCRIPTION = "DESCRIPTION";
    
    public static final String PPDS_KEY = "PPDS_KEY";
    
    public static final String PPDS_CODE = "PPDS_CODE";
    
    /**
     * Used as element identifier.
     */
    public static final String MEMBER_KEY = "MEMBER_KEY";
    
    public static final String ALIAS = "alias";
    
    public static final String CATALOG_NAME = "CATALOG";
    
    /**
     * The prefix for a member as the result of databrowser query.
     * Default member name pattern for TM1: "[@MEMBER].[{member name}]"
     */
    public static final String MEMBER_PREFIX = "@MEMBER";

    public static final String DECORATED_MEMBER_PREFIX = "[" + MEMBER_PREFIX + "]";

    public static final String FILLER_MEMBER_PREFIX = "@FILLER_MEMBER";

    /**
     * Match the default level pattern:
     * {level name} should match this pattern: "[level\d+]$"
     * For example, the level name for the level2 of a general dimension would be: "[level2]"
     */
    public static final Pattern DEFAULT_LEVEL_NAME_PATTERN = Pattern.compile("\\[level\\d+\\]$");

    /**
     * Match the pattern of level numbers for a pc dimension.
     * {level name} should match this pattern: "[ParentChildHierarchyLevel_\d+]$"
     */
    public static final Pattern PC_LEVEL_NAME_PATTERN = Pattern.compile("\\[ParentChildHierarchyLevel_(\\d+)\\]$");

    /**
     * This is the format string for generating level name for PC dimension
     * The format arguement would be the level number giving the format string
     * dimensionName.hierarchyName.[ParentChildHierarchyLevel_0]
     * dimensionName.hierarchyName.[ParentChildHierarchyLevel_1] etc.
     */
    public static final String PC_LEVEL_NAME_FORMAT = "ParentChildHierarchyLevel_%d";
    
    /**
     * Kept for reference only; QFW_HEADER_AND_COMMAND repeats the same namespace declaration
     * inline.
     */
    @SuppressWarnings("unused")
	private static final String XML_NS = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    /**
     * Opens a qs:command element; it must be closed with QFW_COMMAND_END.
     */
    public static final String QFW_HEADER_AND_COMMAND =         
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><qs:command xmlns:qs=\"http://developer.norbevia.com/schemas/qsapi/2/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    public static final String QFW_COMMAND_END = "</qs:command>";

    /**
     * Under feeding TM1 cube attribute and its expected value when set
     */
    public static final String IS_UNDER_FED_CUBE_ATTRIBUTE = "IsUnderFed";
    /**
     * Only this exact value marks a cube as under-fed.
     */
    public static final String IS_UNDER_FED_CUBE_ATTRIBUTE_TRUE = "T";
    
    public static final String COMPATIBLE_WITH_BI_102_GA_ATTRIBUTE = "CompatibleWithBI10_2GA";

    private TM1Constants() { }
}
