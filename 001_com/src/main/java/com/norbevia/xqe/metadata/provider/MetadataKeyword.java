/*
 * String keys for member, level, dimension and hierarchy attributes, plus keys for depth and
 * result paging.
 */
package com.norbevia.xqe.metadata.provider;

/**
 * constants for keyword prefix
 */
public final class MetadataKeyword
{
	/**
	 * A private constructor and a final class leave only the static constants.
	 */
	private MetadataKeyword()
	{}
	
	public static final String META_MEMBER = "member";
	public static final String META_MEMBER_CAPTION = "memberCaption";
	/**
	 * Unlike its neighbours, this value has no member prefix.
	 */
	public static final String META_MEMBER_DESCRIPTION = "description";
	public static final String META_MEMBER_UNIQUENAME = "memberUniqueName";
	public static final String META_LEVEL_UNIQUENAME = "levelUniqueName";
	public static final String META_LEVEL_LABEL = "levelLabel";
	public static final String META_LEVEL_NUMBER = "levelNumber";
	public static final String META_PARENT_UNIQUE_NAME = "parentUniqueName";
	public static final String META_DIMENSION_UNIQUE_NAME = "dimensionUniqueName";
	public static final String META_HIERARCHY_UNIQUE_NAME = "hierarchyUniqueName";
	public static final String META_TREEOP = "TreeOp";
	public static final String META_PPDS_CODE = "PPDS_CODE";
	public static final String META_BUSINESS_KEY = "businessKey";
	public static final String META_IS_SUPPRESSED = "Is_Suppressed";
	public static final String META_SUPPRESSED_PARENT_CODE = "Suppressed_Parent_Code";
	/**
	 * These names differ from their values: SCOPE holds "Depth", FROM holds "ResultStart" and SIZE
	 * holds "ResultCount", so search by value when tracing a key.
	 */
	public static final String SCOPE = "Depth";
	public static final String FROM = "ResultStart";
	public static final String SIZE = "ResultCount";
}
