package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Ancestors functions are to be replaced by an Ancestor function
 * wrapped in a set for the local provider
 * 
 */
public class ReplaceAncestorsWithAncestorFunction extends EssbaseDirectTransformation
{
	/**
	 * Constructs this transformation
	 */
	public ReplaceAncestorsWithAncestorFunction() 
	{
		super();
		mName = "Replace Ancestors Function with Ancestor Function.";
        mPassNumbers = new int[]{ 52 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_ANCESTORS };
	}

	/**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    	IXQENodeFactory factory = environment.getNodeFactory();

    	// Ancestors is turned into Ancestor wrapped in a set, so the result is still a set.
    	IXQEQueryNode ancestor = factory.createNode( OLAPNodeTypeEnum.MDX_ANCESTOR );
        IXQEQueryNode mdxSetNode = factory.createNode( OLAPNodeTypeEnum.MDX_SET );
        // The exchange comes first so the new node sits in the tree before a parent is inserted
        // above it.
        node.exchange(ancestor,true);
        ancestor.insertParent(mdxSetNode);
	}
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {  
        XQETrace trace = environment.getTrace();
        // Every node of this type that gets past the parent check is rewritten.
        boolean status = true;
        
        if (!super.passesNodeCondition(node, environment))
            return false;
         
    	// Tracing at node level displays if the node satisfies the 
    	// conditions so that the node can be exchanged or not.
        traceNodeCondition(status,"The Ancestors function exists.", trace);

    	return status; 
    }      
}
