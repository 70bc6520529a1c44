package com.norbevia.xqe.ast;

/**
 * This file sets up the enumeration of node types for XQE.
 *      
 * Each group of node types is assigned its own range of numbers, defined
 * below by a start and an end constant.
 */
public final class XQENodeTypeEnum 
{
	/**
	 * Each range spans START to START+RANGE_SIZE inclusive, so it holds 100001 values. For
	 * example, OLAP runs 1000 to 101000, and the next range starts at 101001.
	 */
	public final static int XQE_NODE_RANGE_SIZE = 100000;
	public final static int XQE_TEST_NODE_RANGE_SIZE = 998;
	
	public static final int NODE_TYPE_UNKNOWN = -1;
	
	public static final int	DAMQUERYNODE = 0;

	public final static int TEST_NODE_START = DAMQUERYNODE+1; //1    
	/**
	 * The test range is 1 to 999, which leaves 1000 as the first OLAP type.
	 */
	public final static int TEST_NODE_END = TEST_NODE_START+XQE_TEST_NODE_RANGE_SIZE; //999
	
	public final static int OLAP_NODE_START = TEST_NODE_END+1; //1000
	public final static int OLAP_NODE_END = OLAP_NODE_START+XQE_NODE_RANGE_SIZE; //101000

	public final static int V5_QUERY_NODE_START = OLAP_NODE_END+1; //101001
	public final static int V5_QUERY_NODE_END = V5_QUERY_NODE_START+XQE_NODE_RANGE_SIZE; //201001
	
	public final static int V5EXP_NODE_START = V5_QUERY_NODE_END+1; //201002
	public final static int V5EXP_NODE_END = V5EXP_NODE_START+XQE_NODE_RANGE_SIZE; //301002

	public final static int SQL_NODE_START = V5EXP_NODE_END+1; //301003
	public final static int SQL_NODE_END = SQL_NODE_START+XQE_NODE_RANGE_SIZE; //401003
	
	public final static int RSAPI_NODE_START = SQL_NODE_END+1; //401004
	public final static int RSAPI_NODE_END = RSAPI_NODE_START+XQE_NODE_RANGE_SIZE; //501004

	public final static int RUNTREE_NODE_START = RSAPI_NODE_END+1;//501005
	public final static int RUNTREE_NODE_END = RUNTREE_NODE_START + XQE_NODE_RANGE_SIZE;//601005

    public final static int LOCAL_PROCESSING_NODE_START =  RUNTREE_NODE_END + 1;//601006
    public final static int LOCAL_PROCESSING_NODE_END =  LOCAL_PROCESSING_NODE_START + XQE_NODE_RANGE_SIZE;//701006
    
	public final static int MDX_NODE_START =  LOCAL_PROCESSING_NODE_END + 1;//701007
	public final static int MDX_NODE_END = MDX_NODE_START + XQE_NODE_RANGE_SIZE;//801007
	
	public final static int RQP_NODE_START =  MDX_NODE_END + 1;//801008
	public final static int RQP_NODE_END = RQP_NODE_START + XQE_NODE_RANGE_SIZE;//901008
	
	public final static int QEP_NODE_START =  RQP_NODE_END + 1;//901009
	public final static int QEP_NODE_END = QEP_NODE_START + XQE_NODE_RANGE_SIZE;//1001009
	
	// MetaExtract nodes
	public final static int MX_NODE_START = QEP_NODE_END + 1; //1001010
	public final static int MX_NODE_END = MX_NODE_START + XQE_NODE_RANGE_SIZE; //1101010
  
	// Meta Automates nodes
	public final static int MA_NODE_START = MX_NODE_END + 1; //1101011
	public final static int MA_NODE_END = MA_NODE_START + XQE_NODE_RANGE_SIZE; //1201011

	/**
	 * Adding a range after MA needs this moved to the new END, and RANGE_NUMBERS raised.
	 */
	public final static int LAST_NODE_END = MA_NODE_END; //1201011 

	// Number of node ranges defined above.
           
	public final static int RANGE_NUMBERS = 13 ;
	
    /**
     * This method returns the string name of the specified node type.
     * 
     * @param theNodeType   Enum of node type to get the name for.
     * @return   The node type name, or null if the type is not known.
     */
	public static String getNodeTypeName (int theNodeType)
	{
		String retVal = null;

		//
		// Get the name of the provided node type.
		//
		switch (theNodeType)
		{
	    	// Only type 0 has a name here; every other type, including -1, returns null.
	    	case DAMQUERYNODE:
	    		retVal = new String ("XQEQueryNode");  //$NON-NLS-1$
	    		break;
	    		
	    	default:
	    		break;

		}
		
        return (retVal);
    }
    
    
    // do not change private constructor
    private XQENodeTypeEnum() {}
}
