/*
 * Accepts a query block only when it is named, has no reusable query and no derived column list,
 * sits directly under a project, group-by or filter, and has as its first child a project whose
 * output list holds only SQLFID or SQLLITERAL nodes. The result of every check is traced before it
 * is returned. When the check passes, apply extracts the block node so its contents join the
 * enclosing query. apply checks nothing itself, so it relies on passesQueryCondition having
 * accepted the node first.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * 
 * Removes a named query block whose project only selects columns or native SQL,
 * so that its contents become part of the enclosing query.
 *
 */
public final class FlattenQuery extends RQETransformation
{

    /**
     * Registers the rule for pass 6 only and for SQLQUERYBLOCK nodes only, so the cast in
     * passesQueryCondition always receives a query block.
     */
    public FlattenQuery()
    {
        mName  = "Flatten simple query.";
        mPassNumbers = new int[]{ 6 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {                                      	
        // No condition is re-checked here; calling this on a block that failed
        // passesQueryCondition would still extract it.
        node.extract();
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node,
                                        IPlanningEnvironment environment)
    {                
        XQETrace trace = environment.getTrace();
        boolean status = true;
        // get immediate parent of query node
        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        // getType is called on parent once the first three tests pass, so a named block with no
        // reusable query and no derived columns must have a parent.
        IXQEQueryNode parent = qBlock.getParent();
        
        //  We only want to detect the simple case
        if (qBlock.getName() != null
        	&& qBlock.getReusableQuery() == null
        	&& qBlock.getDerivedColumnList() == null
            &&  (parent.getType() == SQLNodeTypeEnum.SQLPROJECT
                    || parent.getType() == SQLNodeTypeEnum.SQLGROUPBY
                    || parent.getType() == SQLNodeTypeEnum.SQLFILTER) )
        {
        	// Only child 0 is inspected, so a block whose first child is a filter is rejected even
        	// if a project lies below that filter.
        	IXQEQueryNode child = node.getChild(0);
		   
		   if(child.getType() == SQLNodeTypeEnum.SQLPROJECT)
		   {              
             SQLValueList vList =
                        ((SQLProject)child).getOutputList();
             IXQEQueryNode[] children = vList.getChildren();
             for (IXQEQueryNode eNode : children)
             {
                // The first output entry that is neither SQLFID nor SQLLITERAL, such as an
                // arithmetic expression, ends the scan with false; an empty output list leaves
                // status true.
                if (eNode.getType() != SQLNodeTypeEnum.SQLFID &&
                    eNode.getType() != SQLNodeTypeEnum.SQLLITERAL)
                {
                    status = false;
                    break;
                }
             }    // for - all children                                          
          }                    
          else
          {
          	status = false;
          }
       }
       else
       {
           status = false;
       }

       if (status)
       {
           traceQueryCondition(status, "Query can be flattened.", trace);
       }
       else
       {
           traceQueryCondition(status, "Query cannot be flattened.", trace);
       }
       return status;
    }

}
