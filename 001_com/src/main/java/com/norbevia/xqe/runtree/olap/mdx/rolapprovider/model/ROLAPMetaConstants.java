/*
 * Shared string and integer codes for the metadata model: category values, cube model and virtual
 * cube tag names, the numeric enumerations for dimension, hierarchy, level, member tree operation
 * and member types, and member property names.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaConstants {

	// Category attribute values
	public static final String DIM_CATEGORY_PUBLIC = "public"; //$NON-NLS-1$
	public static final String DIM_CATEGORY_PRIVATE = "private"; //$NON-NLS-1$

	// Cube model name attribute
	public static final String COMMON_CUBE_MODEL_NAME = "Common"; //$NON-NLS-1$

	// Virtual cube definition tags and attributes
	public static final String VIRTUAL_CUBES = "virtualCubes"; //$NON-NLS-1$
	public static final String VIRTUAL_CUBE_MODELS_NAME = "name"; //$NON-NLS-1$
	public static final String VIRTUAL_CUBE_MODELS_DATASOURCE = "virtualCube"; //$NON-NLS-1$

	// V5 Olap Model enumerations
	// Dimension Types
	public static final int DIMENSION_TYPE_REGULAR = 0;
	public static final int DIMENSION_TYPE_TIME = 1;
	public static final int DIMENSION_TYPE_MEASURES = 2;

	// Hierarchy Type
	public static final int HIERARCHYTYPE_BALANCED = 1;
	/**
	 * Hierarchy type codes 1, 2 and 4 and deployment codes 16 and 32 are distinct single bits, so
	 * a type and a deployment fit in one int; balanced with recursive, for example, is 1 | 32 =
	 * 33.
	 */
	public static final int HIERARCHYTYPE_RAGGED = 2;
	public static final int HIERARCHYTYPE_UNBALANCED = 4;

	// Hierarchy Deployment
	public static final int HIERARCHYDEPLOYMENT_STANDARD = 16;
	public static final int HIERARCHYDEPLOYMENT_RECURSIVE = 32;

	// Level values
	public static final int LEVEL_UNKNOWN = 0;
	/**
	 * Level codes are plain sequential values, not bits: 0 and 1 are unknown and regular, 2 is
	 * generic time, and 3 through 17 name the time granularities.
	 */
	public static final int LEVEL_REGULAR = 1;
	public static final int LEVEL_TIME = 2;
	public static final int LEVEL_TIME_UNDEFINED = 3;
	public static final int LEVEL_TIME_YEARS = 4;
	public static final int LEVEL_TIME_HALF_YEARS = 5;
	public static final int LEVEL_TIME_QUARTERS = 6;
	public static final int LEVEL_TIME_MONTHS = 7;
	public static final int LEVEL_TIME_WEEKS = 8;
	public static final int LEVEL_TIME_DAYS = 9;
	public static final int LEVEL_TIME_HOURS = 10;
	public static final int LEVEL_TIME_MINUTES = 11;
	public static final int LEVEL_TIME_SECONDS = 12;
	public static final int LEVEL_TIME_PERIODS = 13;
	public static final int LEVEL_TIME_SEASONS = 14;
	public static final int LEVEL_TIME_HOLIDAYS = 15;
	public static final int LEVEL_TIME_SEMESTERS = 16;
	public static final int LEVEL_TIME_TRIMESTERS = 17;

	// Member tree operations
	public static final int MDTREEOP_CHILDREN = 1;
	/**
	 * Each tree operation is a single bit from 1 to 512, so several fit in one mask; children with
	 * self is 1 | 8 = 9.
	 */
	public static final int MDTREEOP_SIBLINGS = 2;
	public static final int MDTREEOP_PARENT = 4;
	public static final int MDTREEOP_SELF = 8;
	public static final int MDTREEOP_DESCENDANTS = 16;
	public static final int MDTREEOP_ANCESTORS = 32;
	/**
	 * Leaf descendants takes 512, the highest bit, though it is listed before 64, 128 and 256.
	 */
	public static final int MDTREEOP_LEAF_DESCENDANTS = 512;
	public static final int MDTREEOP_LEVEL_MEMBERS = 64;
	public static final int MDTREEOP_HIERARCHY_MEMBERS = 128;
	public static final int MDTREEOP_HIERARCHY_ALLMEMBER_CHILDREN = 256;

	// Member Type
	public static final int MDMEMBER_TYPE_REGULAR = 1;
	public static final int MDMEMBER_TYPE_ALL = 2;
	public static final int MDMEMBER_TYPE_MEASURE = 3;
	public static final int MDMEMBER_TYPE_FORMULA = 4;

	/**
	 * Unknown member type is 0, outside the 1 to 4 range of the named types.
	 */
	public static final int MDMEMBER_TYPE_UNKNOWN = 0;

	// Member Properties

	public static final String MEMBER_PROPERTY_PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME"; //$NON-NLS-1$
	public static final String MEMBER_PROPERTY_PARENT_LEVEL = "PARENT_LEVEL"; //$NON-NLS-1$
	public static final String MEMBER_PROPERTY_PARENT_COUNT = "PARENT_COUNT"; //$NON-NLS-1$
	public static final String MEMBER_PROPERTY_CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY"; //$NON-NLS-1$
	public static final String MEMBER_PROPERTY_AGGREGATION_FUNCTION_NULL = "AGGREGATION_FUNCTION_NULL"; //$NON-NLS-1$
}
