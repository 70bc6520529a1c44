package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

// This class detects a query with summary filters with for clauses that have
// a "level" keyword so that a warning message can be generated.
// It runs only during the initial iteration of the planning transformations.
public class DetectSummaryFilterWithForClauseAndLevel extends Transformation {
	
	public DetectSummaryFilterWithForClauseAndLevel() {
        super();
        mName = "Issue warning for summary filter with for clause and level.";
        mPassNumbers = new int[] {7};
        mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
        // Applies only on the first planning iteration, so the warning is issued once per filter.
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	
    	// Generate warning message and write to response message.
    	// The summary filter is identified by its position relative to the
    	// first summary filter of the query.
    	V5Query v5Query = (V5Query) (node.getParent());
		IXQEQueryNode firstSummaryFilter = v5Query.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTER);
		int posOfFirst = v5Query.getPositionOfChild(firstSummaryFilter);
		ResponseMessage responseMsg = new ResponseMessage(
	           1,
	           ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
	           XQEMessageKeys.WRN_IgnoreScopeLevelOfSummaryFilter,
	           v5Query.getV5QueryName(),
	           Integer.valueOf(v5Query.getPositionOfChild(node) - posOfFirst + 1).toString());
	
	    environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
	    
    	// Set flag for use in apply methods of special case logic for
    	// transforming summary filters with level.
	    node.setPropertyValue(PROP_IGNORE_LEVEL, true);
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Delegates to the node condition, not the query condition, of the base class.
        if (!super.passesNodeCondition(node, environment)) {
        	traceNodeCondition(false, "The RQPDataItem node is not under a RQP query", trace);
        	return false;
        }
        
        // This transformation only applies if there is a level
        if (null == node.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL)) {
        	return false;
        }
        
        IXQEQueryNode aggrsInExpr[] = ExpressionAnalyzer.getAggregateNodes(node);
        for (int i = 0; i < aggrsInExpr.length; ++i) {
        	// Only outermost standard aggregates count; an aggregate nested in another standard
        	// aggregate is skipped even if it has a for clause.
        	if ((null == aggrsInExpr[i].getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)) && 
        			ExpressionAnalyzer.isStandardAggregate(aggrsInExpr[i])) {
        		// We have a regular standard aggregate: does it have a for clause?
        		if (null != ((V5AggregateFunction)aggrsInExpr[i]).getForClause()) {
        			return true;
        		}
        	}
        }
        
        return false;
    }
    
    public final static String PROP_IGNORE_LEVEL = "ignoreLevel";
}
