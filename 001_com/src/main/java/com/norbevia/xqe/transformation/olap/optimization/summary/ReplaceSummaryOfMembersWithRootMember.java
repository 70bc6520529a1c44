package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 *  ReplaceSummaryOfMembersWithRootMember replaces a summary function
 *  whose set is a members or generate function with the root member,
 *  using the parent class logic.
 */
public final class ReplaceSummaryOfMembersWithRootMember
    extends AbstractReplaceSummaryWithMember
{

    /**
     *Constructor of this class.
     *It sets the name of this transformation, and the node type
     *the transformation is looking for.
     */
    public ReplaceSummaryOfMembersWithRootMember ()
    {
        super();
        mName   = "Replace Summary Of MDXMembers With Root Member.";
        mPassNumbers = new int[] { 41 };
        // summary function nodes
        mTypes  = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };        
    }

    
    /**
     * Call the replaceWithRootMember method defines in the parent 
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
        replaceWithRootMember(summaryFn, env);
    }

    /**
     * Identify if the summaryFn node 
     * has conditions to have the current transformation applied or not.
     * 
     * @param summaryFn  the current node
     * @param env               the current environment
     * @return true if the first child of the summary function is a
     * MDXMembers or MDXGenerate node and the query condition of the
     * parent class holds.
     */
    public boolean passesQueryCondition (IXQEQueryNode summaryFn, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // 1040 / 1057: members / generate nodes
        if ((summaryFn.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS) ||
            (summaryFn.getChild(0).getType() == OLAPNodeTypeEnum.MDX_GENERATE)) {
            // If the child of the summaryFn node is a members or generate node,
            // we further check the nodes in there.
            return queryCondition((MDXSummaryFunction)summaryFn,env, false);
        }        
        traceQueryCondition(false,"The summary set is not an MDXMembers or an MDXGenerate node",trace);
        return false;
    }

    /**
     * This method is responsible for ensuring that our query passes 
     * the condition set: the set of the summary function must be a
     * members or generate node and the node condition of the parent
     * class must hold.
     * 
     * @param summaryFn  the current node
     * @param env        the current environment
     * @return true if the condition is satisfied and false otherwise.
     */
    public boolean passesNodeCondition (IXQEQueryNode summaryFn, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        MDXSummaryFunction summaryFunction = (MDXSummaryFunction)summaryFn;
        StringBuilder msgStr = new StringBuilder();
        boolean status = false;

        String s1 = "The summary set is";
        String sEither = " either";
        String sNeither = " neither";
        // Unlike the descendants variant, s2 starts with a blank, so the messages read "either a
        // MDXMembers...".
        String s2 = " a MDXMembers or a MDXGenerate node.";

        if ((summaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS) ||
            (summaryFunction.getChild(0).getType() == OLAPNodeTypeEnum.MDX_GENERATE)) {
            // If the child of the summaryFn node is a members or generate node,
            // we further check the nodes in there.
            msgStr.append(s1); msgStr.append(sEither); msgStr.append(s2);

            // The parent class decides the final status and may extend the message before it is
            // traced.
            status = nodeCondition(summaryFunction, msgStr, false);
        } else {
            msgStr.append(s1); msgStr.append(sNeither); msgStr.append(s2);
            status = false;
        }

        traceNodeCondition(status,msgStr.toString(),trace);
        return status;
    }

}
