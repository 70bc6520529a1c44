package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This optimization transformation normalizes the change of the order among the sort node and 
 * its underneath filter node.
 */
public class NormalizeSQLSort extends PushSQLSort
{
    /**
     * Default constructor.
     */
    public NormalizeSQLSort()
    {
        mName = "Normalize sort node in foreign query block.";
        // The rule runs in pass 7, later than the pass-1 Normalize rules.
        mPassNumbers = new int[] {7};
        mTypes = new int[] {SQLNodeTypeEnum.SQLSORT};
    }

    /**
     * Pulls up sort node before filter and then reuse parent method: PushSQLSort.apply()  
     * @param node Node to be transformed
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, 
                       IPlanningEnvironment environment)
    {
        SQLQueryBlock qBlock =
            (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        IDataSourceCapabilities capabilities = qBlock.getDataSource().getCapabilities();
        
        IXQEQueryNode child = node.getChild(0);
        // When the sort sits directly on a filter, the sort moves below the filter onto the
        // filter's last child, and its key list is reattached as the last child.
        if(child.getType() == SQLNodeTypeEnum.SQLWITH){
            // pull up sort before the filter.
            // leaf node is a filter
            child = child.getChild(child.getNumberChildren()-1);
            // The key list is detached before the sort is extracted, so the filter takes the
            // sort's slot and the key list stays with the sort.
            IXQEQueryNode sortKeyList = node.getChild(1).detach();
            node.extract();
            child.insertParent(node);
            node.addChild(sortKeyList);
        }

        // reuse parent method to pull down sort to SQLSelect node in foreign query block
        applyTransformation(environment, capabilities, node);
    }    

    
    /**
     * Check for all conditions are met to apply the transformation.
	 * 		(1). SQL Sort is contained in a foreign query block. 
	 *      (2). the transformation is not applied before. 
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the transformation would be applied to this node.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) 
    {
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock =
			(SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		
		// The flag is compared by reference with Boolean.TRUE; a separately created true Boolean
		// would not match. The flag is never set in this class.
		boolean status = (node.getPropertyValue("NormalizeSQLSortApplied") != Boolean.TRUE)
		 && qBlock != null && qBlock.isForeign();
		if (status) {
			traceQueryCondition(status, "Sort can be normalized.", trace);
		} else {
			traceQueryCondition(status, "Sort cannot be normalized.", trace);
		}
		return status;
    }
}
