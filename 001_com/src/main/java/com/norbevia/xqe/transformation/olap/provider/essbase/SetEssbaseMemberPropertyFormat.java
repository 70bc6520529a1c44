package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Set Essbase member property format, which should be of the form below:
 * default:
 *		 [dim].PROPERTYNAME 
 * i.e.
 *       [PRODUCT].@Category 
 *       
 * This is required when passing query to Essbase directly after Java native
 * optimization.
 * 
 * i.e.
 * TOPCOUNT(ORDER(ALLEMPLOYEES.CHILDREN, [ALLEMPLOYEES].[@DESCRIPTION], DESC),1).Properties("@DESCRIPTION")
 * for a set, Essbase only allows the homogeneous format in properties() function:
 * 
 *  [ALLEMPLOYEES].[_JS0].[@DESCRIPTION] => [ALLEMPLOYEES].@DESCRIPTION, @propertyName => @dimension.@propertyName
 */
public final class SetEssbaseMemberPropertyFormat extends EssbaseTransformation
{
	/**
	 * Construct an SetEssbaseMemberPropertyFormat transformation
	 */
	public SetEssbaseMemberPropertyFormat() 
	{
		super();
		mName = "Set Essbase property format";
		mPassNumbers =new int[]{ 46, };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_PROPERTIES, OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
	}
	
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
		((AbstractMDXNode) node).setUseEssbasePropertyFormat(true);
    }
    
    /**
     * The check is made in passesQueryCondition but calls the parent's passesNodeCondition.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node,PlanningEnvironment environment) 
    {
    	// Get the trace object
    	XQETrace trace = environment.getTrace();

    	if (!super.passesNodeCondition( node, environment ))
    	{
    		return false;
    	}

    	boolean isFunction = false;
    	
    	// Only comparison operators get the operator test; other node types go straight to the
    	// flag check.
    	if(node.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
    	{
    		MDXComparisonOperator cNode = (MDXComparisonOperator)node;
    		int operatorType = cNode.getOperatorType(); 
    		switch (operatorType)
       	 	{
	   			// Operator types 7, 8 and 9 are excluded and keep their current property format.
	   			case MDXComparisonOperator.COMP_OP_STARTSWITH :
	   			case MDXComparisonOperator.COMP_OP_ENDSWITH :
	   			case MDXComparisonOperator.COMP_OP_CONTAINS :
	   				isFunction = true;
	   				break;
	   			default :
    		    	isFunction = false;
       	 	}
    	}
    	if(isFunction == true )
    	{
			traceNodeCondition(false, "Essbase property format is not required.", trace);							
            return false;
    	}

    	boolean bUseEssbasePropertyFormat = ((AbstractMDXNode) node).isUseEssbasePropertyFormat();
    	// The flag is only ever set to true here, so each node is changed at most once.
    	if(bUseEssbasePropertyFormat)
    	{
			traceNodeCondition(false, "Essbase property format already applied.", trace);							
            return false;
    	}
		traceNodeCondition(true, "Essbase property need to use different format.", trace);							
        return true;
	} 
}
