package com.norbevia.xqe.ast.v5Exp;

/**
 * Names of the V5 member, level and measure property keywords.
 */
public class V5Keyword
{
   // Caption for cube members, or level or measure captions
   public static final String V5_MEMBER_CAPTION = "_memberCaption";

   // Business key for cube members
   public static final String V5_BUSINESS_KEY = "_businessKey";

   /**
    * Business key made up of several parts for cube members.
    */
   public static final String V5_MULTIPART_BUSINESS_KEY = "_multiPartBusinessKey";

   /**
    * Description for cube members.
    */
   public static final String V5_MEMBER_DESCRIPTION = "_memberDescription";
   
   // Unique name for cube members.
   public static final String V5_MEMBER_UNIQUENAME = "_memberUniqueName";

   // Unique name for cube Levels.
   public static final String V5_LEVEL_UNIQUENAME = "_levelUniqueName";

   // Level number for cube members.
   public static final String V5_LEVEL_NUMBER = "_levelNumber";

   // Parent unique name for cube members.
   public static final String V5_PARENT_UNIQUE_NAME = "_parentUniqueName";

   // Parent level number for cube members. 
   public static final String V5_PARENT_LEVEL_NUMBER = "_parentLevelNumber";

   // Unique name of a dimension.
   public static final String V5_DIMENSION_UNIQUE_NAME = "_dimensionUniqueName";

   // Unique name of a hierarchy.
   public static final String V5_HIERARCHY_UNIQUE_NAME = "_hierarchyUniqueName";

   // Level label (name displayed in user interface).
   public static final String V5_LEVEL_LABEL = "_levelLabel";

   /**
    * Model identifier of a query item.
    */
   public static final String V5_QUERY_ITEM_MODEL_ID = "_queryItemModelID";

   // The currency code for cube measure.
   public static final String V5_CURRENCY_CODE = "_currencyCode";

   // Rollup type for cube measure.
   public static final String V5_MEMBER_ROLLUP_TYPE = "_rollupType";

   // PPDS child mapping for cube members.
   public static final String V5_PPDS_CODE = "_ppdsCode";
   
   // Short name for cube members
   public static final String V5_SHORT_NAME = "_shortName";

   // Long name for cube members
   public static final String V5_LONG_NAME = "_longName";

   // Planning default flag for cube members.
   public static final String V5_PLANNING_DEFAULT = "_planningDefault";
   

}
