package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import java.util.regex.Pattern;

/**
 * Constant values used within TM1
 * 
 */

public final class TM1Constants {
	/**
	 * Properties of a TM1 Dimension
	 */

	
	public static final int	MD_STRUCTURE_FULLYBALANCED = 0;
	/**
	 * Structure codes run from 0 to 3, so code that maps them must keep these four values apart.
	 */
	public static final int	MD_STRUCTURE_RAGGEDBALANCED = 1;
	public static final int	MD_STRUCTURE_UNBALANCED = 2;
	public static final int	MD_STRUCTURE_NETWORK = 3;
	
	public static final String PROP_NAME_FORMAT = "Format";
	public static final String PROP_NAME_DESCRIPTION = "DESCRIPTION";
	public static final String PROP_NAME_CAPTION = "Caption";
	
	public static final String PPDS_KEY = "PPDS_KEY";
	
	public static final String PPDS_CODE = "PPDS_CODE";
	
	public static final String MEMBER_KEY = "MEMBER_KEY";
		
	/**
	 *  Attribute property for TM1
	 */
	public static final String ALIAS = "alias"; 
	public static final String CATALOG_NAME = "CATALOG";
	
	public static final String FILLER_MEMBER_PREFIX = "@FILLER_MEMBER";
	
	/**
	 * Anchored at the end, so it matches a trailing segment such as "[level3]" in a unique name.
	 */
	public static final Pattern DEFAULT_LEVEL_NAME_PATTERN = Pattern.compile("\\[level\\d+\\]$");
	
	/**
	 * The group captures the level number, so for "[ParentChildHierarchyLevel_2]" it returns "2";
	 * PC_LEVEL_NAME_FORMAT builds the same name from a number.
	 */
	public static final Pattern PC_LEVEL_NAME_PATTERN = Pattern.compile("\\[ParentChildHierarchyLevel_(\\d+)\\]$");
	
	/**
	 * Greedy match, so with several quoted segments it runs to the last closing "')".
	 */
	public static final Pattern URI_MEMBERS_ENTITY_PATTERN = Pattern.compile("Members\\('.*'\\)");
	
	public static final String PC_LEVEL_NAME_FORMAT = "ParentChildHierarchyLevel_%d";

	/**
	 * The closing ">" of the opening qs:command tag is written here, so a fragment that ends with
	 * this attribute is already a complete start tag.
	 */
	private static final String XML_NS = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
	/**
	 * Command body goes between this header and QFW_COMMAND_END.
	 */
	public static final String QFW_HEADER_AND_COMMAND = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<qs:command xmlns:qs=\"http://developer.norbevia.com/schemas/qsapi/2/\" " + XML_NS;
	public static final String QFW_COMMAND_END = "</qs:command>";

	/**
	 *  name of the cube attribute that says whether this cube is under fed.
	 */
	public static final String IS_UNDER_FED_CUBE_ATTRIBUTE = "IsUnderFed";
	/**
	 *  value of IS_UNDER_FED_CUBE_ATTRIBUTE that says that the
	 *  cube is "Under fed".
	 */
	public static final String IS_UNDER_FED_CUBE_ATTRIBUTE_TRUE = "T";
	
	public static final String COMPATIBLE_WITH_BI_102_GA_ATTRIBUTE = "CompatibleWithBI10_2GA";
	
	public static final String TM1_SERVER_VERSION = "TM1ServerVersion";
	private TM1Constants() {
		// utility class only contains static variables
	}
}
