/*
 * Replaces a function node whose operand is a null node with a newly created null node. The
 * transformation targets MDX_NULL nodes themselves. passesNodeCondition therefore looks one level
 * up to check that the parent is one of the applicable function types. apply then swaps that
 * parent, within the grandparent, for the new null. The pass is fixed at 41 in the constructor
 * instead of coming from shared pass numbers.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class transforms a static MDX function call on a Null value operand
 * into a Null value operand. 
 *
 * <br><br>
 * <b>Transform pattern</b>:
 * <pre>
 * MDXFunctionCall Function_Name
 *         |
 *         |
 *         V
 *        Null
 * ---->
 * 
 *        Null
 * </pre> 
 */
public final class ReplaceFunctionOnNullWithNull extends Transformation
{
    /**
     * These are the function types whose call on a null collapses to null. Only the properties
     * node type is listed, so adding a type here widens what matches.
     */
    private static int applicableTypes[] = { OLAPNodeTypeEnum.COGMDX_PROPERTIES };
    
    /**
     * Constructor
     */
    public ReplaceFunctionOnNullWithNull()
    {
        mName = "Replace a function call on a null object with null";
        // A fixed pass number is set here, unlike the other transformations shown, which take a
        // QTESharedPassNumbers object.
        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_NULL };
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void apply(IXQEQueryNode target, PlanningEnvironment environment) 
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The grandparent exchanges the whole function node, so the matched null goes out of the
        // tree together with its parent. This needs the null to have both a parent and a
        // grandparent.
        target.getParent().getParent().exchangeChildNode(target.getParent(),
                factory.createNode(OLAPNodeTypeEnum.MDX_NULL),
                false);
    }

	/**
	 * {@inheritDoc}
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
	 */
	@Override
    public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        if (target.getParent().isOfTypes(applicableTypes))
        {
            traceNodeCondition(true, "Function can be replaced with null.", trace);
            return true;
        }
        
        traceNodeCondition(false, "The function is not one of the applicable types.", trace);
        return false;
	}

}
