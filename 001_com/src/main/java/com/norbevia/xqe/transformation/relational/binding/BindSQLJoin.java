package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation to bind nodes of type SQLJoin.
 * <p>Note that this transformation only binds the columns of non-cross JOIN nodes
 * whose parent node is of type SELECT or JOIN.</p>  
 */
public class BindSQLJoin extends RQETransformation
{
    /**
     * Default constructor
     */
    public BindSQLJoin()
    {
        // The transformation runs in pass 3 unless a pass number is given.
        this(3);
    }
    
    /**
     * Constructor.
     * 
     * @param passNumber The pass this transformation applies to.
     */
    public BindSQLJoin(int passNumber)
    {
        mName         = "Bind SQLJoin node.";
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers  = new int[]{passNumber};
        mTypes        = new int[]{SQLNodeTypeEnum.SQLJOIN};
    }

    public void apply(
            IXQEQueryNode        node,
            IPlanningEnvironment environment)
    {
        SQLJoin jNode = (SQLJoin)node;
        SQLQueryItemList bindItems = jNode.getQueryItemList();
        // Bound only once, and only for non-cross joins under a 301014 or 301011 parent.
        if (needToBindJoinColumns(node)) 
        {
        	SQLBinderUtil.bindColumns(environment,
        			jNode.getPredicate(),
        			bindItems);
            jNode.setPropertyValue("queryItems", bindItems);
        } 
	       
        // Runs when the join involves an MDX query; the flag set afterwards stops it from
        // repeating.
        if (needToAdjustOlapDataType(node))
        {
        	// Assumes the item list exists; if binding was skipped and it is null, this loop
        	// throws.
        	for (SQLQueryItem queryItem : bindItems)
            {
        		// OLAP metadata-typed columns are turned into VARCHAR so the join predicate
        		// compares plain strings.
        		if (queryItem.getDataType().getSubType() == DataSubType.METADATATYPE)
            	{
            		queryItem.setDataType(DataTypeFactory.getVarcharType());
            	}
            }
        	node.setPropertyValue(OLAP_DATATYPE_ADJUSTED, Boolean.TRUE);                   
        }
	       
        // Set the Left and Right cardinality of the Join as a property
        jNode.setPropertyValue("leftCardinality",
								jNode.getLeftCardinality());
        jNode.setPropertyValue("rightCardinality",
								jNode.getRightCardinality());
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(IXQEQueryNode, IPlanningEnvironment)
     */
    public boolean passesNodeCondition(
            IXQEQueryNode         node,
            IPlanningEnvironment environment)
    {
        XQETrace tracer = environment.getTrace();
        
        // Status is true if node has not been bound
        boolean bindJoinColumnRequired = needToBindJoinColumns(node);
        boolean olapDataTypeChangeRequired = needToAdjustOlapDataType(node);
        boolean status = bindJoinColumnRequired ||
        				 olapDataTypeChangeRequired;
        		
        // If either leftCardinalty or rightCardinality has been set
        // then we'll need to copy it
        status = status || 
        		(((SQLJoin)node).getLeftCardinality()!= null  &&
        		 ((SQLJoin)node).getPropertyValue("leftCardinality") == null);
        
        // Each side is checked on its own, so one missing copy is enough to run the node again.
        status = status || 
                 (((SQLJoin)node).getRightCardinality()!= null  &&
                  ((SQLJoin)node).getPropertyValue("rightCardinality") == null);
	       
        
        if (status)
        {
            traceQueryCondition(status, "Join query block has not been bound.", tracer);
        }
        else
        {
            traceQueryCondition(status, "Join query block has been bound.", tracer);
        }
        return status;
    }
    
    /**
     * Determine if we should continue to process the SQLJoin node
     * @param node
     * @return true if we should process this node
     */
    protected boolean needToBindJoinColumns(IXQEQueryNode node) 
    {
    	SQLJoin jNode = (SQLJoin)node;
    	IXQEQueryNode parent = jNode.getParent();
        return (jNode.getJoinType() != SQLJoin.SubType.CROSS &&
                jNode.getPropertyValue("queryItems") == null &&
                (parent.getType() == SQLNodeTypeEnum.SQLPRODUCT ||
                 parent.getType() == SQLNodeTypeEnum.SQLJOIN));
    }
    
    /**
     * Determine if we should change the column data type that participate in 
     * the join predicate from OLAP DataSubType.METADATATYPE to VARCHAR
     * @param node
     * @return true if we should process this node
     */
    protected boolean needToAdjustOlapDataType(IXQEQueryNode node) 
    {
    	// The presence of the MDX property matters, not its value.
    	return(node.getPropertyValue("involvesMdxQuery") != null &&
    		   node.getPropertyValue(OLAP_DATATYPE_ADJUSTED) == null);
        
    }
    
    
    
    // Property name  to use when detecting if we have already adjusted DataType.
    private final static String OLAP_DATATYPE_ADJUSTED =
    	"OlapDataTypeAdjusted";
}
