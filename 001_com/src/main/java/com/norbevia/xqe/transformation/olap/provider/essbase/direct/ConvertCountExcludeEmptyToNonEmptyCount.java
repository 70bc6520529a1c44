package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * COUNT Function contains the 'EXCLUDEEMPTY' flag is to be 
 * converted to NONEMPTYCOUNT Function with the local provider
 * 
 */
public class ConvertCountExcludeEmptyToNonEmptyCount extends EssbaseDirectTransformation 
{
	/**
	 * Constructs this transformation
	 */
	public ConvertCountExcludeEmptyToNonEmptyCount() 
	{
		super();
		mName = "Convert Count Function with ExcludeEmpty Flag to NonEmptyCount Function.";
        mPassNumbers = new int[]{ 46 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_COUNT };
	}

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    	IXQENodeFactory factory = environment.getNodeFactory();
        // The new node is created empty; exchange with true is relied on to carry over the count's
        // children.
        IXQEQueryNode nonEmptyCount = factory.createNode( OLAPNodeTypeEnum.MDX_NONEMPTYCOUNT );
        
        node.exchange(nonEmptyCount, true);
	}
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )  
    {  
        XQETrace trace = environment.getTrace();
        boolean status = false;
        
        if (!super.passesNodeCondition(node, environment))
            return false;

        // Node condition: the count excludes empty cells
        if(!(((MDXCount) node).includeEmpty()))
        	status = true;
        
    	// Tracing at node level displays if the node satisfies the 
    	// conditions so that the node can be exchanged or not.
        if(status)
        	traceNodeCondition(status,"The COUNT function has EXCLUDEEMPTY flag.", trace);
        else
        	traceNodeCondition(status,"The COUNT function doesn't have EXCLUDEEMPTY flag.", trace);

    	return status; 
    }      
}
