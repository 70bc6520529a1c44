package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Replaces a summary function whose set is a crossjoin
 * with a member, using the parent class logic.
 */
public final class ReplaceSummaryOfCrossjoinFunctionWithMember
extends AbstractReplaceSummaryWithMember 
{
    /**
     *Constructor of this class.
     *It sets the name of this transformation, and the node type
     *the transformation is looking for.
     */
    public ReplaceSummaryOfCrossjoinFunctionWithMember ()
    {
        super();
        mName   = "Replace Summary Of Crossjoin Function With Member.";
        mPassNumbers = new int[] { 41 };
        // summary function nodes
        mTypes  = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };        
    }

    
    /**
     * Call the replaceSummaryOfCrossjoin method defines in the parent 
     * class to apply the current transformation
     * on the MDXSummaryFunction node.
     * 
     * @param targetNode The MDXSummaryFunction node to apply the transformation on.
     * @param env The current planning environment, where the transformation looks 
     * for information or store changes.
     */
    public void apply (IXQEQueryNode targetNode, PlanningEnvironment env)
    {
        MDXSummaryFunction summaryFn = (MDXSummaryFunction)targetNode;
        replaceSummaryOfCrossjoin(summaryFn, env);
    }

    /**
     * Identify if the summaryFn node 
     * has conditions to have the current transformation applied or not.
     * 
     * @param summaryFn  the current node
     * @param env               the current environment
     * @return true if the first child of the summary function is a
     * MDXCrossjoin node and the query condition of the parent class holds.
     */
    public boolean passesQueryCondition (IXQEQueryNode summaryFn, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        // 1030: crossjoin node
        if (summaryFn.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
            // If the child of the summaryFn node is a cross join node, we further
            // check the nodes in there.
            return queryCondition((MDXSummaryFunction)summaryFn,env, false);
        }        
        traceQueryCondition(false,"The summary set is not an MDXCrossjoin node",trace);
        return false;
    }

    /**
     * This method is responsible for ensuring that our query passes 
     * the condition set: the set of the summary function must be a
     * crossjoin node and the node condition of the parent class must hold.
     * 
     * @param summaryFn  the current node
     * @param env               the current environment
     * @return true if the condition is satisfied and false otherwise.
     */
    public boolean passesNodeCondition (IXQEQueryNode summaryFn, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        MDXSummaryFunction summaryFunction = (MDXSummaryFunction)summaryFn;
        StringBuilder msgStr = new StringBuilder();
        boolean status = false;

        String s1 = "The summary set is";
        String s2 = " a MDXCrossjoin node.";

        if (summaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
            // If the child of the summaryFn node is a cross join node, we further
            // check the nodes in there.
            msgStr.append(s1); msgStr.append(s2);

            // The parent condition receives the message builder so it can add its own reason
            // before the single trace call below.
            status = nodeCondition(summaryFunction, msgStr, false);
        } else {
            // Builds "The summary set is not a MDXCrossjoin node."; the spacing relies on s2
            // starting with a blank.
            msgStr.append(s1); msgStr.append(" "); msgStr.append("not"); msgStr.append(s2);
            status = false;
        }

        traceNodeCondition(status,msgStr.toString(),trace);
        return status;
    }
    
}
