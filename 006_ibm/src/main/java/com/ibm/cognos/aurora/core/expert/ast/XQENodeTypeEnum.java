/*
 * Assigns integer codes to query node types: DAMQUERYNODE is 0, test types take 1 to 999, and each
 * later family gets its own contiguous block laid end to end from 1000 upward. getNodeTypeName
 * maps a code back to a name, which here exists only for DAMQUERYNODE.
 */
package com.ibm.cognos.aurora.core.expert.ast;

public final class XQENodeTypeEnum
{
    /**
     * The class holds only static constants and a static helper, so the private constructor keeps
     * it from being instantiated.
     */
    private XQENodeTypeEnum()
    {}
    
    // size of each node type range
    public static final int XQE_NODE_RANGE_SIZE = 100000;

    /**
     * Equals TEST_NODE_END minus TEST_NODE_START: 999 - 1 = 998.
     */
    public static final int XQE_TEST_NODE_RANGE_SIZE = 998;
    
    /**
     * Lies below every defined code, so it can never collide with a range.
     */
    public static final int NODE_TYPE_UNKNOWN       = -1;
    public static final int DAMQUERYNODE            = 0;     // template for "QueryNode"
    public static final int TEST_NODE_START         = 1;      
    public static final int TEST_NODE_END           = 999;
    public static final int OLAP_NODE_START         = 1000;
    /**
     * Each family starts one past the previous end and ends XQE_NODE_RANGE_SIZE later, so ranges
     * never overlap: OLAP runs 1000 to 101000, V5 query 101001 to 201001, and MA ends at 1201011.
     */
    public static final int OLAP_NODE_END           = OLAP_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int V5_QUERY_NODE_START     = OLAP_NODE_END+1;         
    public static final int V5_QUERY_NODE_END       = V5_QUERY_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int V5EXP_NODE_START        = V5_QUERY_NODE_END + 1;
    public static final int V5EXP_NODE_END          = V5EXP_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int SQL_NODE_START          = V5EXP_NODE_END+1;
    public static final int SQL_NODE_END            = SQL_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int RSAPI_NODE_START        = SQL_NODE_END +1; 
    public static final int RSAPI_NODE_END          = RSAPI_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int RUNTREE_NODE_START      = RSAPI_NODE_END + 1;
    public static final int RUNTREE_NODE_END        = RUNTREE_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int LOCAL_PROCESSING_NODE_START = RUNTREE_NODE_END +1;
    public static final int LOCAL_PROCESSING_NODE_END   = LOCAL_PROCESSING_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int MDX_NODE_START          = LOCAL_PROCESSING_NODE_END +1;
    public static final int MDX_NODE_END            = MDX_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int RQP_NODE_START          = MDX_NODE_END +1;
    public static final int RQP_NODE_END            = RQP_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int QEP_NODE_START          = RQP_NODE_END +1;
    public static final int QEP_NODE_END            = QEP_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int MX_NODE_START           = QEP_NODE_END +1;
    public static final int MX_NODE_END             = MX_NODE_START + XQE_NODE_RANGE_SIZE;
    public static final int MA_NODE_START           = MX_NODE_END  +1;
    public static final int MA_NODE_END             = MA_NODE_START + XQE_NODE_RANGE_SIZE;
    
   
    /**
     * Matches the thirteen START/END pairs above, counting the test range through MA.
     */
    public static final int RANGE_NUMBERS = 13;
    
    /**
     * Gets the name of a node type.
     * 
     * @param type    The node type
     * @return        The name of the type, or null if it is not known here
     */
    public static String getNodeTypeName(final int type)
    {
      String name = null;
      
      // Only DAMQUERYNODE gets a name; every other code, including NODE_TYPE_UNKNOWN, returns
      // null.
      if (type == DAMQUERYNODE)  name = new String("XQEQueryNode");
      
      return name;
    }

}
