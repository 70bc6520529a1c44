package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for catching all cases where a within clause with
 * type 'detail summary' is reached.
 */
public class ValidateWithinDetailSummary extends Transformation
{
    /**
     * Only registered for node type 201032 in pass 0; apply always throws, so matching here
     * rejects the whole query.
     */
    public ValidateWithinDetailSummary()
    {
        mName = "Throws if a within detail summary is detected at this point.";
        mPassNumbers = new int[]
        {0};
        mTypes = new int[]
        { V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };
    }

    /**
     * {@inheritDoc}
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Child 1 is assumed to be the within clause; passesNodeCondition has already checked its
        // type, so this cast cannot fail when reached through the engine.
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node.getChild(1);
        String refDataItemName = (String) withinClause.getPropertyValue("refDataItemName");
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        messageContext.add(withinClause);
        // The within clause is passed as message context so the error can be traced back to the
        // clause that caused it.
        XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedUseOfWithinDetailSummary, 
                                            refDataItemName, messageContext);
        throw new XQERuntimeException(message);
    }

    /**
     * Checks if the within clause is of type detail summary.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        if (isWithinDetailV5Summary(node))
        {
            traceNodeCondition(true, "The target V5MemberSummaryFunction is of within detail type.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The target V5MemberSummaryFunction is not of within detail type.", trace);
            return false;
        }
    }
    
    /**
     * Checks if the within clause is of type detail summary.
     * 
     * @param node
     *            - V5MemberSummaryFunction node
     * @return true if the within clause is of type detail summary
     */
    static public boolean isWithinDetailV5Summary(IXQEQueryNode node)
    {
        // The type check runs before the cast so nodes whose child 1 is not a within clause (type
        // 201039) are rejected instead of throwing ClassCastException.
        if (node.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)
        {
            V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node.getChild(1);
            // Within clause type 1 is the only value treated as detail summary; any other type
            // returns false.
            if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
            {
                return true;
            }
        }
        return false;
    }
}
