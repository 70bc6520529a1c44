package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * Convert references to summary queries into the expression from those summary queries with FOR clauses
 * containing the grouping columns of those summary queries. 
 */
public class RewriteSummariesAsWindowedAggregates extends RQPTransformation 
{
    /*
     * Constructor for the transformation
     */
    public RewriteSummariesAsWindowedAggregates()
    {
        mName = "RewriteSummariesAsWindowedAggregates";
        mPassNumbers = new int[] {97};
        mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEMREF};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }
      
    /*
     * Assuming that the references satisfy the requirements of the application test, get a copy 
     * of the referenced expression and put it in place of the reference. 
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Get ref, then get referenced RQPDataItem, then get underlying expression, then copy.
        RQPDataItemRef rqpDataItemRef = (RQPDataItemRef)node;
        RQPDataItem refRQPDataItem = rqpDataItemRef.getNextReferencedItem();
        IXQEQueryNode refExpr = refRQPDataItem.getExpression();
        // The referenced expression is copied rather than moved, so the summary query keeps its
        // own item.
        IXQEQueryNode refExprClone = environment.getNodeFactory().deepCopyNode(refExpr);
        rqpDataItemRef.exchange(refExprClone);
        
        // Get the summary query we're rewriting and its GroupByList, if there is one.
        RQPSummaryQuery summaryQuery = (RQPSummaryQuery) RQPNode.getRQPQuery(refRQPDataItem);
        // May be null when the summary query has no group by; the FOR clause is then added empty.
        RQPGroupByList groupByList = (RQPGroupByList)summaryQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
        
        // Iterate through the aggregates of the copied expression, adding FOR clauses to those that don't yet have them. 
        IXQEQueryNode[] standardAggregates = refExprClone.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
        // Only aggregates without a FOR clause get one, so existing break scopes are not widened.
        for (int i = 0; i < standardAggregates.length; i++)
        {
            V5AggregateFunction aggregate = (V5AggregateFunction)standardAggregates[i];
            
            if (aggregate.getForClause() == null)
            {
                addForClause(environment, aggregate, groupByList);
            }
        }
    }
    
    /**
     * Add a FOR clause to the given aggregate if it doesn't have one, and add
     * the grouping expressions of the group by list to it.
     * 
     * @param environment - The planning environment.
     * @param aggregate - The expressin that needs either FOR clauses or more entries in them.
     * @param groupByList - The list of columns that should be in the List.
     */
    public static void addForClause( PlanningEnvironment environment, V5AggregateFunction aggregate, RQPGroupByList groupByList )
    {
        V5AggregateBreakClause forClause = aggregate.getForClause();
        
        if ( forClause == null )
        {
            // Node type 201037 is the same break clause type passesNodeCondition looks for under
            // an enclosing aggregate.
            forClause = (V5AggregateBreakClause)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            
            aggregate.addChild(forClause);
        }

        if ( groupByList != null)
        {
            for (int i = 0; i < groupByList.getNumberChildren(); i++)
            {
                // Assumes every child of the group by list is a self reference; the projection's
                // expression is deep copied so each FOR clause owns its own nodes.
                RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)groupByList.getChild(i);
                IXQEQueryNode pbExpr = environment.getNodeFactory().deepCopyNode( selfRef.getRefProjection().getExpression() );
                forClause.addChild(pbExpr);
            }            
        }
    }
    
    /*
     * Check all of the conditions which must be satisfied before we apply the transformation. 
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Get the owning dataItem, which we will use as an anchor for all items in scope.
        XQETrace xqeTrace = environment.getTrace();
        RQPDataItem rqpDataItem = (RQPDataItem)node.getAncestorOfType( RQPNodeTypeEnum.RQPDATAITEM);
        if ( rqpDataItem == null )
        {
            // Fail because we don't have an dataItem ancestor.
            traceNodeCondition(false, "DataItemRef has no dataItem ancestor.", xqeTrace );
            return false;
        }

        // Scope is taken from the enclosing data item, while refQuery below is the query the
        // reference points into.
        RQPQuery lowestLevelSQ = RQPNode.getRQPQuery(rqpDataItem).getLowestLevelSummaryQuery();
        
        RQPDataItemRef rqpDataItemRef = (RQPDataItemRef)node;
        // TODO: Consider moving the rest of this functionality to RQPNode, so that 
        // the other xforms can use it, expanding their coverage where it makes sense.

        // Get the query this dataItemRef is in.
        RQPQuery refQuery = rqpDataItemRef.getQuery();
        
      
            
        Governors govs = refQuery.getGovernors();
        if (govs != null )
        {
            // When the governor asks for GROUP BY instead of PARTITION BY, windowed aggregates
            // must not be produced.
            if (  govs.getWindowFunctionGeneration() == Governors.SQLWindowFunctionGeneration.GROUPBY)
            {
                traceNodeCondition(false, "use group by instead of partition by.", xqeTrace);
                return false;
            }
        }
        
        if (refQuery == lowestLevelSQ)
        {
            // Fail because the dataItemRef reference is in the lowest level summary query.
            traceNodeCondition(false, "The dataItemRef query is the lowest level Summary Query", xqeTrace );
            return false;
        }
        
        // And making sure it's in a footer or select query.
        if (refQuery.getType() != RQPNodeTypeEnum.RQPFOOTERQUERY && refQuery.getType() != RQPNodeTypeEnum.RQPSUMMARYQUERY)
        {
            String failReason = "Not a reference to an item in a footer or summary query.";
            traceNodeCondition(false, failReason, xqeTrace );
            return false;
        }
        
        // Get the query containing the reference.
        RQPQuery parentQuery = RQPNode.getRQPQuery(rqpDataItemRef);
       
        // Both the query holding the reference and the referenced query must allow the rewrite;
        // either flag false blocks it.
        if ( !parentQuery.getCanRewriteAsWindowedAggregates() )
        {
            String failReason = "Some data items in parent query are not in terms of lowest-level summary query.";
            traceNodeCondition(false, failReason, xqeTrace );
            return false;
        }
        
        if ( !refQuery.getCanRewriteAsWindowedAggregates())
        {
            String failReason = "Some aggregates not computed over lowest level summary query.";
            traceNodeCondition(false, failReason, xqeTrace );
            return false;
        }
               
        // A summary query that exists to avoid double counting has to stay a separate query.
        if (refQuery.isSummaryQueryToAvoidDoubleCounting())
        {
            String failReason = "RQPDataItem is referencing summary query to avoid double-counting.";
            traceNodeCondition(false, failReason, xqeTrace );
            return false;
        }
        
        // If the reference is under a standard aggregate, that means the result of the summary query 
        // would already be aggregated. And it does not have break clauses. In this case, we don't want 
        // break clauses that won't match the standard aggregate.
        IXQEQueryNode aggr = rqpDataItemRef.getAncestorOfTypeWithAnchor(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, RQPNodeTypeEnum.RQPDATAITEM);
        if ( aggr != null )
        {
            if (aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null)
            {
                traceNodeCondition( false, "Reference is under a standard aggregate.", xqeTrace );
                return false;
            }
        }
        
        // Success. All conditions met.
        traceNodeCondition(true, "Non-lowest level aggregate will be rewritten as windowed aggregate.", xqeTrace);
        return true;
    }
}
