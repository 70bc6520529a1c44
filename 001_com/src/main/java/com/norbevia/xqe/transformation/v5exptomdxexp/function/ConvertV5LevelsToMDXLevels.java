/*
 * Rewrites a V5 Levels function node into an MDX Levels node in pass 3 when it is called with a
 * hierarchy and a numeric argument. passesNodeCondition checks the arguments and traces the
 * result. apply replaces the V5 node in its parent with a newly created MDX Levels node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

public final class ConvertV5LevelsToMDXLevels 
extends AbstractV5ToCogMDXTransformation 
{
    public ConvertV5LevelsToMDXLevels()
    {
        mName = "Convert the V5 Levels function by the MDX Levels function."; //$NON-NLS-1$

        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN };
    }

    @Override
    public void apply(
    	IXQEQueryNode node, 
    	PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
            
        IXQEQueryNode mdxNode = factory.createNode(OLAPNodeTypeEnum.MDX_LEVELS);
                                
        // The replacement happens in place, so the MDX node takes the V5 node's position under the
        // same parent.
        node.getParent().exchangeChildNode(node, mdxNode, true);
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        boolean status = false;

        // The count is checked first, so a call with one or three arguments fails before either
        // argument is examined. The first argument must then be a hierarchy expression, and the
        // second anything the utility accepts as coercible to a numeric value.
        if (node.getNumberChildren() == 2 &&  
        	node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY) &&
        	V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))
        {
        	status = true;

            traceNodeCondition(status, 
            	"The V5 Level expression has hierarchy and numeric value expression.", trace);
        }
        else
        {
            traceNodeCondition(status, 
            	"The V5 Level expression doesn't have rigth number of arguments or one or both arguments are not of the rigth expression types.", trace);
        }

        return status;
    }
}
