/*
 * Rewrites a V5 Level function node into an MDX Level node, but only when its one argument is a
 * member expression. passesNodeCondition decides whether the node qualifies and writes the outcome
 * to the trace. apply then puts the new MDX node into the parent in place of the V5 node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5LevelToMDXLevel 
extends AbstractV5ToCogMDXTransformation 
{
    public ConvertV5LevelToMDXLevel()
    {
        mName = "Convert the V5 Level function by the MDX Level function."; //$NON-NLS-1$

        // These two arrays scope the rule to pass 3 and to V5 Level function nodes.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN };
    }

    @Override
    public void apply(
    	IXQEQueryNode node, 
    	PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
            
        IXQEQueryNode mdxNode = factory.createNode(OLAPNodeTypeEnum.MDX_LEVEL);
                                
        node.getParent().exchangeChildNode(node, mdxNode, true);
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        boolean status = false;

        // Exactly one child is required. Zero or two arguments, or a single argument that is not a
        // member expression (a hierarchy, for example), fail the check.
        if (node.getNumberChildren() == 1 && 
        	node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
        {
        	status = true;

            traceNodeCondition(status, 
            	"The V5 Level expression has a single member expression as argument.", trace);
        }
        else
        {
            traceNodeCondition(status, 
            	"The V5 Level expression doesn't have a single argument, or the argument is not a member expression.", trace);
        }

        return status;
    }
}
