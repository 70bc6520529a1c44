/*
 * Integer type ids for MA query nodes, plus a lookup from node name to id. Each id is
 * MA_NODE_START plus a fixed offset, so the node ids run from 1101012 to 1101030. The map is
 * filled once when the class loads and is only read afterwards.
 */
package com.norbevia.xqe.ast.ma;

/**
 *  Set Abstract Query Types definitions
 * 
 */

public abstract class MANodeTypeEnum 
{
    public static final int MA_NODE_START	            = 1101011;
    public static final int MA_ABSTRACT_NODE            = MA_NODE_START + 1;
    public static final int MA_REQUEST                  = MA_NODE_START + 2;
    public static final int MA_QUERY                    = MA_NODE_START + 3;
    /**
     * An alias, not a new id: it shares MA_QUERY's value, 1101014, so the two cannot be told apart
     * by number.
     */
    public static final int MA_SIMPLE_NODE			    = MA_QUERY;
    public static final int MA_METADATA_QUERY           = MA_NODE_START + 4;
    public static final int MA_FUNCTIONS_QUERY          = MA_NODE_START + 5;
    public static final int MA_BLOCK_CONSTRAINT			= MA_NODE_START + 6;
    public static final int MA_ACTIONS_QUERY			= MA_NODE_START + 7;
    public static final int MA_COLLECTION				= MA_NODE_START + 8;
    public static final int MA_PROPERTY                 = MA_NODE_START + 9;
    public static final int MA_CONSTRAINT               = MA_NODE_START + 10;
    public static final int MA_FDS_CONSTRAINT           = MA_NODE_START + 11;
    public static final int MA_QUERY_HINT				= MA_NODE_START + 12;
    public static final int MA_GLOBAL_PROPERTY 			= MA_NODE_START + 13;    
    public static final int MA_INTERNAL_PROPERTY 		= MA_NODE_START + 14;
    public static final int MA_PLAIN_PROPERTY    		= MA_NODE_START + 15;
    public static final int MA_TNODE_RESTRICTION        = MA_NODE_START + 16;
    /**
     * Example: 1101011 + 17 = 1101028.
     */
    public static final int MA_START_AT					= MA_NODE_START + 17;
    public static final int MA_MUN_QUERY		 	   	= MA_NODE_START + 18;
    public static final int MA_MUN_VALIDATION_QUERY		= MA_NODE_START + 19;
    
    
   	/**
   	 * Sixteen names are mapped; MA_ABSTRACT_NODE, MA_QUERY, MA_SIMPLE_NODE and
   	 * MA_TNODE_RESTRICTION have no entry.
   	 */
   	private static final java.util.HashMap<String, Integer> NAME_TO_TYPE_MAP = 
   													new java.util.HashMap<String, Integer>();
   	static
	{
		NAME_TO_TYPE_MAP.put("MARequest", MA_REQUEST);
	    NAME_TO_TYPE_MAP.put("MAMetadataQuery", MA_METADATA_QUERY);
		NAME_TO_TYPE_MAP.put("MAFunctionsQuery", MA_FUNCTIONS_QUERY);
		
		NAME_TO_TYPE_MAP.put("MAActionsQuery", MA_ACTIONS_QUERY);
		NAME_TO_TYPE_MAP.put("MABlockConstraint", MA_BLOCK_CONSTRAINT);
		NAME_TO_TYPE_MAP.put("MACollection", MA_COLLECTION);
		NAME_TO_TYPE_MAP.put("MAProperty", MA_PROPERTY);
		NAME_TO_TYPE_MAP.put("MAConstraint", MA_CONSTRAINT);
		NAME_TO_TYPE_MAP.put("MAFDSConstraint", MA_FDS_CONSTRAINT);
		NAME_TO_TYPE_MAP.put("MAQueryHint", MA_QUERY_HINT);

		NAME_TO_TYPE_MAP.put("MAInternalProperty", MA_INTERNAL_PROPERTY);
		NAME_TO_TYPE_MAP.put("MAGlobalProperty", MA_GLOBAL_PROPERTY);
		NAME_TO_TYPE_MAP.put("MAPlainProperty", MA_PLAIN_PROPERTY);
		
		NAME_TO_TYPE_MAP.put("MAStartAt", MA_START_AT);
		NAME_TO_TYPE_MAP.put("MAMunQuery", MA_MUN_QUERY);
		NAME_TO_TYPE_MAP.put("MAMunValidationQuery", MA_MUN_VALIDATION_QUERY);
	}

	public static Integer getTypeByName(String pName)
	{
		// Keys must match exactly, so an unknown name, a case variant such as "mastartat", or null
		// returns null.
		return NAME_TO_TYPE_MAP.get(pName);
	}
}
