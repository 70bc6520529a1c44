package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/***
 * <p>
 * Pull analytic functions with different operand scope out of detail queries
 * 
 * </p>
 */

public class PullOutAnalyticFunctionWithDifferentOperandScopes extends
        RQPTransformation
{

    /**
     * Boolean marker on an analytic function whose standard aggregate operands have a different
     * scope; it is removed once the function is moved.
     */
    public static final String PROP_BOOLEAN_CONTAINS_STD_AGG_OPERANDS_DIFF_SCOPE = "containsStdAggOperandsWithDiffScope";
    
    public PullOutAnalyticFunctionWithDifferentOperandScopes()
    {
        mName = "Pull out analytic functions with different operand scopes.";
        mPassNumbers = new int[] { 82 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
                V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
                };
        // Runs with unlimited iterations so each marked function is moved, including ones reached
        // after an earlier move.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode pNode, PlanningEnvironment pEnv)
    {
        /*
         * An analytic function with different operand scope needs to be pulled
         * out and attached to the projection list of the outer query
         * 
         * Before:
         * 
         * RQPQuery(summary) 
         *  <-- RQPQuery(detail) 
         *   <-- RQPAnalyticFunction 
         *      <-- RQPDataItemSelfRef 
         * 
         * After:
         * 
         * RQPQuery(summary) <-- RQPAnalyticFunction 
         *   <-- RQPQuery(detail) 
         *      <-- RQPDataItemSelfRef
         * 
         */
        RQPDataItem rqpDataItem = (RQPDataItem) pNode
                .getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        RQPQuery rqpQuery = RQPNode.getRQPQuery(pNode);
        RQPQuery outerQuery = rqpQuery.getParentRQPQuery();
        RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
        
        // update the reference to point to the new parent query
        List<IXQEQueryNode> refList = new ArrayList<IXQEQueryNode>();
        // References are collected first and renamed afterwards, so the tree is not changed during
        // the search.
        IXQEQueryNode[] allRefs = rootQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for (IXQEQueryNode r : allRefs)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)r;
            if (dataItemRef.isReferenceTo(rqpDataItem))
                refList.add(r);
        }
        
        for(IXQEQueryNode ref :  refList)
        {
            ((RQPDataItemRef)ref).setQueryName(outerQuery.getName());
        }
        
        // remove a data item of the same name from the outer query
        RQPDataItem matchingDI = outerQuery.getRQPDataItemByName(rqpDataItem.getName());
        // An item of the same name in the outer query is detached so the moved item does not clash
        // with it.
        if (matchingDI != null)
           matchingDI.detach();
        
        // attach the analytic function to the outer query's projection list
        RQPProjectionList projList = outerQuery.getProjectionList();
        // The whole data item holding the function moves, not only the function node.
        rqpDataItem.move(projList);
        
        // remove the property from the node
        pNode.removeProperty(PROP_BOOLEAN_CONTAINS_STD_AGG_OPERANDS_DIFF_SCOPE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pEnv)
    {
        if (!super.passesNodeCondition(pNode, pEnv))
            return false;
        /*
         * analytic function with different operand scopes can only appear in a
         * detail query
         */
        Boolean prop = pNode.getBooleanPropertyValue(PROP_BOOLEAN_CONTAINS_STD_AGG_OPERANDS_DIFF_SCOPE);
        if (prop != null && prop)
        {
            // only pull out into a parent query that is a subquery for summary filters
            RQPQuery rqpQuery = RQPNode.getRQPQuery(pNode);
            RQPQuery parentQuery = rqpQuery.getParentRQPQuery();
            // A query that is its own parent is the root, so there is no outer query to move into.
            if (!rqpQuery.equals(parentQuery)
                    && parentQuery.isSubqueryForSummaryFilters())
            {
                return true;
            }
        }
        return false;
    }
}
