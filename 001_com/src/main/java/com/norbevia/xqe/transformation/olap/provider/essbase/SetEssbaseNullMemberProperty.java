package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Set tag of null member syntax for properties 
 */
public class SetEssbaseNullMemberProperty extends EssbaseTransformation
{
	/*
	 * Null value syntax used for Essbase.  
	 */
	private static final String MISSING = "Missing";
	
	/**
	 * Constructs this transformation
	 */
	public SetEssbaseNullMemberProperty() 
	{
		super();
		mName = "Set Null value syntax property value according to the datasource";
        mPassNumbers = new int[]{ 46, 52, };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_NULL };
	}

	/**
	 * A transformation is invoked on an expression that is contained within a query.
	 * This function defines the criteria that must be fulfilled in order for the 
	 * transformation to make changes to the expression.
	 * 
	 * @param node The expression node to verify.
	 * @param environment The planning environment that may be 
	 * 	queried to determine if a query should be altered.
	 * 
	 * @return true when the transformation may be applied.
	 */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {     
    	if (!super.passesNodeCondition( node, environment ))
    	{
    		return false;
    	}

    	// Get the trace object
    	XQETrace trace = environment.getTrace();

        // Get the node nullValue Property
        String nullSyntaxProperty = ((MDXNull) node).getNullValue();

    	// Comparing against the constant is null-safe because the null check comes first; any
    	// other value, including null, is overwritten.
    	if (nullSyntaxProperty != null && nullSyntaxProperty.equals(MISSING))
    	{
			traceNodeCondition(false, "Essbase mdx null value syntax already set. ", trace);							
			return false; 
    	}
		traceNodeCondition(true, "Essbase mdx null value syntax must be set to 'Missing'.", trace);							
		return true; 
    }

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        MDXNull mdxNull = (MDXNull) node; 
    	// Passes 46 and 52 both run this, but the second pass finds "Missing" already set and
    	// skips.
    	mdxNull.setNullValue(MISSING);
	}
}
